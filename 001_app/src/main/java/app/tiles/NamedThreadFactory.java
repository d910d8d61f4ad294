package app.tiles;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory for the executors: the worker thread (kind 0) and the icon pool threads,
 * whose bodies run through a wrapper.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        // Kind 0 names the worker thread. Every other kind yields an icon thread whose runnable is
        // wrapped first.
        switch (this.kind) {
            case 0:
                return new Thread(runnable, "tvclean-work");
            default:
                return new Thread(new WrappedRunnable(2, runnable), "tvclean-icons");
        }
    }
}
