package app.tiles;

import android.view.KeyEvent;
import android.view.View;

import app.launcher.AppItem;
import app.launcher.ListItem;
import ru.talvenor.launcher.MainActivity;

public final class MenuKeyListener implements View.OnKeyListener {
    public final TileAdapter adapter;
    public final TileViewHolder owner;

    public MenuKeyListener(TileViewHolder tileViewHolder, TileAdapter tileAdapter) {
        this.owner = tileViewHolder;
        this.adapter = tileAdapter;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        ListItem listItem = this.owner.item;
        // The menu opens on key up
        if (keyCode != KeyEvent.KEYCODE_MENU || !(listItem instanceof AppItem)) {
            return false;
        }
        // Key down also returns true, so the whole press is consumed and the menu opens once per
        // press.
        if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        ((MainActivity) this.adapter.listener).showAppMenu((AppItem) listItem);
        return true;
    }
}
