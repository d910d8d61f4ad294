/*
 * Runs on an icon pool thread. It loads one icon through IconLoader.loadBitmap and posts the
 * result, with its key, as a PostIconTask to the main handler.
 */
package app.tiles;

import android.content.pm.ActivityInfo;

/** Pool body: loads one icon and posts it to the main thread; a failed load posts null. */
public final class LoadIconTask implements Runnable {
    public final IconLoader loader;
    public final ActivityInfo info;
    public final int width;
    public final int height;
    public final int iconSize;
    public final String key;

    public LoadIconTask(IconLoader loader, ActivityInfo info, int width, int height, int iconSize, String key) {
        this.loader = loader;
        this.info = info;
        this.width = width;
        this.height = height;
        this.iconSize = iconSize;
        this.key = key;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TileBitmap tileBitmap;
        try {
            tileBitmap = this.loader.loadBitmap(this.info, this.width, this.height, this.iconSize);
        } catch (OutOfMemoryError | RuntimeException unused) {
            tileBitmap = null;
        }
        // The loader's cache, failed set and pending map are updated on the main thread, not on
        // the pool thread.
        TaskRunner.mainHandler.post(new PostIconTask(tileBitmap, this.loader, this.key));
    }
}
