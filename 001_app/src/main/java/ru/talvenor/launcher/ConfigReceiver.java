/*
 * Applies launcher settings sent as broadcast extras and reports the outcome. It copies only the
 * reserved keys from the extras as strings and loads the stored config. It then applies reset,
 * dock, hidden and live_tv in that order, each through LauncherConfig.copy, and collects unusable
 * entries in rejected. The config is saved only when some reserved key arrived. The result is
 * summarised as one line that is logged and, for ordered broadcasts, returned with a result code.
 */
package ru.talvenor.launcher;

import iterators.ParamChecks;

import text.StringUtils;

import app.tiles.ConfigStore;

import app.launcher.LauncherConfig;

import app.launcher.ProfileInstallerCallback;

import collections.CollectionJoiner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ConfigReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        String liveTv;
        ParamChecks.checkNotNullParameter(context, "context");
        ParamChecks.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        // A null action is accepted too, so an explicit intent with no action still applies its
        // extras.
        if (action == null || ParamChecks.areEqual(action, "ru.talvenor.launcher.CONFIG")) {
            HashMap values = new HashMap();
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : (List<String>) LauncherConfig.reservedIds) {
                    if (extras.containsKey(key)) {
                        Object value = extras.get(key);
                        // Every value is kept as text. A key present with a null value is stored
                        // as null, and containsKey still sees it below.
                        values.put(key, value != null ? value.toString() : null);
                    }
                }
            }
            ConfigStore configStore = new ConfigStore(context);
            LauncherConfig config = configStore.loadConfig();
            ArrayList<String> rejected = new ArrayList<>();
            String reset = (String) values.get("reset");
            // The value is trimmed first, so " 1 " also resets. Reset runs before the other keys,
            // so their values land on the fresh defaults.
            if (ParamChecks.areEqual(reset != null ? StringUtils.trim(reset).toString() : null, "1")) {
                config = new LauncherConfig();
            }
            if (values.containsKey("dock")) {
                String dock = (String) values.get("dock");
                // A null or blank dock becomes null, which the summary shows as default.
                config = LauncherConfig.copy(config, (dock == null || StringUtils.isBlank(dock)) ? null : ProfileInstallerCallback.parsePackageList(dock, 8, rejected), null, null, 6);
            }
            if (values.containsKey("hidden")) {
                config = LauncherConfig.copy(config, null, ProfileInstallerCallback.parsePackageList((String) values.get("hidden"), 256, rejected), null, 5);
            }
            int resultCode = 3;
            if (values.containsKey("live_tv")) {
                String rawLiveTv = (String) values.get("live_tv");
                if (rawLiveTv != null) {
                    liveTv = StringUtils.trim(rawLiveTv).toString();
                } else {
                    liveTv = null;
                }
                // A null or blank live_tv clears the setting. An invalid package name leaves the
                // setting unchanged and is reported as rejected.
                if (liveTv != null && liveTv.length() != 0) {
                    if (ProfileInstallerCallback.isValidPackageName(liveTv)) {
                        config = LauncherConfig.copy(config, null, null, liveTv, 3);
                    } else {
                        rejected.add(liveTv);
                    }
                } else {
                    config = LauncherConfig.copy(config, null, null, null, 3);
                }
            }
            // With no reserved keys, nothing is written and the run still counts as saved.
            boolean saved = values.isEmpty() || configStore.saveConfig(config, true);
            String summary = new StringBuilder("v=1;dock=")
                    .append(config.dock != null ? CollectionJoiner.join(config.dock, ",", null, null, null, 62) : "default")
                    .append(";hidden=").append(CollectionJoiner.join(config.hidden, ",", null, null, null, 62))
                    .append(";live_tv=").append(config.liveTv != null ? config.liveTv : "")
                    .toString();
            // Result codes are 3 when saving failed, 2 when saved with rejects, and 1 when saved
            // cleanly. For example, a valid dock plus an invalid live_tv gives 2.
            if (saved) {
                if (!rejected.isEmpty()) {
                    resultCode = 2;
                } else {
                    resultCode = 1;
                }
            }
            if (!rejected.isEmpty()) {
                Log.w("TvCleanLauncher", "rejected=".concat(CollectionJoiner.join(rejected, ",", null, null, null, 62)));
            }
            if (!saved) {
                Log.e("TvCleanLauncher", "config not saved");
            }
            Log.i("TvCleanLauncher", "config: ".concat(summary));
            // Result data is returned only for ordered broadcasts, so other senders just get the
            // log lines.
            if (isOrderedBroadcast()) {
                setResult(resultCode, summary, null);
            }
        }
    }
}
