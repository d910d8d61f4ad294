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
     * This is a ProfileInstallReceiver for the callback methods and SharedPreferences for
     * loadConfig and saveConfig. Calling methods meant for the other constructor fails the cast.
     */
    public final Object target;

    public ConfigStore(Object obj) {
        this.target = obj;
    }

    public ConfigStore(Context context) {
        ParamChecks.checkNotNullParameter(context, "context");
        // Device-protected storage keeps the config readable before the user unlocks the device.
        SharedPreferences sharedPreferences = context.getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences("launcher_config", Context.MODE_PRIVATE);
        ParamChecks.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.target = sharedPreferences;
    }

    @Override // ProfileInstaller.DiagnosticsCallback
    public void onDiagnosticReceived(int code, Object data) {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override // ProfileInstaller.DiagnosticsCallback
    public void onResultReceived(int i, Object obj) {
        String str;
        switch (i) {
            case ProfileInstaller.RESULT_INSTALL_SUCCESS:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case ProfileInstaller.RESULT_ALREADY_INSTALLED:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case ProfileInstaller.RESULT_NOT_WRITABLE:
                str = "RESULT_NOT_WRITABLE";
                break;
            case ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case ProfileInstaller.RESULT_IO_EXCEPTION:
                str = "RESULT_IO_EXCEPTION";
                break;
            case ProfileInstaller.RESULT_PARSE_EXCEPTION:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case ProfileInstaller.RESULT_META_FILE_REQUIRED_BUT_NOT_FOUND:
            default:
                str = "";
                break;
            case ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Only these three results log an error, with obj cast to Throwable. All other results are
        // logged at debug level.
        if (i == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || i == ProfileInstaller.RESULT_IO_EXCEPTION || i == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            Log.e("ProfileInstaller", str, (Throwable) obj);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(i);
    }

    public LauncherConfig loadConfig() {
        List listParseList;
        SharedPreferences sharedPreferences = (SharedPreferences) this.target;
        // An absent dock key yields null, and saveConfig writes null back as a removed key.
        if (sharedPreferences.contains("dock")) {
            listParseList = ProfileInstallerCallback.parsePackageListDefault(sharedPreferences.getString("dock", null), Integer.MAX_VALUE, 4);
        } else {
            listParseList = null;
        }
        List listParseList3 = ProfileInstallerCallback.parsePackageListDefault(sharedPreferences.getString("hidden", null), 0, 6);
        String string2 = sharedPreferences.getString("live_tv", null);
        // A live TV package that fails the name check is dropped to null.
        String strIsValidPackageName = (string2 == null || !ProfileInstallerCallback.isValidPackageName(string2)) ? null : string2;
        return new LauncherConfig(listParseList, listParseList3, strIsValidPackageName);
    }

    public boolean saveConfig(LauncherConfig config, boolean z) {
        SharedPreferences.Editor editorEdit = ((SharedPreferences) this.target).edit();
        List list = config.dock;
        if (list == null) {
            editorEdit.remove("dock");
        } else {
            editorEdit.putString("dock", CollectionJoiner.join(list, ",", null, null, null, 62));
        }
        // An empty hidden list is stored as no key at all.
        if (config.hidden.isEmpty()) {
            editorEdit.remove("hidden");
        } else {
            editorEdit.putString("hidden", CollectionJoiner.join(config.hidden, ",", null, null, null, 62));
        }
        String str = config.liveTv;
        if (str == null) {
            editorEdit.remove("live_tv");
        } else {
            editorEdit.putString("live_tv", str);
        }
        boolean commit;
        // With z set, the write is synchronous and returns commit's result. Otherwise it is queued
        // and true is returned whatever the outcome.
        if (z) {
            commit = editorEdit.commit();
        } else {
            editorEdit.apply();
            commit = true;
        }
        return commit;
    }
}
