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
     * Fallback packages for Live TV, tried in this order after any configured package.
     */
    public static final List tvAppPackages = ListUtils.listOf(new String[]{"com.yandex.tv.live", "com.mediatek.wwtv.tvcenter", "com.tcl.tv", "com.sony.dtv.tvx", "com.android.tv", "com.google.android.tv"});

    /**
     * Visible passthrough inputs whose parent input is not listed itself, sorted.
     * Empty on devices without TvInputManager or when the query fails.
     */
    public static List loadTvInputs(Context context) {
        List list;
        TvInputManager systemService = (TvInputManager) context.getSystemService(TvInputManager.class);
        if (systemService == null) {
            return EmptyLists.INSTANCE;
        }
        try {
            // The list is iterated twice: once to collect ids and once to filter.
            Iterable tvInputList = systemService.getTvInputList();
            ParamChecks.checkNotNull(tvInputList);
            // All ids are collected first, so a child input whose parent is also listed is dropped
            // in favour of the parent.
            HashSet set = new HashSet();
            for (TvInputInfo tvInputInfo : (Iterable<TvInputInfo>) tvInputList) {
                set.add(tvInputInfo.getId());
            }
            ArrayList arrayList = new ArrayList();
            for (Object next : tvInputList) {
                TvInputInfo tvInputInfo = (TvInputInfo) next;
                if (tvInputInfo.isPassthroughInput() && !tvInputInfo.isHidden(context)
                        && (tvInputInfo.getParentId() == null || !set.contains(tvInputInfo.getParentId()))) {
                    arrayList.add(next);
                }
            }
            ArrayList arrayList2 = new ArrayList(CollectionUtils.collectionSizeOrDefault(arrayList, 10));
            for (TvInputInfo tvInputInfo2 : (ArrayList<TvInputInfo>) arrayList) {
                CharSequence loadCustomLabel = tvInputInfo2.loadCustomLabel(context);
                String charSequence = loadCustomLabel != null ? loadCustomLabel.toString() : null;
                if (charSequence != null && StringUtils.isBlank(charSequence)) {
                    charSequence = null;
                }
                if (charSequence == null) {
                    // No usable custom label: fall back to the input's own label.
                    CharSequence loadLabel = tvInputInfo2.loadLabel(context);
                    if (loadLabel != null) {
                        charSequence = loadLabel.toString();
                    }
                }
                // This one type test feeds both the name lookup and the item's flag.
                boolean z2 = tvInputInfo2.getType() == TvInputInfo.TYPE_HDMI;
                // The id serves both as the item id and as the name fallback for resolveInputName.
                String id = tvInputInfo2.getId();
                ParamChecks.checkNotNullExpressionValue(id, "getId(...)");
                String id2 = tvInputInfo2.getId();
                ParamChecks.checkNotNullExpressionValue(id2, "getId(...)");
                arrayList2.add(new InputItem(id, LauncherUtils.resolveInputName(charSequence, id2, z2), z2));
            }
            ItemComparator itemComparator = new ItemComparator(0);
            list = CollectionJoiner.sortedWith(arrayList2, new EntryComparator(itemComparator, 2));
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
    public static Intent findLaunchIntent(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        List listSingletonList;
        // Without a configured package, only the known TV apps are tried.
        if (str != null) {
            listSingletonList = Collections.singletonList(str);
            ParamChecks.checkNotNullExpressionValue(listSingletonList, "singletonList(...)");
        } else {
            listSingletonList = EmptyLists.INSTANCE;
        }
        for (String str2 : (ArrayList<String>) CollectionJoiner.plus(listSingletonList, tvAppPackages)) {
            // The Leanback entry point is preferred, with the ordinary launch intent as the
            // fallback for the same package before moving on to the next one.
            Intent leanbackLaunchIntentForPackage = packageManager.getLeanbackLaunchIntentForPackage(str2);
            if (leanbackLaunchIntentForPackage == null) {
                leanbackLaunchIntentForPackage = packageManager.getLaunchIntentForPackage(str2);
            }
            if (leanbackLaunchIntentForPackage != null) {
                return leanbackLaunchIntentForPackage;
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
        ResolveInfo resolveActivity = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String str = (resolveActivity == null || (activityInfo = resolveActivity.activityInfo) == null) ? null : activityInfo.packageName;
        // Rejecting this app keeps the tile from reopening the launcher. An ambiguous resolve
        // reports the system chooser under the "android" package.
        if (str == null || ParamChecks.areEqual(str, context.getPackageName()) || ParamChecks.areEqual(str, "android")) {
            return null;
        }
        return intent;
    }
}
