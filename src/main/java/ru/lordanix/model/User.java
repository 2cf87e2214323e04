/*
 * Holds one user's data, maps it to the "users" table through the @Column annotations, and lets a
 * User be passed between Android components as a Parcelable. The PhoneLabel enum converts the
 * stored phoneLabel int to and from two kinds of text label and a string resource. compareTo
 * orders users by name, and falls back to phone number when both names are empty. writeToParcel
 * and readFromParcel share one fixed field order that must stay in step.
 */
package ru.lordanix.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import java.util.Date;

import ru.lordanix.R;
import ru.lordanix.cache.dao.annotation.Column;
import ru.lordanix.cache.dao.annotation.Table;
import ru.lordanix.utils.parcelable.ParcelableUtils;

/**
 * Модель данных пользователя приложения.
 *
 */
@Table(name = "users")
public class User implements Comparable<User>, Parcelable {

    /**
     * Primary key of the local table, stored as a long and kept separate from userId.
     */
    @Column(name = "id", primaryKey = true, type = 5)
    public long id;

    @Column(name = "user_id", type = 0)
    public int userId;

    /**
     * ID пользователя на сервисе Quickblox.
     */
    @Column(name = "quickblox_id", type = 0)
    public int quickbloxId;

    /**
     * Номер телефона пользователя.
     */
    @Column(name = "phone_number", type = 3, unique = true, notNull = true)
    public String phoneNumber;

    /**
     * Отображаемое имя пользователя.
     */
    @Column(name = "user_name", type = 3, notNull = true)
    public String userName;

    /**
     * Тип контактного телефона
     */
    @Column(name = "phone_label", type = 0)
    public int phoneLabel;

    /**
     * Идентификатор аватара пользователя.
     */
    @Column(name = "avatar_id", type = 3)
    public String avatarId;

    @Column(name = "status", type = 3)
    public String status;

    @Column(name = "privacy_last_seen", type = 0)
    public int privacyLastSeen;

    @Column(name = "privacy_avatar", type = 0)
    public int privacyAvatar;

    @Column(name = "privacy_status", type = 0)
    public int privacyStatus;

    /**
     * Существует ли пользователь.
     */
    @Column(name = "is_exist", type = 4)
    public boolean isExist;

    /**
     * Установлен ли в списке контактов у пользователя.
     */
    @Column(name = "is_in_contacts", type = 4)
    public boolean isInContactList;

    /**
     * В избранном ли у пользователя.
     */
    @Column(name = "is_favourite", type = 4)
    public boolean isFavourite;

    /**
     * Есть ли взаимная связь между пользователями.
     */
    @Column(name = "is_mutual", type = 4)
    public boolean isMutual;

    /**
     * Дата последнего запроса.
     */
    @Column(name = "last_request_at", type = 6)
    public Date lastRequestAt;


    /**
     * Язык перевода пользователя.
     */
    @Column(name = "translate_locale", type = 3)
    public String translateLocale;

    /**
     * Является ли пользователь администратором.
     */
    @Column(name = "is_admin", type = 4)
    public boolean isAdmin;

    /**
     * No-argument constructor that leaves every field at its default; fields are then set one by
     * one.
     */
    public User() {
    }

