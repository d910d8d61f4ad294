package app.tiles;

/**
 * One tile's icon callback. Applies a loaded bitmap only if the holder is still bound to the
 * same key.
 */
public final class BitmapApplyCallback extends D.c_2 implements C.b_2 {
    public final TileViewHolder holder;
    public final String key;

    public BitmapApplyCallback(TileViewHolder viewHolder, String str) {
        super(1);
        this.holder = viewHolder;
        this.key = str;
    }

    @Override // C.b_2
    public final Object b(Object obj) {
        TileBitmap tileBitmap = (TileBitmap) obj;
        TileViewHolder tileViewHolder = this.holder;
        // A holder rebound to another key since the request drops this result, and a null bitmap
        // from a failed load leaves the placeholder as it is.
        if (D.b_2.a(tileViewHolder.key, this.key) && tileBitmap != null) {
            tileViewHolder.showBitmap(tileBitmap);
        }
        return x.c_2.a;
    }
}
