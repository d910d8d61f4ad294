package app.tiles;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A single worker thread, a two-thread icon pool and a handler for the main thread. */
public abstract class TaskRunner {
    public static final ExecutorService ioExecutor;
    public static final ExecutorService iconExecutor;
    public static final Handler mainHandler;

    static {
        // This is a single thread, so work submitted here runs one task at a time in submission
        // order.
        ioExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        // At most two icon loads run at once.
        iconExecutor = Executors.newFixedThreadPool(2, new NamedThreadFactory(1));
        // Posts to this handler run on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
