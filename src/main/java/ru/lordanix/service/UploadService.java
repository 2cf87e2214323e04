/*
 * Runs a background Android service that uploads the media of unsent chat messages to QuickBlox
 * content storage, sends the matching chat messages, downloads received video and audio
 * attachments, and fetches animation packs and their sprites. onStartCommand turns intent extras
 * and the cache's unsent messages into ServiceTask objects on a priority queue. A single worker
 * thread started in onCreate takes tasks one at a time and dispatches them to the upload, download
 * or animation paths. Those paths keep ChatCache and AnimCache up to date as they go, and report
 * progress and results through local broadcasts.
 */
package ru.lordanix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.R;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.network.PicassoCustomDownloader;
import ru.lordanix.qb.ChatService;
import ru.lordanix.rest.RestClient;
import ru.lordanix.stats.StatsManager;
import ru.lordanix.utils.ExifUtils;
import ru.lordanix.utils.FileUtils;
import ru.lordanix.utils.MediaStorage;

/**
 * A started-only service that also acts as the Runnable for its own worker thread, so every task
 * runs sequentially off the main thread.
 */
public class UploadService extends Service implements Runnable {

    private static final String TAG = UploadService.class.getSimpleName();

    // Actions
    public static final String ACTION_FILE_UPLOADED = "file_uploaded";
    /**
     * Each upload progress broadcast carries PARAM_PROGRESS and PARAM_MESSAGE_ID, which holds the
     * local message id passed to uploadFile and not the server message id.
     */
    public static final String ACTION_UPLOAD_PROGRESS = "upload_progress";
    /**
     * Sent only for video downloads, because downloadMessageMedia attaches a
     * DownloadProgressCallback only when the cell type is VIDEO.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = "download_progress";
    public static final String ACTION_DOWNLOAD_STARTED = "download_started";
    /**
     * The finished broadcast carries the message and PARAM_STATUS, which is true only when the
     * whole stream was copied into the cache.
     */
    public static final String ACTION_DOWNLOAD_FINISHED = "download_finished";
    /**
     * Carries the Animation and a boolean PARAM_STATUS, and is sent both for fresh downloads and
     * for sprites that were already cached.
     */
    public static final String ACTION_ANIMATION_DOWNLOADED = "anim_downloaded";

    // Parameters
    public static final String PARAM_MESSAGE_ID = "message_id";
    /**
     * Used both as an incoming start extra for a message whose media should be downloaded, and as
     * the extra that carries the updated message on outgoing broadcasts.
     */
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_ANIMATION = "animation";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_PROGRESS = "progress";
    /**
     * When this extra is present, onStartCommand queues the pack and skips the scan for unsent
     * messages on that start.
     */
    public static final String PARAM_ANIMATION_PACK = "animation_pack";

    /**
     * Shared between onStartCommand on the main thread, which only puts tasks, and the worker
     * thread, which only takes them. PriorityBlockingQueue makes that hand-off thread-safe and
     * orders tasks by ServiceTask priority.
     */
    private PriorityBlockingQueue<ServiceTask> tasksQueue;

    /**
     * Holds the directory where content-provider images are copied before upload. It is set to
     * null when the directory cannot be created, and copyFile refuses to work in that case.
     */
    private String tempFilesFolder;
    /**
     * A single fixed path that every content-provider video thumbnail overwrites. Reusing it works
     * because the one worker thread uploads each preview before it handles the next task.
     */
    private String tempVideoPreview;

    /**
     * Returns null because clients talk to the service only through start intents and local
     * broadcasts, never by binding.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Prefers app-specific external storage, but only when media is mounted and
        // getExternalFilesDir returns a directory; otherwise it falls back to internal files
        // storage.
        String state = Environment.getExternalStorageState();
        String folder = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File extDir = getExternalFilesDir(null);
            folder = extDir == null ? null : extDir.toString();
        }
        if (folder == null) {
            folder = getFilesDir().getAbsolutePath();
        }
        tempFilesFolder = folder + "/upload";
        File dir = new File(tempFilesFolder);
        if (!dir.exists()) {
            // mkdir creates only the last path segment, which is enough here because the parent
            // comes from getExternalFilesDir or getFilesDir.
            boolean status = dir.mkdir();
            if (!status) {
                Log.e(TAG, "Failed to create temp dir: " + tempFilesFolder);
                tempFilesFolder = null;
            }
        }
        tempVideoPreview = tempFilesFolder + "/temp_video_preview.jpg";
        // The initial capacity of 10 is only a sizing hint; the queue grows without bound.
        tasksQueue = new PriorityBlockingQueue<>(10, new ServiceTask.ServiceTaskComparator());
        // Exactly one worker is started per service instance, and it runs the loop in run().
        Thread thread = new Thread(this, "Upload data worker");
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        ChatMessage message = null;
        Animation animation = null;
        AnimationPack animationPack = null;
        // START_STICKY restarts can deliver a null intent, so each extra is read only when an
        // intent exists; with a null intent the call simply rescans for unsent messages.
        if (intent != null) {
            message = intent.getParcelableExtra(PARAM_MESSAGE);
            animation = intent.getParcelableExtra(PARAM_ANIMATION);
            animationPack = intent.getParcelableExtra(PARAM_ANIMATION_PACK);
        }

        // Only video and audio messages are queued for download directly. Other cell types
        // arriving here get no task of their own at this point.
        if (message != null &&
                (message.cellType == ChatMessage.CellType.VIDEO.getValue() ||
                        message.cellType == ChatMessage.CellType.AUDIO.getValue())
                ) {
            queueMediaDownload(message);
        }

        if (animation != null) {
            // true marks the animation as requested from a chat, which gives it priority 2, ahead
            // of the priority 3 used for animations that belong to a pack.
            queueAnimationDownload(animation, true);
        }

        if (animationPack != null) {
            queueAnimationPackDownload(animationPack);
        } else {
            findMessagesToUpload();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // another findMessagesToUpload scan.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private void queueMediaDownload(ChatMessage message) {
        tasksQueue.put(new ServiceTask(message));
    }

    private void queueAnimationDownload(Animation animation, boolean fromChat) {
        tasksQueue.put(new ServiceTask(animation, fromChat));
    }

    private void queueAnimationPackDownload(AnimationPack pack) {
        tasksQueue.put(new ServiceTask(pack));
    }

    /**
     * Queues every message the cache reports as unsent. Each task is resolved again from the cache
     * when it is taken, so a message queued twice is handled on current data each time.
     */
    private void findMessagesToUpload() {
        List<ChatMessage> messages = ChatCache.getInstance().findUnsentMessages();
        for (ChatMessage message: messages) {
            tasksQueue.put(new ServiceTask(message));
        }
    }

