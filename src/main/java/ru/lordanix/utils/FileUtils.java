package ru.lordanix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {

    /**
     * @return the extension without the dot, or "" when the name has none
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Only a dot after the last slash counts. "x/photo.JPG" gives "JPG", while "a.b/c" gives
        // "".
        return dot >= 0 && dot > name.lastIndexOf('/') ? name.substring(dot + 1) : "";
    }

    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        // Uris that are not content Uris get a type guessed from the lowercased extension of the
        // whole Uri string.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(uri.toString()).toLowerCase());
    }

    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        return path != null ? new File(path) : null;
    }

    /**
     * @return the file system path of a file://, media or document Uri, or null when there is none
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String selection = null;
        String[] selectionArgs = null;
        if (MediaStorage.isStorageAccessFrameworkAvailable() && DocumentsContract.isDocumentUri(context, uri)) {
            // The document id is split at colons. The first part picks the storage volume or the
            // media kind, and the second part is the path or the row id.
            String[] id = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps to a path: "primary:DCIM/a.jpg" becomes the
                // external storage directory + "/DCIM/a.jpg". Other volumes give null.
                return "primary".equalsIgnoreCase(id[0]) && id.length > 1 ? Environment.getExternalStorageDirectory() + "/" + id[1] : null;
            }
            if (!"com.android.providers.media.documents".equals(uri.getAuthority()) || id.length < 2) {
                return null;
            }
            if ("image".equals(id[0])) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(id[0])) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // The query is narrowed to the row whose _id is the part after the colon.
            selection = "_id=?";
            selectionArgs = new String[]{id[1]};
        }
        Cursor cursor = null;
        try {
            // For a plain content Uri, selection stays null and the Uri itself is queried for its
            // DATA column.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // a provider without a _data column
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
