/*
 * Value for one input source with an id, a required label and an HDMI flag. EntryComparator sorts
 * these by its delegate and then by lowercased label, and ItemComparator mode 0 puts HDMI inputs
 * first.
 */
package app.launcher;

import iterators.ParamChecks;

/** A single input source. */
public final class InputItem {
    /** Input id. */
    public final String id;
    public final String label;
    /** Whether this is an HDMI input. */
    public final boolean hdmi;

    public InputItem(String id, String label, boolean hdmi) {
        // The label must be non-null because sorting lowercases it and hashCode calls its
        // hashCode.
        ParamChecks.checkNotNullParameter(label, "label");
        this.id = id;
        this.label = label;
        this.hdmi = hdmi;
    }


    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InputItem)) return false;
        InputItem inputItem = (InputItem) other;
        if (!ParamChecks.areEqual(this.id, inputItem.id)) return false;
        if (!ParamChecks.areEqual(this.label, inputItem.label)) return false;
        return this.hdmi == inputItem.hdmi;
    }

    @Override
    public final int hashCode() {
        // Hashes id, label and hdmi in that order with multiplier 31, over the same fields as
        // equals.
        return Boolean.hashCode(this.hdmi) + ((this.label.hashCode() + (this.id.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "InputItem(id=" + this.id + ", label=" + this.label + ", hdmi=" + this.hdmi + ")";
    }
}
