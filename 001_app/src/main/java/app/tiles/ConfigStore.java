/*
 * Serves two unrelated roles, picked by the constructor. Wrapped around a ProfileInstallReceiver,
 * it logs profile installer results and forwards each code to that receiver. Built from a Context,
 * it holds device-protected SharedPreferences named launcher_config and reads or writes a
 * LauncherConfig under the keys dock, hidden and live_tv. target holds whatever the constructor
 * got, and each method casts it, so calling a method of the other role throws ClassCastException.
 */
package app.tiles;

import iterators.ParamChecks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;

import app.launcher.LauncherConfig;
import app.launcher.ProfileInstallerCallback;

import java.util.List;

import collections.CollectionJoiner;

/**
 * Either the launcher config store over device-protected preferences, or the profile installer
 * result callback for a ProfileInstallReceiver, depending on the constructor.
 */
public final class ConfigStore implements ProfileInstaller.DiagnosticsCallback {
    /**
     * Either the ProfileInstallReceiver or the SharedPreferences, depending on which constructor
     * ran.
     */
    public final Object target;

    public ConfigStore(Object target) {
        this.target = target;
    }

    public ConfigStore(Context context) {
        ParamChecks.checkNotNullParameter(context, "context");
        // Device-protected storage can be read before the user unlocks the device, so the config
        // is available during direct boot.
        this.target = context.getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences("launcher_config", Context.MODE_PRIVATE);
    }

    @Override // ProfileInstaller.DiagnosticsCallback
    public void onDiagnosticReceived(int code, Object data) {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override // ProfileInstaller.DiagnosticsCallback
    public void onResultReceived(int code, Object data) {
        // Turns the code into a log message; codes not listed, and
        // RESULT_META_FILE_REQUIRED_BUT_NOT_FOUND, get an empty name.
        String name;
        switch (code) {
            case ProfileInstaller.RESULT_INSTALL_SUCCESS:
                name = "RESULT_INSTALL_SUCCESS";
                break;
            case ProfileInstaller.RESULT_ALREADY_INSTALLED:
                name = "RESULT_ALREADY_INSTALLED";
                break;
            case ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION:
                name = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case ProfileInstaller.RESULT_NOT_WRITABLE:
                name = "RESULT_NOT_WRITABLE";
                break;
            case ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED:
                name = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND:
                name = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case ProfileInstaller.RESULT_IO_EXCEPTION:
                name = "RESULT_IO_EXCEPTION";
                break;
            case ProfileInstaller.RESULT_PARSE_EXCEPTION:
                name = "RESULT_PARSE_EXCEPTION";
                break;
            case ProfileInstaller.RESULT_META_FILE_REQUIRED_BUT_NOT_FOUND:
            default:
                name = "";
                break;
            case ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS:
                name = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS:
                name = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Only these three results log an error, with data cast to Throwable. All other results
        // are logged at debug level.
        if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || code == ProfileInstaller.RESULT_IO_EXCEPTION || code == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            Log.e("ProfileInstaller", name, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", name);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    public LauncherConfig loadConfig() {
        List dock;
        SharedPreferences preferences = (SharedPreferences) this.target;
        // contains tells a dock that was never saved apart from a saved one: a missing key gives a
        // null dock. hidden, by contrast, is parsed even when absent, with a null string.
        if (preferences.contains("dock")) {
            dock = ProfileInstallerCallback.parsePackageListDefault(preferences.getString("dock", null), Integer.MAX_VALUE, 4);
        } else {
            dock = null;
        }
        List hidden = ProfileInstallerCallback.parsePackageListDefault(preferences.getString("hidden", null), 0, 6);
        String liveTv = preferences.getString("live_tv", null);
        // live_tv is kept only when isValidPackageName accepts it; otherwise the config holds
        // null.
        return new LauncherConfig(dock, hidden, (liveTv == null || !ProfileInstallerCallback.isValidPackageName(liveTv)) ? null : liveTv);
    }

    public boolean saveConfig(LauncherConfig config, boolean sync) {
        SharedPreferences.Editor editor = ((SharedPreferences) this.target).edit();
        // A null dock removes the key, so loadConfig reads it back as null; a non-null dock, even
        // an empty one, is written as a comma-joined string.
        if (config.dock == null) {
            editor.remove("dock");
        } else {
            editor.putString("dock", CollectionJoiner.join(config.dock, ",", null, null, null, 62));
        }
        // An empty hidden list removes the key instead of storing an empty string.
        if (config.hidden.isEmpty()) {
            editor.remove("hidden");
        } else {
            editor.putString("hidden", CollectionJoiner.join(config.hidden, ",", null, null, null, 62));
        }
        if (config.liveTv == null) {
            editor.remove("live_tv");
        } else {
            editor.putString("live_tv", config.liveTv);
        }
        // With sync set, the write is synchronous and returns commit's result. Otherwise it is
        // queued and true is returned whatever the outcome.
        if (sync) {
            return editor.commit();
        }
        editor.apply();
        return true;
    }
}
