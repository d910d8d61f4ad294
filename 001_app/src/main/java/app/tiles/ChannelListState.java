package app.tiles;

import java.util.HashMap;
import java.util.Map;

import app.launcher.HomeScreen;
import app.launcher.LauncherConfig;

/**
 * Holds references exactly as passed; the map is not copied, so later changes to it show through
 * here.
 */
public final class ChannelListState {
    public final Map entries;
    public final LauncherConfig filter;
    public final boolean enabled;
    public final HomeScreen source;

    public ChannelListState(HomeScreen homeScreen, HashMap map, LauncherConfig launcherConfig, boolean enabled) {
        this.source = homeScreen;
        this.entries = map;
        this.filter = launcherConfig;
        this.enabled = enabled;
    }
}
