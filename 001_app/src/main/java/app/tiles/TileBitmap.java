package app.tiles;

import android.graphics.Bitmap;

/**
 * A loaded tile image; banner tells whether it fills the tile as a banner or goes into the
 * icon box.
 */
public final class TileBitmap {
    public final Bitmap bitmap;
    /**
     * TileViewHolder.showBitmap reads this to choose between the banner view and the icon box.
     */
    public final boolean banner;

    public TileBitmap(Bitmap bitmap, boolean banner) {
        this.bitmap = bitmap;
        this.banner = banner;
    }
}
