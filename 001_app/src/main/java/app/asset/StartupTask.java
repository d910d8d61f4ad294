/*
 * Runs in two stages chosen by mode. Mode 0 moves the work off the calling thread by starting a
 * new single-thread pool and submitting a mode 1 task to it; any other mode writes the profile
 * with a new InstallResult and callback.
 */
package app.asset;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import app.launcher.ProfileInstallerCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final Context context;
    public final int mode;

    public StartupTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // A core size of 0 and a keep-alive of 0 let the pool's only thread end once the
                // queued task finishes.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new StartupTask(this.context, 1));
                return;
            default:
                ProfileInstaller.writeProfile(this.context, new InstallResult(), new ProfileInstallerCallback(0));
                return;
        }
    }
}
