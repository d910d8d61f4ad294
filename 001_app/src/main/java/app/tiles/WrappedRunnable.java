/*
 * Lowers the current thread to background priority before running body, so the task yields CPU
 * time to the UI thread.
 */
package app.tiles;

import android.os.Process;

/**
 * Body of a pool thread (kind 2: the icon pool, see NamedThreadFactory): runs the task at
 * background priority, below the UI thread.
 */
public final class WrappedRunnable implements Runnable {
    public final int kind;
    public final Runnable body;

    public WrappedRunnable(int kind, Runnable body) {
        this.kind = kind;
        this.body = body;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The lowered priority stays on the pool thread after run returns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        this.body.run();
    }
}
