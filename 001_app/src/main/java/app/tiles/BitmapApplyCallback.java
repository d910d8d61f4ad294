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

    public BitmapApplyCallback(TileViewHolder holder, String key) {
        super(1);
        this.holder = holder;
        this.key = key;
    }

    @Override // functions.UnaryFunction
    public final Object invoke(Object result) {
        TileBitmap tileBitmap = (TileBitmap) result;
        // A holder rebound to another key since the request drops this result, and a null bitmap
        // from a failed load leaves the placeholder as it is.
        if (ParamChecks.areEqual(this.holder.key, this.key) && tileBitmap != null) {
            this.holder.showBitmap(tileBitmap);
        }
        return null;
    }
}
