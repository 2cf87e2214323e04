/*
 * Static helpers with no shared state: a stream read into a UTF-8 string, removal of a layout
 * listener across API levels, the display size and a file's length.
 */
package ru.lordanix.utils;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads the stream to its end as UTF-8 and leaves it open; null if reading fails.
     */
    public static String streamToString(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks. The whole content is buffered before decoding, so a multibyte
        // character split across two reads still decodes correctly.
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // API 16 and later have removeOnGlobalLayoutListener; older versions only have the
        // deprecated spelling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    public static Point getDisplayResolution(Activity activity) {
        Point size = new Point();
        // Fills size in pixels for the default display of the activity's window.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getFileSize(String path) {
        // File.length() is 0 for a missing file. The int cast wraps for files of 2 GB or more.
        return (int) new File(path).length();
    }
}
