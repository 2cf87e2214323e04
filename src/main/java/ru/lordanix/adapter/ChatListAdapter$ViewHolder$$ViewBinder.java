/*
 * Fills each view field of a chat-row ViewHolder by finding its id in the row view and casting it
 * to the field's type, and clears those fields on unbind. ButterKnife.bind in
 * ChatListAdapter.ViewHolder.from drives bind, so the row layout must contain all six ids.
 */
package ru.lordanix.adapter;

import android.view.View;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class ChatListAdapter$ViewHolder$$ViewBinder<T extends ru.lordanix.adapter.ChatListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView throws when an id is absent and names the field through the description
        // string, so a layout missing any of these views fails here rather than later on a null
        // field.
        View view;
        view = finder.findRequiredView(source, R.id.user_image, "field 'userImage'");
        target.userImage = finder.castView(view, R.id.user_image, "field 'userImage'");
        view = finder.findRequiredView(source, R.id.user_name, "field 'userName'");
        target.userName = finder.castView(view, R.id.user_name, "field 'userName'");
        view = finder.findRequiredView(source, R.id.chat_last_message, "field 'lastMessage'");
        target.lastMessage = finder.castView(view, R.id.chat_last_message, "field 'lastMessage'");
        view = finder.findRequiredView(source, R.id.chat_date, "field 'date'");
        target.date = finder.castView(view, R.id.chat_date, "field 'date'");
        view = finder.findRequiredView(source, R.id.unread_messages, "field 'unreadCount'");
        target.unreadCount = finder.castView(view, R.id.unread_messages, "field 'unreadCount'");
        view = finder.findRequiredView(source, R.id.delete_chat_text, "field 'deleteText'");
        target.deleteText = finder.castView(view, R.id.delete_chat_text, "field 'deleteText'");
    }

    @Override
    public void unbind(T target) {
        // Nulling all six fields releases the holder's references to the row's views.
        target.userImage = null;
        target.userName = null;
        target.lastMessage = null;
        target.date = null;
        target.unreadCount = null;
        target.deleteText = null;
    }
}
