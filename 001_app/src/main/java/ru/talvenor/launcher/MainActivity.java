/*
 * Wires the home screen together. onCreate inflates the layout, builds one IconLoader shared by
 * two TileAdapters, registers the package receiver and starts the profile install once per
 * process. Every onResume calls reloadApps, which computes a ChannelListState off the main thread
 * and hands it to applyState; applyState turns the home screen's favourites and all-apps lists
 * into tiles and replaces both adapters' contents. Tile handlers call back into launchEntry and
 * showAppMenu. Menu choices save a new config through saveConfig, which starts another reload.
 * config and home hold the last applied state and are written only on the main thread.
 */
package ru.talvenor.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import app.asset.StartupTask;
import app.launcher.AppEntry;
import app.launcher.AppItem;
import app.launcher.HomeScreen;
import app.launcher.LauncherConfig;
import app.launcher.ServiceItem;
import app.launcher.ServiceKind;
import app.tiles.ChannelListState;
import app.tiles.ConfigStore;
import app.tiles.IconCache;
import app.tiles.IconLoader;
import app.tiles.InputChoice;
import app.tiles.PackageRemovalReceiver;
import app.tiles.TaskRunner;
import app.tiles.TileAdapter;
import app.tiles.TileListener;
import app.tiles.TileSize;
import launcher.LauncherUtils;
import layout.MainLayout;

/**
 * The home screen: the favourites row (the dock, then the service tiles) above all apps. Both
 * rows come from LauncherUtils.buildAppState on the io thread, built again on every resume and
 * package change.
 */
public final class MainActivity extends Activity implements TileListener {
    /** The profile installer runs once per process. */
    private static boolean profileStarted;

