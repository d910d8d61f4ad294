package app.tiles;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.launcher.ListItem;
import binding.TileBinding;

/**
 * One tile's views (see item_tile.xml). The icon arrives asynchronously, so the holder keeps
 * the key it is bound to and callbacks for another key are ignored.
 */
public final class TileViewHolder extends RecyclerView.ViewHolder {

    public ListItem item;
    public final TileAdapter adapter;
    public final TileBinding binding;
    public String key;

    /**
     * Listeners are attached once per holder and receive the holder itself, so a click acts on
     * whatever item is bound at that moment.
     */
    public TileViewHolder(TileAdapter tileAdapter, TileBinding tileBinding) {
        super((FrameLayout) tileBinding.root);
        this.adapter = tileAdapter;
        this.binding = tileBinding;
        FrameLayout frameLayout = (FrameLayout) tileBinding.root;
        frameLayout.setOnClickListener(new ClickHandler(this, tileAdapter, 1));
        frameLayout.setOnLongClickListener(new ItemLongClickListener(this, tileAdapter));
        frameLayout.setOnKeyListener(new MenuKeyListener(this, tileAdapter));
        frameLayout.setOnFocusChangeListener(new FocusScaleListener(this, tileAdapter));
    }

    public final void showBitmap(TileBitmap tileBitmap) {
        TileBinding tileBinding = this.binding;
        Bitmap bitmap = tileBitmap.bitmap;
        // A banner takes the whole tile, so the icon box is hidden behind it.
        if (tileBitmap.banner) {
            ((ImageView) tileBinding.banner).setImageBitmap(bitmap);
            ((ImageView) tileBinding.banner).setVisibility(View.VISIBLE);
            ((LinearLayout) tileBinding.iconBox).setVisibility(View.INVISIBLE);
        } else {
            // Clears any banner left from an earlier binding of this recycled holder and brings
            // the icon box back before the icon is set.
            showPlaceholder();
            ((ImageView) tileBinding.icon).setImageBitmap(bitmap);
        }
    }

    public final void showPlaceholder() {
        TileBinding tileBinding = this.binding;
        ((ImageView) tileBinding.banner).setImageDrawable(null);
        ((ImageView) tileBinding.banner).setVisibility(View.GONE);
        ((LinearLayout) tileBinding.iconBox).setVisibility(View.VISIBLE);
    }
}
