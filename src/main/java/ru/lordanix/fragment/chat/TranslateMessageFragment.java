/*
 * Builds the screen from the arguments set by newInstance: the current user's id, the chat and the
 * message. The sender id decides the direction, and the device locale and the chat's
 * translateLocale give the two languages. Translator is called asynchronously. Its callbacks write
 * to the translation view only while isFinished is false, so a result that arrives after the user
 * has left is dropped.
 */
package ru.lordanix.fragment.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.Locale;

import ru.lordanix.R;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.translate.Translator;

/**
 * One text message and its translation: an own message from the device language to the chat's
 * language, another's message from the chat's language (detected when not set) to the device
 * language.
 */
public class TranslateMessageFragment extends AbsFragment {

    private static final String PARAM_MY_ID = "my_id";
    private static final String PARAM_CHAT = "chat";
    private static final String PARAM_MESSAGE = "message";

    public static TranslateMessageFragment newInstance(int myId, Chat chat, ChatMessage message) {
        Bundle b = new Bundle();
        b.putInt(PARAM_MY_ID, myId);
        b.putParcelable(PARAM_CHAT, chat);
        b.putParcelable(PARAM_MESSAGE, message);
        TranslateMessageFragment fragment = new TranslateMessageFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_translate_message, container, false);
        initNavBar(v);
        setNavBarCaption(R.string.fragment_translate_message_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);

        Bundle b = getArguments();
        Chat chat = b.getParcelable(PARAM_CHAT);
        ChatMessage message = b.getParcelable(PARAM_MESSAGE);
        // senderId is compared to the id passed to newInstance rather than to the chat login, so
        // callers must pass the current user's id.
        boolean isMine = message.senderId == b.getInt(PARAM_MY_ID);

        TextView messageText = ButterKnife.findById(v, R.id.message_text);
        final TextView translationText = ButterKnife.findById(v, R.id.translation_text);
        messageText.setText(message.body);

        String deviceLang = Locale.getDefault().getLanguage();
        // Example: device language ru and chat language en. Your own message goes from ru to en;
        // someone else's goes from en to ru. Only target is checked below, so source may be empty
        // or null.
        String source = isMine ? deviceLang : chat.translateLocale;
        String target = isMine ? chat.translateLocale : deviceLang;
        // No request is made when the target is unknown. That happens for your own message in a
        // chat where no language was picked.
        if (TextUtils.isEmpty(target)) {
            translationText.setText(R.string.fragment_translate_message_no_language);
        } else {
            translationText.setText(R.string.fragment_translate_message_progress);
            Translator.translate(getActivity(), source, target, message.body, new Translator.OnTranslated() {
                @Override
                public void onTranslated(String text) {
                    if (!isFinished()) {
                        translationText.setText(text);
                    }
                }

                @Override
                public void onFailed() {
                    if (!isFinished()) {
                        translationText.setText(R.string.fragment_translate_message_failed);
                    }
                }
            });
        }
        return v;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getFragmentManager().popBackStack();
    }
}
