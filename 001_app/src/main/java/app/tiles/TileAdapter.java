package app.tiles;

import launcher.LauncherUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import binding.TileBinding;
import ru.talvenor.launcher.R;
import s.C_2;

/** Row of tiles with stable ids; replacing the list refreshes every holder (see item_tile.xml). */
public final class TileAdapter extends C_2 {
    public static final DecelerateInterpolator interpolator = new DecelerateInterpolator();
    public final LayoutInflater inflater;
    public final IconLoader iconLoader;
    public final TileSize size;
    public final TileListener listener;
    public List tiles;
    public Map activities;

    public TileAdapter(LayoutInflater layoutInflater, IconLoader iconLoader, TileSize tileSize, TileListener listener) {
        D.b_2.e(listener, "listener");
        this.inflater = layoutInflater;
        this.iconLoader = iconLoader;
        this.size = tileSize;
        this.listener = listener;
        this.tiles = y.j_2.a;
        this.activities = y.k_2.a;
        // Stable ids may only be switched on while no observer is registered, which is why this
        // check and the flag sit in the constructor.
        if (a.a()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        b = true;
    }

    /**
     * Inflates item_tile and finds its four views by id. View type 1 gets the service width and
     * any other type the plain width.
     */
    @Override // s.C_2
    public final TileViewHolder a(RecyclerView parent, int i) {
        D.b_2.e(parent, "parent");
        View view2 = this.inflater.inflate(R.layout.item_tile, parent, false);
        // i2 always holds the id being looked up, so the exception below names the first missing
        // view.
        int i2 = R.id.banner;
        ImageView image = (ImageView) LauncherUtils.findViewByIdRecursive(view2, R.id.banner);
        if (image != null) {
            FrameLayout frame = (FrameLayout) view2;
            i2 = R.id.icon;
            ImageView image2 = (ImageView) LauncherUtils.findViewByIdRecursive(view2, R.id.icon);
            if (image2 != null) {
                i2 = R.id.iconBox;
                LinearLayout iconBox = (LinearLayout) LauncherUtils.findViewByIdRecursive(view2, R.id.iconBox);
                if (iconBox != null) {
                    i2 = R.id.label;
                    TextView label = (TextView) LauncherUtils.findViewByIdRecursive(view2, R.id.label);
                    if (label != null) {
                        TileBinding binding = new TileBinding(frame, image, image2, iconBox, label);
                        ViewGroup.LayoutParams lp = frame.getLayoutParams();
                        TileSize tileSize = this.size;
                        lp.width = i == 1 ? tileSize.serviceWidth : tileSize.width;
                        lp.height = tileSize.height;
                        frame.setLayoutParams(lp);
                        // The icon params are changed in place. The view is not attached yet, so
                        // the next layout picks them up.
                        ViewGroup.LayoutParams iconLp = image2.getLayoutParams();
                        iconLp.width = tileSize.iconSize;
                        iconLp.height = tileSize.iconSize;
                        image.setOutlineProvider(new TileOutlineProvider(this));
                        image.setClipToOutline(true);
                        return new TileViewHolder(this, binding);
                    }
                }
            }
        }
        String resourceName = view2.getResources().getResourceName(i2);
        String message = "Missing required view with ID: ".concat(resourceName);
        throw new NullPointerException(message);
    }

    public final void setTiles(ArrayList arrayList, Map activities) {
        D.b_2.e(activities, "newActivities");
        this.activities = activities;
        // The activity map is stored first, so it changes even when this check returns early and
        // no refresh follows.
        if (D.b_2.a(arrayList, tiles)) {
            return;
        }
        tiles = arrayList;
        a.b();
    }
}
