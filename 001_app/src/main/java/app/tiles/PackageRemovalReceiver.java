/*
 * On a package broadcast, drops every cached icon and failed-load entry belonging to that package,
 * then asks MainActivity to reload its apps. The package name is the scheme-specific part of the
 * intent's data URI, and keys are matched by the prefix package name plus a slash. The activity's
 * icon loader must be initialized whenever a package name is delivered. The reload runs even when
 * the intent carries no data.
 */
package app.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import text.StringUtils;
import iterators.ParamChecks;
import ru.talvenor.launcher.MainActivity;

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
        if (data != null) {
            String packageName = data.getSchemeSpecificPart();
            if (packageName != null) {
                IconLoader icons = this.activity.icons;
                if (icons == null) {
                    ParamChecks.throwUninitializedPropertyAccessException("icons");
                    throw null;
                }
                // The trailing slash keeps one package from matching another that merely starts
                // with its name: prefix "com.a/" matches "com.a/Main" but not "com.ab/Main".
                String prefix = packageName.concat("/");
                IconCache iconCache = icons.cache;
                Iterable keys = iconCache.snapshot().keySet();
                // Matching keys are gathered from the snapshot first and removed afterwards, so
                // the cache is not changed while its key set is being iterated.
                ArrayList matching = new ArrayList();
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (StringUtils.startsWith(key, prefix)) {
                        matching.add(key);
                    }
                }
                Iterator it2 = matching.iterator();
                while (it2.hasNext()) {
                    iconCache.remove((String) it2.next());
                }
                // The failed set is filtered in place through the iterator's own remove rather
                // than the set's.
                Iterator it3 = icons.failed.iterator();
                while (it3.hasNext()) {
                    String key = (String) it3.next();
                    if (StringUtils.startsWith(key, prefix)) {
                        it3.remove();
                    }
                }
            }
        }
        this.activity.reloadApps();
    }
}
