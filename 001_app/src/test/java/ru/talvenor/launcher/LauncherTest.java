/*
 * Robolectric tests that run MainActivity against a shadow package manager filled in installApps,
 * with a saved config that hides com.hidden. Each test starts the activity through setup. settle
 * then drives the real io executor and the main looper until the rows are applied and the queued
 * icon loads are done. Only after that does the test inspect adapters, views, started intents,
 * toasts, dialogs and the stored config. The io work runs on a real thread while the main looper
 * moves only when idled, so every step that causes a reload must be followed by settle before the
 * rows are checked.
 */
package ru.talvenor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.launcher.AppItem;
import app.launcher.LauncherConfig;
import app.launcher.ServiceItem;
import app.tiles.ConfigStore;
import app.tiles.TaskRunner;
import app.tiles.TileBitmap;
import app.tiles.TileViewHolder;

/** The home screen, its tiles, the app menu, the config and package broadcasts, started the way the TV starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class LauncherTest {
    /**
     * The leanback category string, used both to install leanback apps and to check the category
     * of the started intent.
     */
    private static final String LEANBACK = "android.intent.category.LEANBACK_LAUNCHER";
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowPackageManager packages;
    private ActivityController<MainActivity> controller;

    @Before
    public void installApps() {
        // Shadow of the real package manager, so the activities added here are what the launcher's
        // queries return.
        packages = shadowOf(context.getPackageManager());
        install("com.alpha", "Alpha", Intent.CATEGORY_LAUNCHER);
        install("com.bravo", "Bravo", LEANBACK);
        install("com.charlie", "Charlie", Intent.CATEGORY_LAUNCHER);
        install("com.hidden", "Hidden", Intent.CATEGORY_LAUNCHER);
        // com.home also claims the home category, and the test's own package is installed too; the
        // first test shows both are kept off the rows.
        install("com.home", "Home", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME);
        install(context.getPackageName(), "Own", Intent.CATEGORY_LAUNCHER);
        // Saved before the activity starts, so the first build already hides com.hidden.
        new ConfigStore(context).saveConfig(new LauncherConfig(null, Arrays.asList("com.hidden"), null), true);
    }

    private void install(String pkg, String label, String... categories) {
        // Each package gets one activity named package + ".Main", matching the icon cache key seen
        // later, such as com.bravo/com.bravo.Main.
        ActivityInfo activity = packages.addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
        activity.exported = true;
        activity.nonLocalizedLabel = label;
        // One MAIN filter per category, so com.home matches both a launcher query and a home
        // query.
        for (String category : categories) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            packages.addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), filter);
        }
    }

    private MainActivity start() throws Exception {
        // setup runs create, start and resume, so onResume has already queued the first reload.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Lets the io thread build, the main thread apply, the rows lay out and the icons load. */
    private void settle() throws Exception {
        // Three rounds, each waiting for an empty task on ioExecutor and then idling the main
        // looper. They cover the build, the posted apply and the layout that starts icon loads.
        for (int i = 0; i < 3; i++) {
            TaskRunner.ioExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        MainActivity activity = controller.get();
        // Icon loads run on their own executor, so this polls until no key is pending. It tries at
        // most 200 times 10 ms, about two seconds, idling the looper each time to deliver results.
        for (int i = 0; i < 200 && !activity.icons.pending.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> labels(List tiles) {
        List<String> out = new ArrayList<>();
        for (Object tile : tiles) {
            // Service tiles are named by their kind's enum name, so a row reads like ["Bravo",
            // "SETTINGS"].
            out.add(tile instanceof AppItem ? ((AppItem) tile).entry.label : ((ServiceItem) tile).kind.name());
        }
        return out;
    }

    private View tile(RecyclerView row, int position) {
        // A holder exists only for laid-out positions, so a missing tile fails with its position
        // in the message.
        RecyclerView.ViewHolder holder = row.findViewHolderForAdapterPosition(position);
        assertNotNull("tile " + position, holder);
        return holder.itemView;
    }

    @Test
    public void homeScreenShowsTheRows() throws Exception {
        MainActivity activity = start();
        // Leanback first, then by label; hidden, home and the launcher itself left out.
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie", "SETTINGS"), labels(activity.favAdapter.tiles));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), labels(activity.allAdapter.tiles));
        // Three apps plus settings make four; there is no inputs tile because nothing installed
        // here enables it.
        assertEquals(4, activity.binding.favorites.getAdapter().getItemCount());
        // Bravo's icon, loaded off the main thread, is drawn on its tile.
        TileBitmap icon = (TileBitmap) activity.icons.cache.get("com.bravo/com.bravo.Main");
        // No banner was installed, so the icon path was taken and the TileBitmap is marked false.
        assertFalse(icon.banner);
        ImageView shown = ((TileViewHolder) activity.binding.favorites.findViewHolderForAdapterPosition(0)).binding.icon;
        // The view holds the same bitmap instance as the cache entry, not a redrawn one.
        assertSame(icon.bitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());

        // The configured dock lists com.hidden, which stays off the favourites because it is
        // hidden. The rest keep their given order, Charlie before Alpha.
        new ConfigStore(context).saveConfig(new LauncherConfig(Arrays.asList("com.charlie", "com.hidden", "com.alpha"), Arrays.asList("com.hidden"), null), true);
        activity.reloadApps();
        settle();
        assertEquals(Arrays.asList("Charlie", "Alpha", "SETTINGS"), labels(activity.favAdapter.tiles));
    }

    @Test
    public void clickStartsTheApp() throws Exception {
        MainActivity activity = start();
        // Position 0 of the favourites is Bravo, first because it is leanback.
        tile(activity.binding.favorites, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.bravo", "com.bravo.Main"), started.getComponent());
        // launchEntry chose the leanback category because Bravo was installed with it.
        assertTrue(started.hasCategory(LEANBACK));
    }

    @Test
    public void inputsTileStartsLiveTvElseSaysNone() throws Exception {
        // Installing com.android.tv is enough to turn the inputs tile on.
        install("com.android.tv", "TV", LEANBACK);
        MainActivity activity = start();
        List<String> favourites = labels(activity.favAdapter.tiles);
        int inputs = favourites.indexOf("INPUTS");
        // Inputs sits right before settings, as applyState adds it.
        assertEquals(inputs + 1, favourites.indexOf("SETTINGS"));
        tile(activity.binding.favorites, inputs).performClick();
        assertEquals("com.android.tv", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // No broadcast is sent, so the row keeps its inputs tile and the next click finds nothing
        // to start.
        packages.deletePackage("com.android.tv");
        tile(activity.binding.favorites, inputs).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Instead of starting anything, the click shows the inputs_none toast.
        assertEquals(context.getString(R.string.inputs_none), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsTileStartsAKnownSettingsScreenElseSaysNotAvailable() throws Exception {
        // This package provides the settings screen the tile looks for, started at a fixed
        // activity inside it.
        install("com.tcl.settings", "Settings", Intent.CATEGORY_LAUNCHER);
        MainActivity activity = start();
        int settings = labels(activity.favAdapter.tiles).indexOf("SETTINGS");
        tile(activity.binding.favorites, settings).performClick();
        assertEquals(new ComponentName("com.tcl.settings", "com.tcl.settings.ui.MainActivity"), shadowOf(activity).getNextStartedActivity().getComponent());

        packages.deletePackage("com.tcl.settings");
        // With checkActivities on, Robolectric makes a start that resolves to no activity fail, so
        // the tile answers with the not_available toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        tile(activity.binding.favorites, settings).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuHidesAnApp() throws Exception {
        MainActivity activity = start();
        // The first all-apps tile is Alpha. performLongClick returns true only when a listener
        // consumed it, here by opening the menu.
        assertTrue(tile(activity.binding.apps, 0).performLongClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alpha", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The dialog's list holds one TextView per choice, and the hide choice is found by its
        // text rather than its position.
        ViewGroup choices = dialog.findViewById(R.id.list);
        View hide = null;
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (((TextView) choices.getChildAt(i)).getText().toString().equals(context.getString(R.string.menu_hide))) {
                hide = choices.getChildAt(i);
            }
        }
        hide.performClick();
        // Hiding saves the config and starts a reload, so settle is needed before the rows reflect
        // it.
        settle();
        assertFalse(dialog.isShowing());
        // The new name is appended after the existing hidden entry.
        assertEquals(Arrays.asList("com.hidden", "com.alpha"), new ConfigStore(context).loadConfig().hidden);
        assertEquals(Arrays.asList("Bravo", "Charlie"), labels(activity.allAdapter.tiles));
    }

    @Test
    public void configBroadcastIsSavedAndAnswered() throws Exception {
        MainActivity activity = start();
        String[] result = new String[2];
        BroadcastReceiver answer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result[0] = String.valueOf(getResultCode());
                result[1] = getResultData();
            }
        };
        Intent intent = new Intent("ru.talvenor.launcher.CONFIG").setPackage(context.getPackageName())
                .putExtra("dock", "com.charlie, bad name, com.alpha").putExtra("hidden", "com.bravo").putExtra("live_tv", "not-a-package");
        // An ordered broadcast: the launcher's receiver runs first and sets the result code and
        // data, which then reach answer as the final receiver.
        context.sendOrderedBroadcast(intent, null, answer, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // 2: saved, with names rejected.
        assertEquals("2", result[0]);
        // The answer echoes the saved config: the bad dock name is dropped and the invalid live_tv
        // is left empty.
        assertEquals("v=1;dock=com.charlie,com.alpha;hidden=com.bravo;live_tv=", result[1]);

        // The broadcast only saves; the rows change once onResume reloads.
        controller.pause().resume();
        settle();
        assertEquals(Arrays.asList("Charlie", "Alpha", "SETTINGS"), labels(activity.favAdapter.tiles));
        // The hidden list was replaced by com.bravo, so Hidden returns and Bravo leaves both rows.
        assertEquals(Arrays.asList("Alpha", "Charlie", "Hidden"), labels(activity.allAdapter.tiles));
    }

    @Test
    public void packageBroadcastDropsItsIconsAndReloads() throws Exception {
        MainActivity activity = start();
        // A tiny bitmap is enough, since only whether the cache holds an entry is checked.
        TileBitmap bitmap = new TileBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), false);
        activity.icons.cache.put("com.alpha/com.alpha.Main", bitmap);
        // com.alphabet shares the text com.alpha but not com.alpha/, so its entry must survive the
        // removal.
        activity.icons.cache.put("com.alphabet/x", bitmap);
        activity.icons.failed.add("com.alpha/y");
        packages.deletePackage("com.alpha");
        // The removal broadcast is sent with a package: URI, which the receiver's filter requires.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.alpha")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.icons.cache.get("com.alpha/com.alpha.Main"));
        assertNotNull(activity.icons.cache.get("com.alphabet/x"));
        // The failed key under com.alpha is dropped too, so the package's icons can be loaded
        // again later.
        assertTrue(activity.icons.failed.isEmpty());
        // The receiver also starts a reload, which settle lets finish before the row is checked.
        settle();
        assertEquals(Arrays.asList("Bravo", "Charlie"), labels(activity.allAdapter.tiles));
    }
}
