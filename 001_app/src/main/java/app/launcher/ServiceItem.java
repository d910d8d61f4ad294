/*
 * List item for a built-in entry, identified by its ServiceKind alone.
 */
package app.launcher;

/** List item for a built-in service entry. */
public final class ServiceItem extends ListItem {
    public final ServiceKind kind;

    public ServiceItem(ServiceKind kind) {
        this.kind = kind;
    }

    @Override
    public final long id() {
        // Ids are -1 for INPUTS and -2 for SETTINGS, staying negative so they never clash with
        // AppItem's non-negative ids.
        return -1 - this.kind.ordinal();
    }


    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ServiceItem)) return false;
        return this.kind == ((ServiceItem) other).kind;
    }

    @Override
    public final int hashCode() {
        return this.kind.hashCode();
    }

    @Override
    public final String toString() {
        return "Service(kind=" + this.kind + ")";
    }
}
