/*
 * Feeds a RecyclerView row of tiles from a list of ListItem, with ids from ListItem.id so holders
 * stay stable across refreshes. setTiles swaps in the tiles and a map of ActivityInfo keyed by
 * component name. onCreateViewHolder inflates item_tile and sizes it from TileSize by view type.
 * onBindViewHolder resets a holder to its placeholder, then asks IconLoader for the icon, passing
 * a BitmapApplyCallback that compares the holder's current key with the one it was created for.
 */
package app.tiles;

import iterators.ParamChecks;

import launcher.LauncherUtils;

import android.content.pm.ActivityInfo;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.launcher.AppEntry;
import app.launcher.AppItem;
import app.launcher.ListItem;
import app.launcher.ServiceItem;
import app.launcher.ServiceKind;
import binding.TileBinding;
import collections.EmptyLists;
import ru.talvenor.launcher.R;

/** Row of tiles with stable ids; replacing the list refreshes every holder (see item_tile.xml). */
public final class TileAdapter extends RecyclerView.Adapter<TileViewHolder> {
    public static final DecelerateInterpolator interpolator = new DecelerateInterpolator();
    public final LayoutInflater inflater;
    public final IconLoader iconLoader;
    public final TileSize size;
    public final TileListener listener;
    /**
     * Starts as an empty list and is replaced only by setTiles.
     */
    public List tiles;
    /**
     * Maps an app's component name to its ActivityInfo; only apps present here get an icon
     * request.
     */
    public Map activities;

    public TileAdapter(LayoutInflater layoutInflater, IconLoader iconLoader, TileSize tileSize, TileListener listener) {
        ParamChecks.checkNotNullParameter(listener, "listener");
        this.inflater = layoutInflater;
        this.iconLoader = iconLoader;
        this.size = tileSize;
        this.listener = listener;
        this.tiles = EmptyLists.INSTANCE;
        this.activities = Collections.EMPTY_MAP;
        // A newly built adapter has no observers, so this passes and stable ids are enabled before
        // any RecyclerView attaches.
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        setHasStableIds(true);
    }

    @Override // RecyclerView.Adapter
    public final TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ParamChecks.checkNotNullParameter(parent, "parent");
        View view = this.inflater.inflate(R.layout.item_tile, parent, false);
        // lookedUpId always holds the id being looked up, so the exception below names the first
        // missing view.
        int lookedUpId = R.id.banner;
        ImageView banner = (ImageView) LauncherUtils.findViewByIdRecursive(view, R.id.banner);
        if (banner != null) {
            FrameLayout frame = (FrameLayout) view;
            lookedUpId = R.id.icon;
            ImageView icon = (ImageView) LauncherUtils.findViewByIdRecursive(view, R.id.icon);
            if (icon != null) {
                lookedUpId = R.id.iconBox;
                LinearLayout iconBox = (LinearLayout) LauncherUtils.findViewByIdRecursive(view, R.id.iconBox);
                if (iconBox != null) {
                    lookedUpId = R.id.label;
                    TextView label = (TextView) LauncherUtils.findViewByIdRecursive(view, R.id.label);
                    if (label != null) {
                        TileBinding binding = new TileBinding(frame, banner, icon, iconBox, label);
                        ViewGroup.LayoutParams lp = frame.getLayoutParams();
                        TileSize tileSize = this.size;
                        // View type 1 (service tile) takes serviceWidth; every tile shares the
                        // height, and every icon is an iconSize square.
                        lp.width = viewType == 1 ? tileSize.serviceWidth : tileSize.width;
                        lp.height = tileSize.height;
                        frame.setLayoutParams(lp);
                        ViewGroup.LayoutParams iconLp = icon.getLayoutParams();
                        iconLp.width = tileSize.iconSize;
                        iconLp.height = tileSize.iconSize;
                        // The provider reads the adapter's size each time the outline is computed.
                        banner.setOutlineProvider(new TileOutlineProvider(this));
                        banner.setClipToOutline(true);
                        return new TileViewHolder(this, binding);
                    }
                }
            }
        }
        // Reached when any lookup returns null; lookedUpId then names the view that was missing.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(lookedUpId)));
    }

    public final void setTiles(ArrayList newTiles, Map activities) {
        // The map is stored before the equality check, so it applies to the next bind even when
        // the tile list is unchanged and no refresh happens.
        ParamChecks.checkNotNullParameter(activities, "newActivities");
        this.activities = activities;
        // A list equal to the current one triggers no notification.
        if (ParamChecks.areEqual(newTiles, tiles)) {
            return;
        }
        tiles = newTiles;
        // notifyDataSetChanged rebinds every visible holder.
        notifyDataSetChanged();
    }

    @Override // RecyclerView.Adapter
    public final int getItemCount() {
        return this.tiles.size();
    }

    @Override // RecyclerView.Adapter
    public final long getItemId(int position) {
        return ((ListItem) this.tiles.get(position)).id();
    }

    /** 1 for a service tile (service width), 0 for an app tile. */
    @Override // RecyclerView.Adapter
    public final int getItemViewType(int position) {
        return this.tiles.get(position) instanceof ServiceItem ? 1 : 0;
    }

    /**
     * An app tile shows its label over the placeholder icon, then its banner or icon once the
     * IconLoader has it, if the holder is still bound to the same key. A service tile shows its
     * label and icon.
     */
    @Override // RecyclerView.Adapter
    public final void onBindViewHolder(TileViewHolder holder, int position) {
        ListItem listItem = (ListItem) this.tiles.get(position);
        holder.item = listItem;
        TileBinding binding = holder.binding;
        // A recycled holder first drops the previous tile's banner and shows the icon box again.
        holder.showPlaceholder();
        if (listItem instanceof AppItem) {
            AppEntry entry = ((AppItem) listItem).entry;
            String key = entry.componentName();
            // The key is set before the load request, so a later rebind of this holder changes it
            // and makes this callback ignore its bitmap.
            holder.key = key;
            binding.label.setText(entry.label);
            binding.icon.setImageResource(android.R.drawable.sym_def_app_icon);
            ActivityInfo info = (ActivityInfo) this.activities.get(key);
            // With no ActivityInfo for the key, the tile keeps the default app icon.
            if (info != null) {
                this.iconLoader.load(key, info, this.size, new BitmapApplyCallback(holder, key));
            }
        } else {
            // A null key makes any callback still pending from this holder's earlier app binding
            // find a different key and do nothing.
            holder.key = null;
            boolean inputs = ((ServiceItem) listItem).kind == ServiceKind.INPUTS;
            binding.label.setText(inputs ? R.string.tile_inputs : R.string.tile_settings);
            binding.icon.setImageResource(inputs ? R.drawable.tile_inputs : R.drawable.tile_settings);
        }
    }
}
