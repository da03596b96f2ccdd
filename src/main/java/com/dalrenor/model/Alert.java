/*
 * Holds one alert record (an integer code, two nullable timestamps and an execution id) and lets
 * it travel between Android components as a Parcelable. Value equality covers all four fields, so
 * two alerts match only when code, both times and id all agree, and hashCode hashes the same four.
 * The Parcel layout is set by writeToParcel and mirrored by the Parcel constructor: code,
 * alertTime, firebaseTimestamp, then executionId.
 */
package com.dalrenor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Alert implements Parcelable
{
    int alertCode;
    Long alertTime;
    String executionId;
    Long firebaseTimestamp;

    public Alert() {
    }

    public Alert(int alertCode, Long alertTime, String executionId, Long firebaseTimestamp) {
        this.alertCode = alertCode;
        this.alertTime = alertTime;
        this.executionId = executionId;
        this.firebaseTimestamp = firebaseTimestamp;
    }

    public int getAlertCode() {
        return alertCode;
    }

    public void setAlertCode(int alertCode) {
        this.alertCode = alertCode;
    }

    public Long getAlertTime() {
        return alertTime;
    }

    public void setAlertTime(long alertTime) {
        this.alertTime = alertTime;
    }

    @Override
    public String toString() {
        return "Alert{" +
                "alertCode=" + alertCode +
                ", alertTime=" + alertTime +
                ", excecutionId=" + executionId +
                ", firebaseTimestamp=" + firebaseTimestamp +
                '}';
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Alert)) {
            return false;
        }
        Alert alert = (Alert) o;
        // alertTime and firebaseTimestamp are boxed, so Objects.equals treats two nulls as equal
        // and avoids unboxing a null.
        return alertCode == alert.alertCode &&
                Objects.equals(alertTime, alert.alertTime) &&
                Objects.equals(executionId, alert.executionId) &&
                Objects.equals(firebaseTimestamp, alert.firebaseTimestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertCode, alertTime, executionId, firebaseTimestamp);
    }

    public Long getFirebaseTimestamp() {
        return firebaseTimestamp;
    }

    public void setFirebaseTimestamp(Long firebaseTimestamp) {
        this.firebaseTimestamp = firebaseTimestamp;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a timestamp that was null when written
     * comes back as 0L, not null, because the writer substitutes 0.
     */
    public Alert(Parcel in) {
        this.alertCode = in.readInt();
        this.alertTime = in.readLong();
        this.firebaseTimestamp = in.readLong();
        this.executionId =  in.readString();
    }

    /**
     * CREATOR is the static field the Android framework looks up by name to rebuild Alert objects
     * from a Parcel.
     */
    public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
        public Alert[] newArray(int size) {
            return new Alert[size];
        }

        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.alertCode);

        // writeLong takes a primitive, so a null time is written as 0 here; unboxing the null
        // directly would throw.
        if(this.alertTime == null)
        {
            dest.writeLong(0);
        }
        else
        {
            dest.writeLong(this.alertTime);
        }

        if(this.firebaseTimestamp == null)
        {
            dest.writeLong(0);
        }
        else
        {
            dest.writeLong(this.firebaseTimestamp);
        }

        // executionId goes last, after both longs, and may be null since writeString accepts null.
        dest.writeString(this.executionId);

    }

}
