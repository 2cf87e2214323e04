package ru.lordanix.network;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import ru.lordanix.App;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.utils.Prefs;

/**
 * Сетевой обработчик для кэширования и закачек изображений, аудио и видео контента в библиотеке Picasso.
 *
 * Сохраняет закачанные данные в локальное хранилище приложения.
 *
 */
public class PicassoCustomDownloader implements Downloader {

    private static final String TAG = PicassoCustomDownloader.class.getSimpleName();

    private static PicassoCustomDownloader instance;

    public static PicassoCustomDownloader initInstance(Context context) {
        if (instance == null) {
            instance = new PicassoCustomDownloader(context);
        }
        return instance;
    }

    public static PicassoCustomDownloader getInstance() {
        return instance;
    }

    /**
     * Таймаут в милисекундах для подключения к серверу.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 30000; // 30 sec

    /**
     * Таймаут ожидания сокета в милисекундах.
     */
    private static final int HTTP_SOCKET_TIMEOUT = 10000; // 10 sec

    private String imageCacheDir;
    private String videoCacheDir;
    private String audioCacheDir;

    private PicassoCustomDownloader(Context context) {

        String rootDir = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File externalFileDir = context.getExternalFilesDir(null);
            if (externalFileDir != null) {
                rootDir = externalFileDir.getAbsolutePath();
            }
        }

        if (rootDir == null) {
            rootDir = context.getFilesDir().getAbsolutePath();
        }

        imageCacheDir = rootDir + "/imgcache";
        File imageFolder = new File(imageCacheDir);
        if (!imageFolder.exists()) {
            imageFolder.mkdir();
        }

        videoCacheDir = rootDir + "/videocache";
        File videoFolder = new File(videoCacheDir);
        if (!videoFolder.exists()) {
            videoFolder.mkdir();
        }

        audioCacheDir = rootDir + "/audiocache";
        File audioFolder = new File(audioCacheDir);
        if (!audioFolder.exists()) {
            audioFolder.mkdir();
        }
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {

        // name generated for file that will be stored in cache dir
        String qbFileName = getFileNameFromQBUrl(uri.toString());
        String localFileName = qbFileName + ".image";

        // full file name (path + name)
        String cachedFileName = imageCacheDir + "/" + localFileName;

        File cachedFile = new File(cachedFileName);

        if (cachedFile.exists() && cachedFile.length() > 0) {
            // file is cached, so just return stream for loaded bitmap file
            FileInputStream fis = new FileInputStream(cachedFile);
            return new Response(fis, true, cachedFile.length());
        }

        if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
            // network is NOT allowed, so return error
            throw new ResponseException("Failed to download file", networkPolicy, 404);
        }

        boolean status = downloadFile(uri, cachedFile);

        if (!status) {
            throw new ResponseException("Failed to download file", networkPolicy, 404);
        }
        if (ChatCache.getInstance().isImageAttachment(uri.toString())) {
            saveToGallery(cachedFile, Environment.DIRECTORY_PICTURES, qbFileName + ".jpg");
        }

        FileInputStream fis = new FileInputStream(cachedFile);

