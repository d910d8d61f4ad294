/*
 * Opens MainActivity's app menu on a long press of a tile bound to an AppItem; returning true
 * consumes the press.
 */
package app.tiles;

import android.view.View;

import app.launcher.AppItem;
import app.launcher.ListItem;
import ru.talvenor.launcher.MainActivity;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final TileAdapter adapter;
    public final TileViewHolder owner;

    public ItemLongClickListener(TileViewHolder tileViewHolder, TileAdapter tileAdapter) {
        this.owner = tileViewHolder;
        this.adapter = tileAdapter;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        ListItem listItem = this.owner.item;
        // instanceof is false for null, so a holder with no item also returns false and the
        // default handling continues.
        if (!(listItem instanceof AppItem)) {
            return false;
        }
        ((MainActivity) this.adapter.listener).showAppMenu((AppItem) listItem);
        return true;
    }
}
