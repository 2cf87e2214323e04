/*
 * Wraps the app's default shared preferences, holding key names for settings, privacy flags and
 * the cached signed-in user. Instances come from the with factories: a read-only one only reads,
 * while an edit-mode one also queues writes in a single editor. Queued writes take effect only
 * after apply, so callers must save or remove and then call apply. saveUser and getUser store a
 * user as separate keys and rebuild it from them.
 */
package ru.lordanix.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.quickblox.users.model.QBUser;

public class Prefs {

    public static final String ANIMS_LOADED_DEFAULT = "anims_default";
    public static final String STATS_TABLE = "stats_table";
    public static final String KEYBOARD_HEIGHT = "keyboard_height";
    public static final String CHAT_BACKGROUND = "chat_background";
    public static final String SAVE_FILES_TO_GALLERY = "save_files_to_gallery";
    public static final String PRIVACY_STATUS = "privacy_status";
    public static final String PRIVACY_PHOTO = "privacy_photo";
    public static final String PRIVACY_LOGGED_IN = "privacy_logged_in";
    public static final String USER_ID = "id";
    public static final String USER_STATUS = "user_status";
    public static final String TOKEN = "token";
    public static final String USER_AVATAR = "user_avatar";
    public static final String USER_NAME = "user_name";
    public static final String USER_FULL_NAME = "user_full_name";
    public static final String USER_PHONE = "user_phone";
    public static final String USER_EMAIL = "user_email";


    private SharedPreferences sharedPreferences;
    /**
     * The editor is created only in edit mode, so it stays null for read-only instances.
     */
    private SharedPreferences.Editor editor;

    // Constructor init
    @SuppressLint("CommitPrefEdits")
    private Prefs(@NonNull Context context, boolean isEditMode) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (isEditMode) {
            editor = sharedPreferences.edit();
        }
    }

    // Apply editor before it become close
    public void apply() {
        if (editor != null) {
            editor.apply();
        }
    }

    public void save(String key, int value) {
        // On a read-only instance every save and remove is silently ignored rather than failing.
        if (editor != null) {
            editor.putInt(key, value);
        }
    }

    public void save(String key, String value) {
        if (editor != null) {
            // A null string removes the key, so a later getString returns the default rather than
            // a stored null.
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }
        }
    }

    public void save(String key, boolean value) {
        if (editor != null) {
            editor.putBoolean(key, value);
        }
    }

    public int getInt(String key) {
        // A missing key reads as 0; use the two-argument form when 0 is a meaningful value.
        return sharedPreferences.getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public String getString(String key) {
        // A missing key reads as an empty string here, but as the given default in the overload
        // below.
        return sharedPreferences.getString(key, "");
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);

    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void remove(String key) {
        if (editor != null) {
            editor.remove(key);
        }
    }

    /**
     * A null user clears only these five keys; status, token and avatar are left as they are.
     */
    public void saveUser(QBUser qbUser) {
        if (qbUser == null) {
            remove(USER_NAME);
            remove(USER_EMAIL);
            remove(USER_FULL_NAME);
            remove(USER_PHONE);
            remove(USER_ID);
        } else {
            save(USER_NAME, qbUser.getLogin());
            // A user with no email or phone removes those keys through the null branch of save.
            save(USER_EMAIL, qbUser.getEmail());
            save(USER_FULL_NAME, qbUser.getFullName());
            save(USER_PHONE, qbUser.getPhone());
            save(USER_ID, qbUser.getId().intValue());
        }
    }

    public QBUser getUser() {
        QBUser qbUser = null;
        // A null default lets a missing name be told apart from a stored one; an empty name also
        // yields no user.
        String userName = getString(USER_NAME, null);
        if (!TextUtils.isEmpty(userName)) {
            // The stored login is passed as both constructor arguments.
            qbUser = new QBUser(userName, userName);
            qbUser.setEmail(getString(USER_EMAIL, null));
            qbUser.setFullName(getString(USER_FULL_NAME, null));
            qbUser.setPhone(getString(USER_PHONE, null));
            // A missing id restores as 0.
            qbUser.setId(getInt(USER_ID, 0));
        }
        return qbUser;
    }

    // Static factory method
    public static Prefs with(Context context) {
        return new Prefs(context, false);
    }

    public static Prefs with(Context context, boolean isEditMode) {
        return new Prefs(context, isEditMode);
    }
}
