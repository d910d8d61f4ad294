/*
 * Lets callers presize a list: a Collection gives its exact size, and any other Iterable gives the
 * caller's estimate.
 */
package collections;

import java.util.Collection;

public abstract class CollectionUtils {
    /** The size of a collection, else the given default (for an Iterable of unknown size). */
    public static int collectionSizeOrDefault(Iterable items, int defaultSize) {
        return items instanceof Collection ? ((Collection) items).size() : defaultSize;
    }
}
