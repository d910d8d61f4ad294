package app.tiles;

import iterators.ParamChecks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import functions.UnaryFunction;

/** Main-thread half: caches the bitmap or records the failure, then notifies the waiting callbacks. */
public final class PostIconTask implements Runnable {
    public final TileBitmap bitmap;
    public final IconLoader loader;
    public final String key;

    public PostIconTask(TileBitmap tileBitmap, IconLoader iconLoader, String str) {
        this.bitmap = tileBitmap;
        this.loader = iconLoader;
        this.key = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        IconLoader iconLoader = this.loader;
        ParamChecks.checkNotNullParameter(iconLoader, "this$0");
        String str = this.key;
        ParamChecks.checkNotNullParameter(str, "$key");
        TileBitmap tileBitmap = this.bitmap;
        // A failed key goes into the failed set instead of the cache.
        if (tileBitmap != null) {
            ((IconCache) iconLoader.cache).put(str, tileBitmap);
        } else {
            ((HashSet) iconLoader.failed).add(str);
        }
        // Removing the entry means the queued callbacks are called once with this result, null
        // included.
        List list = (List) ((HashMap) iconLoader.pending).remove(str);
        if (list != null) {
            for (UnaryFunction callback : (Iterable<UnaryFunction>) list) {
                callback.invoke(tileBitmap);
            }
        }
    }
}
