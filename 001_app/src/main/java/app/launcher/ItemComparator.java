package app.launcher;

import java.util.Comparator;

import rows.RowState;

/** Comparators for input items and row states, selected by mode. */
public final class ItemComparator implements Comparator {
    public final int mode;

    public ItemComparator(int i) {
        this.mode = i;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (mode) {
            case 0:
                InputItem a1 = (InputItem) a;
                InputItem b2 = (InputItem) b;
                // Negating works because false sorts before true, so HDMI inputs come first.
                Boolean validOrder = !a1.hdmi;
                Boolean validOrder2 = !b2.hdmi;
                return validOrder == validOrder2 ? 0 : validOrder.compareTo(validOrder2);
            default:
                RowState rowState = (RowState) a;
                RowState rowState2 = (RowState) b;
                // Rows with a view come before rows without one.
                if ((rowState.view == null) != (rowState2.view == null)) {
                    return rowState.view == null ? 1 : -1;
                } else if (rowState.pinned != rowState2.pinned) {
                    // Pinned rows come first.
                    return rowState.pinned ? -1 : 1;
                } else {
                    // Higher priority comes first. Assumes priority and order differences fit in
                    // an int.
                    int priorityCompare = rowState2.priority - rowState.priority;
                    if (priorityCompare != 0) {
                        return priorityCompare;
                    }
                    // Lower order comes first when priorities tie.
                    int a2 = rowState.order - rowState2.order;
                    if (a2 != 0) {
                        return a2;
                    }
                    return 0;
                }
        }
    }
}
