/*
 * Renders one chat's messages in a RecyclerView, choosing a layout per cell type and per side and
 * binding each row from the message plus adapter-held state. That state covers upload and download
 * percentages, the single MediaPlayer with its seek bar updater, the smile row whose animation the
 * listener plays, and cached translations. The owner feeds server events through the public add,
 * update, delete and on* methods, which edit the sorted item list or the maps and then rebind the
 * affected rows. Taps go through onRowClicked, which acts locally for audio and video downloads
 * and otherwise calls the listener. onPauseFragment releases the player.
 */
package ru.lordanix.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lordanix.R;
import ru.lordanix.adapter.utils.CircleTransform;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.ShareContact;
import ru.lordanix.model.User;
import ru.lordanix.network.PicassoCustomDownloader;
import ru.lordanix.service.UploadService;
import ru.lordanix.translate.Translator;
import ru.lordanix.utils.DateUtils;
import ru.lordanix.view.AnimImageView;

/**
 * Rows of one chat, newest first (the list is drawn reversed). The last position holds the loader
 * row while showLoader is on; binding it asks the listener for more history once until
 * requestMoreData. One smile row plays at a time and one audio row plays at a time.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

    /**
     * Message rows use cellType * 2, plus 1 for own rows, as their view type. 100 therefore stays
     * distinct only while every cell type value is below 50.
     */
    private static final int TYPE_LOADER = 100;

    /**
     * Callbacks to the adapter's owner. Every call site first checks that a listener is set, so
     * without one the adapter only draws rows.
     */
    public interface MessagesListener {
        void onTextMessageClicked(ChatMessage chatMessage);
        /**
         * A tap on a smile row whose animation is in AnimCache; that row becomes the active one.
         */
        void onAnimatedSmileSelected(ChatMessage message, AnimImageView animImageView, ProgressBar loadingBar, Animation animation);
        /**
         * A bound smile row has become the active one. animation is null when its id is not in
         * AnimCache yet.
         */
        void onAnimatedSmileBecomeVisible(ChatMessage message, AnimImageView animImageView, ProgressBar loadingBar, Animation animation);
        /**
         * A smile row that is not active but has a known animation was bound; its progress bar is
         * handed over.
         */
        void onAnimatedSmileLoading(ProgressBar loadingBar, Animation animation);
        /**
         * The holder that was active no longer shows the active smile.
         */
        void onAnimatedSmileBecomeInvisible();
        /**
         * An animation id missing from AnimCache; requestedAnimations limits this to one call per
         * id.
         */
        void onUnknownAnimation(ChatMessage message, int id);
        /**
         * Used for image and contact taps, and for taps on videos whose file is already cached.
         */
        void onImageClicked(ChatMessage chatMessage);
        void onLongClicked(ChatMessage chatMessage);
        /**
         * The loader row was bound. It is called again only after showLoader(true) or
         * requestMoreData.
         */
        void onLoadMoreData();
    }

    /**
     * One holder class serves every layout, so views a layout lacks stay null. Each bind method
     * touches only the views its own layout has, and the loader holder only has its message
     * cleared.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @Nullable @Bind(R.id.chat_text) TextView text;
        @Nullable @Bind(R.id.chat_date) TextView sentDate;
        @Nullable @Bind(R.id.chat_smile) AnimImageView smile;
        @Nullable @Bind(R.id.user_name) TextView userName;
        @Nullable @Bind(R.id.user_image) ImageView userAvatar;
        @Nullable @Bind(R.id.image) ImageView image;
        @Nullable @Bind(R.id.progress_bar) ProgressBar progressBar;
        @Nullable @Bind(R.id.play_button) ImageView playButton;
        @Nullable @Bind(R.id.progress_text) TextView progressText;
        @Nullable @Bind(R.id.attachment_size) TextView attachmentSize;
        @Nullable @Bind(R.id.contact_avatar) ImageView contactAvatar;
        @Nullable @Bind(R.id.audio_seek_bar) SeekBar audioSeekBar;

        /**
         * The message this holder shows: null for the loader row and after recycling. The
         * listeners attached once per holder read it at event time.
         */
        ChatMessage message;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * A private sorted copy. Positions 0 to size-1 map straight onto it, and the loader takes
     * position size.
     */
    private final List<ChatMessage> items;
    /**
     * Rows whose senderId equals this are own rows: right-aligned, with the outgoing bubble and
     * date marks.
     */
    private int myId;
    private boolean isGroupChat;
    /**
     * Own messages sent at or before this date get the read mark; onMessageRead only moves it
     * later.
     */
    private Date lastReadDate;
    private MessagesListener listener;

    /**
     * Adds one position after the last message, bound as the loader row.
     */
    private boolean showLoader;
    /**
     * Set when the loader row asks for more history, so rebinding it does not ask twice.
     */
    private boolean isMoreDataRequested;

    // smile row handed to the listener for playing, and the holder it was handed with
    private ChatMessage activeSmile;
    private ViewHolder activeSmileHolder;
    /**
     * Animation ids already passed to onUnknownAnimation. The set is never cleared, so each id is
     * reported once per adapter.
     */
    private Set<Integer> requestedAnimations = new HashSet<>();

    // local message id -> percent
    private Map<Long, Integer> uploadProgress = new HashMap<>();
    /**
     * Besides holding the percent, a key here means a download is running, and taps on that row
     * start no second one.
     */
    private Map<Long, Integer> downloadProgress = new HashMap<>();

    /**
     * At most one player exists. It is stored only after prepare succeeded and is released by
     * stopAudio.
     */
    private MediaPlayer player;
    private ChatMessage playingMessage;
    /**
     * The holder currently showing playingMessage, or null while that row is off screen; bindAudio
     * reattaches it when the row comes back.
     */
    private ViewHolder playingHolder;
    private Handler handler = new Handler();
    /**
     * Reposts itself every 200 ms while a player exists; once stopAudio has nulled the player, the
     * next run stops reposting.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                // The holder may have been rebound to another message, so the bar moves only while
                // it still shows the playing one.
                if (playingHolder != null && playingHolder.message == playingMessage) {
                    playingHolder.audioSeekBar.setProgress(player.getCurrentPosition());
                }
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Off until startMessageTranslating receives a non-empty chat language.
     */
    private boolean isTranslating;
    private String deviceLang;
    private String chatLocale;
    // "target:text" -> translation
    private Map<String, String> translations = new HashMap<>();
    /**
     * Keys already sent to Translator. A key stays here after a failure, so that text is not asked
     * for again.
     */
    private Set<String> translationRequests = new HashSet<>();

    public MessagesAdapter(Context context, List<ChatMessage> items, int myId, boolean isGroupChat, Date lastReadMessageDate) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Copied so that later inserts, removals and sorts leave the caller's list untouched.
        this.items = new ArrayList<>(items);
        // Uses ChatMessage's own ordering, the same one the insertion search in addMessage and the
        // later re-sorts rely on.
        Collections.sort(this.items);
        this.myId = myId;
        this.isGroupChat = isGroupChat;
        this.lastReadDate = lastReadMessageDate;
    }

    public void setMessagesListener(MessagesListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size() + (showLoader ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Reachable only while the loader is shown, since otherwise positions stop at size-1.
        if (position == items.size()) {
            return TYPE_LOADER;
        }
        ChatMessage message = items.get(position);
        // Example: cell type 3 gives 7 for an own row and 6 for someone else's. onCreateViewHolder
        // splits the value back with / 2 and % 2.
        return message.cellType * 2 + (isMine(message) ? 1 : 0);
    }

    private boolean isMine(ChatMessage message) {
        return message.senderId == myId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADER) {
            return new ViewHolder(inflater.inflate(R.layout.messages_item_loader, parent, false));
        }
        int layout;
        switch (ChatMessage.CellType.fromInt(viewType / 2)) {
            case SMILE:
                layout = R.layout.messages_item_smile;
                break;
            case IMAGE:
            case VIDEO:
                layout = R.layout.messages_item_media;
                break;
            case AUDIO:
                layout = R.layout.messages_item_audio;
                break;
            case CONTACT:
                layout = R.layout.messages_item_contact;
                break;
            // Cell types without their own layout use the text layout, and onBindViewHolder binds
            // them as text.
            default:
                layout = R.layout.messages_item_text;
        }
        View view = inflater.inflate(layout, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        // Odd view types are own rows, matching the +1 in getItemViewType.
        boolean mine = viewType % 2 == 1;
        ((LinearLayout) view).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        view.findViewById(R.id.message_bubble).setBackgroundResource(mine ? R.drawable.messages_bubble_out : R.drawable.messages_bubble_in);
        // Avatar and name show only on others' rows in group chats. onBindViewHolder tests the
        // name's visibility to decide whether to bind the sender.
        holder.userAvatar.setVisibility(!mine && isGroupChat ? View.VISIBLE : View.GONE);
        holder.userName.setVisibility(!mine && isGroupChat ? View.VISIBLE : View.GONE);

        // Listeners are attached once per holder and read holder.message when fired, so a recycled
        // holder acts on the message it shows now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked(holder);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null && holder.message != null) {
                    listener.onLongClicked(holder.message);
                }
                // Returning true consumes the long press even without a listener, so no click
                // follows it.
                return true;
            }
        });
        // Only audio layouts have a seek bar, and their play button sits beside it.
        if (holder.audioSeekBar != null) {
            // the platform's media icons are light, the bubble is too
            holder.playButton.setColorFilter(context.getResources().getColor(R.color.default_blue));
            holder.audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags on the playing message's row move the player. The updater's
                    // own setProgress calls arrive with fromUser false and are ignored.
                    if (fromUser && player != null && holder.message == playingMessage) {
                        player.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == items.size()) {
            // Cleared so that taps on the loader row find no message and do nothing.
            holder.message = null;
            // Asks for history once; further requests wait for showLoader(true) or
            // requestMoreData.
            if (!isMoreDataRequested && listener != null) {
                isMoreDataRequested = true;
                listener.onLoadMoreData();
            }
            return;
        }

        ChatMessage message = items.get(position);
        // The holder of the active smile is about to show another message, so the active smile is
        // dropped and the listener told before the holder is reused.
        if (holder == activeSmileHolder && message != activeSmile) {
            deactivateSmile();
        }
        holder.message = message;
        // The same reuse for audio: playback goes on, but no row shows its progress until
        // bindAudio meets the message again.
        if (holder == playingHolder && message != playingMessage) {
            playingHolder = null;
        }

        // The visibility was fixed in onCreateViewHolder and stands for an others' row in a group
        // chat.
        if (holder.userName.getVisibility() == View.VISIBLE) {
            bindSender(holder, message);
        }
        bindDate(holder, message);

        switch (ChatMessage.CellType.fromInt(message.cellType)) {
            case SMILE:
                bindSmile(holder, message);
                break;
            case IMAGE:
            case VIDEO:
                bindMedia(holder, message);
                break;
            case AUDIO:
                bindAudio(holder, message);
                break;
            case CONTACT:
                bindContact(holder, message);
                break;
            default:
                // Text rows, and any cell type without its own case, show the body, translated
                // while translation is on.
                holder.text.setText(getShownText(message));
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // A recycled holder has left the screen, so it stops being the active smile or playing
        // holder and forgets its message.
        if (holder == activeSmileHolder) {
            deactivateSmile();
        }
        if (holder == playingHolder) {
            playingHolder = null;
        }
        holder.message = null;
    }

    private void bindSender(ViewHolder holder, ChatMessage message) {
        // The sender is looked up by id in UserCache; when none is found, the unknown-sender text
        // is shown.
        User user = UserCache.getInstance().getQBloxUser(message.senderId);
        if (user == null) {
            holder.userName.setText(R.string.message_unknown_sender);
        } else if ((user.isInContactList || user.isAdmin) && !TextUtils.isEmpty(user.userName)) {
            holder.userName.setText(user.userName);
        } else {
            holder.userName.setText(user.phoneNumber);
        }
        if (user != null && !TextUtils.isEmpty(user.avatarId)) {
            Picasso.with(context).load("http://files.example/" + user.avatarId).placeholder(R.drawable.fragment_chats_default_user_avatar)
                    .transform(new CircleTransform()).fit().centerCrop().into(holder.userAvatar);
        } else {
            // Cancelling first keeps an earlier load into this reused view from replacing the
            // placeholder later.
            Picasso.with(context).cancelRequest(holder.userAvatar);
            holder.userAvatar.setImageResource(R.drawable.fragment_chats_default_user_avatar);
        }
    }

    private void bindDate(ViewHolder holder, ChatMessage message) {
        String date = message.dateSent != null ? DateUtils.formatDate(message.dateSent) : "";
        // 0 means no mark. Marks apply only to own messages and are chosen in the order pending,
        // read, delivered.
        int mark = 0;
        if (isMine(message)) {
            // No server id yet means the message has not been sent.
            if (TextUtils.isEmpty(message.messageId)) {
                mark = R.string.message_mark_pending;
            } else if (lastReadDate != null && message.dateSent != null && !message.dateSent.after(lastReadDate)) {
                mark = R.string.message_mark_read;
            } else if (message.isDelivered) {
                mark = R.string.message_mark_delivered;
            }
        }
        holder.sentDate.setText(mark == 0 ? date : context.getString(R.string.message_date_with_mark, date, context.getString(mark)));
    }

    private void bindSmile(ViewHolder holder, ChatMessage message) {
        // Hidden on every bind; the listener receives the bar in the callbacks below.
        holder.progressBar.setVisibility(View.GONE);
        int animId = getAnimationId(message);
        // Null when the row has no animation id or AnimCache does not know the id yet.
        Animation animation = animId == 0 ? null : AnimCache.getInstance().loadAnimation(animId);
        if (animation != null) {
            holder.smile.setAnimation(animation);
            Picasso.with(context).load("http://anims.example/" + animation.previewId).into(holder.smile);
        } else {
            // Cancelling and clearing stops a reused view from showing another row's preview.
            Picasso.with(context).cancelRequest(holder.smile);
            holder.smile.setImageDrawable(null);
        }

        // Rows without an animation id, or an adapter without a listener, take no part in playing.
        if (listener == null || animId == 0) {
            return;
        }
        // The first smile row bound while none is active claims the active slot, as does the
        // active message itself.
        if (activeSmile == null || activeSmile == message) {
            // Rebinding the active message in the holder it already has repeats no callback. When
            // it moves to a new holder, the listener first hears that the old one is gone.
            if (activeSmileHolder != holder) {
                if (activeSmileHolder != null) {
                    listener.onAnimatedSmileBecomeInvisible();
                }
                activeSmile = message;
                activeSmileHolder = holder;
                listener.onAnimatedSmileBecomeVisible(message, holder.smile, holder.progressBar, animation);
            }
        } else if (animation != null) {
            listener.onAnimatedSmileLoading(holder.progressBar, animation);
        } else if (requestedAnimations.add(animId)) {
            listener.onUnknownAnimation(message, animId);
        }
    }

    private int getAnimationId(ChatMessage message) {
        // A smile row's customParams holds the animation id as digits: "42" gives 42, while "" or
        // "4a" give 0, which means no animation.
        return !TextUtils.isEmpty(message.customParams) && TextUtils.isDigitsOnly(message.customParams)
                ? Integer.parseInt(message.customParams) : 0;
    }

    private void deactivateSmile() {
        // The listener hears about it only if a holder was active.
        if (activeSmileHolder != null && listener != null) {
            listener.onAnimatedSmileBecomeInvisible();
        }
        activeSmile = null;
        activeSmileHolder = null;
    }

    private void bindMedia(ViewHolder holder, ChatMessage message) {
        boolean isVideo = message.cellType == ChatMessage.CellType.VIDEO.getValue();
        boolean isPending = TextUtils.isEmpty(message.messageId);

        // Videos show their preview picture, images the attachment itself.
        String imageUrl = isVideo ? message.previewUrl : message.attachmentUrl;
        if (!TextUtils.isEmpty(imageUrl)) {
            // a pending image is still a local path or uri
            if (imageUrl.startsWith("/")) {
                Picasso.with(context).load(new File(imageUrl)).fit().centerCrop().into(holder.image);
            } else {
                Picasso.with(context).load(imageUrl).fit().centerCrop().into(holder.image);
            }
        } else {
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }

        // On media rows customParams is a caption, unlike smile rows, where it carries the
        // animation id.
        if (TextUtils.isEmpty(message.customParams)) {
            holder.text.setVisibility(View.GONE);
        } else {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(message.customParams);
        }

        // Reset first because holders are reused; the branches below show only what applies.
        holder.attachmentSize.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);
        // Unsent media show no play button, and show the upload percent once one has been
        // reported.
        if (isPending) {
            holder.playButton.setVisibility(View.GONE);
            showProgress(holder.progressText, uploadProgress.get(message.id));
        } else if (isVideo) {
            holder.playButton.setVisibility(View.VISIBLE);
            Integer progress = downloadProgress.get(message.id);
            if (progress != null) {
                holder.playButton.setImageResource(R.drawable.chat_message_video_progress);
                showProgress(holder.progressText, progress);
            } else if (PicassoCustomDownloader.getInstance().isVideoExistsInCache(message.attachmentUrl)) {
                holder.playButton.setImageResource(R.drawable.chat_message_video_play);
            } else {
                holder.playButton.setImageResource(R.drawable.chat_message_video_download);
                showSize(holder.attachmentSize, message.attachmentSize);
            }
        } else {
            holder.playButton.setVisibility(View.GONE);
        }
    }

    private void bindAudio(ViewHolder holder, ChatMessage message) {
        boolean isPending = TextUtils.isEmpty(message.messageId);
        showSize(holder.attachmentSize, message.attachmentSize);
        holder.progressText.setVisibility(View.GONE);

        // Unsent rows use the upload percent, sent rows the download percent.
        Integer progress = isPending ? uploadProgress.get(message.id) : downloadProgress.get(message.id);
        if (message == playingMessage) {
            // The playing message may now sit in a new holder; that holder takes over and shows
            // the player's current state.
            playingHolder = holder;
            holder.playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.audioSeekBar.setMax(player.getDuration());
            holder.audioSeekBar.setProgress(player.getCurrentPosition());
        } else {
            // Other rows start from zero, which also resets a holder that showed the playing
            // message before.
            holder.audioSeekBar.setProgress(0);
            if (progress != null) {
                showProgress(holder.progressText, progress);
            }
            // A play icon when there is a file to play, either the local recording while pending
            // or the cached download; otherwise a download icon.
            holder.playButton.setImageResource(getAudioFile(message) != null || isPending
                    ? android.R.drawable.ic_media_play : android.R.drawable.stat_sys_download);
        }
    }

    /**
     * The recording itself while the message is pending, otherwise the cached download, or null.
     */
    private String getAudioFile(ChatMessage message) {
        // Without an attachment URL there is nothing to play, even while the message is pending.
        if (TextUtils.isEmpty(message.attachmentUrl)) {
            return null;
        }
        if (TextUtils.isEmpty(message.messageId)) {
            return message.attachmentUrl;
        }
        PicassoCustomDownloader downloader = PicassoCustomDownloader.getInstance();
        return downloader.isAudioExistsInCache(message.attachmentUrl) ? downloader.getCachedAudioFile(message.attachmentUrl) : null;
    }

    private void bindContact(ViewHolder holder, ChatMessage message) {
        ShareContact contact = message.getShareContact();
        if (contact == null) {
            // When getShareContact gives null, the raw body is shown with the default avatar.
            holder.text.setText(message.body);
            holder.contactAvatar.setImageResource(R.drawable.fragment_chats_default_user_avatar);
            return;
        }
        // With a name, the text is the name with the phone number on a second line; without one,
        // only the number.
        holder.text.setText(TextUtils.isEmpty(contact.userName) ? contact.phoneNumber : contact.userName + "\n" + contact.phoneNumber);
        if (!TextUtils.isEmpty(contact.avatarId)) {
            Picasso.with(context).load("http://files.example/" + contact.avatarId).placeholder(R.drawable.fragment_chats_default_user_avatar)
                    .transform(new CircleTransform()).fit().centerCrop().into(holder.contactAvatar);
        } else {
            Picasso.with(context).cancelRequest(holder.contactAvatar);
            holder.contactAvatar.setImageResource(R.drawable.fragment_chats_default_user_avatar);
        }
    }

    private void showProgress(TextView view, Integer progress) {
        // A null percent leaves the view as the caller left it, which is hidden.
        if (progress != null) {
            view.setVisibility(View.VISIBLE);
            view.setText(context.getString(R.string.message_upload_progress, progress));
        }
    }

    private void showSize(TextView view, int size) {
        if (size > 0) {
            view.setVisibility(View.VISIBLE);
            // Decimal units, truncated: 999 gives "999b", 1500 gives "1kb" and 2500000 gives
            // "2mb".
            view.setText(size < 1000 ? String.valueOf(size) + "b" : (size < 1000000 ? String.valueOf(size / 1000) + "kb" : String.valueOf(size / 1000000) + "mb"));
        } else {
            // Zero or negative sizes hide the view.
            view.setVisibility(View.GONE);
        }
    }

    private void onRowClicked(ViewHolder holder) {
        ChatMessage message = holder.message;
        // The loader row, or an adapter without a listener, has nothing to do.
        if (listener == null || message == null) {
            return;
        }
        switch (ChatMessage.CellType.fromInt(message.cellType)) {
            case SMILE: {
                int animId = getAnimationId(message);
                Animation animation = animId == 0 ? null : AnimCache.getInstance().loadAnimation(animId);
                // Smiles whose animation is not known yet ignore taps.
                if (animation != null) {
                    // The holder that was active is told first, unless it is this one.
                    if (activeSmileHolder != null && activeSmileHolder != holder) {
                        listener.onAnimatedSmileBecomeInvisible();
                    }
                    activeSmile = message;
                    activeSmileHolder = holder;
                    listener.onAnimatedSmileSelected(message, holder.smile, holder.progressBar, animation);
                }
                break;
            }
            case IMAGE:
            case CONTACT:
                listener.onImageClicked(message);
                break;
            case VIDEO:
                // Unsent videos and videos already downloading ignore taps.
                if (TextUtils.isEmpty(message.messageId) || downloadProgress.containsKey(message.id)) {
                    break;
                }
                // A cached video goes to the listener like an image; otherwise the tap starts its
                // download.
                if (PicassoCustomDownloader.getInstance().isVideoExistsInCache(message.attachmentUrl)) {
                    listener.onImageClicked(message);
                } else {
                    startDownload(message);
                }
                break;
            case AUDIO:
                onAudioClicked(holder);
                break;
            default:
                listener.onTextMessageClicked(message);
        }
    }

    private void startDownload(ChatMessage message) {
        // The download is marked before the service starts, so the row shows 0 and later taps
        // start no second download.
        downloadProgress.put(message.id, 0);
        notifyMessageChanged(message.id);
        Intent intent = new Intent(context, UploadService.class);
        // UploadService receives the whole message. The adapter learns of progress only through
        // its onDownload* methods.
        intent.putExtra(UploadService.PARAM_MESSAGE, message);
        context.startService(intent);
    }

    private void onAudioClicked(ViewHolder holder) {
        ChatMessage message = holder.message;
        if (message == null) {
            return;
        }
        // On the playing row, a tap pauses and the next one resumes; the same player is kept.
        if (message == playingMessage) {
            if (player.isPlaying()) {
                player.pause();
                holder.playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                player.start();
                holder.playButton.setImageResource(android.R.drawable.ic_media_pause);
            }
            return;
        }
        String file = getAudioFile(message);
        // With no local file, the tap downloads it, unless a download is already running.
        if (file == null) {
            if (!downloadProgress.containsKey(message.id)) {
                startDownload(message);
            }
            return;
        }
        // The previous player is released before the new one is prepared.
        stopAudio();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, Uri.fromFile(new File(file)));
            // prepare runs synchronously. On failure the new player is released and nothing plays,
            // since the old one is already stopped.
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            return;
        }
        // At the end of the file everything is released and the row reset, as on a stop.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAudio();
            }
        });
        // State is stored only after a successful prepare, so stopAudio never meets a half-built
        // player.
        player = mediaPlayer;
        playingMessage = message;
        playingHolder = holder;
        // The bar's range is the file's length in milliseconds, the same unit getCurrentPosition
        // reports to the updater.
        holder.audioSeekBar.setMax(player.getDuration());
        holder.audioSeekBar.setProgress(0);
        holder.playButton.setImageResource(android.R.drawable.ic_media_pause);
        player.start();
        // Starts the 200 ms updater.
        handler.post(seekBarUpdater);
    }

    private void stopAudio() {
        if (player != null) {
            player.release();
            player = null;
            handler.removeCallbacks(seekBarUpdater);
            // The row is reset only if its holder still shows the playing message.
            if (playingHolder != null && playingHolder.message == playingMessage) {
                playingHolder.audioSeekBar.setProgress(0);
                playingHolder.playButton.setImageResource(android.R.drawable.ic_media_play);
            }
        }
        // Cleared even when there was no player, so no stale reference survives.
        playingMessage = null;
        playingHolder = null;
    }

    /**
     * For the owner to call when its screen pauses: it stops audio and frees the active smile.
     */
    public void onPauseFragment() {
        stopAudio();
        deactivateSmile();
    }

    public void showLoader(boolean show) {
        if (show != showLoader) {
            showLoader = show;
            if (show) {
                // A new loader may ask for history again.
                isMoreDataRequested = false;
                // The loader sits right after the last message.
                notifyItemInserted(items.size());
            } else {
                // items.size() is still the loader's position here, since no item changed.
                notifyItemRemoved(items.size());
            }
        }
    }

    /**
     * Lets the loader row ask again; if it is on screen it is bound again at once.
     */
    public void requestMoreData() {
        isMoreDataRequested = false;
        if (showLoader) {
            // Rebinding the loader runs onBindViewHolder, which asks at once now that the flag is
            // clear.
            notifyItemChanged(items.size());
        }
    }

    private int indexOf(ChatMessage message) {
        for (int i = 0; i < items.size(); i++) {
            ChatMessage item = items.get(i);
            // Matches by local id when one is set, or else by server id, so a copy carrying only
            // one of the two is still found.
            if ((message.id != 0 && item.id == message.id)
                    || (!TextUtils.isEmpty(message.messageId) && message.messageId.equals(item.messageId))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Local id only; the progress events carry just that id.
     */
    private int indexOf(long localId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == localId) {
                return i;
            }
        }
        return -1;
    }

    private void notifyMessageChanged(long localId) {
        int index = indexOf(localId);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    public synchronized boolean isExists(long localId) {
        return indexOf(localId) != -1;
    }

    public synchronized void addMessage(ChatMessage message) {
        // Null messages and messages already listed are ignored.
        if (message == null || indexOf(message) != -1) {
            return;
        }
        int index = 0;
        // Walks to the first item the new message does not sort after, keeping the order, with
        // ties going before existing items. Example: if the message sorts after items 0 and 1 but
        // not 2, it lands at index 2.
        while (index < items.size() && message.compareTo(items.get(index)) > 0) {
            index++;
        }
        items.add(index, message);
        if (message.cellType == ChatMessage.CellType.SMILE.getValue()) {
            // the newest smile is the one to play
            deactivateSmile();
            activeSmile = message;
        }
        notifyItemInserted(index);
    }

    public synchronized void addMessages(List<ChatMessage> messages) {
        boolean added = false;
        for (ChatMessage message : messages) {
            // Checked against the growing list, so duplicates inside the batch are dropped as
            // well.
            if (message != null && indexOf(message) == -1) {
                items.add(message);
                added = true;
            }
        }
        if (added) {
            // One sort and one full refresh cover the whole batch, since new items may land
            // anywhere.
            Collections.sort(items);
            notifyDataSetChanged();
        }
    }

    public synchronized void deleteChatMessage(ChatMessage message) {
        int index = indexOf(message);
        if (index != -1) {
            // Deleting the playing message stops its audio first.
            if (items.get(index) == playingMessage) {
                stopAudio();
            }
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Takes what the sent or uploaded copy learned (server id, attachment, delivery). Broadcast
     * copies lack some fields, so only the known ones are taken.
     */
    public synchronized void updateMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        int index = indexOf(message);
        if (index == -1) {
            return;
        }
        ChatMessage item = items.get(index);
        // When the list already holds this very object, there is nothing to copy.
        if (item != message) {
            if (!TextUtils.isEmpty(message.messageId)) item.messageId = message.messageId;
            if (message.dateSent != null) item.dateSent = message.dateSent;
            // Delivery can only switch on here.
            item.isDelivered |= message.isDelivered;
            if (!TextUtils.isEmpty(message.attachmentUrl)) item.attachmentUrl = message.attachmentUrl;
            if (!TextUtils.isEmpty(message.attachmentType)) item.attachmentType = message.attachmentType;
            // Zero counts as unknown for ids and sizes, so it never overwrites a known value.
            if (message.attachmentId != 0) item.attachmentId = message.attachmentId;
            if (message.attachmentSize != 0) item.attachmentSize = message.attachmentSize;
            if (!TextUtils.isEmpty(message.previewUrl)) item.previewUrl = message.previewUrl;
            if (message.previewId != 0) item.previewId = message.previewId;
        }
        // A server id means the upload is done, so its percent is dropped.
        if (!TextUtils.isEmpty(item.messageId)) {
            uploadProgress.remove(item.id);
        }
        notifyItemChanged(index);
    }

    public synchronized void updateMessages(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (ChatMessage message : messages) {
            int index = indexOf(message);
            if (index != -1) {
                ChatMessage item = items.get(index);
                // Unlike updateMessage, delivery is overwritten here, so it can also switch off.
                item.isDelivered = message.isDelivered;
                if (message.dateSent != null) item.dateSent = message.dateSent;
            }
        }
        // Dates may have changed, so the list is re-sorted and fully redrawn.
        Collections.sort(items);
        notifyDataSetChanged();
    }

    public void onMessageRead(Date lastRead) {
        // Only a later date moves the read mark; null or earlier dates are ignored.
        if (lastRead != null && (lastReadDate == null || lastRead.after(lastReadDate))) {
            lastReadDate = lastRead;
            notifyDataSetChanged();
        }
    }

    public void onMessageRead(String messageId) {
        Date date = null;
        // The read message's date comes from the listed row when there is one, else from
        // ChatCache; with neither, nothing changes.
        for (ChatMessage item : items) {
            if (messageId != null && messageId.equals(item.messageId)) {
                date = item.dateSent;
                break;
            }
        }
        onMessageRead(date != null ? date : ChatCache.getInstance().getLastReadMessageDate(messageId));
    }

    public void onMessageDelivered(String messageId) {
        // Only the first row with that server id is marked.
        for (int i = 0; i < items.size(); i++) {
            ChatMessage item = items.get(i);
            if (messageId != null && messageId.equals(item.messageId)) {
                item.isDelivered = true;
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void onMessageResend(ChatMessage message) {
        // A resent message is merged like any other update.
        updateMessage(message);
    }

    public void onAnimationInfoLoaded(Animation animation) {
        String id = String.valueOf(animation.id);
        for (int i = 0; i < items.size(); i++) {
            ChatMessage item = items.get(i);
            // The id text is compared with customParams, for example animation 42 against "42".
            if (item.cellType == ChatMessage.CellType.SMILE.getValue() && id.equals(item.customParams)) {
                notifyItemChanged(i);
            }
        }
    }

    public void onUploadProgressUpdated(int progress, long localId) {
        uploadProgress.put(localId, progress);
        notifyMessageChanged(localId);
    }

    /**
     * Sets the same marker as startDownload, for downloads started elsewhere.
     */
    public void onDownloadContentStarted(ChatMessage message) {
        if (message != null) {
            downloadProgress.put(message.id, 0);
            notifyMessageChanged(message.id);
        }
    }

    public void onDownloadContentProgressUpdated(int progress, long localId) {
        downloadProgress.put(localId, progress);
        notifyMessageChanged(localId);
    }

    public void onDownloadContentFinished(ChatMessage message, boolean status) {
        if (message != null) {
            // Dropping the marker lets the row show its finished state and accept taps again.
            downloadProgress.remove(message.id);
            notifyMessageChanged(message.id);
        }
    }

    /**
     * Text rows are shown translated: others' rows from the chat's language to the device
     * language, own rows the other way. Nothing is translated until the chat has a language.
     */
    public void startMessageTranslating(String deviceLang, String chatLocale) {
        isTranslating = !TextUtils.isEmpty(chatLocale);
        this.deviceLang = deviceLang;
        this.chatLocale = chatLocale;
        // Every row is rebound so that text rows pick up the new mode.
        notifyDataSetChanged();
    }

    public void stopMessageTranslating() {
        isTranslating = false;
        notifyDataSetChanged();
    }

    private String getShownText(ChatMessage message) {
        // The body stays untranslated while translation is off, for empty bodies, or when both
        // languages are the same.
        if (!isTranslating || TextUtils.isEmpty(message.body) || deviceLang.equals(chatLocale)) {
            return message.body;
        }
        boolean mine = isMine(message);
        final String source = mine ? deviceLang : chatLocale;
        final String target = mine ? chatLocale : deviceLang;
        final String text = message.body;
        // Example: target "en" and text "Hi" give "en:Hi". Equal texts in several rows share one
        // request and one result.
        final String key = target + ":" + text;
        String translated = translations.get(key);
        if (translated != null) {
            return translated;
        }
        // add returns false for a key already asked, so only the first bind sends a request.
        if (translationRequests.add(key)) {
            Translator.translate(context, source, target, text, new Translator.OnTranslated() {
                @Override
                public void onTranslated(String result) {
                    translations.put(key, result);
                    // Every row with this body is redrawn, and each rebind reads the stored result
                    // under its own key.
                    for (int i = 0; i < items.size(); i++) {
                        if (text.equals(items.get(i).body)) {
                            notifyItemChanged(i);
                        }
                    }
                }

                @Override
                public void onFailed() {
                }
            });
        }
        // The original body is shown until the translation comes back.
        return message.body;
    }
}
