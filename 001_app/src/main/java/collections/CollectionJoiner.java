/*
 * Every method builds a new list or string and leaves its input unchanged. sortedWith and take
 * copy first, so the caller's list keeps its order and size.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Copying, sorting, taking, concatenating and joining of collections; results are new lists. */
public abstract class CollectionJoiner {
    public static List toList(Iterable items) {
        ArrayList list = new ArrayList();
        for (Object item : items) list.add(item);
        return list;
    }

    /** A sorted copy; the sort is stable. */
    public static List sortedWith(Iterable items, Comparator comparator) {
        List list = toList(items);
        Collections.sort(list, comparator);
        return list;
    }

    /** The first n items, or all when there are fewer. */
    public static List take(List items, int n) {
        // The new ArrayList detaches the result from items, since subList is only a view. n must
        // not be negative or subList throws. For example, take([a, b, c], 5) gives [a, b, c].
        return new ArrayList(items.subList(0, Math.min(n, items.size())));
    }

    public static ArrayList plus(Collection first, Iterable second) {
        // The elements of first come before those of second, each in its own iteration order.
        ArrayList list = new ArrayList(first);
        for (Object item : second) list.add(item);
        return list;
    }

    /**
     * Joins the items' strings with no length limit, so truncated is never added. Bit 1 of
     * defaults takes ", " for the separator; a null prefix or postfix adds nothing.
     */
    public static String join(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, CharSequence truncated, int defaults) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) sb.append(prefix);
        boolean first = true;
        for (Object item : items) {
            // The separator goes before every item but the first. For example, [a, b] with
            // defaults 1 gives "a, b", whatever separator was passed.
            if (!first) sb.append((defaults & 1) != 0 ? ", " : separator);
            sb.append(item);
            first = false;
        }
        if (postfix != null) sb.append(postfix);
        return sb.toString();
    }
}
