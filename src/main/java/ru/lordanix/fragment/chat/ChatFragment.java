/*
 * Shows one chat, private or group, as a scrolling message list with an input bar, and sends and
 * receives its messages over the QuickBlox chat connection. onCreate takes the chat from ChatCache
 * and onCreateView builds the views. onResume then refreshes the chat, creates the adapter, joins
 * the private chat or group room and registers a local broadcast receiver for upload, download,
 * delivery and incoming-message events; onPause undoes all of this. Outgoing text, smile and
 * contact messages go through sendQBMessage and wait in pendingMessages until the chat or room is
 * ready. Media and audio are saved as pending rows and handed to UploadService. Older history is
 * paged in by HistoryLoader from the local cache and the server whenever the adapter's listener
 * asks for more.
 */
package ru.lordanix.fragment.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.listeners.QBRosterListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.R;
import ru.lordanix.activity.main.ChatActivity;
import ru.lordanix.activity.main.ChatMediaActivity;
import ru.lordanix.activity.main.ContactDetailsActivity;
import ru.lordanix.activity.main.GroupChatDetailsActivity;
import ru.lordanix.activity.main.PickMediaActivity;
import ru.lordanix.activity.main.SelectContactActivity;
import ru.lordanix.activity.shop.ShopActivity;
import ru.lordanix.adapter.MessagesAdapter;
import ru.lordanix.adapter.utils.CircleTransform;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anim.LoadAnimationSpriteTask;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.fragment.ChatMenuFragment;
import ru.lordanix.fragment.dialogs.ChatMessagePopup;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.ChatParticipant;
import ru.lordanix.model.ShareContact;
import ru.lordanix.model.User;
import ru.lordanix.network.PicassoCustomDownloader;
import ru.lordanix.qb.ChatService;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.UserResponse;
import ru.lordanix.service.UploadService;
import ru.lordanix.stats.StatsManager;
import ru.lordanix.utils.MediaStorage;
import ru.lordanix.utils.Prefs;
import ru.lordanix.utils.Utils;
import ru.lordanix.view.AnimImageView;
import ru.lordanix.view.KeyboardPopupOverlay;

/**
 * Implementing QBPrivateChatManagerListener lets chatCreated deliver a private chat that did not
 * exist yet. Implementing QBMessageListener makes processMessage the handler for incoming private
 * messages. Group-room messages from other users are forwarded to the same processMessage by
 * groupChatMessageListener.
 */
public class ChatFragment extends AbsFragment implements QBPrivateChatManagerListener, QBMessageListener {
    private static final String TAG = ChatFragment.class.getSimpleName();

    private static final String PARAM_CHAT = "chat";

    /**
     * Page size for both cache and server history. A server page that comes back with exactly this
     * many rows sets shouldRequestMoreData, so the loader stays on and another page can be
     * requested.
     */
    private static final int RECORDS_PER_PAGE = 30;

    /**
     * Only the id of the passed Chat is used later: onCreate replaces the parcelled copy with the
     * one held by ChatCache.
     */
    public static ChatFragment newInstance(Chat chat) {
        Bundle b = new Bundle();
        b.putParcelable(PARAM_CHAT, chat);
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(b);
        return chatFragment;
    }

    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;

    @Bind(R.id.chat_message_edit_text)
    EditText edMessage;

    @Bind(R.id.user_typing_label)
    TextView tvUserTyping;

    @Bind(R.id.user_last_seen)
    TextView userLastSeen;

    @Bind(R.id.button_send_message)
    TextView tvSendMessage;

    @Bind(R.id.icon_voice)
    ImageView ivIconVoice;

    @Bind(R.id.input_container_overlay)
    View inputContainerOverlay;

    @Bind(R.id.record_audio_container)
    RelativeLayout recordAudioContainer;

    @Bind(R.id.record_audio_length)
    TextView tvRecordAudioLength;

    @Bind(R.id.record_audio_red_dot)
    ImageView ivRecordAudioRedDot;

    @Bind(R.id.navigation_bar_translate_icon)
    ImageView ivTranslateIcon;

    @Bind(R.id.animation_preview_container)
    FrameLayout animationPreviewContainer;

    /**
     * Replaced in onCreate, refreshChat and reloadChat. Almost every method reads chatType,
     * dialogId or qbloxUserId from it, so it must be set before onCreateView runs.
     */
    private Chat chat;

    /**
     * Read from the stored user in initViews. It is set as senderId on outgoing rows and compared
     * with sender ids so the fragment can skip echoes of its own messages. The adapter, by
     * contrast, is built with the id of ChatService's current QBUser.
     */
    private int myId;

    /**
     * A single instance shared by every adapter this fragment creates, so the animation playback
     * state survives reloadChat.
     */
    private MessagesListener messagesListener = new MessagesListener();
    private MessagesAdapter adapter;
    /**
     * Only one of qbChatManager/qbPrivateChat or currentChatRoom is used, depending on chatType. A
     * null value, or a room that is not joined, means sends are queued instead of sent.
     */
    private QBPrivateChatManager qbChatManager;
    private QBPrivateChat qbPrivateChat;
    private QBGroupChat currentChatRoom;

    /**
     * Null until initChatRoster obtains it, and reset to null by leaveChat or by a failed
     * subscribe. initChatRoster does nothing while it is non-null.
     */
    private QBRoster chatRoster;

    /**
     * Paging cursors for HistoryLoader: the send date of the oldest row loaded so far from the
     * cache and from the server. Zero means start from the newest message. resetChatHistory sets
     * both back to zero.
     */
    private long lastLoadedCacheDate;
    private long lastLoadedQBDate;

    private KeyboardPopupOverlay overlay;

    /**
     * Request codes for the gallery picker and the camera photo and video intents, matched in
     * onActivityResult.
     */
    private static final int REQUEST_CHOOSE_FIRST_PHOTO = 105;
    private static final int REQUEST_TAKE_FIRST_PHOTO = 106;
    private static final int REQUEST_TAKE_FIRST_VIDEO = 107;

    /**
     * Set only by a long press, so an ACTION_UP that follows an ordinary tap does not stop a
     * recording.
     */
    private boolean iconVoiceClicked;

    /**
     * The recorder exists only while audio is being captured. recordedAudioFileName stays set
     * after stopping, because sendAudioMessage reads the file from it.
     */
    private MediaRecorder audioRecorder;
    private Timer recordTimer;
    private long recordAudioStartTime;
    private String recordedAudioFileName;

    /**
     * Output path handed to the camera app. The photo and video results are read back from this
     * path, not from the returned Intent.
     */
    private String tempFileName;

    private Handler scheduleRosterHandler;
    /**
     * Counts roster retries. It is reset in onResume, and scheduleChatRoster gives up after ten.
     */
    private int scheduleAttempts;

    /**
     * Ids of group messages sent from this fragment. When the room echoes one back, its presence
     * here decides whether the list row is refreshed, and the id is then removed.
     */
    private Set<String> sentMessageIds;

    /**
     * Messages sent while the private chat or group room was not ready. processPendingMessages
     * sends them and clears the list; onLoggedInQB clears it without sending.
     */
    private List<PendingMessage> pendingMessages = new ArrayList<>();
    /**
     * Incoming broadcast messages whose read receipt could not be sent yet. processPendingMessages
     * sends the receipts once the chat or room is ready.
     */
    private List<QBChatMessage> messagesToMarkRead = new ArrayList<>();

    /**
     * True from the long press until the release. The start-sound completion callback checks it,
     * so recording begins only if the user is still holding the icon when the sound ends.
     */
    private AtomicBoolean isRecording = new AtomicBoolean(false);

    /**
     * Allows only one preview decode task at a time. previewAnimation holds the latest requested
     * preview, so a task that finishes with a different animation starts another one for the
     * latest.
     */
    private AtomicBoolean isLoadPreviewTaskWorking = new AtomicBoolean(false);
    private Animation previewAnimation;

    /**
     * Keeps loadMoreChatHistory to one HistoryLoader at a time. The flag is cleared in
     * onPostExecute.
     */
    private AtomicBoolean isHistoryLoading = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments chat stays null, and the rest of the fragment assumes it was created
        // through newInstance.
        Bundle b = getArguments();
        if (b != null) {
            chat = b.getParcelable(PARAM_CHAT);
            // Re-reading from ChatCache means the screen starts from the cached state, for example
            // the unread count and translate flag, rather than from the parcelled snapshot.
            chat = ChatCache.getInstance().getChat(chat.id);
            ChatCache.getInstance().loadChatParticipants(chat);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);

        initViews(v);
        initBackground(v);

        initSmileyKeyboardOverlay(v);

        // With the reversed layout, position 0 is the newest message at the bottom. When the list
        // gets shorter, for example because the soft keyboard opened, scrolling there keeps the
        // latest message in view. oldHeight starts at 0, so the first layout never scrolls.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            int oldHeight;

