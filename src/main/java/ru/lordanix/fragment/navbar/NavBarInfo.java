/*
 * Carries a nav bar's left and right icon ids, caption and back-button visibility through a
 * Parcel, reading the fields back in the same order they are written.
 */
package ru.lordanix.fragment.navbar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class NavBarInfo implements Parcelable {

    public int leftIcon;

    public int rightIcon;

    public String caption;

    public boolean isBackVisible;

    public NavBarInfo() {
    }

    public NavBarInfo(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        leftIcon = in.readInt();
        rightIcon = in.readInt();
        caption = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false.
        isBackVisible = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(leftIcon);
        dest.writeInt(rightIcon);
        // A null or empty caption is written as an empty string, so after a round trip the caption
        // is never null.
        dest.writeString(TextUtils.isEmpty(caption) ? "" : caption);
        dest.writeByte(isBackVisible ? (byte) 1 : (byte) 0);
    }

    public static final Creator<NavBarInfo> CREATOR = new Creator<NavBarInfo>() {
        @Override
        public NavBarInfo createFromParcel(Parcel in) {
            return new NavBarInfo(in);
        }

        @Override
        public NavBarInfo[] newArray(int size) {
            return new NavBarInfo[size];
        }
    };

}
