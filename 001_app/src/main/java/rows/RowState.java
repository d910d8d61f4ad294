/*
 * Immutable: all four fields are final and set once by the constructor, so a RowState keeps the
 * same values however often it is compared.
 */
package rows;

import android.view.View;

/** A row's place in the ordering of ItemComparator. */
public final class RowState {
    public final View view;
    public final boolean pinned;
    public final int priority;
    public final int order;

    public RowState(View view, boolean pinned, int priority, int order) {
        this.view = view;
        this.pinned = pinned;
        this.priority = priority;
        this.order = order;
    }
}
