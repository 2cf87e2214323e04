/*
 * Builds a JPEG preview for a video file in the background, writing it to a given path. An
 * existing preview file is left as is, so the path acts as a cache, and subclasses supply what
 * happens afterwards.
 */
package ru.lordanix.utils.tasks;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AbsThumbnailBuilderTask extends AsyncTask<Void, Void, Void> {
    protected String videoFileName;
    protected String previewFileName;

    public AbsThumbnailBuilderTask(String videoFileName, String previewFileName) {
        this.videoFileName = videoFileName;
        this.previewFileName = previewFileName;
    }

    @Override
    protected Void doInBackground(Void... params) {

        File previewFile = new File(previewFileName);
        // The check is on existence only, so a partial or stale preview at this path is never
        // rebuilt.
        if (previewFile.exists()) {
            return null;
        }

        // MINI_KIND asks the platform for its smaller standard video thumbnail size.
        Bitmap preview = ThumbnailUtils.createVideoThumbnail(videoFileName,
                MediaStore.Video.Thumbnails.MINI_KIND);
        if (preview == null) {
            return null;
        }

        FileOutputStream fileOutStream = null;
        try {
            fileOutStream = new FileOutputStream(new File(previewFileName));
            preview.compress(Bitmap.CompressFormat.JPEG, 80, fileOutStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileOutStream != null) {
                try {
                    fileOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