            @Override
            public void onGlobalLayout() {
                int newHeight = recyclerView.getHeight();
                if (newHeight < oldHeight) {
                    recyclerView.scrollToPosition(0);
                }
                oldHeight = newHeight;
            }
        });

        return v;
    }

    /**
     * Pairs a queued network message with its list row, so that after a delayed send the row can
     * receive the server message id.
     */
    private static class PendingMessage {

        public QBChatMessage qbMessage;
        public ChatMessage messageToAdd;

        public PendingMessage(QBChatMessage qbMessage, ChatMessage messageToAdd) {
            this.qbMessage = qbMessage;
            this.messageToAdd = messageToAdd;
        }
    }

    /**
     * Also called by reloadChat for a new chat, so it resets sentMessageIds and binds the views
     * again before filling the header.
     */
    private void initViews(View v) {
        sentMessageIds = new HashSet<>();

        myId = Prefs.with(getActivity()).getUser().getId();

        ButterKnife.bind(this, v);

        ImageView userAvatar = ButterKnife.findById(v, R.id.navigation_bar_user_icon);
        TextView userName = ButterKnife.findById(v, R.id.user_name);

        // Private chats get the partner's avatar and name from initUserViews. Group chats show the
        // chat photo, the chat name and a participant line in the last-seen label.
        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            initUserViews(v);
        } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
            if (!TextUtils.isEmpty(chat.chatPhoto)) {
                Picasso.with(getActivity())
                        .load(chat.chatPhoto)
                        .placeholder(R.drawable.fragment_chats_default_user_avatar)
                        .transform(new CircleTransform())
                        .fit()
                        .centerCrop()
                        .into(userAvatar);
            } else {
                userAvatar.setImageResource(R.drawable.fragment_chats_default_user_avatar);
            }

            // Names come from UserCache: the user name when the user isExist, otherwise the phone
            // number, and participants missing from the cache are skipped. For two cached
            // participants where the second is not isExist, the text is the first user's name, ",
            // " and the second user's phone number.
            if (chat.participants != null && !chat.participants.isEmpty()) {
                StringBuilder participants = new StringBuilder();
                UserCache userCache = UserCache.getInstance();
                for (int i = 0; i < chat.participants.size(); i++) {
                    ChatParticipant chatParticipant = chat.participants.get(i);
                    User chatUser = userCache.getQBloxUser(chatParticipant.qbloxUserId);
                    if (chatUser != null) {
                        if (chatUser.isExist) {
                            participants.append(chatUser.userName);
                        } else {
                            participants.append(chatUser.phoneNumber);
                        }
                        if (i != chat.participants.size() - 1) {
                            participants.append(", ");
                        }
                    }
                }
                userLastSeen.setVisibility(View.VISIBLE);
                userLastSeen.setText(participants.toString());
            }

            userName.setText(chat.chatName);
        }

        edMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field shows the voice icon and a non-empty one shows the send button,
                // so the two never appear together. Every edit, including the clearing done by
                // sendTextMessage, goes through userIsTyping.
                if (s.length() == 0) {
                    tvSendMessage.setVisibility(View.GONE);
                    ivIconVoice.setVisibility(View.VISIBLE);
                } else {
                    tvSendMessage.setVisibility(View.VISIBLE);
                    ivIconVoice.setVisibility(View.GONE);
                }
                userIsTyping();
            }
        });

        // A long press starts the recording flow. Returning true consumes it so no normal click
        // follows.
        ivIconVoice.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onVoiceIconClicked(true);
                iconVoiceClicked = true;
                return true;
            }
        });

        // The event is passed to the view's own onTouchEvent first so long-press detection keeps
        // working. Returning false leaves the event unconsumed. Releasing the finger after a long
        // press ends the recording.
        ivIconVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP && iconVoiceClicked) {
                    iconVoiceClicked = false;
                    onVoiceIconClicked(false);
                }

                return false;
            }
        });
    }

    private void initBackground(@NonNull View v) {
        ImageView background = ButterKnife.findById(v, R.id.chat_background);

        TypedArray backgroundsArray = getResources().obtainTypedArray(R.array.chat_backgrounds);

        // The saved index selects an entry from the chat_backgrounds array. An index outside the
        // array falls back to entry 0, and recycle frees the TypedArray once the id has been read.
        int backgroundPos = Prefs.with(getActivity()).getInt(Prefs.CHAT_BACKGROUND, 21);
        int backgroundRes = (backgroundPos < backgroundsArray.length() && backgroundPos >= 0)
                ? backgroundsArray.getResourceId(backgroundPos, 0)
                : backgroundsArray.getResourceId(0, 0);

        backgroundsArray.recycle();

        background.setImageResource(backgroundRes);
    }

    /**
     * Used only for private chats and run again on every onResume, so name and avatar changes made
     * elsewhere show up on return.
     */
    private void initUserViews(@NonNull View v) {
        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            User user = UserCache.getInstance().getQBloxUser(chat.qbloxUserId);

            ImageView userAvatar = ButterKnife.findById(v, R.id.navigation_bar_user_icon);
            TextView userName = ButterKnife.findById(v, R.id.user_name);

            // The avatar URL is built from the cached avatarId. Without a cached user or avatar,
            // the default drawable is shown until reloadUserAvatar gets a fresh one.
            if (user != null && !TextUtils.isEmpty(user.avatarId)) {
                Picasso.with(getActivity())
                        .load("http://files.example/" + user.avatarId)
                        .transform(new CircleTransform())
                        .fit()
                        .centerCrop()
                        .into(userAvatar);
            } else {
                Picasso.with(getActivity())
                        .load(R.drawable.fragment_chats_default_user_avatar)
                        .fit()
                        .centerCrop()
                        .into(userAvatar);
            }

            reloadUserAvatar(user, userAvatar);

            if (user != null) {
                // The saved user name is shown only for contacts and admins, and only when it is
                // non-empty; everyone else is shown by phone number. An uncached user is shown as
                // "Unknown".
                if ((user.isInContactList || user.isAdmin)) {
                    if (!TextUtils.isEmpty(user.userName)) {
                        userName.setText(user.userName);
                    } else {
                        userName.setText(user.phoneNumber);
                    }
                } else {
                    userName.setText(user.phoneNumber);
                }
            } else {
                userName.setText("Unknown");
            }

            // The last-seen label stays hidden until showUserLastLogin fills it.
            if (userLastSeen.getText().length() == 0) {
                userLastSeen.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the chat partner from the REST API by QuickBlox id. On success it copies avatar,
     * translate locale, status, last request time and admin flag into the copy currently in
     * UserCache, not into the captured user. It reloads the avatar and saves the user back.
     * Failures are ignored, and nothing is done after the fragment has finished.
     */
    private void reloadUserAvatar(final User user, final ImageView userAvatar) {
        if (chat.chatType == QBDialogType.GROUP.getCode()) {
            return;
        }

        if (user != null && user.quickbloxId != 0) {
            RestClient.getApiService().getUserByQBId(user.quickbloxId, new Callback<UserResponse>() {
                @Override
                public void success(UserResponse userResponse, Response response) {
                    if (!isFinished()) {
                        User reloadedUser = UserCache.getInstance().getQBloxUser(user.quickbloxId);
                        if (reloadedUser != null) {
                            reloadedUser.avatarId = userResponse.avatarId;
                            reloadedUser.translateLocale = userResponse.translateLocale;
                            reloadedUser.status = userResponse.status;
                            reloadedUser.lastRequestAt = userResponse.lastRequestAt;
                            reloadedUser.isAdmin = userResponse.isAdmin;

                            if (!TextUtils.isEmpty(reloadedUser.avatarId)) {
                                Picasso.with(getActivity())
                                        .load("http://files.example/" + reloadedUser.avatarId)
                                        .transform(new CircleTransform())
                                        .fit()
                                        .centerCrop()
                                        .into(userAvatar);
                            }

                            UserCache.getInstance().updateUser(reloadedUser);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Order matters here. refreshChat updates the chat copy, getChatHistory creates the
        // adapter only if none exists, and initChat joins the chat. The receiver is registered
        // only after the adapter exists, because its handlers use it.
        super.onResume();

        scheduleAttempts = 0;

        refreshChat();

        getChatHistory();
        initChat();

        // Every action in this filter is handled by chatEventsReceiver. The receiver lives only
        // between onResume and onPause.
        IntentFilter intentFilter = new IntentFilter("file_uploaded");
        intentFilter.addAction("download_started");
        intentFilter.addAction("download_progress");
        intentFilter.addAction("download_finished");
        intentFilter.addAction("upload_progress");
        intentFilter.addAction("anim_downloaded");
        intentFilter.addAction("qb_message_delivered");
        intentFilter.addAction("qb_message_read");
        intentFilter.addAction("qb_message_resend");
        intentFilter.addAction("qb_message");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatEventsReceiver, intentFilter);

        View view = getView();
        if (view != null) {
            initUserViews(view);
        }

        // Called on each resume so the smiley overlay picks up animation packs obtained elsewhere,
        // such as in the shop.
        overlay.reloadAnimPacks();

        updateTranslationSettings();
        updateInputContainerOverlay();
    }

    @Override
    public void onPause() {
        // leaveChat removes the chat listeners. While paused, incoming messages and typing events
        // do not reach this screen.
        super.onPause();
        leaveChat();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatEventsReceiver);

        if (adapter != null) {
            adapter.onPauseFragment();
        }

        // If a recording is in progress, stopping it here sends the clip captured so far, because
        // stopAudioRecording calls sendAudioMessage after a clean stop. A start sound still playing
        // starts no recording afterwards.
        isRecording.set(false);
        stopAudioRecording();

        hideKeyboard();
    }

    /**
     * For the first four codes a cancelled result is dropped. For 101, 110 and 111 the result code
     * is part of the condition, so a cancelled result falls through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHOOSE_FIRST_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // Keeps read access to the picked document after this activity ends, which the
                // later upload relies on.
                if (MediaStorage.isStorageAccessFrameworkAvailable()) {
                    MediaStorage.requestPersistablePermissions(getActivity(), data);
                }

                PickMediaActivity.startActivity(this, data.getData(), false);
            }
        } else if (requestCode == REQUEST_TAKE_FIRST_PHOTO) {
            // The camera reports success through the result code only. The captured file is taken
            // from tempFileName, and the true flag tells PickMediaActivity it is a fresh capture.
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(tempFileName)) {
                PickMediaActivity.startActivity(this, Uri.fromFile(new File(tempFileName)), true);
            }
        } else if (requestCode == REQUEST_TAKE_FIRST_VIDEO) {
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(tempFileName)) {
                PickMediaActivity.startActivity(this, Uri.fromFile(new File(tempFileName)), true);
            }
        } else if (requestCode == PickMediaActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen media URIs plus one caption, which uploadMedia
                // attaches to the first item.
                ArrayList<Uri> mediaUris = data.getParcelableArrayListExtra(PickMediaActivity.PARAM_MEDIA);
                String message = data.getStringExtra(PickMediaActivity.PARAM_MESSAGE);
                uploadMedia(mediaUris, message);
            }
        } else if (requestCode == SelectContactActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if (b != null) {
                User user = b.getParcelable(SelectContactActivity.PARAM_USER);
                if (user != null) {
                    sendContactMessage(user);
                }
            }
        } else if (requestCode == ContactDetailsActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if (b != null) {
                Chat chat = b.getParcelable("chat");
                if (chat != null) {
                    // This runs before onResume, so the following onResume creates the new adapter
                    // and joins the new chat.
                    reloadChat(chat);
                }
            }
        } else if (requestCode == SelectContactActivity.REQUEST_CODE_FOR_FORWARD && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if (b != null) {
                User user = b.getParcelable(SelectContactActivity.PARAM_USER);
                ChatMessage chatMessage = b.getParcelable(SelectContactActivity.PARAM_MESSAGE);
                forwardMessageToUser(chatMessage, user);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onLoggedInQB() {
        // Queued messages are dropped before initChat so processPendingMessages does not send them
        // again. The newest page is then pulled from the server to resync the list.
        pendingMessages.clear();
        initChat();
        getChatHistoryFromQB(RECORDS_PER_PAGE);
        updateInputContainerOverlay();
    }

    @Override
    protected void onLoggedOutQB() {
        // The overlay blocks typing while logged out, because sends could not be delivered.
        leaveChat();
        updateInputContainerOverlay();
    }

    @OnClick(R.id.navigation_bar_back_button)
    public void onBackButtonClicked() {
        getActivity().finish();
    }

    @OnClick({R.id.user_name, R.id.navigation_bar_user_icon})
    public void onNavBarUserAvatarClicked() {
        // Private chats open the partner's contact card. Group chats open the group details
        // screen.
        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            User user = UserCache.getInstance().getQBloxUser(chat.qbloxUserId);
            ContactDetailsActivity.startActivity(getActivity(), user);
        } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
            GroupChatDetailsActivity.startActivity(getActivity(), chat);
        }
    }

    @OnClick(R.id.icon_plus)
    public void onPlusIconClicked() {
        ChatMenuFragment chatMenuFragment = ChatMenuFragment.newInstance();
        chatMenuFragment.setListener(new ChatMenuFragment.OnChatMenuFragmentListener() {
            @Override
            public void onTakePhoto() {
                // A fresh temp file name is made before each launch. An empty name skips the
                // launch. A missing camera app is ignored, and the user gets no feedback.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                tempFileName = generateTempImageFileName();
                if (!TextUtils.isEmpty(tempFileName)) {
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempFileName)));
                    try {
                        startActivityForResult(cameraIntent, REQUEST_TAKE_FIRST_PHOTO);
                    } catch (ActivityNotFoundException e) {
                        // this activity apparently doesn't exists
                    }
                }
            }

            @Override
            public void onTakeVideo() {
                Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                tempFileName = generateTempVideoFileName();
                if (!TextUtils.isEmpty(tempFileName)) {
                    videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempFileName)));
                    try {
                        startActivityForResult(videoIntent, REQUEST_TAKE_FIRST_VIDEO);
                    } catch (ActivityNotFoundException e) {
                        // this activity apparently doesn't exists
                    }
                }
            }

            @Override
            public void onChooseExisting() {
                Intent intent = null;

                // Below API 19, ACTION_PICK on external images is used with a combined image and
                // video type. From API 19 on, ACTION_OPEN_DOCUMENT is used, with EXTRA_MIME_TYPES
                // limiting the choice to images and videos, and the persistable-permission flag
                // lets onActivityResult keep access.
                if (Build.VERSION.SDK_INT < 19) {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/* video/*");
                } else {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                }

                try {
                    startActivityForResult(intent, REQUEST_CHOOSE_FIRST_PHOTO);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.fragment_new_group_pick_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSendContact() {
                SelectContactActivity.startActivity(ChatFragment.this, true);
            }
        });
        chatMenuFragment.show(getFragmentManager(), null);
    }

    @OnClick(R.id.chat_marker_icon)
    public void onMarkerIconClicked() {
        // Toggles the smiley overlay. With the keyboard open it is shown at once. Otherwise the
        // text field is focused, the overlay is queued with showAtBottomPending and the soft
        // keyboard is requested. Dismissing returns focus to the text field.
        if (!overlay.isShowing()) {
            if (overlay.isKeyboardOpen())
                overlay.showAtBottom();
            else {
                edMessage.requestFocus();
                overlay.showAtBottomPending();
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(edMessage, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            overlay.dismiss();
            edMessage.requestFocus();
        }
    }

    @OnClick(R.id.navigation_bar_translate_icon)
    public void onTranslateIconClicked() {
        // The keyboard is hidden first so it does not cover the settings screen. The screen opens
        // only when hosted by ChatActivity.
        hideKeyboard();
        TranslateSettingsFragment fragment = TranslateSettingsFragment.newInstance(chat);
        FragmentActivity activity = getActivity();
        if (activity instanceof ChatActivity) {
            ((ChatActivity) activity).showTranslateFragment(fragment);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edMessage.getWindowToken(), 0);
    }

    /**
     * Re-reads the chat from ChatCache, loads its participants and reapplies the translation
     * state. All rows are redrawn only when the translate flag changed, because that flag decides
     * how every text row is shown.
     */
    public void refreshChat() {
        boolean oldTranslateFlag = chat.translate;
        chat = ChatCache.getInstance().getChat(chat.id);

        ChatCache.getInstance().loadChatParticipants(chat);

        updateTranslationSettings();

        if (oldTranslateFlag != chat.translate) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * On press, recording is armed only when the recorder panel is hidden and no recording is
     * running. The timer label resets to "00:00" and the start sound plays. If the user releases
     * before the sound ends, isRecording is already false, startAudioRecording never runs and the
     * release finds no recorder to stop.
     */
    public void onVoiceIconClicked(boolean isPressed) {
        if (isPressed) {
            if (recordAudioContainer.getVisibility() != View.VISIBLE && !isRecording.get()) {
                isRecording.set(true);
                recordAudioContainer.setVisibility(View.VISIBLE);
                tvRecordAudioLength.setText("00:00");

                final MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.record);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        if (isRecording.get()) {
                            startAudioRecording();
                        }
                    }
                });
                mediaPlayer.start();
            }
        } else {
            // On release the panel is hidden. The recording is stopped, and therefore sent, only
            // if it was still flagged as running.
            if (recordAudioContainer.getVisibility() != View.GONE){
                recordAudioContainer.setVisibility(View.GONE);
                if (isRecording.get()) {
                    isRecording.set(false);
                    stopAudioRecording();
                }
            }
        }
    }

    /**
     * If a recorder already exists, this call stops and sends that recording instead of starting a
     * new one. Otherwise it records AAC in an MPEG-4 container, 44100 Hz stereo, to a new temp
     * file. A failed prepare is logged and the recorder released, so nothing is recorded.
     */
    private void startAudioRecording() {
        if (audioRecorder != null) {
            stopAudioRecording();
        } else {
            recordedAudioFileName = generateTempAudioFileName();

            audioRecorder = new MediaRecorder();
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioSamplingRate(44100);
            audioRecorder.setAudioChannels(2);
            audioRecorder.setOutputFile(recordedAudioFileName);

            try {
                audioRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                audioRecorder.release();
                audioRecorder = null;
                return;
            }

            audioRecorder.start();

            recordAudioStartTime = System.currentTimeMillis();

            // The timer ticks every 200 ms on its own thread, starting at once. Each tick moves to
            // the UI thread to redraw the label, so the seconds shown lag real time by at most 200
            // ms.
            recordTimer = new Timer();
            recordTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateRecordAudioLength();
                        }
                    });
                }
            }, 0, 200);
        }
    }

    private void stopAudioRecording() {
        // The timer is cancelled first so no more label updates run after the recorder is gone.
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }

        if (audioRecorder != null) {
            boolean isFailed = false;
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when it is stopped right after start. In that case nothing is sent, and the
            // recorder is still released.
            try {
                audioRecorder.stop();
                audioRecorder.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to stop audio recorder, abort sending audio message");
                audioRecorder.release();
                isFailed = true;
            }
            audioRecorder = null;

            if (!isFailed) {
                sendAudioMessage();
            }
        }
    }

    private void updateRecordAudioLength() {
        // Shown as whole seconds since start. The red dot shows on even seconds and hides on odd
        // ones, so it blinks once a second. 75 s gives "01:15" with the dot hidden. Minutes do not
        // wrap, so 3700 s gives "61:40".
        long elapsedTime = (System.currentTimeMillis() - recordAudioStartTime) / 1000;
        ivRecordAudioRedDot.setVisibility(elapsedTime % 2 == 0 ? View.VISIBLE : View.INVISIBLE);

        long minutesPart = elapsedTime / 60;
        long secondsPart = elapsedTime % 60;
        tvRecordAudioLength.setText(String.format("%02d:%02d", minutesPart, secondsPart));
    }

    @OnClick(R.id.button_send_message)
    public void onSendMessageClicked() {
        sendTextMessage();
    }

    /**
     * Drops the adapter and detaches it from the list so the next getChatHistoryFromCache builds a
     * fresh one for the new chat. The paging cursors are zeroed so history loads from the newest
     * message. chat is assigned before leaveChat, which therefore branches on the new chat's type.
     */
    private void reloadChat(Chat chat) {
        this.chat = chat;

        adapter = null;
        recyclerView.setAdapter(null);

        leaveChat();

        initViews(getView());

        resetChatHistory();
    }

    /**
     * The roster presence of chat.qbloxUserId decides between "online" and a REST lookup of the
     * last request time by the passed id. Roster state may change off the main thread, so the
     * online label is posted to the UI thread.
     */
    private void showUserLastLogin(int quickbloxId) {
        if (isChatUserOnline()) {
            FragmentActivity activity = getActivity();
            if(activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userLastSeen.setText(R.string.fragment_chat_online);
                    userLastSeen.setTextColor(getResources().getColor(R.color.default_blue));
                    userLastSeen.setVisibility(View.VISIBLE);
                }
            });
        } else {
            RestClient.getApiService().getUserByQBId(quickbloxId, new Callback<UserResponse>() {
                @Override
                public void success(UserResponse userResponse, Response response) {
                    // An "online" presence that arrived while this lookup ran stays shown.
                    if (getActivity() == null || isChatUserOnline()) {
                        return;
                    }

                    // Both dates are cut to midnight so only the calendar day is compared. A last
                    // request today at 09:30 gives the "today" text with "09:30". One from an
                    // earlier day gives its date as dd.MM.yy with its HH:mm time, both in the
                    // device locale.
                    if (userResponse != null && userResponse.lastRequestAt != null) {
                        String lastSeenAt;
                        Calendar currentDate = Calendar.getInstance();
                        currentDate.set(Calendar.HOUR_OF_DAY, 0);
                        currentDate.set(Calendar.MINUTE, 0);
                        currentDate.set(Calendar.SECOND, 0);
                        currentDate.set(Calendar.MILLISECOND, 0);

                        Calendar userDate = Calendar.getInstance();
                        userDate.setTime(userResponse.lastRequestAt);
                        userDate.set(Calendar.HOUR_OF_DAY, 0);
                        userDate.set(Calendar.MINUTE, 0);
                        userDate.set(Calendar.SECOND, 0);
                        userDate.set(Calendar.MILLISECOND, 0);

                        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String time = timeFormatter.format(userResponse.lastRequestAt);

                        if (currentDate.equals(userDate)) {
                            lastSeenAt = getResources().getString(
                                    R.string.fragment_chat_last_seen_at,
                                    getResources().getString(R.string.fragment_chat_last_seen_today),
                                    time
                            );
                        } else {
                            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
                            String date = dateFormatter.format(userResponse.lastRequestAt);
                            lastSeenAt = getResources().getString(R.string.fragment_chat_last_seen_at, date, time);
                        }

                        userLastSeen.setText(lastSeenAt);
                        userLastSeen.setTextColor(getResources().getColor(R.color.default_gray));
                        userLastSeen.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /** Whether the roster holds chat.qbloxUserId as online. */
    private boolean isChatUserOnline() {
        QBPresence presence = null;
        if (chatRoster != null) {
            presence = chatRoster.getPresence(chat.qbloxUserId);
        }
        return presence != null && presence.getType() == QBPresence.Type.online;
    }

    /**
     * Ties the smiley overlay to the keyboard: closing the keyboard dismisses it. A tap on an
     * animation sends it as a smile message, a long press shows a large preview and releasing the
     * long press hides the preview.
     */
    private void initSmileyKeyboardOverlay(View v) {
        overlay = new KeyboardPopupOverlay(v, getActivity());
        overlay.setSizeForSoftKeyboard();
        overlay.setKeyboardOpenListener(new KeyboardPopupOverlay.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
            }

            @Override
            public void onKeyboardClose() {
                if (overlay.isShowing())
                    overlay.dismiss();
            }
        });

        overlay.setOnAnimationClickedListener(new KeyboardPopupOverlay.OnAnimationClicked() {
            @Override
            public void onAnimationClicked(Animation animation) {
                hideAnimationPreview();
                sendSmileMessage(animation);
            }

            @Override
            public void onAnimationLongClicked(Animation animation) {
                showAnimationPreview(animation);
            }

            @Override
            public void onAnimationLongClickedEnd() {
                hideAnimationPreview();
            }

            @Override
            public void onMoreAnimationsClicked() {
                ShopActivity.startActivity(getActivity());
            }
        });

        // When the text field gains focus, the soft keyboard is shown and the smiley overlay is
        // dismissed, so the two never share the bottom of the screen.
        edMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edMessage.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(edMessage, InputMethodManager.SHOW_IMPLICIT);
                    overlay.dismiss();
                }
            }
        });

        // re-acquire focus on tap so the focus listener shows the keyboard again
        edMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edMessage.clearFocus();
                edMessage.requestFocus();
            }
        });
    }

    /**
     * Only prepares the adapter. The rows themselves are loaded by HistoryLoader when
     * onLoadMoreData is called.
     */
    private void getChatHistory() {
        getChatHistoryFromCache();
    }

    /**
     * Zeroing both cursors makes the next HistoryLoader start again from the newest message, in
     * the cache and on the server alike.
     */
    private void resetChatHistory() {
        lastLoadedCacheDate = 0;
        lastLoadedQBDate = 0;
    }

    /**
     * Runs only while the list has no adapter. An existing adapter (the view was rebuilt, e.g. on
     * return from a translate screen) is set again, so a resume keeps the rows already shown. The
     * reversed, stack-from-end layout puts position 0 at the bottom; that is why every add scrolls
     * to 0. A new list starts empty with the loader visible, and the last-read date lets the
     * adapter mark which outgoing rows were read.
     */
    private void getChatHistoryFromCache() {
        if (recyclerView.getAdapter() == null) {
            QBUser user = ChatService.getInstance().getCurrentUser(getActivity());

            Date lastReadMessageDate = ChatCache.getInstance().getLastReadMessageDate(chat.lastReadMessageId);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            linearLayoutManager.setReverseLayout(true);
            linearLayoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(linearLayoutManager);

            recyclerView.setHasFixedSize(false);

            // The group flag tells the adapter the chat is a group chat. The id passed is that of
            // ChatService's current QBUser.
            if (adapter == null) {
                adapter = new MessagesAdapter(getActivity(), new ArrayList<ChatMessage>(), user.getId(), chat.chatType == QBDialogType.GROUP.getCode(), lastReadMessageDate);
                adapter.setMessagesListener(messagesListener);
                adapter.showLoader(true);
            }

            recyclerView.setAdapter(adapter);

            updateTranslationSettings();
        }
    }

    /**
     * Asynchronously fetches the newest numRecords messages of the dialog, sorted by date_sent
     * descending with no skip. It is used with 10 after each send or flush and with 30 after
     * login, to pull in server ids, statuses and missed messages.
     */
    private void getChatHistoryFromQB(int numRecords) {
        QBDialog qbDialog = new QBDialog(chat.dialogId);
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setPagesLimit(numRecords);
        requestBuilder.setPagesSkip(0);
        requestBuilder.sortDesc("date_sent");

        QBChatService.getDialogMessages(qbDialog, requestBuilder, new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(ArrayList<QBChatMessage> messages, Bundle args) {
                List<QBChatMessage> messagesToMarkRead = new ArrayList<>();
                List<ChatMessage> updatedMessages = new ArrayList<>();
                // saveChatMessages returns only the rows it added. It also fills the two local
                // lists, which shadow the field of the same name, with messages needing a read
                // receipt and rows whose stored state changed.
                List<ChatMessage> savedList = ChatCache.getInstance().saveChatMessages(myId, messages, chat, messagesToMarkRead, updatedMessages);
                if (!savedList.isEmpty()) {
                    adapter.addMessages(savedList);
                }

                if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                    if (qbPrivateChat != null) {
                        // The private loop sits inside one try, so the first failed receipt skips
                        // the rest. The group loop catches per message and keeps going.
                        try {
                            for (QBChatMessage qbChatMessage : messagesToMarkRead) {
                                qbPrivateChat.readMessage(qbChatMessage);
                            }
                        } catch (XMPPException | SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
                    if (currentChatRoom != null && currentChatRoom.isJoined()) {
                        for (QBChatMessage qbChatMessage : messagesToMarkRead) {
                            try {
                                currentChatRoom.readMessage(qbChatMessage);
                            } catch (XMPPException | SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                adapter.updateMessages(updatedMessages);

                // The last-read date is re-read after saving because the save may have moved
                // chat.lastReadMessageId. The adapter then marks outgoing rows up to that date as
                // read.
                Date lastReadMessageDate = ChatCache.getInstance().getLastReadMessageDate(chat.lastReadMessageId);
                adapter.onMessageRead(lastReadMessageDate);

                markNewestIncomingMessageRead(messages);
            }

            @Override
            public void onError(List<String> errors) {
            }
        });
    }

    /**
     * For a private chat an existing QBPrivateChat is used at once. Otherwise createChat is
     * called, and the listener, roster and flush setup is left to chatCreated, which the manager
     * listener registered here receives.
     */
    private void initChat() {
        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            qbChatManager = QBChatService.getInstance().getPrivateChatManager();
            if (qbChatManager != null) {
                qbChatManager.addPrivateChatManagerListener(this);
                qbPrivateChat = qbChatManager.getChat(chat.qbloxUserId);
                if (qbPrivateChat == null) {
                    qbPrivateChat = qbChatManager.createChat(chat.qbloxUserId, this);
                } else {
                    qbPrivateChat.addMessageListener(this);
                    qbPrivateChat.addIsTypingListener(privateChatIsTypingListener);
                    initChatRoster();
                    processPendingMessages();
                }
            }
        } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
            QBGroupChatManager qbGroupChatManager = QBChatService.getInstance().getGroupChatManager();
            if (qbGroupChatManager != null) {
                currentChatRoom = qbGroupChatManager.createGroupChat(chat.roomJid);

                // Zero stanzas stops the room from replaying its history on join, because history
                // comes from the REST calls instead. Listeners and the pending-message
                // flush run only after a successful join. A join error is ignored, so sends stay
                // queued.
                DiscussionHistory history = new DiscussionHistory();
                history.setMaxStanzas(0);
                currentChatRoom.join(history, new QBEntityCallbackImpl() {
                    @Override
                    public void onSuccess() {
                        currentChatRoom.addMessageListener(groupChatMessageListener);
                        currentChatRoom.addIsTypingListener(groupChatIsTypingListener);
                        processPendingMessages();
                    }

                    @Override
                    public void onError(List list) {
                    }
                });
            }
        }
    }

    /**
     * Subscribes to presence for the chat partner, first adding the partner to the roster if
     * missing. If the service has no roster yet, only the REST last-seen text is shown. On a
     * failed subscribe or entry creation the roster is dropped and a retry is scheduled, so the
     * listener is never attached to a half-set-up roster.
     */
    private void initChatRoster() {
        if (chatRoster == null) {
            chatRoster = ChatService.getInstance().getChatRoster();
            if (chatRoster == null) {
                showUserLastLogin(chat.qbloxUserId);
            } else {
                if (chatRoster.contains(chat.qbloxUserId)) {
                    try {
                        chatRoster.subscribe(chat.qbloxUserId);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Failed to subscribe to user");
                        chatRoster = null;
                        showUserLastLogin(chat.qbloxUserId);
                        scheduleChatRoster();
                        return;
                    }
                } else {
                    try {
                        chatRoster.createEntry(chat.qbloxUserId, null);
                    } catch (XMPPException | SmackException.NotLoggedInException | SmackException.NoResponseException | SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Failed to create roster entry");
                        chatRoster = null;
                        showUserLastLogin(chat.qbloxUserId);
                        scheduleChatRoster();
                        return;
                    }
                }

                chatRoster.addRosterListener(rosterListener);
                showUserLastLogin(chat.qbloxUserId);
            }
        }
    }

    /**
     * The counter is pre-incremented, so attempts 1 to 10 each post a retry 3 seconds later and
     * the eleventh failure stops retrying. That is at most about 30 seconds per resume. The retry
     * checks isFinished again, since the fragment may be gone by then.
     */
    private void scheduleChatRoster() {
        if (!isFinished()) {
            if (++scheduleAttempts <= 10) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    scheduleRosterHandler = new Handler();
                    scheduleRosterHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinished()) {
                                initChatRoster();
                            }
                        }
                    }, 3 * 1000);
                }
            }
        }
    }

    private void leaveChat() {
        // Sent first, while the chat or room is still open, so the partner's typing label is
        // cleared.
        stopTyping();

        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            if (qbPrivateChat != null) {
                qbPrivateChat.removeMessageListener(this);
                qbPrivateChat.removeIsTypingListener(privateChatIsTypingListener);
                // Closing the private chat and nulling the fields makes later sends queue instead
                // of using a closed chat, until initChat runs again.
                qbPrivateChat.close();
                qbPrivateChat = null;
            }
            if (qbChatManager != null) {
                qbChatManager.removePrivateChatManagerListener(this);
                qbChatManager = null;
            }
            if (chatRoster != null) {
                chatRoster.removeRosterListener(rosterListener);
            }
        } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
            if (currentChatRoom != null) {
                currentChatRoom.removeMessageListener(groupChatMessageListener);
                currentChatRoom.removeIsTypingListener(groupChatIsTypingListener);
                currentChatRoom = null;
            }
        }

        // Nulled for both chat types so the next initChatRoster fetches the roster again and
        // re-subscribes.
        chatRoster = null;

        tvUserTyping.setVisibility(View.GONE);
    }

    /**
     * Builds the local row for an outgoing message. messageId is null until the server id is
     * known, and a private message gets the partner as recipient. The row is saved as pending in
     * ChatCache and shown at the bottom before any network call, so it appears even if the chat is
     * not connected yet.
     */
    private void sendQBMessage(QBChatMessage qbMessage) {
        ChatMessage messageToAdd = ChatMessage.from(qbMessage);
        messageToAdd.senderId = myId;
        messageToAdd.chatId = chat.id;
        messageToAdd.messageId = null;

        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            qbMessage.setRecipientId(chat.qbloxUserId);
        }

        ChatCache.getInstance().savePendingChatMessage(messageToAdd);

        adapter.addMessage(messageToAdd);
        recyclerView.scrollToPosition(0);
        sendQBMessage(qbMessage, messageToAdd, true);
    }

    /**
     * Marks the message markable so read receipts can be sent back for it. If the chat or room is
     * not ready, the message is queued and its row keeps a null id until processPendingMessages
     * sends it. On a send error the method returns early, leaving the row and cache record
     * pending. A NullPointerException from the library is only reported to Answers.
     */
    private void sendQBMessage(QBChatMessage qbMessage, ChatMessage messageToAdd, boolean reloadHistory) {
        qbMessage.setMarkable(true);

        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            if (qbPrivateChat == null) {
                addPendingMessage(qbMessage, messageToAdd);
                return;
            }
            try {
                qbPrivateChat.sendMessage(qbMessage);
            } catch (XMPPException | SmackException.NotConnectedException e) {
                e.printStackTrace();
                return;
            } catch (NullPointerException e) {
                Answers.getInstance().logCustom(new CustomEvent("QB_NPE").putCustomAttribute("sendMessage", ""));
                return;
            }
        } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
            if (currentChatRoom == null || !currentChatRoom.isJoined()) {
                addPendingMessage(qbMessage, messageToAdd);
                return;
            }
            try {
                // The id is recorded before sending so groupChatMessageListener can recognise the
                // room's echo even if it arrives before this call returns.
                sentMessageIds.add(qbMessage.getId());
                currentChatRoom.sendMessage(qbMessage);
            } catch (XMPPException | SmackException.NotConnectedException e) {
                e.printStackTrace();
                return;
            } catch (NullPointerException e) {
                Answers.getInstance().logCustom(new CustomEvent("QB_NPE").putCustomAttribute("sendMessage", ""));
                return;
            }
        }

        ChatService.getInstance().notifyMessageSent(qbMessage, chat);

        // After a successful send the row and its cache record get the server id. Stats count the
        // body length, and the newest 10 messages are refetched unless the caller is a flush,
        // which does one refetch itself.
        messageToAdd.messageId = qbMessage.getId();
        adapter.updateMessage(messageToAdd);
        ChatCache.getInstance().updatePendingChatMessage(messageToAdd);

        StatsManager.getInstance().onMessageSent(qbMessage.getBody().length());

        if (reloadHistory) {
            getChatHistoryFromQB(10);
        }

        updateChatLastMessage(messageToAdd);
    }

    private void sendTextMessage() {
        String message = edMessage.getText().toString();
        // Empty input is ignored. save_to_history and send_to_chat are set to "1" on every message
        // kind built here, and CELL_TYPE_KEY carries the row type label.
        if (!TextUtils.isEmpty(message)) {
            QBChatMessage qbMessage = new QBChatMessage();
            qbMessage.setBody(message);
            qbMessage.setDialogId(chat.dialogId);
            qbMessage.setProperty("save_to_history", "1");
            qbMessage.setProperty("send_to_chat", "1");
            qbMessage.setProperty("CELL_TYPE_KEY", ChatMessage.CellType.TEXT.getLabelValue());
            qbMessage.setProperty("CELL_VALUE_KEY", "");
            sendQBMessage(qbMessage);

            // Clearing the field fires the text watcher, and thus userIsTyping, once more.
            // stopTyping runs after it so the partner ends up with a stop notification and the
            // flag is reset.
            edMessage.setText("");
            stopTyping();
        }
    }

    private void sendSmileMessage(Animation smile) {
        QBChatMessage qbMessage = new QBChatMessage();
        // The body is a localised placeholder. The animation id goes as a string in
        // CELL_VALUE_KEY, and openChatForForward copies customParams back into that same property
        // when forwarding a smile.
        qbMessage.setBody(getString(R.string.message_type_smile));
        qbMessage.setDialogId(chat.dialogId);
        qbMessage.setProperty("save_to_history", "1");
        qbMessage.setProperty("send_to_chat", "1");
        qbMessage.setProperty("CELL_TYPE_KEY", ChatMessage.CellType.SMILE.getLabelValue());
        qbMessage.setProperty("CELL_VALUE_KEY", String.valueOf(smile.id));
        sendQBMessage(qbMessage);
    }

    private void sendContactMessage(User user) {
        QBChatMessage qbMessage = new QBChatMessage();
        qbMessage.setBody(getString(R.string.message_type_contact));
        qbMessage.setDialogId(chat.dialogId);
        qbMessage.setProperty("save_to_history", "1");
        qbMessage.setProperty("send_to_chat", "1");
        qbMessage.setProperty("CELL_TYPE_KEY", ChatMessage.CellType.CONTACT.getLabelValue());
        qbMessage.setProperty("CELL_USERNAME_KEY", user.userName);
        qbMessage.setProperty("CELL_PHONE_NUMBER_KEY", user.phoneNumber);
        // The stored phone label number is converted to its label value before sending. The avatar
        // id is added only when the user has one.
        qbMessage.setProperty("CELL_PHONE_LABEL_KEY", User.PhoneLabel.fromInt(user.phoneLabel).getPlainLabelValue());
        if (!TextUtils.isEmpty(user.avatarId)) {
            qbMessage.setProperty("CELL_AVATAR_ID_KEY", user.avatarId);
        }
        sendQBMessage(qbMessage);
    }

    /**
     * Audio is not sent over the chat here. A pending row pointing at the local recording file,
     * with its size, is saved and shown, and UploadService is started to upload it.
     */
    private void sendAudioMessage() {
        ChatMessage chatMessage = new ChatMessage();
        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            chatMessage.recipientId = chat.qbloxUserId;
        }
        chatMessage.senderId = myId;
        chatMessage.chatId = chat.id;
        chatMessage.messageId = null;
        chatMessage.attachmentUrl = recordedAudioFileName;
        chatMessage.attachmentSize = Utils.getFileSize(recordedAudioFileName);
        chatMessage.cellType = ChatMessage.CellType.AUDIO.getValue();
        chatMessage.dateSent = new Date();

        adapter.addMessage(chatMessage);
        ChatCache.getInstance().savePendingChatMessage(chatMessage);
        getActivity().startService(new Intent(getActivity(), UploadService.class));
        recyclerView.scrollToPosition(0);
    }

    /**
     * Also resets the unread count to 0, since the messages are on screen in this open chat.
     */
    private void updateChatLastMessage(ChatMessage message) {
        if (chat == null || message == null)
            return;

        chat.lastMessage = message.body;
        chat.lastMessageDate = message.dateSent;
        chat.unreadMessageCount = 0;
        ChatCache.getInstance().updateChat(chat);
    }

    /**
     * Sizes the preview to 90% of the list width while keeping the animation's aspect ratio, then
     * fits it to 90% of the height if needed. For a 1000x800 list, a 200x100 animation gives
     * 900x450. A 100x200 one gives 900x1800, capped to 720 high and 360 wide. A spinner fills the
     * frame until the sprite is decoded.
     */
    private void showAnimationPreview(Animation animation) {
        if (animationPreviewContainer.getVisibility() != View.VISIBLE) {
            hideAnimationPreview();
        }

        if (animation != null) {
            float aspect = (float) animation.width / animation.height;

            int imageWidth = (int) (recyclerView.getWidth() * 0.9f);
            int imageHeight = (int) (imageWidth / aspect);

            if (imageHeight > (int) (recyclerView.getHeight() * 0.9f)) {
                imageHeight = (int) (recyclerView.getHeight() * 0.9f);
                imageWidth = (int) (imageHeight * aspect);
            }

            FrameLayout containerLayout = new FrameLayout(getActivity());
            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
            containerLayoutParams.gravity = Gravity.CENTER;
            containerLayout.setLayoutParams(containerLayoutParams);
            containerLayout.setBackgroundResource(R.drawable.chat_anim_preview_background);

            ProgressBar progressBar = new ProgressBar(getActivity());
            FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            progressBarLayoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(progressBarLayoutParams);
            containerLayout.addView(progressBar);

            animationPreviewContainer.addView(containerLayout);
            animationPreviewContainer.setVisibility(View.VISIBLE);

            loadAnimationPreview(animation);
        }
    }

    private void hideAnimationPreview() {
        animationPreviewContainer.removeAllViews();
        animationPreviewContainer.setVisibility(View.GONE);
    }

    /**
     * Only sprites already on disk are previewed; otherwise the spinner stays. If a decode task is
     * already running, the new request is only stored in previewAnimation, and the running task
     * picks it up when it finishes.
     */
    private void loadAnimationPreview(Animation animation) {
        boolean isExists = AnimCache.getInstance().isAnimationSpriteExists(animation);

        if (isExists) {
            previewAnimation = animation;

            if (isLoadPreviewTaskWorking.compareAndSet(false, true)) {
               LoadAnimationSpriteTask task = new LoadAnimationSpriteTask(animation) {
                    @Override
                    protected void onAnimationLoaded(final Animation animation,
                                                     final AnimationSprite sprite,
                                                     final Map<String, Bitmap> bitmapMap) {
                        isLoadPreviewTaskWorking.set(false);
                        // A result for an older request is dropped and the latest request is
                        // loaded instead. A result for the latest request is shown only if the
                        // preview is still visible, replacing the spinner inside the first frame
                        // of the container.
                        if (previewAnimation.id == animation.id) {
                            previewAnimation = null;

                            if (animationPreviewContainer.getVisibility() != View.VISIBLE) {
                                return;
                            }

                            AnimImageView animImageView = new AnimImageView(getActivity());
                            FrameLayout.LayoutParams animImageViewLayoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            animImageView.setLayoutParams(animImageViewLayoutParams);
                            animImageView.setAnimation(animation);
                            animImageView.setAnimationSprite(sprite);
                            animImageView.setBitmaps(bitmapMap);

                            FrameLayout container = (FrameLayout) animationPreviewContainer.getChildAt(0);
                            if (container != null) {
                                container.removeAllViews();
                                container.addView(animImageView);
                                animImageView.startAnimations(true);
                            }
                        } else {
                            loadAnimationPreview(previewAnimation);
                        }
                    }

                    @Override
                    protected void onAnimationLoadFailed(Animation animation) {
                        // On failure the task is retried only when a newer preview was requested
                        // meanwhile. Otherwise the request is cleared.
                        isLoadPreviewTaskWorking.set(false);
                        if (previewAnimation.id != animation.id) {
                            loadAnimationPreview(previewAnimation);
                        } else {
                            previewAnimation = null;
                        }
                    }
                };
                task.execute();
            }
        }
    }

    private void showChatImages(ChatMessage message) {
        ChatMediaActivity.startActivity(this, message);
    }

    private void showPopupForMessage(final ChatMessage message) {
        // Audio rows get no popup. For the others, copy puts the body on the clipboard as plain
        // text, delete removes the row from the cache and the list, and forward opens the contact
        // picker with the message attached.
        if (message.cellType != ChatMessage.CellType.AUDIO.getValue()) {
            ChatMessagePopup chatMessagePopup = ChatMessagePopup.newInstance();
            chatMessagePopup.setListener(new ChatMessagePopup.OnChatMessagePopupListener() {
                @Override
                public void onCopyMessage() {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", message.body);
                    clipboard.setPrimaryClip(clip);
                }

                @Override
                public void onDeleteMessage() {
                    ChatCache.getInstance().deleteChatMessage(message);
                    adapter.deleteChatMessage(message);
                }

                @Override
                public void onForwardMessage() {
                    SelectContactActivity.startActivityForForward(ChatFragment.this, message);
                }
            });
            chatMessagePopup.show(getFragmentManager(), null);
        }
    }

    /**
     * All items share one send time, and the caption goes only on the first item. Items whose type
     * cannot be determined are skipped. UploadService is started once after the loop to process
     * the pending rows.
     */
    private void uploadMedia(ArrayList<Uri> mediaUris, String message) {
        Date dateSent = new Date();

        for (int i = 0; i < mediaUris.size(); i++) {
            Uri uri = mediaUris.get(i);

            ChatMessage chatMessage = new ChatMessage();
            if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                chatMessage.recipientId = chat.qbloxUserId;
            }
            chatMessage.dateSent = dateSent;
            if (i == 0) {
                chatMessage.customParams = message;
            }
            chatMessage.senderId = myId;
            chatMessage.chatId = chat.id;
            chatMessage.messageId = null;
            chatMessage.attachmentUrl = uri.toString();

            // content URIs are typed by the resolver's MIME prefix. file URIs are typed by
            // extension, lowercased, so "IMG.JPG" counts as image and "clip.mov" is skipped. Other
            // schemes pass with cellType left at the ChatMessage default.
            if (uri.toString().startsWith("content://")) {
                String mimeType = getActivity().getContentResolver().getType(uri);
                if (TextUtils.isEmpty(mimeType)) {
                    continue;
                }
                if (mimeType.startsWith("video")) {
                    chatMessage.cellType = ChatMessage.CellType.VIDEO.getValue();
                } else if (mimeType.startsWith("image")) {
                    chatMessage.cellType = ChatMessage.CellType.IMAGE.getValue();
                } else {
                    continue;
                }
            } else if (uri.toString().startsWith("file://")) {
                String path = uri.getPath();
                if (!path.contains(".")) {
                    continue;
                }
                String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
                if (extension.equals("jpg") || extension.equals("png")) {
                    chatMessage.cellType = ChatMessage.CellType.IMAGE.getValue();
                } else if (extension.equals("mp4")) {
                    chatMessage.cellType = ChatMessage.CellType.VIDEO.getValue();
                } else {
                    continue;
                }
            }

            ChatCache.getInstance().savePendingChatMessage(chatMessage);

            adapter.addMessage(chatMessage);
        }

        getActivity().startService(new Intent(getActivity(), UploadService.class));
        recyclerView.scrollToPosition(0);
    }

    private void playVideo(ChatMessage message) {
        // Plays the locally cached copy of the video in an external player. setDataAndType
        // replaces the data given to the constructor, so the MIME type is set as well.
        String path = PicassoCustomDownloader.getInstance().getCachedVideoFile(message.attachmentUrl);
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.setDataAndType(Uri.fromFile(file), "video/mp4");
        startActivity(intent);
    }

    private void showContact(ChatMessage message) {
        ContactDetailsActivity.startActivity(this, message.getShareContact());
    }

    private void onDownloadVideoStarted(ChatMessage message) {
        if (adapter != null) {
            adapter.onDownloadContentStarted(message);
        }
    }

    private void onDownloadVideoFinished(ChatMessage message, boolean status) {
        // After the fragment has finished, the result is ignored, so no toast appears over another
        // screen.
        if (!isFinished()) {
            if (adapter != null) {
                adapter.onDownloadContentFinished(message, status);
            }

            if (!status) {
                Toast.makeText(getActivity(), R.string.fragment_chat_failed_to_download, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onDownloadVideoProgressUpdated(int progress, long messageId) {
        if (adapter != null) {
            adapter.onDownloadContentProgressUpdated(progress, messageId);
        }
    }

    private void onUploadProgressUpdated(int progress, long messageId) {
        if (adapter != null) {
            adapter.onUploadProgressUpdated(progress, messageId);
        }
    }

    /**
     * A cached chat whose qbloxUserId matches the user's QuickBlox id is reused. Otherwise a new
     * private dialog is created behind a non-cancelable progress dialog, saved to ChatCache and
     * then opened.
     */
    private void forwardMessageToUser(final ChatMessage message, final User user) {
        List<Chat> chatList = ChatCache.getInstance().getChatList();
        for (Chat chat : chatList) {
            if (chat.qbloxUserId == user.quickbloxId) {
                openChatForForward(message, chat);
                return;
            }
        }

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.fragment_chat_list_creating_chat));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        QBPrivateChatManager qbChatManager = QBChatService.getInstance().getPrivateChatManager();
        qbChatManager.createDialog(user.quickbloxId, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog qbDialog, Bundle bundle) {
                progressDialog.dismiss();

                QBUser currentUser = ChatService.getInstance().getCurrentUser(getActivity());
                Chat chat = ChatCache.getInstance().saveDialog(qbDialog, currentUser);
                openChatForForward(message, chat);
            }

            @Override
            public void onError(List<String> errors) {
                progressDialog.dismiss();

                Toast.makeText(getActivity(), errors.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Switches the screen to the target chat first, with a new adapter, so the forwarded message
     * is created for it. A resumed screen joins the chat here; otherwise onResume joins it.
     * Image and video rows are copied as new pending uploads reusing the original attachment and
     * preview fields. Text, smile and contact rows are rebuilt as chat messages. Any other type
     * returns without sending.
     */
    private void openChatForForward(ChatMessage message, Chat chat) {
        reloadChat(chat);
        getChatHistory();
        if (isResumed()) {
            initChat();
        }

        if (message.cellType == ChatMessage.CellType.IMAGE.getValue() || message.cellType == ChatMessage.CellType.VIDEO.getValue()) {
            ChatMessage chatMessage = new ChatMessage();
            if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                chatMessage.recipientId = chat.qbloxUserId;
            }
            chatMessage.dateSent = new Date();
            chatMessage.customParams = message.customParams;
            chatMessage.senderId = myId;
            chatMessage.chatId = chat.id;
            chatMessage.messageId = null;

            chatMessage.body = message.body;
            chatMessage.cellType = message.cellType;
            chatMessage.attachmentUrl = message.attachmentUrl;
            chatMessage.attachmentId = message.attachmentId;
            chatMessage.attachmentSize = message.attachmentSize;
            chatMessage.attachmentType = message.attachmentType;
            chatMessage.previewId = message.previewId;
            chatMessage.previewUrl = message.previewUrl;

            adapter.addMessage(chatMessage);
            ChatCache.getInstance().savePendingChatMessage(chatMessage);

            getActivity().startService(new Intent(getActivity(), UploadService.class));
            recyclerView.scrollToPosition(0);
        } else {
            QBChatMessage qbMessage = new QBChatMessage();
            qbMessage.setDialogId(chat.dialogId);
            qbMessage.setProperty("save_to_history", "1");
            qbMessage.setProperty("send_to_chat", "1");

            if (message.cellType == ChatMessage.CellType.TEXT.getValue()) {
                qbMessage.setProperty("CELL_TYPE_KEY", ChatMessage.CellType.TEXT.getLabelValue());
                qbMessage.setBody(message.body);
            } else if (message.cellType == ChatMessage.CellType.SMILE.getValue()) {
                qbMessage.setProperty("CELL_TYPE_KEY", ChatMessage.CellType.SMILE.getLabelValue());
                qbMessage.setBody(getString(R.string.message_type_smile));
                qbMessage.setProperty("CELL_VALUE_KEY", message.customParams);
            } else if (message.cellType == ChatMessage.CellType.CONTACT.getValue()) {
                qbMessage.setProperty("CELL_TYPE_KEY", ChatMessage.CellType.CONTACT.getLabelValue());
                qbMessage.setBody(getString(R.string.message_type_contact));
                ShareContact shareContact = message.getShareContact();
                qbMessage.setProperty("CELL_USERNAME_KEY", shareContact.userName);
                qbMessage.setProperty("CELL_PHONE_NUMBER_KEY", shareContact.phoneNumber);
                qbMessage.setProperty("CELL_PHONE_LABEL_KEY", shareContact.phoneLabel);
                if (!TextUtils.isEmpty(shareContact.avatarId)) {
                    qbMessage.setProperty("CELL_AVATAR_ID_KEY", shareContact.avatarId);
                }
            } else {
                return;
            }
            sendQBMessage(qbMessage);
        }
    }

    /**
     * Loads one page of older history off the main thread, first from the local cache and then
     * from the server. Cache rows are posted to the list while the task runs. Server rows are
     * collected in savedList and added in onPostExecute together with changed rows, the read
     * marker and the loader state.
     */
    private class HistoryLoader extends AsyncTask<Void, Void, Void> {

        private List<ChatMessage> savedList;
        private Date lastReadMessageDate;
        private boolean shouldRequestMoreData;
        private List<ChatMessage> updatedMessages;
        private boolean status = true;

        @Override
        protected Void doInBackground(Void... params) {
            loadCacheHistory();
            loadQBHistory();
            return null;
        }

        private void loadCacheHistory() {
            // Asks the cache for up to 30 rows of this chat at the cursor date, page 0, and drops
            // rows already in the list. The last row's send date becomes the candidate cursor.
            List<ChatMessage> cachedMessages = ChatCache.getInstance().loadChatMessages(chat.id, RECORDS_PER_PAGE, lastLoadedCacheDate, 0);
            removeExistingMessages(cachedMessages);
            if (!cachedMessages.isEmpty()) {
                long newLoadedCacheDate = cachedMessages.get(cachedMessages.size() - 1).dateSent.getTime();
                addAdapterMessages(cachedMessages);
                int page = 1;
                // If the page ends on the same date as the old cursor, a cursor-only query would
                // return the same rows again. So further pages at the same cursor are read until
                // one ends on a different date or comes back empty. For example, a cursor of T and
                // a page whose last row is also dated T leads to page 1 being read.
                while (newLoadedCacheDate == lastLoadedCacheDate) {
                    cachedMessages = ChatCache.getInstance().loadChatMessages(chat.id, RECORDS_PER_PAGE, lastLoadedCacheDate, page++);
                    if (cachedMessages.isEmpty()) {
                        break;
                    }
                    removeExistingMessages(cachedMessages);
                    newLoadedCacheDate = cachedMessages.get(cachedMessages.size() - 1).dateSent.getTime();
                    addAdapterMessages(cachedMessages);
                }
                lastLoadedCacheDate = newLoadedCacheDate;
            }
        }

        /**
         * Fetches 30 messages newest-first, limited to date_sent less than or equal to the cursor
         * once one exists. An empty first reply ends loading, shouldRequestMoreData stays false,
         * and the read date is not refreshed.
         */
        private void loadQBHistory() {
            QBDialog qbDialog = new QBDialog(chat.dialogId);
            QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
            requestBuilder.setPagesLimit(RECORDS_PER_PAGE);
            requestBuilder.setPagesSkip(0);
            requestBuilder.sortDesc("date_sent");
            if (lastLoadedQBDate != 0) {
                requestBuilder.lte("date_sent", lastLoadedQBDate);
            }

            try {
                ArrayList<QBChatMessage> messages = QBChatService.getDialogMessages(qbDialog, requestBuilder, (Bundle) null);
                if (messages.isEmpty()) {
                    savedList = new ArrayList<>();
                    return;
                }

                // The last element is the oldest of the page and becomes the next cursor.
                // markNewestIncomingMessageRead runs only on this first page.
                long newLastLoadedQBDate = messages.get(messages.size() - 1).getDateSent();
                processMessages(messages);

                markNewestIncomingMessageRead(messages);

                int page = 1;
                // Same-date paging as in the cache: while the oldest date equals the old cursor,
                // the next skip page is requested. Example: cursor 500 and a page whose oldest row
                // is also 500 leads to skip 1.
                while (newLastLoadedQBDate == lastLoadedQBDate) {
                    requestBuilder.setPagesSkip(page++);

                    messages = QBChatService.getDialogMessages(qbDialog, requestBuilder, (Bundle) null);
                    if (messages.isEmpty()) {
                        savedList = new ArrayList<>();
                        shouldRequestMoreData = false;
                        return;
                    }

                    newLastLoadedQBDate = messages.get(messages.size() - 1).getDateSent();
                    processMessages(messages);
                }

                lastLoadedQBDate = newLastLoadedQBDate;
            } catch (QBResponseException e) {
                status = false;
            } catch (SmackException.NotConnectedException | XMPPException e) {
                status = false;
            }

            lastReadMessageDate = ChatCache.getInstance().getLastReadMessageDate(chat.lastReadMessageId);
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // The flag is cleared first so the request for the next page can start a new loader.
            isHistoryLoading.set(false);

            if (updatedMessages != null) {
                adapter.updateMessages(updatedMessages);
            }
            if (lastReadMessageDate != null) {
                adapter.onMessageRead(lastReadMessageDate);
            }

            if (savedList != null && !savedList.isEmpty()) {
                adapter.addMessages(savedList);
            }

            // One full page anywhere in this run keeps the loader on and asks the adapter for
            // more. Otherwise the loader is hidden, since history is exhausted or failed.
            if (shouldRequestMoreData) {
                adapter.requestMoreData();
            } else {
                adapter.showLoader(false);
            }

            if (!status) {
                Toast.makeText(getActivity(), "Failed to load history from QB", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs on the background thread, so read receipts are sent from there. Their exceptions
         * propagate to loadQBHistory, where they set status to false.
         */
        private void processMessages(ArrayList<QBChatMessage> messages) throws XMPPException, SmackException.NotConnectedException {
            List<QBChatMessage> messagesToMarkRead = new ArrayList<>();
            if (updatedMessages == null) {
                updatedMessages = new ArrayList<>();
            }
            List<ChatMessage> savedMessages = ChatCache.getInstance().saveChatMessages(myId, messages, chat, messagesToMarkRead, updatedMessages);
            if (savedList == null) {
                savedList = new ArrayList<>();
            }
            savedList.addAll(savedMessages);
            if (messages.size() == RECORDS_PER_PAGE) {
                shouldRequestMoreData = true;
            }

            if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                if (qbPrivateChat != null) {
                    for (QBChatMessage qbChatMessage : messagesToMarkRead) {
                        qbPrivateChat.readMessage(qbChatMessage);
                    }
                }
            } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
                if (currentChatRoom != null && currentChatRoom.isJoined()) {
                    for (QBChatMessage qbChatMessage : messagesToMarkRead) {
                        currentChatRoom.readMessage(qbChatMessage);
                    }
                }
            }
        }

        /**
         * Filters by the local row id, so a page that overlaps rows already shown does not
         * duplicate them.
         */
        private void removeExistingMessages(List<ChatMessage> cachedMessages) {
            Iterator<ChatMessage> iterator = cachedMessages.iterator();
            while (iterator.hasNext()) {
                ChatMessage cachedMessage = iterator.next();
                if (adapter.isExists(cachedMessage.id)) {
                    iterator.remove();
                }
            }
        }

        private void addAdapterMessages(final List<ChatMessage> cachedMessages) {
            // The adapter may only be changed on the main thread, so cache rows are posted to the
            // list's thread instead of being added from doInBackground.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.addMessages(cachedMessages);
                }
            });
        }
    }

    private void loadMoreChatHistory() {
        // Only one loader runs at a time, so repeated requests from the list are ignored until
        // onPostExecute clears the flag.
        if (!isHistoryLoading.get()) {
            isHistoryLoading.set(true);
            new HistoryLoader().execute();
        }
    }

    /**
     * Plays at most one animated smile in the list at a time. imageView and progressBar are the
     * row currently bound. The loaded fields keep the last decoded sprite so the same smile can
     * restart without decoding again. animationToLoad is the newest request, and isTaskWorking
     * limits decoding to one task.
     */
    private class MessagesListener implements MessagesAdapter.MessagesListener {
        private AtomicBoolean isTaskWorking = new AtomicBoolean(false);
        private AnimImageView imageView;
        private ProgressBar progressBar;

        protected Animation loadedAnimation;
        protected AnimationSprite loadedSprite;
        protected Map<String, Bitmap> loadedBitmapMap;
        private Animation animationToLoad;
        /**
         * The id of the latest smile whose animation info was unknown. Only a reply for this id
         * starts loading; others only update the adapter.
         */
        private int onUnknownAnimationLoadId;

        @Override
        public void onTextMessageClicked(ChatMessage chatMessage) {
            hideKeyboard();
            TranslateMessageFragment fragment = TranslateMessageFragment.newInstance(myId, chat, chatMessage);
            FragmentActivity activity = getActivity();
            if (activity instanceof ChatActivity) {
                ((ChatActivity) activity).showTranslateFragment(fragment);
            }
        }

        @Override
        public void onAnimatedSmileSelected(ChatMessage message, AnimImageView animImageView, ProgressBar loadingBar, Animation animation) {
            if (animation == null) {
                return;
            }

            // Picking a different animation stops and resets the old row, hides its spinner,
            // forgets the decoded data, binds the new row and loads. Picking the same one only
            // moves playback to the new view, or reloads when no view is given.
            if (loadedAnimation == null || animation.id != loadedAnimation.id) {
                if (imageView != null) {
                    imageView.startAnimations(false);
                    imageView.resetAnimation();
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                loadedAnimation = null;
                loadedSprite = null;
                loadedBitmapMap = null;

                imageView = animImageView;
                progressBar = loadingBar;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                loadAnimation(animation);
            } else {
                if (animImageView != null) {
                    if (animImageView != imageView) {
                        if (imageView != null) {
                            imageView.startAnimations(false);
                            imageView.resetAnimation();
                        }
                    }
                    imageView = animImageView;
                    startAnimationForImageView();
                } else {
                    loadAnimation(animation);
                }
            }
        }

        @Override
        public void onAnimatedSmileBecomeVisible(ChatMessage message, AnimImageView animImageView, ProgressBar loadingBar, Animation animation) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            progressBar = loadingBar;

            if (loadedAnimation != null && animation != null && animation.id == loadedAnimation.id) {
                imageView = animImageView;
                startAnimationForImageView();
            } else {
                loadedAnimation = null;
                loadedSprite = null;
                loadedBitmapMap = null;

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                imageView = animImageView;

                if (animation != null) {
                    loadAnimation(animation);
                } else { // animation info is unknown, request it by the id stored in the message
                    onUnknownAnimationLoadId = Integer.valueOf(message.customParams);
                    onUnknownAnimation(message, onUnknownAnimationLoadId);
                }
            }
        }

        @Override
        public void onAnimatedSmileLoading(ProgressBar loadingBar, Animation animation) {
            // The spinner is shown only if the row is waiting on the animation currently being
            // loaded.
            if (animationToLoad != null && animation != null) {
                if (animationToLoad.id == animation.id && loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAnimatedSmileBecomeInvisible() {
            if (imageView != null) {
                imageView.startAnimations(false);
                imageView.resetAnimation();
                imageView = null;
            }
            progressBar = null;
        }

        @Override
        public void onUnknownAnimation(ChatMessage message, int id) {
            // Saves the fetched info with parentId -1, unless the animation is already cached, and
            // tells the adapter so other rows can use it. Loading starts only when the reply
            // matches onUnknownAnimationLoadId, which is then reset to 0. A 401 failure shows no
            // toast; other failures do.
            RestClient.getApiService().getAnimation(id, new Callback<Animation>() {
                @Override
                public void success(Animation animation, Response response) {
                    if (!isFinished()) {
                        animation.parentId = -1;
                        if (AnimCache.getInstance().loadAnimation(animation.id) == null) {
                            AnimCache.getInstance().saveAnimation(animation);
                        }
                        adapter.onAnimationInfoLoaded(animation);

                        if (onUnknownAnimationLoadId == animation.id) {
                            onUnknownAnimationLoadId = 0;
                            loadAnimation(animation);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (!isFinished()) {
                        Response response = error.getResponse();
                        if (response != null && response.getStatus() == 401)
                            return;
                        Toast.makeText(getActivity(), R.string.fragment_chat_failed_to_get_anim_info, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onImageClicked(ChatMessage chatMessage) {
            // Images open the media viewer, videos the external player and contacts the contact
            // card. Other types do nothing.
            if (chatMessage.cellType == ChatMessage.CellType.IMAGE.getValue()) {
                showChatImages(chatMessage);
            } else if (chatMessage.cellType == ChatMessage.CellType.VIDEO.getValue()) {
                playVideo(chatMessage);
            } else if (chatMessage.cellType == ChatMessage.CellType.CONTACT.getValue()) {
                showContact(chatMessage);
            }
        }

        @Override
        public void onLongClicked(ChatMessage chatMessage) {
            showPopupForMessage(chatMessage);
        }

        @Override
        public void onLoadMoreData() {
            loadMoreChatHistory();
        }

        /**
         * If the view is already playing the loaded animation, nothing is done, so the playback is
         * not restarted from its first frame.
         */
        private void startAnimationForImageView() {
            if (imageView != null && loadedAnimation != null) {
                if (imageView.isAnimating()) {
                    Animation currentAnimation = imageView.getCurrentAnimation();
                    if (currentAnimation != null && currentAnimation.id == loadedAnimation.id) {
                        return;
                    }
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                imageView.setAnimation(loadedAnimation);
                imageView.setAnimationSprite(loadedSprite);
                imageView.setBitmaps(loadedBitmapMap);
                imageView.startAnimations(true);
            }
        }

        /**
         * Records the request as the newest. A sprite missing from disk is requested from
         * UploadService with the "animation" extra. The result returns as the "anim_downloaded"
         * broadcast, which calls onAnimationDownloaded.
         */
        private void loadAnimation(Animation animation) {
            animationToLoad = animation;

            boolean isExists = AnimCache.getInstance().isAnimationSpriteExists(animation);

            if (!isExists) {
                Intent intent = new Intent(getActivity(), UploadService.class);
                intent.putExtra("animation", animation);
                getActivity().startService(intent);
            } else {
                runLoadAnimationTask();
            }
        }

        private void runLoadAnimationTask() {
            // If a task is already running, the new request is only stored in animationToLoad. The
            // finishing task then starts a load for that newer request instead of showing its own
            // result.
            if (isTaskWorking.compareAndSet(false, true)) {
                LoadAnimationSpriteTask task = new LoadAnimationSpriteTask(animationToLoad) {
                    @Override
                    protected void onAnimationLoaded(final Animation animation,
                                                     final AnimationSprite sprite,
                                                     final Map<String, Bitmap> bitmapMap) {
                        isTaskWorking.set(false);
                        if (animationToLoad.id == animation.id) {
                            animationToLoad = null;

                            loadedAnimation = animation;
                            loadedSprite = sprite;
                            loadedBitmapMap = bitmapMap;
                            startAnimationForImageView();
                        } else {
                            loadAnimation(animationToLoad);
                        }
                    }

                    @Override
                    protected void onAnimationLoadFailed(Animation animation) {
                        // With a non-null animation, the flag is cleared. The load is retried only
                        // if a newer animation was requested meanwhile; otherwise the request is
                        // dropped.
                        if (animation != null) {
                            isTaskWorking.set(false);
                            if (animationToLoad != null) {
                                if (animationToLoad.id != animation.id) {
                                    loadAnimation(animationToLoad);
                                } else {
                                    animationToLoad = null;
                                }
                            }
                        }
                    }
                };
                task.execute();
            }
        }

        public void onAnimationDownloaded(Animation animation, boolean status) {
            // Downloads of animations no longer awaited are ignored. For the awaited one, success
            // starts decoding and failure clears the request and shows a toast.
            if (animationToLoad != null) {
                if (animationToLoad.id == animation.id) {
                    if (status) {
                        runLoadAnimationTask();
                    } else {
                        animationToLoad = null;
                        Toast.makeText(getActivity(), R.string.fragment_chat_failed_to_load_animation, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Receives every action registered in onResume and routes it to the adapter or listener.
     * Delivery, read, resend and message events are filtered to this chat, because the same
     * broadcasts cover all dialogs.
     */
    private BroadcastReceiver chatEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("file_uploaded")) {
                ChatMessage message = intent.getParcelableExtra("message");
                if (adapter != null) {
                    adapter.updateMessage(message);
                }
            } else if (action.equals("download_started")) {
                ChatMessage message = intent.getParcelableExtra("message");
                onDownloadVideoStarted(message);
            } else if (action.equals("download_finished")) {
                ChatMessage message = intent.getParcelableExtra("message");
                boolean status = intent.getBooleanExtra("status", false);
                onDownloadVideoFinished(message, status);
            } else if (action.equals("download_progress")) {
                int progress = intent.getIntExtra("progress", 0);
                long messageId = intent.getLongExtra("message_id", 0);
                onDownloadVideoProgressUpdated(progress, messageId);
            } else if (action.equals("upload_progress")) {
                int progress = intent.getIntExtra("progress", 0);
                long messageId = intent.getLongExtra("message_id", 0);
                onUploadProgressUpdated(progress, messageId);
            } else if (action.equals("anim_downloaded")) {
                Animation animation = intent.getParcelableExtra("animation");
                boolean status = intent.getBooleanExtra("status", false);
                messagesListener.onAnimationDownloaded(animation, status);
            } else if (action.equals("qb_message_delivered")) {
                String dialogId = intent.getStringExtra("dialog");
                if (chat.dialogId.equals(dialogId)) {
                    String messageId = intent.getStringExtra("message");
                    if (adapter != null) {
                        adapter.onMessageDelivered(messageId);
                    }
                }
            } else if (action.equals("qb_message_read")) {
                String dialogId = intent.getStringExtra("dialog");
                if (chat.dialogId.equals(dialogId)) {
                    String messageId = intent.getStringExtra("message");
                    if (adapter != null) {
                        adapter.onMessageRead(messageId);
                    }
                }
            } else if (action.equals("qb_message_resend")) {
                ChatMessage message = intent.getParcelableExtra("message");
                if (message.chatId == chat.id) {
                    if (adapter != null) {
                        adapter.onMessageResend(message);
                    }
                }
            } else if (action.equals("qb_message")) {
                // Messages from other users are processed, and so are those with a null sender;
                // echoes of this user's own messages are skipped.
                QBChatMessage qbChatMessage = (QBChatMessage) intent.getSerializableExtra("qb_message");
                String dialogId = intent.getStringExtra("dialog");

                if (dialogId.equals(chat.dialogId)) {
                    if (qbChatMessage.getSenderId() == null || qbChatMessage.getSenderId().intValue() != myId) {
                        processBroadcastChatMessage(dialogId, qbChatMessage);
                    }
                }
            }
        }
    };

    /**
     * The userId argument is not used. Only the label visibility is posted to the UI thread, so
     * callers off the main thread can use this method.
     */
    private void chatUserStartedTyping(final int userId, final boolean isStarted) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvUserTyping.setVisibility(isStarted ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * True from the first keystroke that sent a typing notification until stopTyping. While it is
     * true, further keystrokes only postpone the stop.
     */
    private boolean isTypingSent = false;

    private Handler typingHandler = new Handler();

    private Runnable stopTypingRunnable = new Runnable() {
        @Override
        public void run() {
            stopTyping();
        }
    };

    /**
     * The first call sends one typing notification, if logged in, and sets the flag even when
     * nothing was sent; the stop follows 3 s later. Later calls push it back to 3 s after the latest keystroke.
     * Keystrokes at 0 s, 1 s and 2 s send typing at 0 s and stop at 5 s. Send errors are ignored,
     * and a NullPointerException is only reported.
     */
    private void userIsTyping() {
        if (isTypingSent) {
            typingHandler.removeCallbacks(stopTypingRunnable);
            typingHandler.postDelayed(stopTypingRunnable, 3000);
        } else {
            isTypingSent = true;
            typingHandler.postDelayed(stopTypingRunnable, 3000);

            if (ChatService.getInstance().isLoggedIn()) {
                if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                    if (qbPrivateChat != null) {
                        try {
                            qbPrivateChat.sendIsTypingNotification();
                        } catch (XMPPException | SmackException.NotConnectedException e) {
                        } catch (NullPointerException e) {
                            Answers.getInstance().logCustom(new CustomEvent("QB_NPE").putCustomAttribute("sendIsTypingNotification", ""));
                        }
                    }
                } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
                    if (currentChatRoom != null) {
                        try {
                            currentChatRoom.sendIsTypingNotification();
                        } catch (XMPPException | SmackException.NotConnectedException e) {
                        } catch (NullPointerException e) {
                            Answers.getInstance().logCustom(new CustomEvent("QB_NPE").putCustomAttribute("sendIsTypingNotification", ""));
                        }
                    }
                }
            }
        }
    }

    private void stopTyping() {
        // Clearing the flag lets the next keystroke send a new typing notification.
        isTypingSent = false;

        if (ChatService.getInstance().isLoggedIn()) {
            if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                if (qbPrivateChat != null) {
                    try {
                        qbPrivateChat.sendStopTypingNotification();
                    } catch (XMPPException | SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
                if (currentChatRoom != null) {
                    try {
                        currentChatRoom.sendStopTypingNotification();
                    } catch (XMPPException | SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Handles a message announced by local broadcast. A read receipt is sent now if the chat or
     * room is ready, or queued in messagesToMarkRead for processPendingMessages. The row shown is
     * loaded from ChatCache by the message's id, then added at the bottom and made the chat's last
     * message.
     */
    private void processBroadcastChatMessage(String dialogId, final QBChatMessage qbChatMessage) {
        if (!TextUtils.isEmpty(dialogId)) {
            if (!dialogId.equals(chat.dialogId)) {
                Log.d(TAG, "Message from wrong dialog! Ignoring...");
                return;
            }
        }

        if (qbChatMessage.getSenderId() == null || qbChatMessage.getSenderId().intValue() != myId) {
            if (qbChatMessage.isMarkable()) {
                if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                    if (qbPrivateChat != null) {
                        try {
                            qbPrivateChat.readMessage(qbChatMessage);
                        } catch (XMPPException | SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        messagesToMarkRead.add(qbChatMessage);
                    }
                } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
                    if (currentChatRoom != null && currentChatRoom.isJoined()) {
                        try {
                            currentChatRoom.readMessage(qbChatMessage);
                        } catch (XMPPException | SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        messagesToMarkRead.add(qbChatMessage);
                    }
                }
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StatsManager.getInstance().onMessageReceived(qbChatMessage.getBody().length());

                    ChatMessage chatMessage = ChatCache.getInstance().loadChatMessage(qbChatMessage.getId());
                    adapter.addMessage(chatMessage);
                    updateChatLastMessage(chatMessage);
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Walks the list and sends a read receipt only for the first message from another sender, then
     * stops. For a newest-first list of [own, A, B] from the partner, only A is marked. Messages
     * with a null sender are passed over.
     */
    private void markNewestIncomingMessageRead(List<QBChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        for (QBChatMessage qbChatMessage : messages) {
            if (qbChatMessage.getSenderId() != null && qbChatMessage.getSenderId().intValue() != myId) {
                if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                    if (qbPrivateChat != null) {
                        try {
                            qbPrivateChat.readMessage(qbChatMessage);
                        } catch (XMPPException | SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
                    if (currentChatRoom != null && currentChatRoom.isJoined()) {
                        try {
                            currentChatRoom.readMessage(qbChatMessage);
                        } catch (XMPPException | SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return;
            }
        }
    }

    private QBMessageListener<QBGroupChat> groupChatMessageListener = new QBMessageListener<QBGroupChat>() {
        @Override
        public void processMessage(final QBGroupChat qbGroupChat, final QBChatMessage qbChatMessage) {
            // This user's own message echoed back by the room updates its pending cache record.
            // The row is refreshed only if its id is in sentMessageIds, which is then cleaned. The
            // newest 10 messages are refetched. Messages from others go to processMessage.
            if (qbChatMessage.getSenderId().intValue() == myId) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StatsManager.getInstance().onMessageSent(qbChatMessage.getBody().length());

                        ChatMessage messageToAdd = ChatMessage.from(qbChatMessage);
                        ChatCache.getInstance().updatePendingChatMessage(messageToAdd);

                        String messageId = qbChatMessage.getId();
                        if (sentMessageIds.contains(messageId)) {
                            sentMessageIds.remove(messageId);
                            adapter.updateMessage(messageToAdd);
                        }
                        getChatHistoryFromQB(10);
                    }
                });
            } else {
                ChatFragment.this.processMessage(qbGroupChat, qbChatMessage);
            }
        }

        @Override
        public void processError(QBGroupChat qbGroupChat, QBChatException e, QBChatMessage qbChatMessage) {
        }
    };

    private QBRosterListener rosterListener = new QBRosterListener() {
        @Override
        public void entriesDeleted(Collection<Integer> collection) {
        }

        @Override
        public void entriesAdded(Collection<Integer> collection) {
        }

        @Override
        public void entriesUpdated(Collection<Integer> collection) {
        }

        // Only presence changes of the chat partner refresh the last-seen label. Roster entry
        // changes are ignored.
        @Override
        public void presenceChanged(QBPresence qbPresence) {
            int userId = qbPresence.getUserId();
            if (userId == chat.qbloxUserId) {
                showUserLastLogin(chat.qbloxUserId);
            }
        }
    };

    private QBIsTypingListener<QBPrivateChat> privateChatIsTypingListener = new QBIsTypingListener<QBPrivateChat>() {
        @Override
        public void processUserIsTyping(QBPrivateChat qbPrivateChat, Integer senderId) {
            // Typing events from this user's own other sessions are ignored.
            if (senderId != myId) {
                chatUserStartedTyping(senderId, true);
            }
        }

        @Override
        public void processUserStopTyping(QBPrivateChat qbPrivateChat, Integer senderId) {
            if (senderId != myId) {
                chatUserStartedTyping(senderId, false);
            }
        }
    };

    private QBIsTypingListener<QBGroupChat> groupChatIsTypingListener = new QBIsTypingListener<QBGroupChat>() {
        @Override
        public void processUserIsTyping(QBGroupChat qbGroupChat, Integer senderId) {
            if (senderId != myId) {
                chatUserStartedTyping(senderId, true);
            }
        }

        @Override
        public void processUserStopTyping(QBGroupChat qbGroupChat, Integer senderId) {
            if (senderId != myId) {
                chatUserStartedTyping(senderId, false);
            }
        }
    };

    @Override
    public void chatCreated(QBPrivateChat qbPrivateChat, boolean createdLocally) {
        // Only the first private chat is adopted. Once set up it gets the message and typing
        // listeners, roster subscription, and the flush of queued messages and receipts.
        if (this.qbPrivateChat == null) {
            this.qbPrivateChat = qbPrivateChat;

            this.qbPrivateChat.addMessageListener(this);
            this.qbPrivateChat.addIsTypingListener(privateChatIsTypingListener);
            initChatRoster();

            processPendingMessages();
        }
    }

    @Override
    public void processMessage(QBChat qbChat, final QBChatMessage qbChatMessage) {
        // Shared by private chats and by group messages forwarded from groupChatMessageListener. A
        // non-empty dialog id must match this chat, and messages without a dialog id are accepted.
        String dialogId = qbChat.getDialogId();
        if (!TextUtils.isEmpty(dialogId)) {
            if (!dialogId.equals(chat.dialogId)) {
                Log.d(TAG, "Message from wrong dialog! Ignoring...");
                return;
            }
        }

        if (qbChatMessage.getSenderId() == null || qbChatMessage.getSenderId().intValue() != myId) {
            // Read receipts go through the chat that delivered the message, so the same code
            // serves both chat types. Failures are ignored.
            if(qbChatMessage.isMarkable()){
                try {
                    qbChat.readMessage(qbChatMessage);
                } catch (XMPPException | SmackException.NotConnectedException e) {
                }
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The row is loaded from ChatCache by the message id rather than built from
                    // the message.
                    ChatMessage chatMessage = ChatCache.getInstance().loadChatMessage(qbChatMessage.getId());
                    adapter.addMessage(chatMessage);
                    updateChatLastMessage(chatMessage);
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    @Override
    public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbChatMessage) {
    }

    private void updateInputContainerOverlay() {
        // Visible only while ChatService is not logged in. It covers the input area so nothing can
        // be typed or sent until the connection returns.
        inputContainerOverlay.setVisibility(ChatService.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.input_container_overlay)
    public void onInputContainerOverlayClicked() {
        Toast.makeText(getActivity(), R.string.fragment_chat_not_connected, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends each queued message without a refetch, then refetches the newest 10 once, then clears
     * the queue. After that it sends the queued read receipts through whichever chat is ready and
     * clears that list.
     */
    private void processPendingMessages() {
        if (pendingMessages != null && !pendingMessages.isEmpty()) {
            for (PendingMessage pendingMessage : pendingMessages) {
                sendQBMessage(pendingMessage.qbMessage, pendingMessage.messageToAdd, false);
            }
            getChatHistoryFromQB(10);
            pendingMessages.clear();
        }

        if (messagesToMarkRead != null && !messagesToMarkRead.isEmpty()) {
            if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                if (qbPrivateChat != null) {
                    try {
                        for (QBChatMessage qbChatMessage : messagesToMarkRead) {
                            qbPrivateChat.readMessage(qbChatMessage);
                        }
                    } catch (XMPPException | SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
                if (currentChatRoom != null && currentChatRoom.isJoined()) {
                    for (QBChatMessage qbChatMessage : messagesToMarkRead) {
                        try {
                            currentChatRoom.readMessage(qbChatMessage);
                        } catch (XMPPException | SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            messagesToMarkRead.clear();
        }
    }

    private void addPendingMessage(QBChatMessage qbMessage, ChatMessage messageToAdd) {
        pendingMessages.add(new PendingMessage(qbMessage, messageToAdd));
    }

    /**
     * The icon shows whether translation is on. When it is, the adapter translates from the device
     * language to the chat's translateLocale; otherwise it stops translating.
     */
    private void updateTranslationSettings() {
        ivTranslateIcon.setImageResource(chat.translate
                ? R.drawable.nav_bar_icon_translate_normal
                : R.drawable.nav_bar_icon_translate_disabled);

        if (adapter != null) {
            if (chat.translate) {
                adapter.startMessageTranslating(Locale.getDefault().getLanguage(), chat.translateLocale);
            } else {
                adapter.stopMessageTranslating();
            }
        }
    }
}
