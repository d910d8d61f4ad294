/*
 * Lists attribute ids in a fixed order: three platform attributes followed by app-defined numeric
 * ids.
 */
package app.res;

public abstract class AttrIds {
    public static final int[] ATTRS = {android.R.attr.orientation, android.R.attr.clipToPadding,
            android.R.attr.descendantFocusability, 2130771969, 2130771970, 2130771971, 2130771972,
            2130771973, 2130771986, 2130771990, 2130771992, 2130771993};
}
