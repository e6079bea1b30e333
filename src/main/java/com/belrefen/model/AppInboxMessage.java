/*
 * Carries one inbox message (id, text fields, display and expiry times, read and actionable flags)
 * and lets Android pass it between components as a Parcelable. writeToParcel and the private
 * Parcel constructor must keep exactly the same field order, because values are read back by
 * position rather than by name.
 */
package com.belrefen.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public final class AppInboxMessage implements Parcelable {

    public long inboxId;
    public String title;
    public String content;
    public String payload;
    public String thumbnail;
    public long displayTime;
    public long expirationTime;
    public boolean read;
    public boolean actionable;

    /**
     * Android looks up this static CREATOR field to rebuild instances from a parcel, and to
     * allocate typed arrays of them.
     */
    public static final Creator<AppInboxMessage> CREATOR = new Creator<AppInboxMessage>() {
        public AppInboxMessage createFromParcel(Parcel parcel) {
            return new AppInboxMessage(parcel);
        }

        public AppInboxMessage[] newArray(int size) {
            return new AppInboxMessage[size];
        }
    };

    public AppInboxMessage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(inboxId);
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(payload);
        parcel.writeString(thumbnail);
        parcel.writeLong(displayTime);
        parcel.writeLong(expirationTime);
        // Booleans travel as one byte each, written as 1 or 0; the reader treats any non-zero byte
        // as true.
        parcel.writeByte((byte) (read ? 1 : 0));
        parcel.writeByte((byte) (actionable ? 1 : 0));
    }

    private AppInboxMessage(Parcel parcel) {
        inboxId = parcel.readLong();
        title = parcel.readString();
        content = parcel.readString();
        payload = parcel.readString();
        thumbnail = parcel.readString();
        displayTime = parcel.readLong();
        expirationTime = parcel.readLong();
        read = parcel.readByte() != 0;
        actionable = parcel.readByte() != 0;
    }
}
