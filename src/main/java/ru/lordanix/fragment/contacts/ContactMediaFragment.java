/*
 * Shows a grid of the attachment messages that ChatCache returns for one user, and lets the user
 * download and play the videos among them. newInstance puts the user into the arguments, onCreate
 * reads the user back, and onCreateView builds MediaAdapter from that user's cached attachment
 * messages. While the fragment is resumed, a local broadcast receiver turns upload and download
 * events into calls on the adapter. The adapter keeps a map from each video being downloaded to
 * the cell currently showing it, so progress and completion reach the right cell even as the grid
 * recycles rows. Tapping a cached video opens the player; tapping an uncached one starts
 * UploadService with that message.
 */
package ru.lordanix.fragment.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lordanix.R;
import ru.lordanix.activity.main.PlayVideoActivity;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.User;
import ru.lordanix.network.PicassoCustomDownloader;
import ru.lordanix.service.UploadService;

public class ContactMediaFragment extends AbsFragment {

    /**
     * Key for the User parcelable in the arguments bundle; newInstance writes it and onCreate
     * reads it.
     */
    private static final String PARAM_USER = "user";

    private User user;

    @Bind(R.id.grid_view)
    GridView gridView;

    private MediaAdapter adapter;

    /**
     * Handles the four actions registered in onResume and forwards each to the adapter, which may
     * not exist yet. Message events carry the ChatMessage in the "message" extra. Progress events
     * carry only an int, so the adapter applies the value to whichever download was last reported
     * as started.
     */
    private BroadcastReceiver fileUploaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("file_uploaded")) {
                ChatMessage message = intent.getParcelableExtra("message");

                if (adapter != null) {
                    // Copies the uploaded message's server fields onto the matching list entry so
                    // its cell redraws with the new URLs.
                    adapter.updateMessage(message);
                }
            } else if (action.equals("download_started")) {
                ChatMessage message = intent.getParcelableExtra("message");

                onDownloadVideoStarted(message);
            } else if (action.equals("download_finished")) {
                ChatMessage message = intent.getParcelableExtra("message");
                // A missing status extra reads as false.
                boolean status = intent.getBooleanExtra("status", false);

                onDownloadVideoFinished(message, status);
            } else if (action.equals("download_progress")) {
                // A missing progress extra reads as 0.
                int progress = intent.getIntExtra("progress", 0);

                onDownloadVideoProgressUpdated(progress);
            }
        }
    };

    /**
     * The user travels in the arguments bundle, which Android keeps when it recreates the
     * fragment, so onCreate can read it back later.
     */
    public static ContactMediaFragment newInstance(User user) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_USER, user);

        ContactMediaFragment fragment = new ContactMediaFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            user = bundle.getParcelable(PARAM_USER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_media, container, false);
        ButterKnife.bind(this, view);

        initNavBar(view);
        setNavBarCaption(R.string.fragment_contact_media_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);

        // The adapter keeps the list returned by ChatCache itself, and updateMessage edits those
        // message objects in place.
        adapter = new MediaAdapter(getActivity(), ChatCache.getInstance().loadAttachmentMessagesForUser(user.quickbloxId));
        adapter.setListener(new MediaAdapter.MessagesListener() {
            @Override
            public void onPlayVideoClicked(ChatMessage message) {
                // Only VIDEO cells open the player; the adapter calls this only for videos already
                // in the download cache.
                if (message.cellType == ChatMessage.CellType.VIDEO.getValue()) {
                    PlayVideoActivity.startActivity(getActivity(), message);
                }
            }
        });

        gridView.setAdapter(adapter);

        return view;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("file_uploaded");
        filter.addAction("download_started");
        filter.addAction("download_finished");
        filter.addAction("download_progress");

        // Registered only between onResume and onPause, so broadcasts sent while the fragment is
        // paused are not delivered here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fileUploaded, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fileUploaded);
    }

    private void onDownloadVideoStarted(ChatMessage message) {
        if (adapter != null) {
            adapter.onDownloadVideoStarted(message);
        }
    }

    private void onDownloadVideoFinished(ChatMessage message, boolean status) {
        if (adapter != null) {
            adapter.onDownloadVideoFinished(message, status);
        }
    }

    private void onDownloadVideoProgressUpdated(int progress) {
        if (adapter != null) {
            adapter.onDownloadVideoProgressUpdated(progress);
        }
    }

    /**
     * Backs the grid with one cell per message. Image messages load their attachment. Every other
     * message loads its preview, falling back to the attachment URL, under a video overlay. The
     * play button has three states: progress while a download is tracked, play when the video is
     * cached, and download with the file size otherwise.
     */
    public static class MediaAdapter extends BaseAdapter {

        public interface MessagesListener {
            void onPlayVideoClicked(ChatMessage message);
        }

        /**
         * Stored on each row view under the R.id.view_holder tag, so a recycled row reuses its
         * looked-up views.
         */
        public static class ViewHolder {
            @Bind(R.id.image)
            ImageView image;

            @Bind(R.id.video_overlay)
            View videoOverlay;

            @Bind(R.id.play_button)
            ImageView playButton;

            @Bind(R.id.progress_text)
            TextView progressText;

            /**
             * getView reads this tag back when a convertView is reused, so the tag must be set
             * before the row is recycled.
             */
            public static ViewHolder from(View view) {
                ViewHolder viewHolder = new ViewHolder();
                ButterKnife.bind(viewHolder, view);
                view.setTag(R.id.view_holder, viewHolder);

                return viewHolder;
            }
        }

        private Context context;
        private LayoutInflater inflater;
        private List<ChatMessage> chatMessages;

        private MessagesListener listener;
        /**
         * Keys are video messages whose download was requested and has not yet finished. The value
         * is the holder now showing that message, or null once its row has been recycled for
         * another message. Lookups rely on ChatMessage equals and hashCode.
         */
        private HashMap<ChatMessage, ViewHolder> videoMessagesMap = new HashMap<>();

        /**
         * Message from the last download_started event and its latest progress, kept so getView
         * can redraw the number when the cell is rebound.
         */
        private ChatMessage currentDownloadVideoMessage;
        private int currentVideoDownloadProgress;

        public MediaAdapter(Context context, List<ChatMessage> chatMessages) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.chatMessages = chatMessages;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return chatMessages != null ? chatMessages.size() : 0;
        }

        @Override
        public ChatMessage getItem(int position) {
            return chatMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change whenever the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.fragment_contact_media_list_item, parent, false);
                holder = ViewHolder.from(view);
            } else {
                holder = (ViewHolder) view.getTag(R.id.view_holder);
            }

            final ChatMessage message = chatMessages.get(position);

            final ViewHolder clickHolder = holder;
            // The click listener is replaced on every bind so a recycled row acts on its current
            // message; clickHolder is the final copy the anonymous class needs.
            holder.videoOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoClicked(clickHolder, message);
                }
            });

            // The holder may still be stored for another message whose row was recycled
            for (Map.Entry<ChatMessage, ViewHolder> entry : videoMessagesMap.entrySet()) {
                if (entry.getValue() == holder) {
                    entry.setValue(null);
                }
            }

            // Any cellType other than IMAGE is drawn as a video cell.
            if (message.cellType == ChatMessage.CellType.IMAGE.getValue()) {
                Picasso.with(context).load(message.attachmentUrl).fit().centerCrop().into(holder.image);
                holder.videoOverlay.setVisibility(View.GONE);
            } else {
                String imageToDisplay = null;
                if (TextUtils.isEmpty(message.previewUrl)) {
                    imageToDisplay = message.attachmentUrl;
                } else {
                    imageToDisplay = message.previewUrl;
                }
                Picasso.with(context).load(imageToDisplay).fit().centerCrop().into(holder.image);

                holder.videoOverlay.setVisibility(View.VISIBLE);
                // A tracked download is re-pointed at this holder so later progress reaches the
                // visible cell. It shows the stored progress if it is the current download, else
                // 0.
                if (videoMessagesMap.containsKey(message)) {
                    videoMessagesMap.put(message, holder);
                    holder.playButton.setImageResource(R.drawable.chat_message_video_progress);
                    holder.progressText.setVisibility(View.VISIBLE);
                    if (currentDownloadVideoMessage != null && currentDownloadVideoMessage.equals(message)) {
                        holder.progressText.setText(String.valueOf(currentVideoDownloadProgress));
                    } else {
                        holder.progressText.setText("0");
                    }
                } else {
                    // Not downloading: the play icon if the video is cached, otherwise the
                    // download icon with the size, for example 2500 bytes shows "2kb".
                    boolean exists = PicassoCustomDownloader.getInstance().isVideoExistsInCache(message.attachmentUrl);
                    holder.playButton.setImageResource(exists ? R.drawable.chat_message_video_play : R.drawable.chat_message_video_download);

                    if (exists) {
                        holder.progressText.setVisibility(View.GONE);
                    } else {
                        holder.progressText.setVisibility(View.VISIBLE);
                        holder.progressText.setText(formatAttachmentSize(message.attachmentSize));
                    }
                }
            }

            return view;
        }

        public void setListener(MessagesListener listener) {
            this.listener = listener;
        }

        /**
         * Does nothing while the message is already in the map, so repeated taps during a download
         * do not restart the service. An uncached video switches its cell to progress at 0, is
         * sent to UploadService, and is recorded with this holder so later events can update it.
         */
        private void onVideoClicked(ViewHolder holder, ChatMessage message) {
            if (!videoMessagesMap.containsKey(message)) {
                boolean isExists = PicassoCustomDownloader.getInstance().isVideoExistsInCache(message.attachmentUrl);

                if (isExists) {
                    listener.onPlayVideoClicked(message);
                } else {
                    holder.playButton.setImageResource(R.drawable.chat_message_video_progress);
                    holder.progressText.setVisibility(View.VISIBLE);
                    holder.progressText.setText("0");

                    Intent intent = new Intent(context, UploadService.class);
                    intent.putExtra("message", message);
                    context.startService(intent);

                    videoMessagesMap.put(message, holder);
                }
            }
        }

        /**
         * Uses decimal units with integer division, rounding down: 999 gives "999b", 1500 gives
         * "1kb", 2500000 gives "2mb".
         */
        private String formatAttachmentSize(int size) {
            return size < 1000 ? String.valueOf(size) + "b" : (size < 1000000 ? String.valueOf(size / 1000) + "kb" : String.valueOf(size / 1000000) + "mb");
        }

        /**
         * Stops at the first message with the same id, copies the server-assigned fields onto it
         * and redraws. An id not found in the list changes nothing.
         */
        public void updateMessage(ChatMessage message) {
            for (int i = 0; i < chatMessages.size(); i++) {
                ChatMessage msg = chatMessages.get(i);
                if (msg.id != message.id) {
                    continue;
                }

                msg.messageId = message.messageId;
                msg.isDelivered = message.isDelivered;
                msg.attachmentId = message.attachmentId;
                msg.attachmentUrl = message.attachmentUrl;
                msg.attachmentSize = message.attachmentSize;
                msg.attachmentType = message.attachmentType;
                msg.previewId = message.previewId;
                msg.previewUrl = message.previewUrl;

                notifyDataSetChanged();
                break;
            }
        }

        /**
         * Only records which download later progress belongs to and resets the count. Cells change
         * on the next progress event or the next getView.
         */
        public void onDownloadVideoStarted(ChatMessage message) {
            currentDownloadVideoMessage = message;
            currentVideoDownloadProgress = 0;
        }

        /**
         * A tracked message's on-screen cell, if any, goes back to the play icon with no text, and
         * its entry is removed so getView checks the cache again. The current download is cleared
         * only when it is this message.
         */
        public void onDownloadVideoFinished(ChatMessage message, boolean status) {
            if (videoMessagesMap.containsKey(message)) {
                ViewHolder holder = videoMessagesMap.get(message);
                if (holder != null) {
                    holder.progressText.setVisibility(View.GONE);
                    holder.playButton.setImageResource(R.drawable.chat_message_video_play);
                }
                videoMessagesMap.remove(message);
            }
            if (currentDownloadVideoMessage != null && currentDownloadVideoMessage.equals(message)) {
                currentDownloadVideoMessage = null;
            }
        }

        /**
         * Stores the progress first, so a cell bound later by getView shows it, then writes the
         * number into the current download's cell if one is on screen.
         */
        public void onDownloadVideoProgressUpdated(int progress) {
            currentVideoDownloadProgress = progress;
            if (videoMessagesMap.containsKey(currentDownloadVideoMessage)) {
                ViewHolder holder = videoMessagesMap.get(currentDownloadVideoMessage);
                if (null != holder) {
                    holder.progressText.setText(String.valueOf(progress));
                }
            }
        }
    }
}
