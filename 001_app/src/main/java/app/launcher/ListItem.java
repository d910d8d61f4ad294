package app.launcher;

/** A tile in a row: an app or a service. */
public abstract class ListItem {
    /** Stable id of the tile, as RecyclerView's item id. */
    public abstract long id();
}
