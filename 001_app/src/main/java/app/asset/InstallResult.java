/*
 * Runs each submitted Runnable at once on the calling thread, so the callback has finished before
 * execute returns.
 */
package app.asset;

import java.util.concurrent.Executor;

/** Runs the profile installer's result callbacks directly on the installing thread. */
public final class InstallResult implements Executor {
    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        command.run();
    }
}
