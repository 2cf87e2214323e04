/*
 * Wires the chat_wallpapers view in the layout to the fragment's onChatWallpapersClicked through a
 * debouncing click listener; unbind is empty because no view fields are kept on the target.
 */
package ru.lordanix.fragment.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

// Generated code from Butter Knife. Do not modify!
public class ChatSettingsFragment$$ViewBinder<T extends ru.lordanix.fragment.settings.ChatSettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails on a missing view, and the string names the handler in that error.
    view = finder.findRequiredView(source, R.id.chat_wallpapers, "method 'onChatWallpapersClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onChatWallpapersClicked();
      }
    });
  }

  @Override public void unbind(T target) {  }
}
