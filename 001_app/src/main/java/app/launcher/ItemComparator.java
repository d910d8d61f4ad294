/*
 * Comparator with two modes: 0 orders InputItem objects so that HDMI inputs come first, and any
 * other mode orders RowState objects by a four-step rule.
 */
package app.launcher;

import java.util.Comparator;

import rows.RowState;

/** Comparators for input items and row states, selected by mode. */
public final class ItemComparator implements Comparator {
    public final int mode;

    public ItemComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (mode) {
            case 0:
                Boolean notHdmiA = !((InputItem) a).hdmi;
                Boolean notHdmiB = !((InputItem) b).hdmi;
                // Comparing the negated flag puts hdmi true first, because false sorts before
                // true.
                return notHdmiA == notHdmiB ? 0 : notHdmiA.compareTo(notHdmiB);
            default:
                RowState rowA = (RowState) a;
                RowState rowB = (RowState) b;
                // Rows that have a view come before rows without one, and after that pinned rows
                // come before unpinned ones.
                if ((rowA.view == null) != (rowB.view == null)) {
                    return rowA.view == null ? 1 : -1;
                } else if (rowA.pinned != rowB.pinned) {
                    return rowA.pinned ? -1 : 1;
                } else {
                    // The reversed subtraction sorts higher priority first: priorities 5 and 3
                    // give -2, so the row with 5 leads. Remaining ties go to the lower order.
                    int priorityCompare = rowB.priority - rowA.priority;
                    if (priorityCompare != 0) {
                        return priorityCompare;
                    }
                    int orderCompare = rowA.order - rowB.order;
                    if (orderCompare != 0) {
                        return orderCompare;
                    }
                    return 0;
                }
        }
    }
}
