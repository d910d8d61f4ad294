/*
 * Holds the state for reading one profile asset and reporting on it. The constructor records the
 * destination file, asset name, executor and diagnostics callback, and picks the profile version
 * bytes for the running API level. openStream opens a named asset through its file descriptor.
 * dispatch hands a result code and detail to the callback by posting a LoadCallbackTask onto the
 * executor, so results reach the callback on the executor's thread rather than the caller's.
 */
package app.asset;

import android.content.res.AssetManager;
import android.os.Build;

import androidx.profileinstaller.ProfileInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetFileLoader {
    public final File file;
    public final String name;
    public final byte[] desiredVersion;
    public boolean loaded = false;
    public byte[] data = null;
    public DeviceProfile[] profiles = null;
    public final ProfileInstaller.DiagnosticsCallback callback;
    public final Executor executor;

    public AssetFileLoader(AssetManager assets, Executor executor, ProfileInstaller.DiagnosticsCallback callback, String name, File destination) {
        this.executor = executor;
        this.callback = callback;
        this.name = name;
        this.file = destination;
        // Version bytes picked by API level; stays null for levels without a match.
        int sdk = Build.VERSION.SDK_INT;
        byte[] version = null;
        // Levels above TIRAMISU skip the switch entirely, and levels below O have no case, so both
        // keep null. For example, API 29 falls into the P/Q/R group and gets PROFILE_VERSION_28.
        if (sdk <= Build.VERSION_CODES.TIRAMISU) {
            switch (sdk) {
                case Build.VERSION_CODES.O:
                    version = ProfileVersion.PROFILE_VERSION_26;
                    break;
                case Build.VERSION_CODES.O_MR1:
                    version = ProfileVersion.PROFILE_VERSION_27;
                    break;
                case Build.VERSION_CODES.P:
                case Build.VERSION_CODES.Q:
                case Build.VERSION_CODES.R:
                    version = ProfileVersion.PROFILE_VERSION_28;
                    break;
                case Build.VERSION_CODES.S:
                case Build.VERSION_CODES.S_V2:
                case Build.VERSION_CODES.TIRAMISU:
                    version = ProfileVersion.PROFILE_VERSION_31;
                    break;
                default:
                    break;
            }
        }
        this.desiredVersion = version;
    }

    public final FileInputStream openStream(AssetManager assets, String name) throws IOException {
        try {
            return assets.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                this.callback.onDiagnosticReceived(ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED, null);
                return null;
            }
            return null;
        }
    }

    public final void dispatch(int code, Serializable detail) {
        this.executor.execute(new LoadCallbackTask(this, code, detail));
    }
}
