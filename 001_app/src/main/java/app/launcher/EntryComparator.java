/*
 * Comparator whose behaviour is picked by mode: 0 orders AppEntry objects by the delegate applied
 * to labels, 1 by the delegate on whole entries and then by package name, and any other mode
 * orders InputItem objects by the delegate and then by lowercased label.
 */
package app.launcher;

import java.util.Comparator;
import java.util.Locale;

/** Comparators for app entries and input items, selected by mode. */
public final class EntryComparator implements Comparator {
    public final int mode;
    public final Comparator delegate;

    public EntryComparator(Comparator delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (mode) {
            case 0:
                return this.delegate.compare(((AppEntry) a).label, ((AppEntry) b).label);
            case 1:
                int byDelegate = this.delegate.compare(a, b);
                if (byDelegate != 0) return byDelegate;
                String packageA = ((AppEntry) a).packageName;
                String packageB = ((AppEntry) b).packageName;
                if (packageA == packageB) return 0;
                // Ties on the delegate fall back to package name, with a null package sorting
                // first; packages a.y and b.x give a negative result, so a.y leads.
                if (packageA == null) return -1;
                if (packageB == null) return 1;
                return packageA.compareTo(packageB);
            default:
                int byOrder = this.delegate.compare(a, b);
                if (byOrder != 0) return byOrder;
                // Locale.ROOT keeps lowercasing the same whatever the device language.
                String labelA = ((InputItem) a).label.toLowerCase(Locale.ROOT);
                String labelB = ((InputItem) b).label.toLowerCase(Locale.ROOT);
                return labelA == labelB ? 0 : labelA.compareTo(labelB);
        }
    }
}
