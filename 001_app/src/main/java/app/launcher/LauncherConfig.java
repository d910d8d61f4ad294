/*
 * Immutable launcher settings: an optional dock list, a required hidden list and an optional live
 * TV input id. copy builds a new config that mixes stored and passed values by bit mask. The
 * no-argument constructor gives a null dock, an empty hidden list and no live TV id.
 */
package app.launcher;

import java.util.List;

import collections.EmptyLists;
import collections.ListUtils;
import iterators.ParamChecks;

public final class LauncherConfig {
    /**
     * Four fixed identifiers, held in one static list shared by all instances.
     */
    public static final List reservedIds = ListUtils.listOf(new String[]{"reset", "dock", "hidden", "live_tv"});
    public final List dock;
    public final List hidden;
    /** Live TV input id. */
    public final String liveTv;

    public LauncherConfig(List dock, List hidden, String liveTv) {
        // Only hidden is required; dock and liveTv may be null.
        ParamChecks.checkNotNullParameter(hidden, "hidden");
        this.dock = dock;
        this.hidden = hidden;
        this.liveTv = liveTv;
    }

    public LauncherConfig() {
        this(null, EmptyLists.INSTANCE, null);
    }

    /**
     * Each set bit keeps config's value instead of the argument: 1 dock, 2 hidden, 4 liveTv. For
     * example, defaults = 5 takes only hidden from the arguments.
     */
    public static LauncherConfig copy(LauncherConfig config, List dock, List hidden, String liveTv, int defaults) {
        if ((defaults & 1) != 0) {
            dock = config.dock;
        }
        if ((defaults & 2) != 0) {
            hidden = config.hidden;
        }
        if ((defaults & 4) != 0) {
            liveTv = config.liveTv;
        }
        // This check runs after the merge, so a null hidden argument passes only when bit 2
        // substitutes config's value; defaults = 3, for example, keeps dock and hidden and takes
        // liveTv from the argument.
        ParamChecks.checkNotNullParameter(hidden, "hidden");
        return new LauncherConfig(dock, hidden, liveTv);
    }


    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LauncherConfig)) return false;
        LauncherConfig launcherConfig = (LauncherConfig) other;
        if (!ParamChecks.areEqual(this.dock, launcherConfig.dock)) return false;
        if (!ParamChecks.areEqual(this.hidden, launcherConfig.hidden)) return false;
        return ParamChecks.areEqual(this.liveTv, launcherConfig.liveTv);
    }

    @Override
    public final int hashCode() {
        // A null dock or liveTv hashes as 0, matching the fact that both are optional.
        int dockHash = (this.dock == null ? 0 : this.dock.hashCode()) * 31;
        int hiddenHash = (this.hidden.hashCode() + dockHash) * 31;
        return hiddenHash + (this.liveTv != null ? this.liveTv.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "LauncherConfig(dock=" + this.dock + ", hidden=" + this.hidden + ", liveTv=" + this.liveTv + ")";
    }
}
