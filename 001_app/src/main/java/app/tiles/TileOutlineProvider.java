/*
 * Gives the banner a rounded-rectangle outline covering the whole view, with the adapter's corner
 * radius; since TileAdapter turns on clipToOutline, the banner image is clipped to it.
 */
package app.tiles;

import iterators.ParamChecks;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Clips the banner ImageView to the rounded tile corners. */
public final class TileOutlineProvider extends ViewOutlineProvider {
    public final TileAdapter adapter;

    public TileOutlineProvider(TileAdapter tileAdapter) {
        this.adapter = tileAdapter;
    }

    @Override // android.view.ViewOutlineProvider
    public final void getOutline(View view, Outline outline) {
        ParamChecks.checkNotNullParameter(view, "view");
        ParamChecks.checkNotNullParameter(outline, "outline");
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), this.adapter.size.radius);
    }
}
