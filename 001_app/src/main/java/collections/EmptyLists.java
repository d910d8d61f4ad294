/*
 * Adding to or removing from INSTANCE throws UnsupportedOperationException.
 */
package collections;

import java.util.Collections;
import java.util.List;

/** The shared empty, read-only list. */
public abstract class EmptyLists {
    public static final List INSTANCE = Collections.EMPTY_LIST;
}
