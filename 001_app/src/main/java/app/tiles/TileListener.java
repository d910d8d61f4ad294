package app.tiles;

/**
 * The owner of a row of tiles. ClickHandler and the key, focus and long-press listeners cast it
 * back to the launcher's MainActivity, the only listener.
 */
public interface TileListener {
}
