/*
 * Immutable value describing a launchable app: package, activity, display label and a Leanback
 * flag, compared and hashed over all four fields. componentName joins package and activity, and
 * AppItem wraps an entry for list display.
 */
package app.launcher;

import iterators.ParamChecks;

public final class AppEntry {
    public final String packageName;
    public final String activityName;
    /** User-visible name. */
    public final String label;
    /** Whether this is a Leanback (TV) entry. */
    public final boolean leanback;

    public AppEntry(String packageName, String activityName, String label, boolean leanback) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.label = label;
        this.leanback = leanback;
    }

    /**
     * Joins the two names with a slash, so package a.b and activity a.b.Main give a.b/a.b.Main.
     */
    public final String componentName() {
        return packageName + "/" + activityName;
    }


    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppEntry)) return false;
        AppEntry appEntry = (AppEntry) other;
        if (!ParamChecks.areEqual(this.packageName, appEntry.packageName)) return false;
        if (!ParamChecks.areEqual(this.activityName, appEntry.activityName)) return false;
        if (!ParamChecks.areEqual(this.label, appEntry.label)) return false;
        return this.leanback == appEntry.leanback;
    }

    @Override
    public final int hashCode() {
        // Combines the four field hashes in declaration order with multiplier 31, over the same
        // fields that equals compares.
        return Boolean.hashCode(this.leanback) + ((this.label.hashCode() + ((this.activityName.hashCode() + (this.packageName.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AppEntry(packageName=" + this.packageName + ", activityName=" + this.activityName + ", label=" + this.label + ", leanback=" + this.leanback + ")";
    }
}