    /**
     * Used by CREATOR to rebuild a User from a Parcel written by writeToParcel.
     */
    public User(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Тип телефонного номера пользователя.
     */
    public enum PhoneLabel {
        /**
         * Each value number also indexes phoneLabels and plainPhoneLabels, so the numbers must
         * stay 0 to 3 in array order.
         */
        MOBILE(0, R.string.phone_type_mobile),
        HOME(1, R.string.phone_type_home),
        WORK(2, R.string.phone_type_work),
        OTHER(3, R.string.phone_type_other);

        private int value;

        private int stringRes;

        PhoneLabel(int value, @StringRes int stringRes) {
            this.value = value;
            this.stringRes = stringRes;
        }

        public int getValue() {
            return value;
        }

        public @StringRes int getStringRes() {
            return stringRes;
        }

        private static String[] phoneLabels = new String[]{"_$!<Mobile>!$_", "_$!<Home>!$_", "_$!<Work>!$_", "_$!<Other>!$_"};

        private static String[] plainPhoneLabels = new String[]{"Mobile", "Home", "Work", "Other"};

        /**
         * Indexes the array by value, so MOBILE (0) gives the first entry and OTHER (3) the last.
         */
        public String getLabelValue() {
            return phoneLabels[value];
        }

        public String getPlainLabelValue() {
            return plainPhoneLabels[value];
        }

        /**
         * Requires an exact, case-sensitive match with a phoneLabels entry. Null, empty or unknown
         * text gives OTHER, as does the OTHER label itself, which is never compared.
         */
        public static PhoneLabel fromLabel(String label) {

            if (TextUtils.isEmpty(label)) {
                return OTHER;
            } else if (label.equals(phoneLabels[0])) {
                return MOBILE;
            } else if (label.equals(phoneLabels[1])) {
                return HOME;
            } else if (label.equals(phoneLabels[2])) {
                return WORK;
            } else {
                return OTHER;
            }
        }

        /**
         * Same matching as fromLabel over plainPhoneLabels, so "mobile" in lower case gives OTHER.
         */
        public static PhoneLabel fromPlainLabel(String label) {

            if (TextUtils.isEmpty(label)) {
                return OTHER;
            } else if (label.equals(plainPhoneLabels[0])) {
                return MOBILE;
            } else if (label.equals(plainPhoneLabels[1])) {
                return HOME;
            } else if (label.equals(plainPhoneLabels[2])) {
                return WORK;
            } else {
                return OTHER;
            }
        }

        /**
         * Any int other than 0, 1 or 2, including 3 and negative values, gives OTHER.
         */
        public static PhoneLabel fromInt(int phoneLabelValue) {
            PhoneLabel phoneLabel = OTHER;
            switch (phoneLabelValue) {
                case 0:
                    phoneLabel = MOBILE;
                    break;
                case 1:
                    phoneLabel = HOME;
                    break;
                case 2:
                    phoneLabel = WORK;
                    break;
                default:
                    break;
            }
            return phoneLabel;
        }
    }

    @Override
    public int compareTo(@NonNull User another) {
        // TextUtils.isEmpty treats null and "" alike, so a null name counts as empty here.
        if (TextUtils.isEmpty(userName)) {
            if (TextUtils.isEmpty(another.userName)) {
                // Only reached when both names are empty; phoneNumber must then be non-null on
                // this object or the call throws.
                return phoneNumber.compareTo(another.phoneNumber);
            } else {
                // Users without a name sort before named ones: "" against "Anna" gives -1, and
                // "Anna" against "" gives 1.
                return -1;
            }
        } else {
            if (TextUtils.isEmpty(another.userName)) {
                return 1;
            } else {
                // Plain String.compareTo is case-sensitive, so "anna" sorts after "Zoe".
                return userName.compareTo(another.userName);
            }
        }
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written to the Parcel, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match readFromParcel exactly, because Parcel values are read
        // back by position and not by name.
        dest.writeLong(this.id);
        dest.writeInt(this.userId);
        dest.writeInt(this.quickbloxId);
        dest.writeInt(this.privacyLastSeen);
        dest.writeInt(this.privacyAvatar);
        dest.writeInt(this.privacyStatus);
        dest.writeInt(this.phoneLabel);
        // A null lastRequestAt is written as 0.
        dest.writeLong(lastRequestAt != null ? this.lastRequestAt.getTime() : 0);
        ParcelableUtils.writeNullableString(dest, this.phoneNumber);
        ParcelableUtils.writeNullableString(dest, this.userName);
        ParcelableUtils.writeNullableString(dest, this.avatarId);
        ParcelableUtils.writeNullableString(dest, this.status);
        ParcelableUtils.writeNullableString(dest, this.translateLocale);
        ParcelableUtils.writeBoolean(dest, this.isExist);
        ParcelableUtils.writeBoolean(dest, this.isMutual);
        ParcelableUtils.writeBoolean(dest, this.isInContactList);
        ParcelableUtils.writeBoolean(dest, this.isFavourite);
        ParcelableUtils.writeBoolean(dest, this.isAdmin);
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readLong();
        this.userId = in.readInt();
        this.quickbloxId = in.readInt();
        this.privacyLastSeen = in.readInt();
        this.privacyAvatar = in.readInt();
        this.privacyStatus = in.readInt();
        this.phoneLabel = in.readInt();

        long timestamp = in.readLong();
        // A timestamp of 0 leaves lastRequestAt null, so a Date set exactly to epoch 0 also comes
        // back as null.
        if (timestamp != 0) {
            this.lastRequestAt = new Date(timestamp);
        }
        // Strings go through ParcelableUtils.writeNullableString and readNullableString as a pair,
        // so a new string field needs both calls at the same position.
        this.phoneNumber = ParcelableUtils.readNullableString(in);
        this.userName = ParcelableUtils.readNullableString(in);
        this.avatarId = ParcelableUtils.readNullableString(in);
        this.status = ParcelableUtils.readNullableString(in);
        this.translateLocale = ParcelableUtils.readNullableString(in);
        this.isExist = ParcelableUtils.readBoolean(in);
        this.isMutual = ParcelableUtils.readBoolean(in);
        this.isInContactList = ParcelableUtils.readBoolean(in);
        this.isFavourite = ParcelableUtils.readBoolean(in);
        this.isAdmin = ParcelableUtils.readBoolean(in);
    }

    @Override
    public String toString() {
        // Returns the display name, which may be null or empty, so text built from this may show
        // "null" or nothing.
        return userName;
    }
}
