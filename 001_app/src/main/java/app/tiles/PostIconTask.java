/*
 * Completes one icon load on the main thread. A bitmap goes into the loader's cache, while a null
 * result adds the key to the failed set. Then the result, possibly null, goes to every callback
 * waiting under that key.
 */
package app.tiles;

import java.util.List;

import functions.UnaryFunction;

/** Main-thread half: caches the bitmap or records the failure, then notifies the waiting callbacks. */
public final class PostIconTask implements Runnable {
    public final TileBitmap bitmap;
    public final IconLoader loader;
    public final String key;

    public PostIconTask(TileBitmap bitmap, IconLoader loader, String key) {
        this.bitmap = bitmap;
        this.loader = loader;
        this.key = key;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.bitmap != null) {
            this.loader.cache.put(this.key, this.bitmap);
        } else {
            this.loader.failed.add(this.key);
        }
        // Removing the list means each waiting callback is called once; when no list exists,
        // nothing is notified.
        List callbacks = (List) this.loader.pending.remove(this.key);
        if (callbacks != null) {
            for (UnaryFunction callback : (Iterable<UnaryFunction>) callbacks) {
                callback.invoke(this.bitmap);
            }
        }
    }
}