    @Override
    public void run() {
        // The loop ends only when take() is interrupted; otherwise it blocks while the queue is
        // empty.
        while (true) {
            ServiceTask task;
            try {
                task = tasksQueue.take();
            }
            catch (InterruptedException e) {
                Log.e(TAG, "Thread interrupted, e = " + e.getMessage());
                break;
            }
            if (task.message != null) {
                ChatMessage msg = task.message;
                // Reloads the message by local id so the worker acts on the latest cached state,
                // including ids saved by an earlier partial upload, rather than on the copy taken
                // when the task was queued.
                msg = ChatCache.getInstance().reloadMessage(msg.id);
                if (msg == null || msg.isDeleted) {
                    continue;
                }
                // An empty server messageId means the message was never sent, so it goes to the
                // upload path. A message that already has one is treated as received and gets its
                // media downloaded, but only for video and audio.
                if (TextUtils.isEmpty(msg.messageId)) {
                    uploadMessageMedia(msg);
                } else {
                    if (msg.cellType == ChatMessage.CellType.VIDEO.getValue() ||
                        msg.cellType == ChatMessage.CellType.AUDIO.getValue()) {
                        downloadMessageMedia(msg);
                    }
                }

            }
            else if (task.animation != null) {
                downloadAnimation(task.animation);
            }
            else if (task.pack != null) {
                downloadAnimationPack(task.pack);
            }
        }
    }

    /**
     * Uploads the attachment first, then sends the chat message. Any failure returns early and
     * leaves the message unsent in the cache, so a later findMessagesToUpload retries it. Because
     * uploads store attachmentId, a retry skips the upload that already succeeded.
     */
    private void uploadMessageMedia(ChatMessage msg) {
        if (msg.cellType == ChatMessage.CellType.VIDEO.getValue()) {
            boolean status = uploadVideo(msg);
            if (!status) {
                return;
            }
            // For group chats sendQBMessage always returns false, so this returns before the cache
            // update below; the group message listener does that update once the room echoes the
            // message.
            status = sendVideoMessage(msg);
            if (!status) {
                return;
            }
        }
        else if (msg.cellType == ChatMessage.CellType.IMAGE.getValue()) {
            boolean status = uploadImage(msg);
            if (!status) {
                return;
            }
            status = sendImageMessage(msg);
            if (!status) {
                return;
            }
        }
        else if (msg.cellType == ChatMessage.CellType.AUDIO.getValue()) {
            boolean status = uploadAudio(msg);
            if (!status) {
                return;
            }
            status = sendAudioMessage(msg);
            if (!status) {
                return;
            }
        }
        // Persists the messageId and delivery flag set by sendPrivateChatMessage. A cell type
        // other than video, image or audio skips straight to this update and the broadcast.
        ChatCache.getInstance().updatePendingChatMessage(msg);
        notifyMessageSent(msg);
    }

