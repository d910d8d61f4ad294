/*
 * Holds one tile's views, set once in the constructor: the root frame, the banner and icon images,
 * the linear box around the icon, and the label text.
 */
package binding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The views of item_tile.xml. */
public final class TileBinding {
    public final FrameLayout root;
    public final ImageView banner;
    public final ImageView icon;
    public final LinearLayout iconBox;
    public final TextView label;

    public TileBinding(FrameLayout root, ImageView banner, ImageView icon, LinearLayout iconBox, TextView label) {
        this.root = root;
        this.banner = banner;
        this.icon = icon;
        this.iconBox = iconBox;
        this.label = label;
    }
}
