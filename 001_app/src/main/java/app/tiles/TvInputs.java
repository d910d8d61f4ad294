/*
 * Helpers for the inputs tile. loadTvInputs lists the TV inputs to offer, findLaunchIntent picks
 * the app that Live TV opens, and findInputsIntent finds a system screen listing inputs.
 * ClickHandler calls all three and falls back from one to another. Each returns an empty list or
 * null when nothing fits.
 */
package app.tiles;

import iterators.ParamChecks;

import launcher.LauncherUtils;
import app.launcher.EntryComparator;
import app.launcher.InputItem;
import app.launcher.ItemComparator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import collections.CollectionJoiner;
import collections.CollectionUtils;
import collections.EmptyLists;
import collections.ListUtils;
import text.StringUtils;

/** Platform TvInputManager enumeration plus the launch-intent resolution chain for Live TV / inputs. */
public abstract class TvInputs {
    /**
     * Known TV app packages, tried in this order after the configured Live TV package.
     */
    public static final List tvAppPackages = ListUtils.listOf(new String[]{"com.yandex.tv.live", "com.mediatek.wwtv.tvcenter", "com.tcl.tv", "com.sony.dtv.tvx", "com.android.tv", "com.google.android.tv"});

    /**
     * Visible passthrough inputs whose parent input is not listed itself, sorted.
     * Empty on devices without TvInputManager or when the query fails.
     */
    public static List loadTvInputs(Context context) {
        List list;
        TvInputManager manager = context.getSystemService(TvInputManager.class);
        if (manager == null) {
            return EmptyLists.INSTANCE;
        }
        try {
            Iterable tvInputList = manager.getTvInputList();
            ParamChecks.checkNotNull(tvInputList);
            // The first pass collects every input id, so the second pass can drop an input whose
            // parent is listed too. Example: a device input whose parent port input is also in the
            // list is skipped.
            HashSet ids = new HashSet();
            for (TvInputInfo tvInputInfo : (Iterable<TvInputInfo>) tvInputList) {
                ids.add(tvInputInfo.getId());
            }
            ArrayList passthrough = new ArrayList();
            for (Object next : tvInputList) {
                TvInputInfo tvInputInfo = (TvInputInfo) next;
                if (tvInputInfo.isPassthroughInput() && !tvInputInfo.isHidden(context)
                        && (tvInputInfo.getParentId() == null || !ids.contains(tvInputInfo.getParentId()))) {
                    passthrough.add(next);
                }
            }
            ArrayList items = new ArrayList(CollectionUtils.collectionSizeOrDefault(passthrough, 10));
            for (TvInputInfo info : (ArrayList<TvInputInfo>) passthrough) {
                CharSequence customLabel = info.loadCustomLabel(context);
                String label = customLabel != null ? customLabel.toString() : null;
                // A blank custom label counts as missing.
                if (label != null && StringUtils.isBlank(label)) {
                    label = null;
                }
                if (label == null) {
                    // No usable custom label: fall back to the input's own label.
                    CharSequence ownLabel = info.loadLabel(context);
                    if (ownLabel != null) {
                        label = ownLabel.toString();
                    }
                }
                // The HDMI flag goes with the label and id into resolveInputName; label is still
                // null here when neither label loaded.
                boolean hdmi = info.getType() == TvInputInfo.TYPE_HDMI;
                String id = info.getId();
                ParamChecks.checkNotNullExpressionValue(id, "getId(...)");
                items.add(new InputItem(id, LauncherUtils.resolveInputName(label, id, hdmi), hdmi));
            }
            list = CollectionJoiner.sortedWith(items, new EntryComparator(new ItemComparator(0), 2));
        } catch (RuntimeException e) {
            Log.w("TvCleanLauncher", "TvInputManager failed", e);
            list = EmptyLists.INSTANCE;
        }
        return list;
    }

    /**
     * Who gets opened by Live TV: the given package first, then the known TV apps; for each
     * the Leanback launch intent, else the ordinary one.
     */
    public static Intent findLaunchIntent(Context context, String liveTvPackage) {
        PackageManager packageManager = context.getPackageManager();
        List configured;
        if (liveTvPackage != null) {
            configured = Collections.singletonList(liveTvPackage);
        } else {
            configured = EmptyLists.INSTANCE;
        }
        // The configured package comes first; with liveTv null only the known packages are tried,
        // and the first that yields an intent wins.
        for (String packageName : (ArrayList<String>) CollectionJoiner.plus(configured, tvAppPackages)) {
            // The Leanback launch intent is preferred; the ordinary launch intent is used only
            // when there is none.
            Intent intent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
            if (intent == null) {
                intent = packageManager.getLaunchIntentForPackage(packageName);
            }
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The system input list screen, or null if nothing resolves it or it resolves to this app
     * or to the "android" package.
     */
    public static Intent findInputsIntent(Context context) {
        Intent intent = new Intent("com.android.tv.action.VIEW_INPUTS");
        ActivityInfo activityInfo;
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = (resolved == null || (activityInfo = resolved.activityInfo) == null) ? null : activityInfo.packageName;
        // A resolution to this app itself or to the android package counts as no inputs screen.
        if (packageName == null || ParamChecks.areEqual(packageName, context.getPackageName()) || ParamChecks.areEqual(packageName, "android")) {
            return null;
        }
        return intent;
    }
}
