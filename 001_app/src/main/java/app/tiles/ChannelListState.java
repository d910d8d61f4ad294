/*
 * Plain value holder: the constructor stores the home screen, activity map, launcher config and
 * enabled flag into public final fields exactly as passed, with no checks or copying.
 */
package app.tiles;

import java.util.HashMap;
import java.util.Map;

import app.launcher.HomeScreen;
import app.launcher.LauncherConfig;

public final class ChannelListState {
    public final Map activities;
    public final LauncherConfig config;
    public final boolean enabled;
    public final HomeScreen home;

    public ChannelListState(HomeScreen home, HashMap activities, LauncherConfig config, boolean enabled) {
        this.home = home;
        this.activities = activities;
        this.config = config;
        this.enabled = enabled;
    }
}
