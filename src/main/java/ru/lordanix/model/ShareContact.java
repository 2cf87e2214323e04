/*
 * Holds a contact shared in a chat. ChatMessage stores it as JSON in customParams using the
 * SerializedName keys below, and it can also travel in a Parcel as four strings written through
 * ParcelableUtils.
 */
package ru.lordanix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ru.lordanix.utils.parcelable.ParcelableUtils;

/**
 * Contact, that represents data model for sharing user in chat.
 */
public class ShareContact implements Parcelable {

    /**
     * Contact name.
     */
    @SerializedName("user_name")
    public String userName;

    /**
     * Contact phone number.
     */
    @SerializedName("phone_number")
    public String phoneNumber;

    /**
     * Contact phone label.
     */
    @SerializedName("phone_label")
    public String phoneLabel;

    /**
     * Contact avatar id in storage.
     */
    @SerializedName("avatar_id")
    public String avatarId;

    /**
     * Used by ChatMessage.from, and by Gson when it parses customParams back into an instance.
     */
    public ShareContact() {}

    public ShareContact(Parcel data) {
        readFromParcel(data);
    }

    /**
     * Reads the four strings in the order writeToParcel writes them. Changing either order shifts
     * every later field.
     */
    private void readFromParcel(Parcel data) {
        userName = ParcelableUtils.readNullableString(data);
        phoneNumber = ParcelableUtils.readNullableString(data);
        phoneLabel = ParcelableUtils.readNullableString(data);
        avatarId = ParcelableUtils.readNullableString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the Parcel layout that readFromParcel expects, field for
        // field.
        ParcelableUtils.writeNullableString(dest, userName);
        ParcelableUtils.writeNullableString(dest, phoneNumber);
        ParcelableUtils.writeNullableString(dest, phoneLabel);
        ParcelableUtils.writeNullableString(dest, avatarId);
    }

    /**
     * Rebuilds instances through the Parcel constructor, which delegates to readFromParcel.
     */
    public static final Parcelable.Creator<ShareContact> CREATOR = new Parcelable.Creator<ShareContact>() {

        @Override
        public ShareContact createFromParcel(Parcel source) {
            return new ShareContact(source);
        }

        @Override
        public ShareContact[] newArray(int size) {
            return new ShareContact[size];
        }
    };
}
