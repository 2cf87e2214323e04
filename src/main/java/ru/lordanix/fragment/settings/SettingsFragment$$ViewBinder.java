/*
 * Connects the settings screen's clickable rows to their handler methods on a SettingsFragment.
 * bind looks up eight views by id in the inflated layout and gives each one a debouncing click
 * listener that calls one no-argument method on the target. The avatar and name field are not
 * bound here; the fragment finds those itself.
 */
package ru.lordanix.fragment.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class SettingsFragment$$ViewBinder<T extends SettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error that includes this description string when the id is
    // missing from the layout, so each of these ids must exist in the view passed as source.
    view = finder.findRequiredView(source, R.id.status_container, "method 'onStatusClicked'");
    // DebouncingOnClickListener ignores clicks that arrive before the previous one has been
    // released on a later main-thread pass, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStatusClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.about_label, "method 'onAboutClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAboutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.tell_friend_label, "method 'onTellFriendClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTellFriendClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.write_to_lordanix_label, "method 'onWriteToLordanixClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onWriteToLordanixClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.stats_label, "method 'onStatsClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStatsClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.privacy_label, "method 'onPrivacyClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPrivacyClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.chat_settings_label, "method 'onChatSettingsClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onChatSettingsClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.clear_all_chats, "method 'onClearAllChatsClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClearAllChatsClicked();
      }
    });
  }

  /**
   * Left empty because bind only installs listeners and assigns no fields on the target, so there
   * is nothing to clear.
   */
  @Override public void unbind(T target) {
  }
}