        return new Response(fis, true, cachedFile.length());
    }

    /**
     * Метод закачки файла находящееся по указанному адресу.
     *
     * @param uri        - адрес закачиваемого файла.
     * @param cachedFile - локальный файл для сохранения контента.
     * @return - true, если файл успешно закачан, иначе false.
     */
    private boolean downloadFile(Uri uri, File cachedFile) {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_SOCKET_TIMEOUT);
        HttpClient httpClient = new DefaultHttpClient(httpParams);

        boolean isDownloaded = false;
        InputStream is = null;
        OutputStream os = null;
        HttpGet request = new HttpGet(getAddress(uri.toString()));
        try {
            HttpResponse httpResponse = httpClient.execute(request);
            int status = httpResponse.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    long contentLength = entity.getContentLength();
                    is = entity.getContent();
                    os = new FileOutputStream(cachedFile);

                    byte[] buffer = new byte[4096];
                    int read;
                    long byteTotalRead = 0;
                    while ((read = is.read(buffer)) != -1) {
                        byteTotalRead += read;
                        os.write(buffer, 0, read);
                    }

                    if (byteTotalRead != contentLength) {
                        Log.d(TAG, "Content length != bytes read for file: " + uri.toString());
                    }

                    isDownloaded = true;
                }
            } else {
                if (status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY) {
                    Header[] headers = httpResponse.getHeaders("Location");
                    if (headers != null && headers.length > 0) {
                        String newLocation = headers[0].getValue();
                        Log.d(TAG, "Redirected to: " + newLocation);
                        isDownloaded = downloadFile(Uri.parse(newLocation), cachedFile);
                    }
                } else {
                    Log.e(TAG, "Error downloading " + uri.toString() + ", with status: " + status);
                    isDownloaded = false;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to download file [" + uri.toString() + "], e = " + e.getMessage());
            cachedFile.delete();
            isDownloaded = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isDownloaded;
    }

    /**
     * Image hosts; each is read from its system property, with the host itself as default.
     */
    private static final String[][] IMAGE_HOSTS = {
            {"ru.lordanix.files_url", "http://files.example/"},
            {"ru.lordanix.media_url", "http://media.example/"},
            {"ru.lordanix.avatars_url", "http://avatars.example/"},
            {"ru.lordanix.images_url", "http://images.example/"},
            {"ru.lordanix.anims_url", "http://anims.example/"}};

    private static String getAddress(String url) {
        for (String[] host : IMAGE_HOSTS) {
            if (url.startsWith(host[1])) {
                return System.getProperty(host[0], host[1]) + url.substring(host[1].length());
            }
        }
        return url;
    }

    @Override
    public void shutdown() {
    }

    /**
     * Copies a received file into the device's public folder of the given type, when the user has
     * the save-to-gallery setting on.
     */
    public void saveToGallery(File file, String type, String name) {
        Context context = App.getContext();
        if (Prefs.with(context).getBoolean(Prefs.SAVE_FILES_TO_GALLERY, false)) {
            File destFile = new File(Environment.getExternalStoragePublicDirectory(type), name);
            destFile.getParentFile().mkdirs();
            copyFile(file, destFile);
            MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, null, null);
        }
    }

    public void moveImageToCache(String filePath, ChatMessage message) {
        String qbFileName = getFileNameFromQBUrl(message.attachmentUrl);
        String localFileName = qbFileName + ".image";

        File destFile = new File(imageCacheDir + "/" + localFileName);
        if (!destFile.exists() || destFile.length() <= 0) {
            File file = new File(filePath);
            copyFile(file, destFile);
        }
    }

    private String getFileNameFromQBUrl(String url) {
        String qbFileName;
        if (url.startsWith("https://api.quickblox.com/blobs/")) {
            Uri uri = Uri.parse(url);
            qbFileName = "blob_" + uri.getPathSegments().get(uri.getPathSegments().size() - 2);
        } else {
            qbFileName = url.substring(url.lastIndexOf('/') + 1);
        }
        return qbFileName;
    }

    public void moveAudioToCache(String filePath, ChatMessage message) {
        String localFileName = getAudioFileNameFromUrl(message.attachmentUrl);

        File srcFile = new File(filePath);
        File destFile = new File(audioCacheDir + "/" + localFileName);
        copyFile(srcFile, destFile);
    }

    /**
     * Provide full local path of cached file
     *
     * @param url - file and cache key (url) which is used to store file in cache.
     * @return - path to local file location on disk.
     */
    public String getCachedVideoFile(String url) {
        String localFileName = getVideoFileNameFromUrl(url);
        String localFilePath = videoCacheDir + "/" + localFileName;
        return localFilePath;
    }

    /**
     * Provide full local path of cached file
     *
     * @param url - file and cache key (url) which is used to store file in cache.
     * @return - path to local file location on disk.
     */
    public String getCachedAudioFile(String url) {
        String localFileName = getAudioFileNameFromUrl(url);
        String localFilePath = audioCacheDir + "/" + localFileName;
        return localFilePath;
    }

    private void copyFile(File srcFile, File destFile) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(destFile);

            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to copy file " + srcFile.getAbsolutePath() + ", e = " + e.getMessage());
            destFile.delete();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void copyVideoToCache(String previewPath, String videoPath, ChatMessage message) {

        String localPictureFileName = getImageFileNameFromUrl(message.previewUrl);
        File previewFile = new File(previewPath);
        File previewDestFile = new File(videoCacheDir + "/" + localPictureFileName);
        copyFile(previewFile, previewDestFile);

        String localVideoFileName = getVideoFileNameFromUrl(message.attachmentUrl);
        File videoFile = new File(videoPath);
        File videoDestFile = new File(videoCacheDir + "/" + localVideoFileName);
        copyFile(videoFile, videoDestFile);
    }

    /**
     * Определяет наличие видео контента в локальном хранилище.
     *
     * @param url - адрес доступа к данным.
     * @return - true - если контент можно взять из хранилища, иначе false
     */
    public boolean isVideoExistsInCache(String url) {
        String localFileName = getVideoFileNameFromUrl(url);
        File destFile = new File(videoCacheDir + "/" + localFileName);
        return destFile.exists() && destFile.length() > 0;
    }

    /**
     * Retrieve size of cached video file stored on disk
     *
     * @param url - videofile and file name of cached video
     * @return - size of video file if it exists, or 0 otherwise.
     */
    public int getCachedVideoFileSize(String url) {
        int fileSize = 0;

        String localFileName = getVideoFileNameFromUrl(url);
        File destFile = new File(videoCacheDir + "/" + localFileName);
        if (destFile.exists()) {
            fileSize = (int) destFile.length();
        }

        return fileSize;
    }

    /**
     * Удаляет видео контент из локального хранилища.
     *
     * @param url - адрес доступа к контенту.
     */
    public void removeVideoFile(String url) {
        String localFileName = getVideoFileNameFromUrl(url);
        File destFile = new File(videoCacheDir + "/" + localFileName);
        if (destFile.exists()) {
            destFile.delete();
        }
    }

    private String getVideoFileNameFromUrl(String url) {
        String qbFileName = getFileNameFromQBUrl(url);
        return qbFileName + ".mp4";
    }

    private String getImageFileNameFromUrl(String url) {
        String qbFileName = getFileNameFromQBUrl(url);
        return qbFileName + ".image";
    }

    private String getAudioFileNameFromUrl(String url) {
        String qbFileName = getFileNameFromQBUrl(url);
        return qbFileName + ".audio";
    }

    /**
     * Определяет наличие аудио файла в локальном хранилище.
     *
     * @param url - адрес доступа к данным.
     * @return - true - если контент можно взять из хранилища, иначе false
     */
    public boolean isAudioExistsInCache(String url) {
        String localFileName = getAudioFileNameFromUrl(url);
        File destFile = new File(audioCacheDir + "/" + localFileName);
        return destFile.exists() && destFile.length() > 0;
    }

    /**
     * Получает размер аудио файла сохраненного в локальное хранилище.
     *
     * @param url - адрес доступа к данным.
     * @return - размер файла, в байтах, если он существует. Иначе возвращает 0.
     */
    public int getCachedAudioFileSize(String url) {
        int fileSize = 0;

        String localFileName = getAudioFileNameFromUrl(url);
        File destFile = new File(audioCacheDir + "/" + localFileName);
        if (destFile.exists()) {
            fileSize = (int) destFile.length();
        }

        return fileSize;
    }

    /**
     * Удаляет аудио файл из локального хранилища.
     *
     * @param url - адрес доступа к контенту.
     */
    public void removeAudioFile(String url) {
        String localFileName = getAudioFileNameFromUrl(url);
        File destFile = new File(audioCacheDir + "/" + localFileName);
        if (destFile.exists()) {
            destFile.delete();
        }
    }

    public OutputStream streamForVideoFile(String url) {

        String localFileName = getVideoFileNameFromUrl(url);
        File destFile = new File(videoCacheDir + "/" + localFileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return fos;
    }

    public OutputStream streamForAudioFile(String url) {
        String localFileName = getAudioFileNameFromUrl(url);
        File destFile = new File(audioCacheDir + "/" + localFileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return fos;
    }
}
