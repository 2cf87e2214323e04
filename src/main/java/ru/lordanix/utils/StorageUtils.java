/*
 * Picks a writable directory for the app's files, preferring the app-specific external pictures
 * folder and falling back to internal storage.
 */
package ru.lordanix.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    public static String getStoragePath(Context context) {
        String state;

        if (context != null) {
            state = Environment.getExternalStorageState();
            // The external folder is used only when the medium is mounted and the directory is
            // returned; otherwise internal files are used, and a null context gives null.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (file != null) return file.toString();
            }
            File internalStorage = context.getFilesDir();
            return internalStorage != null ? internalStorage.getAbsolutePath() : null;
        }
        return null;
    }
}
