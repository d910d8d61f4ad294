package app.launcher;

import java.util.Comparator;
import java.util.Locale;

import iterators.ParamChecks;

/** Comparators for app entries and input items, selected by mode. */
public final class EntryComparator implements Comparator {
    public final int mode;
    public final Comparator delegate;

    /**
     * Mode 0 compares labels with the delegate. Mode 1 uses the delegate, then package name. Any
     * other mode uses the delegate, then lower-cased InputItem labels.
     */
    public EntryComparator(Comparator delegate, int i) {
        this.mode = i;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (mode) {
            case 0:
                // Only labels reach the delegate here, so it must accept strings.
                return this.delegate.compare(((AppEntry) a).label, ((AppEntry) b).label);
            case 1:
                // The delegate sees whole entries. Ties fall back to package name, with null
                // sorting first.
                int r = this.delegate.compare(a, b);
                if (r != 0) return r;
                AppEntry a1 = (AppEntry) a;
                AppEntry b1 = (AppEntry) b;
                String pa = a1.packageName;
                String pb = b1.packageName;
                // Identity also covers both names being null.
                if (pa == pb) return 0;
                if (pa == null) return -1;
                if (pb == null) return 1;
                return pa.compareTo(pb);
            default:
                int r3 = this.delegate.compare(a, b);
                if (r3 != 0) return r3;
                InputItem i1 = (InputItem) a;
                InputItem i3 = (InputItem) b;
                // Locale.ROOT keeps the lower-casing the same on every device locale.
                Locale locale = Locale.ROOT;
                String lowerCase = i1.label.toLowerCase(locale);
                ParamChecks.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String lowerCase2 = i3.label.toLowerCase(locale);
                ParamChecks.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                return lowerCase == lowerCase2 ? 0 : lowerCase.compareTo(lowerCase2);
        }
    }
}
