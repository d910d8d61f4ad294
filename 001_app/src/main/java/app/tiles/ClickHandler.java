/*
 * Handles clicks for two kinds of listener, chosen by kind. With kind 0 the owner is a dialog and
 * the argument an InputChoice, so the dialog closes and the choice's action runs. With any other
 * kind the owner is a tile holder and the argument its adapter, whose listener is cast to
 * MainActivity. An app tile launches its entry. The inputs tile opens a dialog of TV inputs or
 * falls back to system screens. The settings tile tries settings intents in order until one
 * starts, and shows a message when none does.
 */
package app.tiles;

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
    /**
     * Selects the branch in onClick; TileViewHolder creates its tile click listener with 1.
     */
    public final int kind;
    /**
     * Its type depends on kind: a Dialog for 0, a TileViewHolder otherwise; the casts in onClick
     * throw ClassCastException on a mismatch.
     */
    public final Object owner;
    /**
     * An InputChoice for kind 0, the holder's TileAdapter otherwise.
     */
    public final Object arg;

    public ClickHandler(Object owner, Object arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Dialog dialog = (Dialog) this.owner;
                InputChoice inputChoice = (InputChoice) this.arg;
                // The dialog is dismissed before the action runs, so it is already closed even if
                // the action throws.
                dialog.dismiss();
                inputChoice.action.run();
                break;
            default:
                TileViewHolder tileViewHolder = (TileViewHolder) this.owner;
                TileAdapter tileAdapter = (TileAdapter) this.arg;
                ListItem listItem = tileViewHolder.item;
                // item is null until onBindViewHolder sets it, so a click on an unbound holder
                // does nothing.
                if (listItem != null) {
                    MainActivity activity = (MainActivity) tileAdapter.listener;
                    if (listItem instanceof AppItem) {
                        activity.launchEntry(((AppItem) listItem).entry);
                        break;
                    } else if (listItem instanceof ServiceItem) {
                        switch (((ServiceItem) listItem).kind) {
                            case INPUTS:
                                // Both lookups run before the empty check because the launch
                                // intent is used either way: as the last fallback when there are
                                // no inputs, or as an extra Live TV line in the dialog.
                                List tvInputs = TvInputs.loadTvInputs(activity);
                                Intent launchIntent = TvInputs.findLaunchIntent(activity, activity.config.liveTv);
                                if (tvInputs.isEmpty()) {
                                    Intent inputsIntent = TvInputs.findInputsIntent(activity);
                                    // Example: there are no inputs, nothing resolves the inputs
                                    // screen and no TV app is installed, so both starts fail and
                                    // inputs_none is shown. If the inputs screen starts, the
                                    // launch intent is never tried.
                                    if ((inputsIntent == null || !LauncherUtils.startActivitySafely(activity, inputsIntent)) && (launchIntent == null || !LauncherUtils.startActivitySafely(activity, launchIntent))) {
                                        activity.showMessage(R.string.inputs_none);
                                        break;
                                    }
                                } else {
                                    // Builds one InputChoice per input, in the order loadTvInputs
                                    // sorted them; TvInputLauncher gets the input item with kind
                                    // 1, or the Live TV intent with kind 0.
                                    ArrayList choices = new ArrayList(CollectionUtils.collectionSizeOrDefault(tvInputs, 10));
                                    Iterator it = tvInputs.iterator();
                                    while (it.hasNext()) {
                                        InputItem inputItem = (InputItem) it.next();
                                        choices.add(new InputChoice(inputItem.label, new TvInputLauncher(activity, inputItem, 1)));
                                    }
                                    if (launchIntent != null) {
                                        choices.add(new InputChoice(activity.getString(R.string.inputs_live_tv), new TvInputLauncher(activity, launchIntent, 0)));
                                    }
                                    // The dialog is kept on the activity in choiceDialog.
                                    activity.choiceDialog = LauncherUtils.showChoiceDialog(activity, activity.getString(R.string.inputs_title), choices);
                                    break;
                                }
                                break;
                            case SETTINGS:
                                PackageManager packageManager = activity.getPackageManager();
                                ArrayList candidates = new ArrayList();
                                Intent intent = new Intent("android.settings.SETTINGS");
                                // With MATCH_DEFAULT_ONLY this yields the activity that would
                                // handle the generic settings action, or null if none does.
                                ResolveInfo resolved = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                String settingsActivity = null;
                                if (resolved != null) {
                                    ActivityInfo activityInfo = resolved.activityInfo;
                                    if (activityInfo != null) {
                                        settingsActivity = activityInfo.name;
                                    }
                                }
                                // A real settings screen goes first; a CTS dummy only after the known ones.
                                boolean realSettings = settingsActivity != null && !StringUtils.contains(settingsActivity, "CTSDummy", false);
                                if (realSettings) {
                                    candidates.add(intent);
                                }
                                // A known settings component is added only if its package is
                                // installed; getPackageInfo throws NameNotFoundException
                                // otherwise, and continue skips it.
                                for (ComponentName componentName : (List<ComponentName>) SettingsActivities.settingsActivities) {
                                    String packageName = componentName.getPackageName();
                                    try {
                                        packageManager.getPackageInfo(packageName, 0);
                                    } catch (PackageManager.NameNotFoundException unused) {
                                        continue;
                                    }
                                    candidates.add(new Intent().setComponent(componentName));
                                }
                                // When nothing resolved or the resolved activity is a dummy, the
                                // generic intent is still tried, but only after every installed
                                // known component.
                                if (!realSettings) {
                                    candidates.add(intent);
                                }
                                if (candidates.isEmpty()) {
                                    activity.showMessage(R.string.not_available);
                                    break;
                                } else {
                                    // Tries candidates in list order and stops at the first one
                                    // startActivitySafely reports as started; not_available is
                                    // shown only when all of them fail. Example: a real settings
                                    // activity resolves, so the generic intent goes first, and if
                                    // it fails the first installed known component is tried next.
                                    Iterator it2 = candidates.iterator();
                                    while (true) {
                                        if (it2.hasNext()) {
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