    /**
     * Replaced by each applied state and by saveConfig; until the first reload lands it holds the
     * no-argument LauncherConfig.
     */
    public LauncherConfig config = new LauncherConfig();
    /**
     * Null until the first applyState; while it is null, showAppMenu starts from an empty dock.
     */
    public HomeScreen home;
    public MainLayout binding;
    public IconLoader icons;
    public TileAdapter favAdapter;
    public TileAdapter allAdapter;
    /**
     * Kept so onDestroy can dismiss a menu that is still open, rather than let it outlive the
     * activity.
     */
    public Dialog choiceDialog;
    public PackageRemovalReceiver packageReceiver;

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Inflating with a null parent drops the root's layout parameters; setContentView then
        // supplies its own.
        ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.activity_main, null, false);
        MainLayout mainLayout = new MainLayout(scrollView, (RecyclerView) scrollView.findViewById(R.id.favorites), (RecyclerView) scrollView.findViewById(R.id.apps));
        this.binding = mainLayout;
        setContentView(scrollView);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dp = metrics.density;
        // Every size is in dp converted to pixels for this screen. At density 2, for example, the
        // 160 and 90 become 320 and 180 px.
        TileSize tileSize = new TileSize((int) (160 * dp), (int) (90 * dp), (int) (120 * dp), (int) (4 * dp), (int) (48 * dp), 8 * dp);
        // Cached images are measured in bytes: 16 MiB holds about 70 banners of 320 x 180 px.
        this.icons = new IconLoader(getPackageManager(), new IconCache(16 << 20));
        this.favAdapter = new TileAdapter(getLayoutInflater(), this.icons, tileSize, this);
        this.allAdapter = new TileAdapter(getLayoutInflater(), this.icons, tileSize, this);
        // The favourites form one horizontal line that scrolls sideways, while the all-apps row
        // below is a grid.
        mainLayout.favorites.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mainLayout.favorites.setAdapter(this.favAdapter);
        // As many columns as tiles with their 8 dp margins fit across the screen.
        int columns = Math.max(1, (metrics.widthPixels - (int) (48 * dp)) / (tileSize.width + (int) (16 * dp)));
        // Example: with a 160 dp tile width, a 1280 dp wide screen gives (1280 - 48) / (160 + 16)
        // = 7 columns. Math.max keeps one column when a tile is wider than the screen.
        mainLayout.apps.setLayoutManager(new GridLayoutManager(this, columns));
        mainLayout.apps.setAdapter(this.allAdapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry the package in a package: URI, so without this data scheme the
        // filter would match none of them.
        filter.addDataScheme("package");
        this.packageReceiver = new PackageRemovalReceiver(this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerReceiver(this.packageReceiver, filter);
        // The static flag outlives the activity, so a recreated MainActivity, for example after a
        // configuration change, does not start a second install.
        if (!profileStarted) {
            profileStarted = true;
            // Mode 0 only hands the install to a worker thread of its own.
            new StartupTask(getApplicationContext(), 0).run();
        }
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        // A config broadcast or a package change while the launcher was away shows up here.
        reloadApps();
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        unregisterReceiver(this.packageReceiver);
        Dialog dialog = this.choiceDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.choiceDialog = null;
        }
        super.onDestroy();
    }

    /** Builds the rows again on the io thread and shows them on the main thread. */
    public final void reloadApps() {
        // The build runs on the io executor; only the finished state crosses back to the main
        // thread through mainHandler.
        TaskRunner.ioExecutor.execute(() -> {
            ChannelListState state = LauncherUtils.buildAppState(this);
            TaskRunner.mainHandler.post(() -> {
                // The activity may be destroyed while the build runs, and applying the state then
                // would touch the adapters of a dead screen.
                if (!isDestroyed()) {
                    applyState(state);
                }
            });
        });
    }

    public final void applyState(ChannelListState state) {
        this.config = state.config;
        this.home = state.home;
        // Dock entries come first in home's order, then the optional inputs tile; the settings
        // tile is always last.
        ArrayList favourites = new ArrayList();
        Iterator it = state.home.favourites.iterator();
        while (it.hasNext()) {
            favourites.add(new AppItem((AppEntry) it.next()));
        }
        // The inputs tile shows only when an input, the inputs screen or a Live TV app exists.
        if (state.enabled) {
            favourites.add(new ServiceItem(ServiceKind.INPUTS));
        }
        favourites.add(new ServiceItem(ServiceKind.SETTINGS));
        ArrayList all = new ArrayList();
        Iterator it2 = state.home.all.iterator();
        while (it2.hasNext()) {
            all.add(new AppItem((AppEntry) it2.next()));
        }
        this.favAdapter.setTiles(favourites, state.activities);
        this.allAdapter.setTiles(all, state.activities);
    }

    /** Starts the app's launcher activity; a start that fails says so. */
    public final void launchEntry(AppEntry entry) {
        // Leanback entries start with the leanback launcher category and others with the standard
        // launcher category. The explicit component picks the exact activity.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(entry.leanback ? "android.intent.category.LEANBACK_LAUNCHER" : Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(entry.packageName, entry.activityName));
        if (!LauncherUtils.startActivitySafely(this, intent)) {
            showMessage(R.string.not_available);
        }
    }

    public final void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The app's menu: add to or remove from the favourites, hide, or the system's app details.
     * The favourites taken as the dock are the ones shown, so the automatic dock becomes the
     * configured one on the first change.
     */
    public final void showAppMenu(AppItem appItem) {
        AppEntry entry = appItem.entry;
        String packageName = entry.packageName;
        // The toggle is worked out when the menu opens. A favourite's name is removed and any
        // other name is appended at the end; the first choice saves that list.
        ArrayList dock = this.home != null ? this.home.packageNames() : new ArrayList();
        boolean favourite = dock.contains(packageName);
        if (favourite) {
            dock.remove(packageName);
        } else {
            dock.add(packageName);
        }
        ArrayList choices = new ArrayList();
        choices.add(new InputChoice(getString(favourite ? R.string.menu_remove_favourite : R.string.menu_add_favourite),
                () -> saveConfig(LauncherConfig.copy(this.config, dock, null, null, 6))));
        choices.add(new InputChoice(getString(R.string.menu_hide), () -> {
            // this.config is read at click time, so a change saved after the menu opened is kept.
            ArrayList hidden = new ArrayList(this.config.hidden);
            hidden.add(packageName);
            // Flag 5 keeps dock and the third field and takes the new hidden list.
            saveConfig(LauncherConfig.copy(this.config, null, hidden, null, 5));
        }));
        choices.add(new InputChoice(getString(R.string.menu_app_info), () -> {
            // The system's app details screen is addressed by a package: URI built from the
            // package name.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null));
            if (!LauncherUtils.startActivitySafely(this, intent)) {
                showMessage(R.string.not_available);
            }
        }));
        // The dialog is titled with the app's label, and its choices appear in the order they were
        // added.
        this.choiceDialog = LauncherUtils.showChoiceDialog(this, entry.label, choices);
    }

    private void saveConfig(LauncherConfig launcherConfig) {
        // The config is stored before the reload starts, so the io build reads the new config.
        new ConfigStore(this).saveConfig(launcherConfig, true);
        // Set at once, so a second menu action taken before the reload lands builds on this
        // config.
        this.config = launcherConfig;
        reloadApps();
    }
}
