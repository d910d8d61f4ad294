package app.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import text.StringUtils;
import iterators.ParamChecks;
import ru.talvenor.launcher.MainActivity;

/**
 * Drops cached and pending icons for a package named in the broadcast, then reloads the app list.
 */
public final class PackageRemovalReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public PackageRemovalReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        ParamChecks.checkNotNullParameter(context, "context");
        ParamChecks.checkNotNullParameter(intent, "intent");
        Uri data = intent.getData();
        MainActivity mainActivity = this.activity;
        if (data != null) {
            // For a package: URI this part is the package name.
            String schemeSpecificPart = data.getSchemeSpecificPart();
            if (schemeSpecificPart != null) {
                IconLoader iconStore = mainActivity.icons;
                if (iconStore == null) {
                    ParamChecks.throwUninitializedPropertyAccessException("icons");
                    throw null;
                }
                // The trailing slash keeps the match to exactly this package: "com.a/" matches
                // "com.a/x" but not "com.ab/x".
                String prefix = schemeSpecificPart.concat("/");
                IconCache iconCache = (IconCache) iconStore.cache;
                // Matching keys are collected from a snapshot first and removed afterwards, so the
                // live cache is never changed while its keys are being iterated.
                Iterable keys = iconCache.snapshot().keySet();
                ArrayList arrayList = new ArrayList();
                Iterator it = keys.iterator();
                while (true) {
                    boolean hasNext = it.hasNext();
                    boolean skip = true;
                    if (!hasNext) {
                        break;
                    }
                    Object next = it.next();
                    String str = (String) next;
                    ParamChecks.checkNotNull(str);
                    if (StringUtils.startsWith(str, prefix)) {
                        skip = false;
                    }
                    if (!skip) {
                        arrayList.add(next);
                    }
                }
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    iconCache.remove((String) it2.next());
                }
                HashSet hashSet = (HashSet) iconStore.failed;
                ParamChecks.checkNotNullParameter(hashSet, "<this>");
                // Removal goes through the iterator, which avoids a
                // ConcurrentModificationException on the set.
                Iterator it3 = hashSet.iterator();
                while (it3.hasNext()) {
                    String str2 = (String) it3.next();
                    ParamChecks.checkNotNullParameter(str2, "it");
                    if (StringUtils.startsWith(str2, prefix)) {
                        it3.remove();
                    }
                }
            }
        }
        // The app list reloads even when the intent carries no data or no package name.
        mainActivity.reloadApps();
    }
}
