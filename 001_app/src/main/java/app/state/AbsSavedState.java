/*
 * Base for saved view state that wraps the parent's state, using EMPTY_STATE as a marker for
 * having no parent state.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbsSavedState implements Parcelable {
    public static final EmptyState EMPTY_STATE = new EmptyState();
    public static final Parcelable.Creator<AbsSavedState> CREATOR = new SavedStateCreator(0);
    public final Parcelable superState;

    /**
     * Null is refused. Passing EMPTY_STATE stores null, so a wrapper around the marker writes a
     * null parent into the parcel.
     */
    public AbsSavedState(Parcelable parcelable) {
        if (parcelable != null) {
            this.superState = parcelable == EMPTY_STATE ? null : parcelable;
            return;
        }
        throw new IllegalArgumentException("superState must not be null");
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.superState, flags);
    }

    public AbsSavedState() {
        this.superState = null;
    }

    /**
     * Reading reverses that: a null parent in the parcel becomes EMPTY_STATE, so superState is
     * never null after unparcelling.
     */
    public AbsSavedState(Parcel source, ClassLoader loader) {
        Parcelable readParcelable = source.readParcelable(loader);
        this.superState = readParcelable == null ? EMPTY_STATE : readParcelable;
    }
}
