/*
 * Deduplicates tile image loads on the main thread. load answers from the cache, gives up on keys
 * in failed, and otherwise adds the callback to pending. Only the first waiter for a key queues a
 * LoadIconTask. loadBitmap and draw touch no shared field, so they can run off the main thread.
 * They render either the activity's banner or its icon into a new bitmap.
 */
package app.tiles;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import functions.UnaryFunction;

/**
 * Tile images by key ("package/activity..."): the cache, the callbacks waiting for a key that is
 * loading, and the keys whose load failed. Touched on the main thread only; the loads themselves
 * run on TaskRunner.iconExecutor (LoadIconTask) and come back through PostIconTask.
 */
public final class IconLoader {
    public final PackageManager packageManager;
    public final IconCache cache;
    /** Key to the list of callbacks waiting for it; present while its load runs. */
    public final HashMap pending = new HashMap();
    /** Keys whose load failed; they are not tried again until PackageRemovalReceiver drops them. */
    public final HashSet failed = new HashSet();

    public IconLoader(PackageManager packageManager, IconCache iconCache) {
        this.packageManager = packageManager;
        this.cache = iconCache;
    }

    /**
     * A cached image goes to the callback at once, a failed key gets nothing (the placeholder
     * stays), else the callback waits for the one load queued for this key.
     */
    public final void load(String key, ActivityInfo info, TileSize size, UnaryFunction callback) {
        TileBitmap cached = (TileBitmap) this.cache.get(key);
        if (cached != null) {
            callback.invoke(cached);
            return;
        }
        if (this.failed.contains(key)) {
            return;
        }
        List waiting = (List) this.pending.get(key);
        // This is the first request for the key, so the list is created and one load is queued.
        // Later requests that come before the load finishes only join this list, so a key is never
        // loaded twice at once.
        if (waiting == null) {
            waiting = new ArrayList();
            this.pending.put(key, waiting);
            TaskRunner.iconExecutor.execute(new LoadIconTask(this, info, size.width, size.height, size.iconSize, key));
        }
        // Adding the callback after execute still works because results come back on the main
        // thread, and that thread is busy in this method until the add is done.
        waiting.add(callback);
    }

    /** The activity's banner (its own, else its app's) drawn at the tile's size, else its icon at iconSize. */
    public final TileBitmap loadBitmap(ActivityInfo info, int width, int height, int iconSize) {
        Drawable banner = info.loadBanner(this.packageManager);
        if (banner != null) {
            // A banner fills the whole tile, width by height, and the TileBitmap is marked true.
            return new TileBitmap(draw(banner, width, height), true);
        }
        // Without a banner, the icon is drawn square at iconSize by iconSize and the TileBitmap is
        // marked false.
        return new TileBitmap(draw(info.loadIcon(this.packageManager), iconSize, iconSize), false);
    }

    private static Bitmap draw(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw, or the drawable paints at its old or empty bounds.
        // Setting them here scales the drawable to fill the bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
