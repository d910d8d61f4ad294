/*
 * Static helpers for a TV launcher's home screen. buildAppState queries the PackageManager for
 * leanback and regular launcher activities through queryLauncherApps, merges them by package,
 * drops home apps, the launcher itself and hidden packages, sorts the rest and picks dock items,
 * returning a ChannelListState with the component-to-ActivityInfo map it filled. computeSpan,
 * computeOffset and computeScrollSize derive RecyclerView scrollbar extent, offset and range from
 * the first and last laid-out children, in whole items or in pixels. Other helpers normalize SSIDs
 * and input names, wrap EdgeEffect calls across API levels, show a focusable choice dialog, start
 * activities without crashing and rethrow Failure results.
 */
package launcher;

import iterators.ParamChecks;

import text.StringUtils;

import app.tiles.TvInputs;
import app.tiles.ClickHandler;
import app.tiles.ChannelListState;
import app.tiles.ConfigStore;
import app.tiles.InputChoice;

import app.launcher.HomeScreen;
import app.launcher.LauncherConfig;
import app.launcher.AppEntry;
import app.launcher.EntryComparator;

import concurrent.Event;
import concurrent.Node;
import concurrent.Target;

import androidx.customview.poolingcontainer.PoolingContainer;

import result.Failure;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.talvenor.launcher.R;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import collections.CollectionJoiner;
import collections.CollectionUtils;

public abstract class LauncherUtils {

	public static long lastTimestamp;
	public static Method reflectedMethod;

	public static final void releasePoolingListeners(View view) {
		// Every view of the tree releases its pooling container listeners, the last added first.
		PoolingContainer.callPoolingContainerOnRelease(view);
	}

	public abstract boolean shouldHandleEvent(final Target monoClock, final Event event);

	public abstract boolean handleEvent(final Target monoClock, final Object container, final Object event);

	public abstract boolean handleDrag(final Target monoClock, final Node start, final Node end);

	public abstract void onThreadStart(final Node start, final Thread thread);

	public abstract void onFrameStart(final Node previous, final Node next);

	/**
	 * Trims, strips one pair of surrounding double quotes only when both ends carry one, then
	 * trims again: Home wrapped in quotes and spaces becomes Home, and a lone quote (length 1) is
	 * kept. Null comes back for null input, an empty result, "0x", or a value StringUtils.contains
	 * matches against "unknown ssid".
	 */
	public static String normalizeSsid(String raw) {
		if (raw == null) return null;
		raw = StringUtils.trim(raw).toString();
		if (raw.length() >= 2) {
			if (raw.length() > 0 && (charEquals(raw.charAt(0), '"', false)))
				if (raw.length() > 0 && (charEquals(raw.charAt(StringUtils.lastIndex(raw)), '"', false)))
					raw = StringUtils.trim(raw.substring(1, raw.length() - 1)).toString();
		}
		return (raw.length() == 0 || ParamChecks.areEqual(raw, "0x") || StringUtils.contains(raw, "unknown ssid", true)) ? null : raw;
	}

