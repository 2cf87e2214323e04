/*
 * Binds message-row views into MessagesAdapter.ViewHolder by id, casting each view found to its
 * field's type, and clears all twelve fields on unbind. Every lookup is optional, so one holder
 * type can serve message layouts that contain only some of these views. A field whose id a layout
 * lacks receives null instead of failing the bind.
 */
package ru.lordanix.adapter;

import android.view.View;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class MessagesAdapter$ViewHolder$$ViewBinder<T extends MessagesAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // Passing null as the description to findOptionalView means a missing id is not an error.
        // castView still gets the field name, which it reports if the view found has the wrong
        // type.
        View view;
        view = finder.findOptionalView(source, R.id.chat_text, null);
        target.text = finder.castView(view, R.id.chat_text, "field 'text'");
        view = finder.findOptionalView(source, R.id.chat_date, null);
        target.sentDate = finder.castView(view, R.id.chat_date, "field 'sentDate'");
        view = finder.findOptionalView(source, R.id.chat_smile, null);
        target.smile = finder.castView(view, R.id.chat_smile, "field 'smile'");
        view = finder.findOptionalView(source, R.id.user_name, null);
        target.userName = finder.castView(view, R.id.user_name, "field 'userName'");
        view = finder.findOptionalView(source, R.id.user_image, null);
        target.userAvatar = finder.castView(view, R.id.user_image, "field 'userAvatar'");
        view = finder.findOptionalView(source, R.id.image, null);
        target.image = finder.castView(view, R.id.image, "field 'image'");
        view = finder.findOptionalView(source, R.id.progress_bar, null);
        target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
        view = finder.findOptionalView(source, R.id.play_button, null);
        target.playButton = finder.castView(view, R.id.play_button, "field 'playButton'");
        view = finder.findOptionalView(source, R.id.progress_text, null);
        target.progressText = finder.castView(view, R.id.progress_text, "field 'progressText'");
        view = finder.findOptionalView(source, R.id.attachment_size, null);
        target.attachmentSize = finder.castView(view, R.id.attachment_size, "field 'attachmentSize'");
        view = finder.findOptionalView(source, R.id.contact_avatar, null);
        target.contactAvatar = finder.castView(view, R.id.contact_avatar, "field 'contactAvatar'");
        view = finder.findOptionalView(source, R.id.audio_seek_bar, null);
        target.audioSeekBar = finder.castView(view, R.id.audio_seek_bar, "field 'audioSeekBar'");
    }

    /**
     * Every field is nulled, including ones that were never found, so the holder keeps no
     * reference to the row's views.
     */
    @Override
    public void unbind(T target) {
        target.text = null;
        target.sentDate = null;
        target.smile = null;
        target.userName = null;
        target.userAvatar = null;
        target.image = null;
        target.progressBar = null;
        target.playButton = null;
        target.progressText = null;
        target.attachmentSize = null;
        target.contactAvatar = null;
        target.audioSeekBar = null;
    }
}
