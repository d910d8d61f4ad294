/*
 * Adds nothing to AbsSavedState; the constructor hands the parcel and class loader straight to it.
 */
package parcel;

import android.os.Parcel;

import app.state.AbsSavedState;

/** A saved state read back from a parcel (SavedStateCreator kind 1). */
public class ParcelableState extends AbsSavedState {
    public ParcelableState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