	/**
	 * Clamps value into min..max, e.g. 15 in 0..10 gives 10 and -3 gives 0; an inverted range
	 * throws instead of picking a bound.
	 */
	public static int coerceIn(int value, int min, int max) {
		if (min <= max) {
			return value < min ? min : (value > max ? max : value);
		}
		throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + '.');
	}

	/**
	 * Scrollbar extent. Without smooth scrolling it counts items from startChild to endChild
	 * inclusive, e.g. positions 3 and 7 give 5; with it, it is the pixel distance from
	 * startChild's decorated start to endChild's decorated end, capped at the helper's total
	 * space. No children, no items or a missing child give 0.
	 */
	public static int computeSpan(
		final RecyclerView.State state,
		final OrientationHelper scrollHelper,
		final View startChild,
		final View endChild,
		final RecyclerView.LayoutManager layoutManager,
		final boolean smoothScrollbarEnabled) {
		if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
			return 0;
		}
		if (!smoothScrollbarEnabled) {
			return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
		}
		int extremeSpan = scrollHelper.getDecoratedEnd(endChild) - scrollHelper.getDecoratedStart(startChild);
		return Math.min(scrollHelper.getTotalSpace(), extremeSpan);
	}

	/**
	 * Scrollbar offset to pair with computeSpan: the number of items before the visible range, or
	 * in pixels that number times the average laid-out item size plus how far the first child sits
	 * before the padded start.
	 */
	public static int computeOffset(
		final RecyclerView.State state,
		final OrientationHelper scrollHelper,
		final View startChild,
		final View endChild,
		final RecyclerView.LayoutManager layoutManager,
		final boolean smoothScrollbarEnabled,
		final boolean reverseLayout) {
		if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
			return 0;
		}
		final int minPosition = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
		final int maxPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
		final int itemsBefore;
		if (reverseLayout) {
			// In reverse layout the items before are counted from the end: 20 items with a highest
			// visible position of 15 give 20 - 15 - 1 = 4.
			itemsBefore = Math.max(0, (state.getItemCount() - maxPosition) - 1);
		} else {
			itemsBefore = Math.max(0, minPosition);
		}
		if (!smoothScrollbarEnabled) {
			return itemsBefore;
		}
		int laidOutArea = Math.abs(scrollHelper.getDecoratedEnd(endChild) - scrollHelper.getDecoratedStart(startChild));
		int itemRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
		// Worked case: 500 px over positions 2..6 is 100 px per item; with 2 items before, padding
		// start 0 and startChild starting at -40, the offset is 2 * 100 + 40 = 240.
		float avgSizePerRow = (float) laidOutArea / itemRange;
		return Math.round(itemsBefore * avgSizePerRow + (scrollHelper.getStartAfterPadding() - scrollHelper.getDecoratedStart(startChild)));
	}

	/**
	 * Scrollbar range: the item count without smooth scrolling, otherwise the average laid-out
	 * item size scaled to every item and truncated, e.g. 500 px over 5 visible items with 20 items
	 * gives 2000.
	 */
	public static int computeScrollSize(
		RecyclerView.State state,
		OrientationHelper orientationHelper,
		View startChild,
		View endChild,
		RecyclerView.LayoutManager layoutManager,
		boolean smoothScrollbarEnabled) {
		if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
			return 0;
		}
		if (!smoothScrollbarEnabled) {
			return state.getItemCount();
		}
		return (int) ((float) (orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild)) / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1) * state.getItemCount());

	}

	/**
	 * Prefers the trimmed label; a null or blank label falls back to the part of path after its
	 * last slash, or the whole path without one, so path must then be non-null. With addPrefix,
	 * "HDMI " is prepended unless StringUtils.contains already finds HDMI in the name; e.g. no
	 * label, path /dev/2 and addPrefix give HDMI 2.
	 */
	public static String resolveInputName(final String label, final String path, final boolean addPrefix) {
		String name = label != null ? StringUtils.trim(label).toString() : null;
		if (name == null || name.length() == 0) {
			final int slash = path.lastIndexOf('/', StringUtils.lastIndex(path));
			if (slash != -1) {
				name = path.substring(slash + 1, path.length());
			} else {
				name = path;
			}
		}
		return addPrefix && !StringUtils.contains(name, "HDMI", true) ? "HDMI " + name : name;
	}

	/**
	 * Exact match first; with ignoreCase it compares uppercase forms, then the lowercase of those,
	 * which also catches letters whose uppercase forms differ but fold to the same lowercase.
	 */
	public static final boolean charEquals(char a, char b, boolean ignoreCase) {
		if (a == b) return true;
		else if (!ignoreCase) return false;
		else {
			char ca = Character.toUpperCase(a);
			char cb = Character.toUpperCase(b);
			return (ca == cb) || (Character.toLowerCase(ca) == Character.toLowerCase(cb));
		}
	}

	// Searches only inside the children of root, not root itself
	public static View findViewByIdRecursive(final View root, final int id) {
		// Returns the first match in child order, each child's findViewById checking that child
		// and its descendants; a root that is not a ViewGroup, or no match, gives null.
		View v = null;
		if (root instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) root;
			for (int i = 0, count = vg.getChildCount(); i < count; i++) {
				v = vg.getChildAt(i).findViewById(id);
				if (v != null) break;
			}
		}
		return v;
	}

	/**
	 * EdgeEffect.getDistance exists only from API 31 (S); earlier releases report 0.
	 */
	public static float getEdgeDistance(EdgeEffect e) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return e.getDistance();
		return 0.0F;
	}

	/**
	 * HashMap capacity that holds initialCapacity entries under the 0.75 load factor without
	 * resizing: 12 gives (int)(12 / 0.75 + 1) = 17, sizes below 3 just add 1, negatives pass
	 * through and 2^30 or more saturates at Integer.MAX_VALUE.
	 */
	public static int growCapacity(int initialCapacity) {
		if (initialCapacity < 0) return initialCapacity;
		return initialCapacity < 3 ? (initialCapacity + 1) : (initialCapacity < 1073741824 ? (int) (initialCapacity / 0.75F + 1.0f) : Integer.MAX_VALUE);
	}

	/**
	 * Before API 31 only onPull exists and it returns nothing, so the requested distance is
	 * reported as fully consumed.
	 */
	public static float onPullDistance(EdgeEffect e, float distance, float displacement) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return e.onPullDistance(distance, displacement);
		e.onPull(distance, displacement);
		return distance;
	}

	/**
	 * NaN is rejected because Math.round would silently turn it into 0.
	 */
	public static int roundToInt(final float a) {
		if (Float.isNaN(a)) {
			throw new IllegalArgumentException("Cannot round NaN value.");
		}
		return Math.round(a);
	}

	/**
	 * componentInfoMap is filled as a side effect of both launcher queries and handed on in the
	 * returned state.
	 */
	public static ChannelListState buildAppState(final Context context) {
		PackageManager pm = context.getPackageManager();
		LauncherConfig config = new ConfigStore(context).loadConfig();
		HashMap<String, ActivityInfo> componentInfoMap = new HashMap<>();

		// Leanback entries are merged first, so a package offering both kinds keeps its leanback
		// entry; the LinkedHashMap keeps first-seen order and skips later duplicates.
		List<AppEntry> leanback = queryLauncherApps(pm, componentInfoMap, "android.intent.category.LEANBACK_LAUNCHER", true);
		List<AppEntry> normal = queryLauncherApps(pm, componentInfoMap, "android.intent.category.LAUNCHER", false);
		Map<String, AppEntry> seen = new LinkedHashMap<>();
		for (AppEntry entry : leanback) {
			if (seen.containsKey(entry.packageName)) continue;
			seen.put(entry.packageName, entry);
		}
		for (AppEntry entry : normal) {
			if (seen.containsKey(entry.packageName)) continue;
			seen.put(entry.packageName, entry);
		}

		Iterable fullApps = CollectionJoiner.toList(seen.values());

		// Packages answering the HOME intent, such as other launchers, are excluded below together
		// with this app's own package and the configured hidden ones.
		List<ResolveInfo> homeActivities = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
		Set<String> homePackages = new HashSet<>();
		for (ResolveInfo it : homeActivities) {
			ActivityInfo activityInfo = it.activityInfo;
			String homePackage = activityInfo != null ? activityInfo.packageName : null;
			if (homePackage != null) {
				homePackages.add(homePackage);
			}
		}

		Collator collator = Collator.getInstance();
		String ownPackage = context.getPackageName();
		Comparator<String> collatorOrder = (packageA, packageB) -> collator.compare(packageA, packageB);
		EntryComparator comparator = new EntryComparator(collatorOrder, 0);

		// config.hidden is iterated directly, so it must be non-null; the set is presized through
		// growCapacity, using 12 as the default size.
		Set hiddenPackages = new HashSet<>(growCapacity(CollectionUtils.collectionSizeOrDefault(config.hidden, 12)));
		for (Object item : config.hidden) {
			hiddenPackages.add(item);
		}

		ArrayList shown = new ArrayList();

		for (Object item : fullApps) {
			AppEntry it = (AppEntry) item;
			if ((!ParamChecks.areEqual(it.packageName, ownPackage)) && (!homePackages.contains(it.packageName)) && (!hiddenPackages.contains(it.packageName)))
				shown.add(item);
		}

		List apps = CollectionJoiner.sortedWith(shown, new EntryComparator(comparator, 1));
		int byPackageCapacity = growCapacity(CollectionUtils.collectionSizeOrDefault(apps, 10));
		// Capacity never drops below 16; the map lets dock packages be looked up as entries in
		// sorted order.
		Map byPackage = new LinkedHashMap(byPackageCapacity < 16 ? 16 : byPackageCapacity);

		for (Object item : apps) {
			AppEntry entry = (AppEntry) item;
			byPackage.put(entry.packageName, entry);
		}

		List dockItems;
		// A configured dock is deduplicated in its given order, drops packages not among the shown
		// apps and keeps at most 8; without one, leanback apps come first, then the rest, capped
		// at 6.
		if (config.dock != null) {
			Iterable dockPackages = CollectionJoiner.toList(new LinkedHashSet(config.dock));
			ArrayList dockEntries = new ArrayList();

			for (Object item : dockPackages) {
				AppEntry entry = (AppEntry) byPackage.get(item);
				if (entry != null) {
					dockEntries.add(entry);
				}
			}

			dockItems = CollectionJoiner.take(dockEntries, 8);
		} else {
			ArrayList leanbackApps = new ArrayList();

			for (Object item : apps) {
				if (((AppEntry) item).leanback) leanbackApps.add(item);
			}

			ArrayList otherApps = new ArrayList();

			for (Object item : apps) {
				if (!((AppEntry) item).leanback) otherApps.add(item);
			}

			dockItems = CollectionJoiner.take(CollectionJoiner.plus(leanbackApps, otherApps), 6);
		}

		HomeScreen home = new HomeScreen(dockItems, apps);
		// Live TV counts as available when any TV input loads, an inputs intent resolves, or a
		// launch intent for config.liveTv is found.
		return new ChannelListState(home, componentInfoMap, config, (!TvInputs.loadTvInputs(context).isEmpty()) || (TvInputs.findInputsIntent(context) != null) || (TvInputs.findLaunchIntent(context, config.liveTv) != null));
	}

	/**
	 * Resolves MAIN activities in the given category, skips those without ActivityInfo or not
	 * exported, and builds one AppEntry per activity tagged with leanback. The title is the
	 * cleaned label, or the package name when cleaning leaves nothing.
	 */
	public static final ArrayList<AppEntry> queryLauncherApps(PackageManager pm, HashMap componentNameActivities, String category, boolean leanback) {
		List<ResolveInfo> apps = pm.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory(category), 0);

		ArrayList<AppEntry> entries = new ArrayList<>(apps.size());

		for (ResolveInfo it : apps) {
			ActivityInfo activityInfo = it.activityInfo;
			if (activityInfo == null || !activityInfo.exported) {
				continue;
			}
			String packageName = activityInfo.packageName;
			String activityName = activityInfo.name;
			CharSequence label = it.loadLabel(pm);
			String title = activityInfo.packageName;
			String rawLabel = label != null ? label.toString() : null;
			if (rawLabel == null) {
				rawLabel = "";
			}

			// Drop format characters and collapse whitespace or control runs into one space
			StringBuilder cleaned = new StringBuilder(rawLabel.length());
			// Starting true drops leading whitespace; each run of whitespace or control characters
			// becomes one space and format characters vanish without ending a run, e.g. two
			// spaces, My, newline, tab, App gives "My App", with any trailing space trimmed below.
			boolean previousWasSpace = true;
			for (int i = 0; i < rawLabel.length(); i++) {
				char ch = rawLabel.charAt(i);
				if (Character.getType(ch) != Character.FORMAT) {
					boolean isSpace = Character.isWhitespace(ch) || Character.isISOControl(ch);
					if (isSpace) {
						if (!previousWasSpace) {
							cleaned.append(' ');
						}
					} else {
						cleaned.append(ch);
					}
					previousWasSpace = isSpace;
				}
			}
			String trimmed = StringUtils.trim(cleaned.toString()).toString();
			if (trimmed.length() != 0) {
				title = trimmed;
			}

			AppEntry entry = new AppEntry(packageName, activityName, title, leanback);
			String component = entry.componentName();
			// The first registration wins, so with leanback queried first its ActivityInfo is kept
			// for a shared component.
			if (!componentNameActivities.containsKey(component)) {
				componentNameActivities.put(component, activityInfo);
			}

			entries.add(entry);
		}

		return entries;
	}

	/**
	 * Builds a dialog listing each InputChoice as a clickable TextView inflated from item_choice,
	 * its click handler given the dialog and that choice. The layout must contain list and title
	 * views, else a NullPointerException names the missing resource; its root must be a
	 * LinearLayout.
	 */
	public static Dialog showChoiceDialog(final Activity activity, String title, List choices) {
		Dialog dialog = new Dialog(activity, R.style.Theme_TvClean_Menu);
		View root = activity.getLayoutInflater().inflate(R.layout.dialog_choice, null, false);

		ViewGroup list = (LinearLayout) findViewByIdRecursive(root, R.id.list);

		String missingId;
		if (list == null) {
			missingId = root.getResources().getResourceName(R.id.list);

		} else {
			TextView titleView = (TextView) findViewByIdRecursive(root, R.id.title);

			if (titleView != null) {
				LinearLayout layout = (LinearLayout) root;

				// A null or empty title hides the title view instead of showing blank text.
				if (title != null && title.length() != 0) {
					titleView.setText(title);
				} else {
					titleView.setVisibility(View.GONE);
				}

				Iterator choiceIterator = choices.iterator();

				while (choiceIterator.hasNext()) {
					InputChoice choice = (InputChoice) choiceIterator.next();
					View item = activity.getLayoutInflater().inflate(R.layout.item_choice, list, false);

					if (item == null) throw new NullPointerException("rootView");

					TextView itemView = (TextView) item;
					itemView.setText(choice.title);
					itemView.setOnClickListener(new ClickHandler(dialog, choice, 0));
					list.addView(itemView);
				}

				dialog.setContentView(layout);
				dialog.show();
				// Focusing the first item puts D-pad navigation inside the list; an empty list
				// leaves focus as it was.
				View first = list.getChildAt(0);
				if (first != null) {
					first.requestFocus();
				}

				return dialog;
			} else {
				missingId = root.getResources().getResourceName(R.id.title);
			}
		}
		throw new NullPointerException("Missing required view with ID: " + missingId);
	}

	/**
	 * NEW_TASK is added to the passed intent itself so non-Activity contexts can launch too.
	 * Success gives true; a missing activity gives false silently, while a SecurityException is
	 * logged and gives false.
	 */
	public static final boolean startActivitySafely(Context context, Intent intent) {
		boolean out = false;
		try {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			out = true;
		} catch (ActivityNotFoundException notFound) {
		} catch (SecurityException denied) {
			Log.w("TvCleanLauncher", "start denied: " + intent, denied);
		}

		return out;
	}

	/**
	 * Any result other than a Failure returns normally; a Failure's exception is rethrown as is,
	 * checked or not, without wrapping.
	 */
	public static final void unwrapAndThrow(final Object result) {
		if (result instanceof Failure) {
			throw LauncherUtils.<RuntimeException>sneakyThrow(((Failure) result).exception);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at runtime and the original throwable
		// propagates; the RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
