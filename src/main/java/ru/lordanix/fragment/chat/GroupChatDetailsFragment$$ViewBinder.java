/*
 * Connects three clickable views of the group chat details layout to the fragment's handlers. bind
 * looks up each required view in the source and attaches a debouncing click listener that calls
 * the matching method on the target. A missing view makes findRequiredView fail, and the quoted
 * method name in the description goes into that error. unbind is empty because no view fields are
 * stored on the target.
 */
package ru.lordanix.fragment.chat;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class GroupChatDetailsFragment$$ViewBinder<T extends ru.lordanix.fragment.chat.GroupChatDetailsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_clear_chat, "method 'onClearChatClicked'");
    // DebouncingOnClickListener ignores further clicks until the first one has been handled, so a
    // quick double tap does not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClearChatClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.text_leave_chat, "method 'onLeaveChatClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onLeaveChatClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.chat_name_arrow, "method 'onChatNameClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onChatNameClicked();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