    /**
     * Streams a received attachment from QuickBlox into the file that PicassoCustomDownloader
     * hands out for its URL, with broadcasts before and after. On failure the partial file is
     * removed; on success a video is also copied to the gallery.
     */
    private void downloadMessageMedia(ChatMessage msg) {
        Intent intent = new Intent(ACTION_DOWNLOAD_STARTED);
        intent.putExtra(PARAM_MESSAGE, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        boolean status = false;
        OutputStream fout = null;
        if (msg.cellType == ChatMessage.CellType.VIDEO.getValue()) {
            // fout stays null for any cell type other than video or audio, in which case nothing
            // is downloaded and status stays false.
            fout = PicassoCustomDownloader.getInstance().streamForVideoFile(msg.attachmentUrl);
        } else if (msg.cellType == ChatMessage.CellType.AUDIO.getValue()) {
            fout = PicassoCustomDownloader.getInstance().streamForAudioFile(msg.attachmentUrl);
        }
        InputStream in = null;
        int len, size = 0;
        if (fout != null) {
            try {
                QBProgressCallback callback = null;
                if (msg.cellType == ChatMessage.CellType.VIDEO.getValue()) {
                    callback = new DownloadProgressCallback(this, msg.id);
                }
                in = QBContent.downloadFileTask(msg.attachmentId, null, callback);
                byte[] buf = new byte[4096];
                // Copies in 4096-byte chunks and stops when read returns 0 or -1, counting bytes
                // so the stats below reflect what actually arrived, even on a partial download.
                while ((len = in.read(buf)) > 0) {
                    fout.write(buf, 0, len);
                    size += len;
                }
                status = true;
            }
            catch (IOException e) {
            }
            catch (NullPointerException e) {
                // A NullPointerException raised during the download is recorded as a custom
                // analytics event instead of crashing the worker thread.
                Answers.getInstance().logCustom(new CustomEvent("UPLOAD_SERVICE_NPE").putCustomAttribute
                        ("downloadMessageMedia", ""));
            }
            finally {
                try {
                    // Closing fout happens before the failure cleanup below, so the cached file is
                    // no longer held open when it is removed.
                    fout.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!status) {
            if (msg.cellType == ChatMessage.CellType.VIDEO.getValue()) {
                PicassoCustomDownloader.getInstance().removeVideoFile(msg.attachmentUrl);
            }
            else if (msg.cellType == ChatMessage.CellType.AUDIO.getValue()) {
                PicassoCustomDownloader.getInstance().removeAudioFile(msg.attachmentUrl);
            }
        } else if (msg.cellType == ChatMessage.CellType.VIDEO.getValue()) {
            // Only after a complete video download is the cached file copied into the shared
            // Movies directory, under its cache file name.
            File video = new File(PicassoCustomDownloader.getInstance().getCachedVideoFile(msg.attachmentUrl));
            PicassoCustomDownloader.getInstance().saveToGallery(video, Environment.DIRECTORY_MOVIES, video.getName());
        }

        // Counts the bytes that were read even when status is false, so a partial download still
        // adds to received-file statistics.
        StatsManager.getInstance().onFileReceived(size);
        intent = new Intent(ACTION_DOWNLOAD_FINISHED);
        intent.putExtra(PARAM_MESSAGE, msg);
        intent.putExtra(PARAM_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean sendImageMessage(ChatMessage msg) {
        boolean status = false;
        Chat chat = ChatCache.getInstance().getChat(msg.chatId);
        if (chat != null) {
            //Create desired message
            QBChatMessage qbChatMessage = new QBChatMessage();
            // The body is a localized placeholder; the message type and description travel in the
            // CELL_TYPE_KEY and CELL_DESC_KEY properties. The attachment id and URL come from
            // uploadImage.
            qbChatMessage.setBody(getString(R.string.message_type_photo));
            qbChatMessage.setProperty("CELL_TYPE_KEY",
                    ChatMessage.CellType.IMAGE.getLabelValue());
            if (!TextUtils.isEmpty(msg.customParams)) {
                qbChatMessage.setProperty("CELL_DESC_KEY",
                        msg.customParams);
            }

            // The attachment is always labelled image/jpeg, whatever MIME type uploadImage stored
            // in attachmentType.
            QBAttachment attachment = new QBAttachment("image/jpeg");
            attachment.setId(String.valueOf(msg.attachmentId));
            attachment.setUrl(msg.attachmentUrl);
            qbChatMessage.addAttachment(attachment);
            status = sendQBMessage(chat, qbChatMessage, msg);
        }
        return status;
    }

    /**
     * Builds the chat message for an uploaded video. It carries the byte size in CELL_VALUE_KEY
     * and two attachments, the JPEG preview first and the video second, using the ids saved by the
     * upload methods.
     */
    private boolean sendVideoMessage(ChatMessage msg) {
        boolean status = false;
        Chat chat = ChatCache.getInstance().getChat(msg.chatId);
        if (chat != null) {
            //Create desired message
            QBChatMessage qbChatMessage = new QBChatMessage();
            qbChatMessage.setBody(getString(R.string.message_type_video));
            qbChatMessage.setProperty("CELL_TYPE_KEY",
                    ChatMessage.CellType.VIDEO.getLabelValue());
            qbChatMessage.setProperty("CELL_VALUE_KEY",
                    String.valueOf(msg.attachmentSize));
            if (!TextUtils.isEmpty(msg.customParams)) {
                qbChatMessage.setProperty("CELL_DESC_KEY",
                        msg.customParams);
            }

            QBAttachment attachment = new QBAttachment("image/jpeg");
            attachment.setId(String.valueOf(msg.previewId));
            attachment.setUrl(msg.previewUrl);
            qbChatMessage.addAttachment(attachment);

            attachment = new QBAttachment("video/quicktime");
            attachment.setId(String.valueOf(msg.attachmentId));
            attachment.setUrl(msg.attachmentUrl);
            qbChatMessage.addAttachment(attachment);
            status = sendQBMessage(chat, qbChatMessage, msg);
        }
        return status;
    }

    /**
     * Like the video message, but with a single audio/mpeg attachment and without a CELL_DESC_KEY
     * description.
     */
    private boolean sendAudioMessage(ChatMessage msg) {
        boolean status = false;
        Chat chat = ChatCache.getInstance().getChat(msg.chatId);
        if (chat != null) {
            //Create desired message
            QBChatMessage qbChatMessage = new QBChatMessage();
            qbChatMessage.setBody(getString(R.string.message_type_audio));
            qbChatMessage.setProperty("CELL_TYPE_KEY",
                    ChatMessage.CellType.AUDIO.getLabelValue());
            qbChatMessage.setProperty("CELL_VALUE_KEY",
                    String.valueOf(msg.attachmentSize));

            QBAttachment attachment = new QBAttachment("audio/mpeg");
            attachment.setId(String.valueOf(msg.attachmentId));
            attachment.setUrl(msg.attachmentUrl);
            qbChatMessage.addAttachment(attachment);
            status = sendQBMessage(chat, qbChatMessage, msg);
        }
        return status;
    }

    /**
     * Fills in the fields shared by all media messages and routes them by dialog type. Only the
     * private path can return true; the group path confirms asynchronously, and any other dialog
     * type is not sent and yields false.
     */
    private boolean sendQBMessage(Chat chat, QBChatMessage qbChatMessage,
            ChatMessage msg) {

        boolean status = false;
        qbChatMessage.setMarkable(true);
        qbChatMessage.setDialogId(chat.dialogId);
        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            // A recipient id is set only for private dialogs, where chat.qbloxUserId is the other
            // participant.
            qbChatMessage.setRecipientId(chat.qbloxUserId);
        }
        // Both properties are set to "1" on every media message before it is sent, whatever the
        // dialog type.
        qbChatMessage.setProperty("save_to_history", "1");
        qbChatMessage.setProperty("send_to_chat", "1");

        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            status = sendPrivateChatMessage(qbChatMessage, msg, chat);
        }
        else if (chat.chatType == QBDialogType.GROUP.getCode()) {
            // group messages are confirmed asynchronously by the room listener
            sendGroupChatMessage(qbChatMessage, msg, chat);
        }
        return status;
    }

    /**
     * Returns false without sending when the chat service has no private chat manager or no
     * existing private chat for the user. On success it marks the message delivered when the sent
     * message is already read, or otherwise applies ChatMessage.isDelivered.
     */
    private boolean sendPrivateChatMessage(QBChatMessage qbChatMessage, ChatMessage msg,
            Chat chat) {
        boolean status = false;
        QBPrivateChatManager chatManager = QBChatService.getInstance().getPrivateChatManager();
        if (chatManager != null) {
            QBPrivateChat privateChat = chatManager.getChat(chat.qbloxUserId);
            if (privateChat != null) {
                try {
                    privateChat.sendMessage(qbChatMessage);
                }
                catch (SmackException.NotConnectedException | XMPPException e) {
                    e.printStackTrace();
                    return status;
                }

                // The server id is copied into the local message only after sendMessage returns
                // without an exception, so a failed send leaves messageId empty and the message is
                // picked up again as unsent.
                ChatService.getInstance().notifyMessageSent(qbChatMessage, chat);
                msg.messageId = qbChatMessage.getId();
                if (qbChatMessage.isRead()) {
                    msg.isDelivered = true;
                } else {
                    msg.isDelivered = ChatMessage.isDelivered(qbChatMessage);
                }
                StatsManager.getInstance().onMessageSent(qbChatMessage.getBody().length());
                // This broadcast is followed by another ACTION_FILE_UPLOADED from
                // uploadMessageMedia once it updates the cache.
                notifyMessageSent(msg);
                status = true;
            }
        }
        return status;
    }

    /**
     * Joins the room if necessary, then sends with a one-shot listener that waits for the room to
     * echo the same message id. The cache update, broadcast and stats happen in that listener, on
     * whichever thread delivers room messages, and not on the worker.
     */
    private void sendGroupChatMessage(final QBChatMessage qbChatMessage, final ChatMessage msg,
            final Chat chat) {

        QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
        if (groupChatManager != null) {
            final QBGroupChat currentChatRoom = groupChatManager.createGroupChat(chat.roomJid);
            if (currentChatRoom != null) {
                if (!currentChatRoom.isJoined()) {
                    try {
                        // Joining with null history options; a failed join returns without sending
                        // and the message stays unsent in the cache.
                        currentChatRoom.join(null);
                    }
                    catch (XMPPException | SmackException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                try {

                    // The listener is added before sendMessage, so the echo cannot arrive before
                    // anyone is listening for it.
                    currentChatRoom.addMessageListener(new QBMessageListener<QBGroupChat>() {
                        @Override
                        public void processMessage(QBGroupChat groupChat,
                            QBChatMessage qbMessage) {
                            // Other room traffic also reaches this listener; only the message
                            // whose id matches the one just sent triggers the update, after which
                            // the listener removes itself.
                            if (qbMessage.getId().equals(qbChatMessage.getId())) {
                                currentChatRoom.removeMessageListener(this);
                                ChatService.getInstance().notifyMessageSent(qbMessage, chat);
                                msg.messageId = qbMessage.getId();
                                if (qbMessage.isRead()) {
                                    msg.isDelivered = true;
                                } else {
                                    msg.isDelivered = ChatMessage.isDelivered(qbMessage);
                                }

                                ChatCache.getInstance().updatePendingChatMessage(msg);
                                notifyMessageSent(msg);
                                StatsManager.getInstance().onMessageSent(qbChatMessage.getBody().length());
                            }
                        }

                        // Errors change nothing, so the local message keeps an empty messageId and
                        // stays unsent in the cache.
                        @Override
                        public void processError(QBGroupChat groupChat, QBChatException error,
                                QBChatMessage originalMessage) {
                            // ignored
                        }
                    });
                    currentChatRoom.sendMessage(qbChatMessage);
                }
                catch (XMPPException | SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean uploadVideo(ChatMessage msg) {
        boolean status = false;
        if (!TextUtils.isEmpty(msg.attachmentUrl)) {
            if (msg.attachmentId == 0) {
                if (msg.attachmentUrl.startsWith("content://")) {
                    status = uploadVideoFromContentProvider(msg);
                }
                else if (msg.attachmentUrl.startsWith("file://")) {
                    status = uploadVideoFromSDCard(msg);
                }
            } else {
                status = true;
            }
        }
        return status;
    }

    private boolean uploadVideoFromSDCard(ChatMessage msg) {
        boolean status = false;

        Uri uri = Uri.parse(msg.attachmentUrl);
        String videoFileName = uri.getPath();
        // The preview is expected next to the video, with its extension swapped: for
        // /sdcard/DCIM/clip.mp4 this gives /sdcard/DCIM/clip.jpg. An existing file at that path is
        // reused rather than regenerated.
        String previewFile = videoFileName.substring(0, videoFileName.lastIndexOf('.')) + ".jpg";

        if (!new File(previewFile).exists()) {
            // MINI_KIND asks the framework for a reduced-size frame; a null result means no
            // thumbnail could be made, and the upload is abandoned.
            Bitmap preview = ThumbnailUtils.createVideoThumbnail(videoFileName,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            if (preview == null) {
                Log.d(TAG, "No preview file for: " + msg.attachmentUrl);
                return status;
            }
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(new File(previewFile));
                preview.compress(Bitmap.CompressFormat.JPEG, 80, fout);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage());
                return status;

            }
            finally {
                if (fout != null) {
                    try {
                        fout.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The preview is uploaded before the video, and its id and URL are saved to the cache at
        // once, so the message text can reference both attachments once the video follows.
        QBFile qbFile = uploadFile(new File(previewFile), msg.attachmentUrl, msg.id);
        if (qbFile == null) {
            return status;
        }
        msg.previewUrl = qbFile.getPublicUrl();
        msg.previewId = qbFile.getId();
        ChatCache.getInstance().updatePendingChatMessage(msg);

        qbFile = uploadFile(new File(videoFileName), msg.attachmentUrl, msg.id);
        if (qbFile == null) {
            return status;
        }
        // Replaces the local file URL with the public QuickBlox URL; from this point the cached
        // message no longer points at the local file.
        msg.attachmentUrl = qbFile.getPublicUrl();
        msg.attachmentId = qbFile.getId();
        msg.attachmentType = "video/quicktime";
        msg.attachmentSize = qbFile.getSize();
        ChatCache.getInstance().updatePendingChatMessage(msg);

        // Uses the local paths captured before attachmentUrl was overwritten, so the cache copy
        // comes from the original files.
        PicassoCustomDownloader.getInstance().copyVideoToCache(previewFile, videoFileName, msg);
        status = true;
        return status;
    }

    /**
     * Same two-step upload as the file variant. Here the preview is generated and uploaded only
     * while previewId is 0, so a retry after a failed video upload does not upload the preview
     * again.
     */
    private boolean uploadVideoFromContentProvider(ChatMessage msg) {

        boolean status = false;
        QBFile qbFile;
        Uri uri = Uri.parse(msg.attachmentUrl);
        String previewFile = null;
        if (msg.previewId == 0) {
            // Returns the shared tempVideoPreview path or a MediaStore thumbnail path, depending
            // on which lookup succeeds.
            previewFile = getVideoPreviewFromURI(uri);
            if (previewFile == null) {
                Log.d(TAG, "No preview file for: " + msg.attachmentUrl);
                return status;
            }

            qbFile = uploadFile(new File(previewFile), msg.attachmentUrl, msg.id);
            if (qbFile == null) {
                return status;
            }
            msg.previewUrl = qbFile.getPublicUrl();
            msg.previewId = qbFile.getId();
            ChatCache.getInstance().updatePendingChatMessage(msg);
        }

        String videoFile = getFileNameFromURI(uri);
        if (videoFile != null) {
            qbFile = uploadFile(new File(videoFile), msg.attachmentUrl, msg.id);
            if (qbFile == null) {
                return status;
            }
            msg.attachmentUrl = qbFile.getPublicUrl();
            msg.attachmentId = qbFile.getId();
            msg.attachmentType = "video/quicktime";
            msg.attachmentSize = qbFile.getSize();
            ChatCache.getInstance().updatePendingChatMessage(msg);

            // previewFile is still null when the preview was uploaded on an earlier attempt, and
            // it is passed on that way.
            PicassoCustomDownloader.getInstance().copyVideoToCache(previewFile, videoFile, msg);
            status = true;
        }
        else {
            Log.d(TAG, "Unable to resolve file name for: " + msg.attachmentUrl);
        }

        return status;
    }

    private boolean uploadImage(ChatMessage msg) {
        boolean status = false;
        QBFile qbFile;
        if (!TextUtils.isEmpty(msg.attachmentUrl)) {
            if (msg.attachmentId != 0) {
                status = true;
            } else  {
                String fileNameToCopy = null;
                if (msg.attachmentUrl.startsWith("content://")) {
                    Uri uri = Uri.parse(msg.attachmentUrl);
                    qbFile = uploadImageFromContentProvider(uri, msg.id);
                    if (qbFile != null) {
                        // resolve temp file name
                        String fileName = getFileNameFromURI(uri);
                        // Rebuilds the temp path that uploadImageFromContentProvider wrote, so the
                        // cache move below takes the rotated copy rather than the provider's
                        // original.
                        if (TextUtils.isEmpty(fileName)) {
                            return status;
                        }
                        fileNameToCopy = tempFilesFolder + "/" + fileName;
                    }
                }
                else {
                    String fileName;
                    if (msg.attachmentUrl.startsWith("file://")) {
                        Uri uri = Uri.parse(msg.attachmentUrl);
                        fileName = uri.getPath();
                    } else {
                        fileName = msg.attachmentUrl;
                    }
                    // Rotation is fixed before upload, so the server copy is upright, but the
                    // user's original file is rewritten in place.
                    fixRotationIfNeeded(fileName);

                    qbFile = uploadFile(new File(fileName), null, msg.id);
                    if (qbFile != null) {
                        fileNameToCopy = fileName;
                    }
                }

                if (qbFile != null) {
                    // update image URL with QBlox one in cache
                    msg.attachmentUrl = qbFile.getPublicUrl();
                    msg.attachmentId = qbFile.getId();
                    // The MIME type is derived from the public URL's extension, for example a URL
                    // ending in .png gives image/png; with no known extension it ends up null.
                    msg.attachmentType = getMimeType(msg.attachmentUrl);
                    ChatCache.getInstance().updatePendingChatMessage(msg);
                    PicassoCustomDownloader.getInstance().moveImageToCache(fileNameToCopy, msg);
                    status = true;
                }
            }
        }
        return status;
    }

    private boolean uploadAudio(ChatMessage msg) {
        boolean status = false;
        QBFile qbFile;
        if (!TextUtils.isEmpty(msg.attachmentUrl)) {
            if (msg.attachmentId != 0) {
                status = true;
            } else  {
                String fileNameToCopy = msg.attachmentUrl;
                qbFile = uploadFile(new File(msg.attachmentUrl), null, msg.id);
                if (qbFile != null) {
                    // update audio URL with QBlox one in cache
                    msg.attachmentUrl = qbFile.getPublicUrl();
                    msg.attachmentId = qbFile.getId();
                    msg.attachmentType = "audio/mpeg";
                    msg.attachmentSize = qbFile.getSize();
                    ChatCache.getInstance().updatePendingChatMessage(msg);
                    if (fileNameToCopy != null) {
                        PicassoCustomDownloader.getInstance().moveAudioToCache(fileNameToCopy, msg);
                    }
                    status = true;
                }
            }
        }
        return status;
    }

    /**
     * Blocks the worker thread until the upload finishes and returns the created QBFile, or null
     * on a server error or a NullPointerException. Progress is broadcast against the local message
     * id, and originalFileURL only changes what the error log shows.
     */
    @Nullable
    private QBFile uploadFile(@NonNull File fileToUpload, String originalFileURL,
                              final long messageId) {
        QBFile res = null;
        try {
            // The true argument asks for publicly accessible storage, which is what makes
            // getPublicUrl usable in the chat attachment.
            res = QBContent.uploadFileTask(fileToUpload,
                                           true, null,
                                           new QBProgressCallback() {
                                               @Override
                                               public void onProgressUpdate(int progress) {
                                                   Intent intent = new Intent(ACTION_UPLOAD_PROGRESS);
                                                   intent.putExtra(PARAM_PROGRESS, progress);
                                                   intent.putExtra(PARAM_MESSAGE_ID, messageId);
                                                   LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                                               }
                                           });
            // If the task returns null, res.getSize() throws a NullPointerException, which the
            // handler below turns into a null result.
            StatsManager.getInstance().onFileSent(res.getSize());
        }
        catch (QBResponseException e){
            e.printStackTrace();
            Log.e(TAG, "Failed to upload file [" + (originalFileURL == null ? fileToUpload.getAbsolutePath() : originalFileURL) +
                    "], e = " + e.getMessage());
            res = null;
        }
        catch (NullPointerException e) {
            Log.e(TAG, "Failed to upload file [" + (originalFileURL == null ? fileToUpload.getAbsolutePath() : originalFileURL) +
                    "], NPE in QuickBlox");
            res = null;
        }
        return res;
    }

    @Nullable
    private QBFile uploadImageFromContentProvider(@NonNull Uri uri, long messageId) {
        QBFile res = null;
        String fileName = getFileNameFromURI(uri);
        if (TextUtils.isEmpty(fileName)) {
            Log.d(TAG, "Failed to resolve file name from content provider, uri = " + uri.toString());
        }
        else {
            String fileNameToOpen = tempFilesFolder + "/" + fileName;
            boolean status = copyFile(uri, fileNameToOpen);
            if (status) {
                fixRotationIfNeeded(fileNameToOpen);
                res = uploadFile(new File(fileNameToOpen), uri.toString(), messageId);
            }
        }
        return res;
    }

    /**
     * Returns false when the temp folder is unavailable or the resolver gives no stream; true
     * means the stream was read to its end. An existing file at destFileName is overwritten.
     */
    private boolean copyFile(Uri uri, String destFileName) {
        boolean status = false;
        if (TextUtils.isEmpty(tempFilesFolder)) {
            return status;
        }

        InputStream in = null;
        OutputStream fout = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in != null) {
                fout = new FileOutputStream(new File(destFileName));
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    fout.write(buf, 0, len);
                }
                status = true;
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "File not found: " + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Failed to read file: " + e.getMessage());
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fout != null) {
                    fout.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Returns only the last path component of the path FileUtils resolves, such as IMG_1.jpg for a
     * path ending in /DCIM/IMG_1.jpg, or null when no path can be resolved.
     */
    private String getFileNameFromURI(Uri uri) {
        String fileName = null;
        String filePath = FileUtils.getPath(this, uri);
        if (!TextUtils.isEmpty(filePath)) {
            File fileFromPath= new File(filePath);
            fileName = fileFromPath.getName();
        }
        return fileName;
    }

    private String getVideoPreviewFromURI(Uri uri) {
        // When the Storage Access Framework is available, asks the provider for a thumbnail of
        // about 512x384 and writes it as a quality-80 JPEG to the shared tempVideoPreview path.
        if (MediaStorage.isStorageAccessFrameworkAvailable()) {
            Point size = new Point(512, 384);
            Bitmap bm;
            try {
                bm = DocumentsContract.getDocumentThumbnail(getContentResolver(), uri, size, null);
            } catch (FileNotFoundException e) {
                return null;
            }
            if (bm == null) {
                return null;
            }
            try (FileOutputStream out = new FileOutputStream(new File(tempVideoPreview))) {
                bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                return tempVideoPreview;
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        String[] filePathColumn = {MediaStore.Video.Media.DATA};
        String videoId = uri.getLastPathSegment();
        Uri queryUri;
        if (uri.toString().contains("external")) {
            queryUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        }
        else {
            queryUri = MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI;
        }
        Cursor cursor = null;
        String res = null;
        try {
            cursor = getContentResolver().query(queryUri, filePathColumn, "video_id=" + videoId, null,
                                                null);
            if (cursor == null) {
                return null;
            }
        }
        catch (SecurityException e) {
            Log.e(TAG, "SecurityException: failed to read content " + uri.toString());
            return null;
        }

        // Returns the DATA column, which is the thumbnail's file path, or null when no thumbnail
        // row exists for that video.
        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }
        cursor.close();
        return res;
    }

    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Tells local receivers that a message changed state, carrying the whole updated ChatMessage.
     */
    private void notifyMessageSent(ChatMessage msg) {
        Intent i = new Intent(ACTION_FILE_UPLOADED);
        i.putExtra(PARAM_MESSAGE, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Skips the network when the sprite is already cached. Otherwise it downloads the archive by
     * archiveId and keeps it only when the byte count matches the body length. Either way it
     * updates the parent pack's state and broadcasts the result.
     */
    private void downloadAnimation(Animation anim) {

        boolean result = false;
        if (AnimCache.getInstance().isAnimationSpriteExists(anim)) {
            result = true;
            updateAnimationPack(anim.parentId);
        }
        else {
            Response response = null;
            try {
                response = RestClient.getFixappService().downloadFile(anim.archiveId);
            }
            catch (RetrofitError e) {
                Answers.getInstance().logCustom(new CustomEvent("FAILED_DOWNLOAD_ANIMATION").putCustomAttribute("RETROFIT", ""));
            }
            long totalBytesRead = 0L;
            // Only an HTTP 200 response is written to the cache. A RetrofitError or any other
            // status leaves result false, which marks the parent pack as failed.
            if (response != null && response.getStatus() == 200) {
                InputStream is = null;
                OutputStream output = null;
                try {
                    is = response.getBody().in();
                    output = AnimCache.getInstance().streamForAnimation(anim);
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        totalBytesRead += bytesRead;
                        output.write(buffer, 0, bytesRead);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Answers.getInstance().logCustom(new CustomEvent("FAILED_DOWNLOAD_ANIMATION").putCustomAttribute("IO_EXCEPTION", ""));
                }
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A short read counts as failure: if the body reports 10240 bytes but only 8192
                // were copied, the partial sprite is removed and the pack is marked failed.
                if (response.getBody().length() != totalBytesRead) {
                    AnimCache.getInstance().removeCachedAnimation(anim);
                }
                else {
                    result = true;
                }
            }
            if (result) {
                // Each successful sprite re-checks the whole pack, so the pack becomes downloaded
                // only when its last missing sprite arrives.
                updateAnimationPack(anim.parentId);
            }
            else {
                setFailedDownloadAnimationPack(anim.parentId);
            }
        }
        Intent intent = new Intent(ACTION_ANIMATION_DOWNLOADED);
        intent.putExtra(PARAM_ANIMATION, anim);
        intent.putExtra(PARAM_STATUS, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Saves or updates the pack record, then queues a low-priority download for each animation
     * whose sprite is missing. If none is missing, it marks the pack complete at once. The
     * incoming pack's animationList must be non-null.
     */
    private void downloadAnimationPack(AnimationPack pack) {
        AnimCache cache = AnimCache.getInstance();
        AnimationPack cachedPack = cache.loadPack(pack.id);

        // isSameSize is true when the cached pack has no stored animation list or the same number
        // of animations as the incoming one.
        boolean isSameSize = false;
        if (cachedPack != null) {
            if (cachedPack.animationList == null) {
                isSameSize = true;
            } else {
                isSameSize = (cachedPack.animationList.size() == pack.animationList.size());
            }
        }

        // Processing goes ahead unless a cached pack exists with the same version and a different
        // animation count.
        if (cachedPack == null || cachedPack.version != pack.version || isSameSize) {
            pack.isDownloaded = false;
            if (cachedPack != null) {
                // isUpdating is set when the animation count changed, and it triggers the removal
                // below of the old sprites and animation records before anything is re-queued.
                pack.isUpdating = !isSameSize;
                // The pack record is written before any animation is queued, so
                // updateAnimationPack and setFailedDownloadAnimationPack find it when those
                // downloads finish.
                cache.updatePack(pack);
            }
            else {
                cache.savePack(pack);
            }
            if (cachedPack != null && pack.isUpdating) {
                cachedPack.animationList = cache.loadAnimations(pack.id);
                if (cachedPack.animationList != null) {
                    for (Animation entry : cachedPack.animationList) {
                        cache.removeCachedAnimation(entry);
                    }
                }
                cache.removeAnimationsForPack(pack.id);
            }
            boolean startDownload = false;
            for (Animation singleAnim : pack.animationList) {
                Animation cachedAnim = cache.loadAnimation(singleAnim.id);
                if (cachedAnim != null) {
                    // Existing animation records are re-parented to this pack, so their completion
                    // updates the right pack.
                    cachedAnim.parentId = pack.id;
                    cache.updateAnimation(cachedAnim);
                    if (!cache.isAnimationSpriteExists(cachedAnim)) {
                        startDownload = true;
                        // false gives these downloads priority 3, so they wait behind message
                        // tasks, pack tasks and animations requested from chats.
                        queueAnimationDownload(cachedAnim, false);
                    }
                } else {
                    singleAnim.parentId = pack.id;
                    cache.saveAnimation(singleAnim);
                    startDownload = true;
                    queueAnimationDownload(singleAnim, false);
                }
            }
            if (!startDownload) {
                updateAnimationPack(pack.id);
            }
        }
    }

    /**
     * Marks a pack downloaded and no longer updating once every stored animation has its sprite on
     * disk; a stored list with no animations counts as complete. A packId of -1 is the value for
     * which nothing is checked.
     */
    private void updateAnimationPack(int packId) {
        if (packId == -1) {
            return;
        }
        AnimCache cache = AnimCache.getInstance();
        List<Animation> allAnims = cache.loadAnimations(packId);
        boolean isComplete = true;
        for (Animation anim : allAnims) {
            if (!cache.isAnimationSpriteExists(anim)) {
                isComplete = false;
                break;
            }
        }
        if (isComplete) {
            AnimationPack pack = cache.loadPack(packId);
            if (pack != null) {
                pack.isDownloaded = true;
                pack.isUpdating = false;
                cache.updatePack(pack);
            }
        }
    }

    /**
     * Clears both the downloaded and updating flags after any single sprite download fails, so the
     * pack reads as not downloaded.
     */
    private void setFailedDownloadAnimationPack(int packId) {
        AnimCache cache = AnimCache.getInstance();
        AnimationPack pack = cache.loadPack(packId);
        if (pack != null) {
            pack.isDownloaded = false;
            pack.isUpdating = false;
            cache.updatePack(pack);
        }
    }

    /**
     * Re-encodes images whose EXIF orientation is anything other than normal or undefined, so the
     * pixels are stored upright. It writes a quality-80 JPEG to a .rotated sibling, deletes the
     * original and renames the new file into its place. IO errors and out-of-memory errors leave
     * the file as it was or partly replaced, and never propagate.
     */
    private void fixRotationIfNeeded(String imageFile) {

        try {
            int rotation = ExifUtils.getExifOrientation(imageFile);
            if (rotation == ExifInterface.ORIENTATION_NORMAL || rotation == ExifInterface.ORIENTATION_UNDEFINED) {
                return;
            }

            Bitmap origImage = BitmapFactory.decodeFile(imageFile);
            // Decoding the full-size bitmap can exhaust memory on large photos, which is why
            // OutOfMemoryError is caught below.
            Bitmap image = ExifUtils.rotateBitmap(imageFile, origImage);
            if (image != null) {
                OutputStream fout = new FileOutputStream(imageFile + ".rotated");
                // Bitmap.compress writes no EXIF data, so the rewritten file carries no
                // orientation tag and viewers will not rotate it a second time.
                image.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                fout.close();
                File file = new File(imageFile);
                boolean status = file.delete();
                if (!status) {
                    Log.d(TAG, "Failed to remove file: " + imageFile);
                }
                file = new File(imageFile + ".rotated");
                if (!file.renameTo(new File(imageFile))) {
                    Log.d(TAG, "Failed to rename file " + imageFile + ".rotated");
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            Answers.getInstance().logCustom(new CustomEvent("UPLOAD_SERVICE_OOM").putCustomAttribute("fixRotationIfNeeded", ""));
        }
    }

    /**
     * A static class, so it holds only the Context and the local message id it needs to address
     * progress broadcasts.
     */
    private static class DownloadProgressCallback implements QBProgressCallback {
        private final Context context;
        private final long id;

        public DownloadProgressCallback(Context context, long id) {
            this.context = context;
            this.id = id;
        }

        @Override
        public void onProgressUpdate(int progress) {
            Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
            intent.putExtra(PARAM_PROGRESS, progress);
            intent.putExtra(PARAM_MESSAGE_ID, id);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * A queue entry that holds exactly one payload, chosen by the constructor used. Lower priority
     * values are taken first: messages 0, packs 1, chat animations 2, pack animations 3. Tasks
     * with equal priority have no guaranteed order.
     */
    private static class ServiceTask {

        public int priority;
        public ChatMessage message;
        public Animation animation;
        public AnimationPack pack;

        public ServiceTask(ChatMessage msg) {
            priority = 0;
            message = msg;
        }

        public ServiceTask(Animation anim, boolean inChat) {
            priority = inChat ? 2 : 3;
            animation = anim;
        }

        public ServiceTask(AnimationPack dataPack) {
            priority = 1;
            pack = dataPack;
        }

        public static class ServiceTaskComparator implements Comparator<ServiceTask> {

            @Override
            public int compare(ServiceTask a, ServiceTask b) {
                // Plain subtraction cannot overflow because the priorities are only the small
                // constants 0 to 3.
                return a.priority - b.priority;
            }
        }
    }
}
