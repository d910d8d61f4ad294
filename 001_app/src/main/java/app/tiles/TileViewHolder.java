/*
 * Holds one tile's views and the item and key it is bound to. It wires click, long-click, key and
 * focus listeners once at creation, and they read the holder's current item on each event.
 * showBitmap and showPlaceholder switch between a full banner image and the icon box with its
 * square icon.
 */
package app.tiles;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.launcher.ListItem;
import binding.TileBinding;

/**
 * One tile's views (see item_tile.xml). The icon arrives asynchronously, so the holder keeps
 * the key it is bound to and callbacks for another key are ignored.
 */
public final class TileViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set by onBindViewHolder and read by ClickHandler on each click.
     */
    public ListItem item;
    public final TileAdapter adapter;
    public final TileBinding binding;
    /**
     * The bound app's component name, or null for a service tile.
     */
    public String key;

    public TileViewHolder(TileAdapter adapter, TileBinding binding) {
        super(binding.root);
        this.adapter = adapter;
        this.binding = binding;
        binding.root.setOnClickListener(new ClickHandler(this, adapter, 1));
        binding.root.setOnLongClickListener(new ItemLongClickListener(this, adapter));
        binding.root.setOnKeyListener(new MenuKeyListener(this, adapter));
        binding.root.setOnFocusChangeListener(new FocusScaleListener(this, adapter));
    }

    public final void showBitmap(TileBitmap tileBitmap) {
        Bitmap bitmap = tileBitmap.bitmap;
        if (tileBitmap.banner) {
            this.binding.banner.setImageBitmap(bitmap);
            this.binding.banner.setVisibility(View.VISIBLE);
            this.binding.iconBox.setVisibility(View.INVISIBLE);
        } else {
            // For an icon, showPlaceholder first clears and hides any banner and shows the icon
            // box; the bitmap then replaces the default icon.
            showPlaceholder();
            this.binding.icon.setImageBitmap(bitmap);
        }
    }

    public final void showPlaceholder() {
        this.binding.banner.setImageDrawable(null);
        this.binding.banner.setVisibility(View.GONE);
        this.binding.iconBox.setVisibility(View.VISIBLE);
    }
}
