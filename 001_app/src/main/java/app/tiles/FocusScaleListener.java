/*
 * Animates a tile when it gains or loses focus and, for tiles in the favourites row, scrolls the
 * main scroll view back to the top. The owning view holder supplies the bound item, and the
 * adapter's listener is cast to MainActivity to reach its favourites adapter and layout binding.
 * Both must be initialized before a tile with an item gains focus, or an uninitialized-property
 * exception is thrown.
 */
package app.tiles;

import layout.MainLayout;

import android.view.View;

import iterators.ParamChecks;
import ru.talvenor.launcher.MainActivity;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final TileAdapter adapter;
    public final TileViewHolder owner;

    public FocusScaleListener(TileViewHolder tileViewHolder, TileAdapter tileAdapter) {
        this.owner = tileViewHolder;
        this.adapter = tileAdapter;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        float scale = hasFocus ? 1.08f : 1.0f;
        // A focused tile grows to 108% and rises by 2dp of elevation (2 × density, e.g. 6px at
        // density 3.0) over 120 ms; losing focus returns scale to 1 and elevation to 0.
        view.animate().scaleX(scale).scaleY(scale).translationZ(hasFocus ? 2 * view.getResources().getDisplayMetrics().density : 0.0f).setDuration(120L).setInterpolator(TileAdapter.interpolator).start();
        if (hasFocus && this.owner.item != null) {
            MainActivity mainActivity = (MainActivity) this.adapter.listener;
            TileAdapter favAdapter = mainActivity.favAdapter;
            if (favAdapter == null) {
                ParamChecks.throwUninitializedPropertyAccessException("favAdapter");
                throw null;
            }
            // Identity comparison: only tiles of the favourites adapter scroll the page to the
            // top, and only when it is not already there.
            if (this.adapter == favAdapter) {
                MainLayout binding = mainActivity.binding;
                if (binding == null) {
                    ParamChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                if (binding.scrollView.getScrollY() != 0) {
                    binding.scrollView.smoothScrollTo(0, 0);
                }
            }
        }
    }
}
