/*
 * Connects the chat screen's views and click handlers to a ChatFragment instance. bind looks up
 * each view by resource id inside source, casts it to the type of the matching field and stores it
 * there. For clickable views it adds a DebouncingOnClickListener that forwards the click to the
 * fragment's handler method. unbind sets every stored view field back to null, so the fragment
 * keeps no view references once its view is released. The description strings name the field or
 * method involved and are used in the finder's error when a required view is absent from the
 * layout.
 */
package ru.lordanix.fragment.chat;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class ChatFragment$$ViewBinder<T extends ChatFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup; each findRequiredView overwrites it before the
        // cast or listener that follows uses it.
        View view;
        view = finder.findRequiredView(source, R.id.user_last_seen, "field 'userLastSeen'");
        target.userLastSeen = finder.castView(view, R.id.user_last_seen, "field 'userLastSeen'");
        view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
        target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
        view = finder.findRequiredView(source, R.id.chat_message_edit_text, "field 'edMessage'");
        target.edMessage = finder.castView(view, R.id.chat_message_edit_text, "field 'edMessage'");
        // The send button is both a field and a click target, so the one view found here is cast
        // into tvSendMessage and also given the listener below; the description names both so a
        // missing view reports both uses.
        view = finder.findRequiredView(source, R.id.button_send_message, "field 'tvSendMessage' and method 'onSendMessageClicked'");
        target.tvSendMessage = finder.castView(view, R.id.button_send_message, "field 'tvSendMessage'");
        // ButterKnife's debouncing listener drops a click that arrives before the previous click's
        // re-enable has run on the main thread, so a rapid double tap calls onSendMessageClicked
        // only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onSendMessageClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.icon_voice, "field 'ivIconVoice'");
        target.ivIconVoice = finder.castView(view, R.id.icon_voice, "field 'ivIconVoice'");
        view = finder.findRequiredView(source, R.id.animation_preview_container, "field 'animationPreviewContainer'");
        target.animationPreviewContainer = finder.castView(view, R.id.animation_preview_container, "field 'animationPreviewContainer'");
        view = finder.findRequiredView(source, R.id.record_audio_container, "field 'recordAudioContainer'");
        target.recordAudioContainer = finder.castView(view, R.id.record_audio_container, "field 'recordAudioContainer'");
        view = finder.findRequiredView(source, R.id.record_audio_red_dot, "field 'ivRecordAudioRedDot'");
        target.ivRecordAudioRedDot = finder.castView(view, R.id.record_audio_red_dot, "field 'ivRecordAudioRedDot'");
        view = finder.findRequiredView(source, R.id.record_audio_length, "field 'tvRecordAudioLength'");
        target.tvRecordAudioLength = finder.castView(view, R.id.record_audio_length, "field 'tvRecordAudioLength'");
        view = finder.findRequiredView(source, R.id.user_typing_label, "field 'tvUserTyping'");
        target.tvUserTyping = finder.castView(view, R.id.user_typing_label, "field 'tvUserTyping'");
        view = finder.findRequiredView(source, R.id.navigation_bar_translate_icon, "field 'ivTranslateIcon' and method 'onTranslateIconClicked'");
        target.ivTranslateIcon = finder.castView(view, R.id.navigation_bar_translate_icon, "field 'ivTranslateIcon'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onTranslateIconClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.input_container_overlay, "field 'inputContainerOverlay' and method 'onInputContainerOverlayClicked'");
        // Stored without castView, so inputContainerOverlay receives the view as a plain View and
        // needs no type check.
        target.inputContainerOverlay = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onInputContainerOverlayClicked();
            }
        });
        // This view and the ones after it only get listeners; no field keeps them, which is why
        // unbind has nothing to clear for them.
        view = finder.findRequiredView(source, R.id.navigation_bar_left_icon, "method 'onBackButtonClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onBackButtonClicked();
            }
        });
        // The avatar icon here and the user name below both call onNavBarUserAvatarClicked, so
        // tapping either behaves the same.
        view = finder.findRequiredView(source, R.id.navigation_bar_user_icon, "method 'onNavBarUserAvatarClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onNavBarUserAvatarClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.user_name, "method 'onNavBarUserAvatarClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onNavBarUserAvatarClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.icon_plus, "method 'onPlusIconClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onPlusIconClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.icon_marker, "method 'onMarkerIconClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onMarkerIconClicked();
            }
        });
    }

    /**
     * Clears exactly the twelve fields bind assigned; the listeners stay on the views, which are
     * released together with the fragment's view.
     */
    @Override public void unbind(T target) {
        target.userLastSeen = null;
        target.recyclerView = null;
        target.edMessage = null;
        target.tvSendMessage = null;
        target.ivIconVoice = null;
        target.animationPreviewContainer = null;
        target.recordAudioContainer = null;
        target.ivRecordAudioRedDot = null;
        target.tvRecordAudioLength = null;
        target.tvUserTyping = null;
        target.ivTranslateIcon = null;
        target.inputContainerOverlay = null;
    }
}
