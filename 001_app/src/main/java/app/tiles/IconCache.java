/*
 * An LRU cache of tile bitmaps whose capacity is counted in bytes, because each entry weighs as
 * much as its bitmap's byte count.
 */
package app.tiles;

import iterators.ParamChecks;

import android.util.LruCache;

/** Measures an entry by its bitmap's byte count. */
public final class IconCache extends LruCache {
    public IconCache(int maxSize) {
        super(maxSize);
    }

    @Override // android.util.LruCache
    public final int sizeOf(Object key, Object value) {
        ParamChecks.checkNotNullParameter(key, "key");
        ParamChecks.checkNotNullParameter(value, "value");
        return ((TileBitmap) value).bitmap.getByteCount();
    }
}
