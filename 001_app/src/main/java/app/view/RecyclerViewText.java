/*
 * Small helpers for RecyclerView code: a null-only check and a builder that appends a view's
 * description text.
 */
package app.view;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewText {
    // Throws for any non-null value; null passes through.
    public static void rejectNonNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    // Appends the view's text to the builder and returns the builder's whole content.
    public static String appendViewText(RecyclerView recyclerView, StringBuilder sb) {
        // A missing adapter or layout manager appears as the text null, so a view without them
        // still yields a full line.
        sb.append(" ").append(recyclerView).append(", adapter:").append(recyclerView.getAdapter()).append(", layout:").append(recyclerView.getLayoutManager()).append(", context:").append(recyclerView.getContext());
        return sb.toString();
    }
}
