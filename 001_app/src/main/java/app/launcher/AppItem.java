/*
 * List item wrapping one AppEntry, equal to and hashed by that entry alone.
 */
package app.launcher;

import iterators.ParamChecks;

/** List item for an app entry. */
public final class AppItem extends ListItem {
    public final AppEntry entry;

    public AppItem(AppEntry entry) {
        super();
        ParamChecks.checkNotNullParameter(entry, "entry");
        this.entry = entry;
    }

    @Override
    public final long id() {
        String packageName = this.entry.packageName;
        ParamChecks.checkNotNullParameter(packageName, "packageName");
        // Masking with 0xffffffffL widens the int hash to a non-negative long, so a hash of -1
        // becomes 4294967295 and never clashes with ServiceItem's negative ids. Entries that share
        // a package share an id.
        return packageName.hashCode() & 0xffffffffL;
    }


    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppItem)) return false;
        return ParamChecks.areEqual(this.entry, ((AppItem) other).entry);
    }

    @Override
    public final int hashCode() {
        return this.entry.hashCode();
    }

    @Override
    public final String toString() {
        return "App(entry=" + this.entry + ")";
    }
}
