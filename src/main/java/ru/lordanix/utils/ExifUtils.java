/*
 * Reads a file's EXIF orientation tag and builds a Matrix that turns an already decoded bitmap
 * upright. A transformed copy is made only when the tag asks for a rotation or a flip.
 */
package ru.lordanix.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

    /**
     * @return the file's ExifInterface.ORIENTATION_* value
     */
    public static int getExifOrientation(String path) throws IOException {
        // A missing tag yields ORIENTATION_UNDEFINED. A file that can't be opened throws
        // IOException.
        return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    }

    /**
     * @return src turned upright as the file's EXIF orientation says (src itself when it already is),
     * or null when src is null or the file can't be read
     */
    public static Bitmap rotateBitmap(String path, Bitmap src) {
        if (src == null) {
            return null;
        }
        int orientation;
        try {
            orientation = getExifOrientation(path);
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable file gives null, not src, so callers get null even for a non-null
            // bitmap.
            return null;
        }
        Matrix matrix = new Matrix();
        // Each case undoes what the tag records. The mirrored tags use a -1 scale on one axis.
        // Transpose and transverse combine a 90 or -90 rotation with a horizontal mirror applied
        // after it through postScale.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            // NORMAL, UNDEFINED and any other value return src itself without making a copy.
            default:
                return src;
        }
        // Applies the matrix to the whole bitmap with filtering. For the 90-degree cases width and
        // height swap, so 400x300 becomes 300x400.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
