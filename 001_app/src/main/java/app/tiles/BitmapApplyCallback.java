package app.tiles;

import functions.UnaryFunction;
import iterators.LambdaBase;
import iterators.ParamChecks;

/**
 * One tile's icon callback. Applies a loaded bitmap only if the holder is still bound to the
 * same key.
 */
public final class BitmapApplyCallback extends LambdaBase implements UnaryFunction {
    public final TileViewHolder holder;
    public final String key;

    public BitmapApplyCallback(TileViewHolder viewHolder, String str) {
        super(1);
        this.holder = viewHolder;
        this.key = str;
    }

    @Override // functions.UnaryFunction
    public final Object invoke(Object obj) {
        TileBitmap tileBitmap = (TileBitmap) obj;
        TileViewHolder tileViewHolder = this.holder;
        // A holder rebound to another key since the request drops this result, and a null bitmap
        // from a failed load leaves the placeholder as it is.
        if (ParamChecks.areEqual(tileViewHolder.key, this.key) && tileBitmap != null) {
            tileViewHolder.showBitmap(tileBitmap);
        }
        return null;
    }
}
