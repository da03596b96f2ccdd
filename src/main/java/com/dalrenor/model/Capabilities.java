/*
 * Carries two flags saying whether something can be associated or disassociated, and parcels them
 * as two ints, associable first, then disassociable.
 */
package com.dalrenor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Capabilities implements Parcelable {

    boolean associable;
    boolean disassociable;

    protected Capabilities(Parcel in) {
        // Only the value 1 reads as true, matching writeToParcel, which writes 1 or 0; the two
        // reads must stay in the same order as the two writes.
        associable = in.readInt() == 1;
        disassociable = in.readInt() == 1;
    }

    public Capabilities(boolean associable, boolean disassociable) {
        this.associable = associable;
        this.disassociable = disassociable;
    }

    public static final Creator<Capabilities> CREATOR = new Creator<Capabilities>() {
        @Override
        public Capabilities createFromParcel(Parcel in) {
            return new Capabilities(in);
        }

        @Override
        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes an int 1 or 0, which is what the Parcel constructor compares
        // against.
        dest.writeInt(this.associable ? 1 : 0);
        dest.writeInt(this.disassociable ? 1 : 0);
    }

    public boolean isAssociable() {
        return associable;
    }

    public void setAssociable(boolean associable) {
        this.associable = associable;
    }

    public boolean isDisassociable() {
        return disassociable;
    }

    public void setDisassociable(boolean disassociable) {
        this.disassociable = disassociable;
    }
}
