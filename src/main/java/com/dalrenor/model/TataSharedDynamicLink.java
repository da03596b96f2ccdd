/*
 * Holds a shared link record for a Tata (Tata id, link id, owner name and timestamp) and carries
 * it in Android Parcels, with no behaviour beyond accessors and parcelling.
 */
package com.dalrenor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TataSharedDynamicLink implements Parcelable {

    String tataId;
    String linkId;
    String ownerName;
    long timestamp;

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getTataId() {
        return tataId;
    }

    public void setTataId(String tataId) {
        this.tataId = tataId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Reads the four fields in the same order writeToParcel writes them; a change to one must be
     * mirrored in the other, or values land in the wrong fields.
     */
    public TataSharedDynamicLink(Parcel in) {
        tataId = in.readString();
        linkId = in.readString();
        ownerName = in.readString();
        timestamp = in.readLong();
    }

    /**
     * Leaves the strings null and timestamp 0 until the setters fill them.
     */
    public TataSharedDynamicLink() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tataId);
        dest.writeString(linkId);
        dest.writeString(ownerName);
        dest.writeLong(timestamp);
    }

    public static final Creator<TataSharedDynamicLink> CREATOR = new Creator<TataSharedDynamicLink>() {
        @Override
        public TataSharedDynamicLink createFromParcel(Parcel in) {
            return new TataSharedDynamicLink(in);
        }

        @Override
        public TataSharedDynamicLink[] newArray(int size) {
            return new TataSharedDynamicLink[size];
        }
    };
}
