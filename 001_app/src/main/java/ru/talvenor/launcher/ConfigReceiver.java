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
        int i;
        ParamChecks.checkNotNullParameter(context, "context");
        ParamChecks.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        if (action == null || ParamChecks.areEqual(action, "ru.talvenor.launcher.CONFIG")) {
            HashMap hashMap = new HashMap();
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                for (String str : (List<String>) LauncherConfig.reservedIds) {
                    if (extras.containsKey(str)) {
                        Object obj = extras.get(str);
                        hashMap.put(str, obj != null ? obj.toString() : null);
                    }
                }
            }
            ConfigStore configStore = new ConfigStore(context);
            List reservedIds = LauncherConfig.reservedIds;
            LauncherConfig config = configStore.loadConfig();
            ArrayList<String> arrayList = new ArrayList<>();
            String str2 = (String) hashMap.get("reset");
            if (ParamChecks.areEqual(str2 != null ? StringUtils.trim(str2).toString() : null, "1")) {
                config = new LauncherConfig();
            }
            if (hashMap.containsKey("dock")) {
                String str3 = (String) hashMap.get("dock");
                config = LauncherConfig.copy(config, (str3 == null || StringUtils.isBlank(str3)) ? null : ProfileInstallerCallback.parsePackageList(str3, 8, arrayList), null, null, 6);
            }
            if (hashMap.containsKey("hidden")) {
                config = LauncherConfig.copy(config, null, ProfileInstallerCallback.parsePackageList((String) hashMap.get("hidden"), 256, arrayList), null, 5);
            }
            int resultCode = 3;
            if (hashMap.containsKey("live_tv")) {
                String str4 = (String) hashMap.get("live_tv");
                if (str4 != null) {
                    liveTv = StringUtils.trim(str4).toString();
                } else {
                    liveTv = null;
                }
                if (liveTv != null && liveTv.length() != 0) {
                    if (ProfileInstallerCallback.isValidPackageName(liveTv)) {
                        config = LauncherConfig.copy(config, null, null, liveTv, 3);
                    } else {
                        arrayList.add(liveTv);
                    }
                } else {
                    config = LauncherConfig.copy(config, null, null, null, 3);
                }
            }
            if (hashMap.isEmpty() || configStore.saveConfig(config, true)) {
                i = 1;
            } else {
                i = 0;
            }
            StringBuilder sb = new StringBuilder("v=1;dock=");
            List<String> dock = config.dock;
            StringBuilder append = sb.append(dock != null ? CollectionJoiner.join(dock, ",", null, null, null, 62) : "default").append(";hidden=").append(CollectionJoiner.join(config.hidden, ",", null, null, null, 62)).append(";live_tv=");
            String liveTv2 = config.liveTv;
            StringBuilder append2 = append.append(liveTv2 != null ? liveTv2 : "");
            String stringBuilder = append2.toString();
            ParamChecks.checkNotNullExpressionValue(stringBuilder, "toString(...)");
            if (i != 0) {
                if (!arrayList.isEmpty()) {
                    resultCode = 2;
                } else {
                    resultCode = 1;
                }
            }
            if (!arrayList.isEmpty()) {
                Log.w("TvCleanLauncher", "rejected=".concat(CollectionJoiner.join(arrayList, ",", null, null, null, 62)));
            }
            if (i == 0) {
                Log.e("TvCleanLauncher", "config not saved");
            }
            Log.i("TvCleanLauncher", "config: ".concat(stringBuilder));
            if (isOrderedBroadcast()) {
                setResult(resultCode, stringBuilder, null);
            }
        }
    }
}
