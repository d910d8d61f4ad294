/*
 * Holds the inflated main screen views, so MainActivity can set layout managers and adapters on
 * both rows without looking them up again.
 */
package layout;

import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

/** The views of the main screen: a scroll view holding the favourites row and the all-apps row. */
public final class MainLayout {
    public final ScrollView scrollView;
    public final RecyclerView favorites;
    public final RecyclerView apps;

    public MainLayout(ScrollView scrollView, RecyclerView favorites, RecyclerView apps) {
        this.scrollView = scrollView;
        this.favorites = favorites;
        this.apps = apps;
    }
}
