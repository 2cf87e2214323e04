/*
 * Helpers for the storage access framework: a platform level check, and keeping read access to a
 * document chosen through a picker result intent.
 */
package ru.lordanix.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class MediaStorage {

    //check if we can use storage access framework
    public static boolean isStorageAccessFrameworkAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The annotation only allows KitKat APIs here, so callers should check
     * isStorageAccessFrameworkAvailable first.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void requestPersistablePermissions(Context context, Intent dataIntent) {
        // Only the read grant bit from the result is persisted; any write grant in the intent is
        // dropped.
        int takeFlags = dataIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = dataIntent.getData();

        ContentResolver resolver = context.getContentResolver();
        resolver.takePersistableUriPermission(uri, takeFlags);
    }
}
