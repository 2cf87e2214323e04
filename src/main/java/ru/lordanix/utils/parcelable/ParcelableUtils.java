/*
 * Parcel helpers. Nullable strings and booleans are written as an int flag. marshall and
 * unmarshall turn a Parcelable into bytes and back through a Parcel taken from the pool.
 */
package ru.lordanix.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableUtils {

    public static void writeNullableString(Parcel dest, String value) {
        // The flag comes first so that readNullableString knows whether a string follows. Reads
        // must mirror the writes in the same order.
        dest.writeInt(value != null ? 1 : 0);
        if (value != null) {
            dest.writeString(value);
        }
    }

    public static String readNullableString(Parcel in) {
        return in.readInt() != 0 ? in.readString() : null;
    }

    public static void writeBoolean(Parcel dest, boolean value) {
        dest.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel in) {
        return in.readInt() != 0;
    }

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        // The Parcel goes back to the pool only after its bytes have been copied out.
        parcel.recycle();
        return bytes;
    }

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data; rewinding to 0 lets the creator
        // read from the start.
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
