/*
 * Loads a picture file as a round preview bitmap off the main thread. The constructor reads the
 * display size on the calling thread. doInBackground first writes an orientation-corrected copy
 * and switches to it, then reads only the image bounds to choose a power-of-two sample size, then
 * decodes at that size and crops to a circle. Subclasses read the result through getBitmap and the
 * file in use through getFileName.
 */
package ru.lordanix.utils.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.FileOutputStream;
import java.io.IOException;

import ru.lordanix.utils.ExifUtils;
import ru.lordanix.utils.Utils;

public abstract class AbsLoadPicturePreviewTask extends AsyncTask<Void, Void, Void> {

    /**
     * May be replaced by rotateFile with the path of the rotated copy.
     */
    private String fileName;
    private int displayWidth;
    private int displayHeight;
    private Bitmap bitmap;

    public AbsLoadPicturePreviewTask(Activity context, String fileName) {
        this.fileName = fileName;
        Point displayResolution = Utils.getDisplayResolution(context);
        displayWidth = displayResolution.x;
        displayHeight = displayResolution.y;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        // Rotation runs first so that the bounds and decode below read the corrected copy, whose
        // width and height may be swapped.
        rotateFile();
        int scale = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        int width = options.outWidth;
        int height = options.outHeight;


        // Example with a 1080x1920 display and a 4000x3000 image: height 3000 exceeds 1920, so
        // scale becomes 2; halves are 2000 and 1500, and 1500/2 is not above 1920, so the image
        // decodes at 2, about 2000x1500.
        if (height > displayHeight || width > displayWidth) {
            scale++;

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Keep doubling the sample size while both halved dimensions still exceed the display
            while (halfHeight / scale > displayHeight && halfWidth / scale > displayWidth) {
                scale *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        bitmap = BitmapFactory.decodeFile(fileName, options);

        // A failed decode leaves bitmap null, and buildCircleBitmap then returns null.
        bitmap = buildCircleBitmap(bitmap);

        return null;
    }

    /**
     * Draws a circle whose diameter is the shorter side, filled with the source through a clamped
     * shader that is not shifted, so a 2000x1500 source yields a 1500x1500 circle cut from its
     * left part.
     */
    protected Bitmap buildCircleBitmap(Bitmap bitmap) {

        Bitmap newBitmap = null;
        if (bitmap != null) {

            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int x = size / 2;
            int y = size / 2;

            newBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);

            BitmapShader shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP,
                    BitmapShader.TileMode.CLAMP);

            Paint paint = new Paint();
            paint.setShader(shader);

            canvas.drawCircle(x, y, size / 2f, paint);
        }

        return newBitmap;
    }

    protected Bitmap getBitmap() {
        return bitmap;
    }

    protected String getFileName() {
        return fileName;
    }

    /**
     * Decodes the whole file, lets ExifUtils rotate it, and re-encodes any non-null result as JPEG
     * at quality 80 next to the source with a ".rotated" suffix.
     */
    protected void rotateFile() {
        Bitmap preRotateBitmap = BitmapFactory.decodeFile(fileName);
        preRotateBitmap = ExifUtils.rotateBitmap(fileName, preRotateBitmap);
        if (preRotateBitmap != null) {
            FileOutputStream fos;
            try {
                String fileName = this.fileName + ".rotated";
                fos = new FileOutputStream(fileName);
                preRotateBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();

                // The path switches only after the stream is closed; if it cannot be opened or
                // written, the original file stays in use.
                this.fileName = fileName;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Answers.getInstance().logCustom(new CustomEvent("LOAD_PICTURE_TASK")
                        .putCustomAttribute("rotateFile", ""));
            }
        }
    }
}
