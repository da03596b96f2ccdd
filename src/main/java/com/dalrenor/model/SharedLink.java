/*
 * Represents a shared link record (id, sharing user's id and name, link text, activation and
 * creation dates, status) built from a map of values or rebuilt from a Parcel. Identity is the
 * link id alone: equals and hashCode look only at sharedLinkId, so two records with the same id
 * are equal even when every other field differs.
 */
package com.dalrenor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Objects;

public class SharedLink implements Parcelable {

    String sharedLinkId;
    String sharedUserId;
    String sharedUserName;
    String link;
    Long activationDate;
    Long creationDate;
    String status;

    public SharedLink(String sharedLinkId, HashMap<String, Object> values) {
        // Missing keys become null; present values must already be of the cast type, so a date
        // stored as an Integer rather than a Long throws ClassCastException. The id comes from the
        // argument, not the map.
        this.sharedUserId = (String)values.get("sharedUserId");
        this.sharedUserName = (String)values.get("sharedUserName");
        this.link = (String)values.get("link");
        this.activationDate = (Long)values.get("activationDate");
        this.creationDate = (Long)values.get("creationDate");
        this.status = (String)values.get("status");
        this.sharedLinkId = sharedLinkId;
    }

    public String getSharedLinkId() {
        return sharedLinkId;
    }

    public String getSharedUserId() {
        return sharedUserId;
    }

    public void setSharedUserId(String sharedUserId) {
        this.sharedUserId = sharedUserId;
    }

    public String getSharedUserName() {
        return sharedUserName;
    }

    public void setSharedUserName(String sharedUserName) {
        this.sharedUserName = sharedUserName;
    }

    public Long getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Long activationDate) {
        this.activationDate = activationDate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The read order must match writeToParcel.
     */
    public SharedLink(Parcel in) {
        sharedUserId = in.readString();
        sharedUserName = in.readString();
        link = in.readString();
        // readValue with Long's class loader returns the boxed Long that writeValue wrote, or
        // null.
        activationDate = (Long) in.readValue(Long.class.getClassLoader());
        creationDate = (Long) in.readValue(Long.class.getClassLoader());
        status = in.readString();
        // sharedLinkId is read last here and written last in writeToParcel, even though it is the
        // identity equals uses.
        sharedLinkId = in.readString();
    }

    public static final Creator<SharedLink> CREATOR = new Creator<SharedLink>() {
        @Override
        public SharedLink createFromParcel(Parcel in) {
            return new SharedLink(in);
        }

        @Override
        public SharedLink[] newArray(int size) {
            return new SharedLink[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue keeps a missing date null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sharedUserId);
        dest.writeString(sharedUserName);
        dest.writeString(link);
        dest.writeValue(activationDate);
        dest.writeValue(creationDate);
        dest.writeString(status);
        dest.writeString(sharedLinkId);
    }

    /**
     * Leaves every field null, including the id that equals reads.
     */
    public SharedLink() { }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain SharedLink.
        if (o == null || getClass() != o.getClass()) return false;
        SharedLink that = (SharedLink) o;
        // The id on this side must be non-null or a NullPointerException is thrown; the other
        // side's id may be null.
        return getSharedLinkId().equals(that.getSharedLinkId());
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals; a null id hashes without error.
        return Objects.hash(getSharedLinkId());
    }
}
