package app.tiles;

import iterators.ParamChecks;

import launcher.LauncherUtils;
import app.launcher.AppItem;
import app.launcher.InputItem;
import app.launcher.ListItem;
import app.launcher.ServiceItem;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import collections.CollectionUtils;
import text.StringUtils;

import ru.talvenor.launcher.MainActivity;
import ru.talvenor.launcher.R;

/**
 * Kind 0: a line of the input dialog runs its action. Otherwise a click on a tile: an app
 * opens by [AppItem.entry], the inputs tile lists the TV inputs, the settings tile starts the
 * first settings screen that opens.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object arg;

    /**
     * Kind 0 expects the owner to be a Dialog and the arg an InputChoice. Any other kind expects a
     * TileViewHolder and its TileAdapter.
     */
    public ClickHandler(Object obj, Object obj2, int i) {
        this.kind = i;
        this.owner = obj;
        this.arg = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        Object obj = this.arg;
        Object obj2 = this.owner;
        switch (i) {
            case 0:
                Dialog dialog = (Dialog) obj2;
                ParamChecks.checkNotNullParameter(dialog, "$dialog");
                InputChoice inputChoice = (InputChoice) obj;
                ParamChecks.checkNotNullParameter(inputChoice, "$choice");
                // Dismissing first closes the dialog before the action starts another screen or
                // fails.
                dialog.dismiss();
                inputChoice.action.run();
                break;
            default:
                TileViewHolder tileViewHolder = (TileViewHolder) obj2;
                ParamChecks.checkNotNullParameter(tileViewHolder, "this$0");
                TileAdapter tileAdapter = (TileAdapter) obj;
                ParamChecks.checkNotNullParameter(tileAdapter, "this$1");
                ListItem listItem = tileViewHolder.item;
                // A holder with no bound item ignores the click.
                if (listItem != null) {
                    // The listener is cast to MainActivity, so any other listener type fails here
                    // with a ClassCastException.
                    MainActivity activity = (MainActivity) tileAdapter.listener;
                    if (listItem instanceof AppItem) {
                        activity.launchEntry(((AppItem) listItem).entry);
                        break;
                    } else if (listItem instanceof ServiceItem) {
                        switch (((ServiceItem) listItem).kind) {
                            case INPUTS:
                                // The inputs and the Live TV launch intent are both computed
                                // before branching, since either branch may use the intent.
                                List tvInputs = TvInputs.loadTvInputs(activity);
                                Intent launchIntent = TvInputs.findLaunchIntent(activity, activity.config.liveTv);
                                // With no inputs, the system input list is tried first and then
                                // the Live TV app. A message shows only when both are absent or
                                // fail to start.
                                if (tvInputs.isEmpty()) {
                                    Intent inputsIntent = TvInputs.findInputsIntent(activity);
                                    if ((inputsIntent == null || !LauncherUtils.startActivitySafely(activity, inputsIntent)) && (launchIntent == null || !LauncherUtils.startActivitySafely(activity, launchIntent))) {
                                        activity.showMessage(R.string.inputs_none);
                                        break;
                                    }
                                } else {
                                    ArrayList arrayList = new ArrayList(CollectionUtils.collectionSizeOrDefault(tvInputs, 10));
                                    Iterator it = tvInputs.iterator();
                                    while (it.hasNext()) {
                                        InputItem inputItem = (InputItem) it.next();
                                        String str = inputItem.label;
                                        TvInputLauncher tvInputLauncher = new TvInputLauncher(activity, inputItem, 1);
                                        arrayList.add(new InputChoice(str, tvInputLauncher));
                                    }
                                    ArrayList arrayList2 = new ArrayList(arrayList);
                                    // Live TV is appended after every input, so it is always the
                                    // last choice.
                                    if (launchIntent != null) {
                                        String string = activity.getString(R.string.inputs_live_tv);
                                        ParamChecks.checkNotNullExpressionValue(string, "getString(...)");
                                        TvInputLauncher tvInputLauncher2 = new TvInputLauncher(activity, launchIntent, 0);
                                        arrayList2.add(new InputChoice(string, tvInputLauncher2));
                                    }
                                    // The dialog is kept on the activity.
                                    activity.choiceDialog = LauncherUtils.showChoiceDialog(activity, activity.getString(R.string.inputs_title), arrayList2);
                                    break;
                                }
                                break;
                            case SETTINGS:
                                List list2 = SettingsActivities.settingsActivities;
                                PackageManager packageManager = activity.getPackageManager();
                                ArrayList arrayList3 = new ArrayList();
                                // Candidates are tried in list order until one starts.
                                Intent intent = new Intent("android.settings.SETTINGS");
                                ResolveInfo resolveActivity = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                String str2 = null;
                                if (resolveActivity != null) {
                                    ActivityInfo activityInfo = resolveActivity.activityInfo;
                                    if (activityInfo != null) {
                                        str2 = activityInfo.name;
                                    }
                                }
                                // A real settings screen goes first; a CTS dummy only after the known ones.
                                boolean z = str2 != null && !StringUtils.contains(str2, "CTSDummy", false);
                                if (z) {
                                    arrayList3.add(intent);
                                }
                                for (ComponentName componentName : (List<ComponentName>) SettingsActivities.settingsActivities) {
                                    String packageName = componentName.getPackageName();
                                    ParamChecks.checkNotNullExpressionValue(packageName, "getPackageName(...)");
                                    try {
                                        // Only settings components whose package is installed are
                                        // added, and a missing package is skipped silently.
                                        packageManager.getPackageInfo(packageName, 0);
                                    } catch (PackageManager.NameNotFoundException unused) {
                                        continue;
                                    }
                                    arrayList3.add(new Intent().setComponent(componentName));
                                }
                                // When the settings intent is unresolved or resolves to the dummy,
                                // it still goes last as a final attempt.
                                if (!z) {
                                    arrayList3.add(intent);
                                }
                                if (arrayList3.isEmpty()) {
                                    activity.showMessage(R.string.not_available);
                                    break;
                                } else {
                                    Iterator it2 = arrayList3.iterator();
                                    while (true) {
                                        if (it2.hasNext()) {
                                            // The first intent that starts ends the search. If
                                            // none starts, the "not available" message shows.
                                            if (LauncherUtils.startActivitySafely(activity, (Intent) it2.next())) {
                                                break;
                                            }
                                        } else {
                                            activity.showMessage(R.string.not_available);
                                            break;
                                        }
                                    }
                                }
                        }
                    }
                }
                break;
        }
    }
}
