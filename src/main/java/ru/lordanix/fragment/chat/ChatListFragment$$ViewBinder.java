/*
 * Binds the chat list screen's ListView and SwipeRefreshLayout to a ChatListFragment's fields by
 * resource id, and unbind clears both fields again so no view references remain after the view is
 * released.
 */
package ru.lordanix.fragment.chat;

import android.view.View;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class ChatListFragment$$ViewBinder<T extends ChatListFragment> implements ButterKnife.ViewBinder<T> {
    /**
     * Both lookups are required, so a layout missing either id fails here instead of leaving a
     * null field.
     */
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
        target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
        view = finder.findRequiredView(source, R.id.swipe_container, "field 'swipeRefreshLayout'");
        target.swipeRefreshLayout = finder.castView(view, R.id.swipe_container, "field 'swipeRefreshLayout'");
    }

    @Override public void unbind(T target) {
        target.listView = null;
        target.swipeRefreshLayout = null;
    }
}
