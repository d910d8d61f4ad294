/*
 * Holds a static list of four component names, each pairing a package with an activity class of a
 * TV settings screen, kept in the order written.
 */
package app.tiles;

import android.content.ComponentName;

import java.util.List;

public abstract class SettingsActivities {
    public static final List settingsActivities = collections.ListUtils.listOf(new ComponentName[]{new ComponentName("com.xiaomi.mitv.settings", "com.xiaomi.mitv.settings.entry.MainActivity"), new ComponentName("com.tcl.settings", "com.tcl.settings.ui.MainActivity"), new ComponentName("com.cvte.tv.customer.settings", "com.yandex.tv.settings.MainActivity"), new ComponentName("com.yandex.tv.settings", "com.yandex.tv.settings.MainActivity")});
}
