package app.tiles;

import iterators.ParamChecks;

import android.util.LruCache;

/** Measures an entry by its bitmap's byte count. */
public final class IconCache extends LruCache {
    /**
     * The limit is in bytes: a 256×256 ARGB_8888 bitmap counts as 262144.
     */
    public IconCache(int i) {
        super(i);
    }

    @Override // android.util.LruCache
    public final int sizeOf(Object obj, Object obj2) {
        String str = (String) obj;
        TileBitmap tileBitmap = (TileBitmap) obj2;
        ParamChecks.checkNotNullParameter(str, "key");
        ParamChecks.checkNotNullParameter(tileBitmap, "value");
        return tileBitmap.bitmap.getByteCount();
    }
}
