/*
 * Connects the contact-details layout to a ContactDetailsFragment. bind looks up seven required
 * views by id in the source, keeps the clear-chat text view in the fragment's field, and gives
 * each view a DebouncingOnClickListener that calls the matching no-argument handler on the
 * fragment. unbind clears only the stored field and leaves the listeners on the views.
 */
package ru.lordanix.fragment.contacts;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class ContactDetailsFragment$$ViewBinder<T extends ContactDetailsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing from the layout, and the description string
    // names the field and method that needed it, so the error says what to look for.
    view = finder.findRequiredView(source, R.id.clear_chat, "field 'tvClearChat' and method 'onClearChatClicked'");
    // One lookup serves both the field and the clear-chat handler.
    target.tvClearChat = finder.castView(view, R.id.clear_chat, "field 'tvClearChat'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClearChatClicked();
      }
    });
    // The views from here on are wired to handlers only and never stored, so the same local
    // variable is reused for each.
    view = finder.findRequiredView(source, R.id.send_message, "method 'onSendMessageClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSendMessageClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.user_media_files_container, "method 'onUserMediaClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUserMediaClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.add_contact, "method 'onAddContactClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAddContactClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.invite_user, "method 'onInviteUserClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onInviteUserClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.icon_phone, "method 'onPhoneIconClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPhoneIconClicked();
      }
    });
    // The chat icon gets its own listener, but the fragment's handler just delegates to
    // send-message.
    view = finder.findRequiredView(source, R.id.icon_chat, "method 'onChatIconClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onChatIconClicked();
      }
    });
  }

  /**
   * Only tvClearChat is nulled because it is the only field bind assigns.
   */
  @Override public void unbind(T target) {
    target.tvClearChat = null;
  }
}
