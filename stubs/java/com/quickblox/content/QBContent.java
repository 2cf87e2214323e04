// Stand-in for the QuickBlox SDK: uploads files to and downloads them from the backend's store; the store's XML errors are read by QBAmazonErrorParser.
package com.quickblox.content;

import android.net.Uri;
import android.os.Bundle;

import com.quickblox.content.model.QBFile;
import com.quickblox.content.parsers.QBAmazonErrorParser;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBHttp;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.Callable;

public class QBContent {
    public static QBFile uploadFileTask(File file, boolean publicAccess, String tags, QBProgressCallback progress) throws QBResponseException {
        try {
            HttpURLConnection c = QBHttp.open("POST", "/blobs?name=" + Uri.encode(file.getName()) + "&public=" + publicAccess
                    + (tags != null ? "&tags=" + Uri.encode(tags) : ""));
            String type = URLConnection.guessContentTypeFromName(file.getName());
            c.setRequestProperty("Content-Type", type != null ? type : "application/octet-stream");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode((int) file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = c.getOutputStream();
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            try {
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (progress != null) {
                        progress.onProgressUpdate((int) (done * 100 / file.length()));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new QBResponseException(new QBAmazonErrorParser().parseError(QBHttp.read(c.getErrorStream())));
            }
            return QBHttp.GSON.fromJson(QBHttp.read(c.getInputStream()), QBFile.class);
        } catch (IOException e) {
            throw new QBResponseException(String.valueOf(e));
        }
    }

    public static void uploadFileTask(final File file, final boolean publicAccess, final String tags, QBEntityCallback<QBFile> callback) {
        QBHttp.async(new Callable<QBFile>() {
            @Override
            public QBFile call() throws Exception {
                return uploadFileTask(file, publicAccess, tags, (QBProgressCallback) null);
            }
        }, callback, true);
    }

    /** The file's content; progress is reported while it is read. */
    public static InputStream downloadFileTask(int fileId, Bundle params, final QBProgressCallback progress) throws IOException {
        HttpURLConnection c = QBHttp.open("GET", "/blobs/" + fileId + "/download");
        if (c.getResponseCode() >= 400) {
            throw new IOException("Download of file " + fileId + " failed: " + QBHttp.read(c.getErrorStream()));
        }
        final long total = c.getContentLength();
        return new FilterInputStream(c.getInputStream()) {
            private long done;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0 && progress != null && total > 0) {
                    done += n;
                    progress.onProgressUpdate((int) (done * 100 / total));
                }
                return n;
            }
        };
    }
}
