/*
 * A shared creator whose kind picks the target type: 0 builds AbsSavedState arrays and values, and
 * any other kind builds ParcelableState. For kind 0, the only state it rebuilds is EMPTY_STATE.
 * Its writeToParcel writes a null parent, so reading null back returns the same singleton.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableState;

public final class SavedStateCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new AbsSavedState[size];
            default:
                return new ParcelableState[size];
        }
    }

    @Override // android.os.Parcelable.ClassLoaderCreator
    public final Object createFromParcel(Parcel source, ClassLoader loader) {
        switch (this.kind) {
            case 0:
                Parcelable readParcelable = source.readParcelable(loader);
                if (readParcelable == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                // The marker cannot represent a non-null parent, so the creator fails rather than
                // silently dropping that state.
                throw new IllegalStateException("superState must be null");
            default:
                return new ParcelableState(source, loader);
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel source) {
        switch (this.kind) {
            case 0:
                // Same as the class-loader variant, but it reads the parent with a null class
                // loader.
                Parcelable readParcelable = source.readParcelable(null);
                if (readParcelable == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                throw new IllegalStateException("superState must be null");
            default:
                return new ParcelableState(source, null);
        }
    }
}
