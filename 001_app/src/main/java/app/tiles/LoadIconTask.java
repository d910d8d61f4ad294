package app.tiles;

import iterators.ParamChecks;

import android.content.pm.ActivityInfo;

/** Pool body: loads one icon and posts it to the main thread; a failed load posts null. */
public final class LoadIconTask implements Runnable {
    public final IconLoader loader;
    public final ActivityInfo info;
    public final int width;
    public final int height;
    public final int iconSize;
    public final String key;

    public LoadIconTask(IconLoader iconLoader, ActivityInfo activityInfo, int i, int i2, int i3, String str) {
        this.loader = iconLoader;
        this.info = activityInfo;
        this.width = i;
        this.height = i2;
        this.iconSize = i3;
        this.key = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TileBitmap tileBitmap;
        int i = this.width;
        int i2 = this.height;
        int i3 = this.iconSize;
        IconLoader iconLoader = this.loader;
        ParamChecks.checkNotNullParameter(iconLoader, "this$0");
        ActivityInfo activityInfo = this.info;
        ParamChecks.checkNotNullParameter(activityInfo, "$info");
        String str = this.key;
        ParamChecks.checkNotNullParameter(str, "$key");
        // Out-of-memory and runtime failures become null, so the key is still posted and recorded
        // as failed. Any other throwable escapes and nothing is posted.
        try {
            tileBitmap = iconLoader.loadBitmap(activityInfo, i, i2, i3);
        } catch (OutOfMemoryError | RuntimeException unused) {
            tileBitmap = null;
        }
        // The cache and the waiting callbacks are handled on the main thread.
        TaskRunner.mainHandler.post(new PostIconTask(tileBitmap, iconLoader, str));
    }
}
