// Stand-in for com.soundcloud.android.crop.CropImageActivity (android-crop): crops the centred default area of the source into the destination JPEG.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    static final int RESULT_ERROR = 404;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getData();
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            // Without aspect extras this crops a square, whereas the library then lets the user
            // pick any rectangle; the source's EXIF rotation is also not applied here, unlike the
            // library.
            crop(source, output, getIntent().getIntExtra(Crop.EXTRA_ASPECT_X, 1), getIntent().getIntExtra(Crop.EXTRA_ASPECT_Y, 1));
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (IOException e) {
            setResult(RESULT_ERROR, new Intent().putExtra("error", e));
        }
        finish();
    }

    /** Writes the largest centred area of the given aspect (a square by default) as JPEG. */
    private void crop(Uri source, Uri output, int aspectX, int aspectY) throws IOException {
        Bitmap bitmap;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
            int w = decoder.getWidth(), h = decoder.getHeight();
            int cw = Math.min(w, h * aspectX / aspectY), ch = cw * aspectY / aspectX;
            int left = (w - cw) / 2, top = (h - ch) / 2;
            bitmap = decoder.decodeRegion(new Rect(left, top, left + cw, top + ch), new BitmapFactory.Options());
            decoder.recycle();
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
    }
}
