/*
 * An empty array gives the shared empty list. Otherwise the returned list writes through to the
 * given array.
 */
package collections;

import java.util.Arrays;
import java.util.List;

public abstract class ListUtils {
    /** A fixed-size list over the given elements, in their order. */
    public static List listOf(Object[] elements) {
        return elements.length > 0 ? Arrays.asList(elements) : EmptyLists.INSTANCE;
    }
}
