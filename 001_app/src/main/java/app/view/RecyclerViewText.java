package app.view;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewText {
    // Throws for any non-null value; null passes through.
    public static void rejectNonNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    // Appends the view's text to the builder and returns the builder's whole content.
    public static String appendViewText(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(recyclerView.y());
        return sb.toString();
    }
}
