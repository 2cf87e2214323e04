/*
 * Fills the three view fields of a participant row holder from its row view. bind finds each
 * required view by id and casts it to the field's type. unbind nulls the same fields, so the
 * holder no longer refers to the views. ViewHolder.from calls bind once for each newly inflated
 * row.
 */
package ru.lordanix.fragment.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class GroupChatDetailsFragment$UsersAdapter$ViewHolder$$ViewBinder<T extends ru.lordanix.fragment.chat.GroupChatDetailsFragment.UsersAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_image, "field 'userImage'");
    // castView fails if the view found under this id is not the field's type.
    target.userImage = finder.castView(view, R.id.user_image, "field 'userImage'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'userName'");
    target.userName = finder.castView(view, R.id.user_name, "field 'userName'");
    view = finder.findRequiredView(source, R.id.user_status, "field 'userStatus'");
    target.userStatus = finder.castView(view, R.id.user_status, "field 'userStatus'");
  }

  @Override public void unbind(T target) {
    target.userImage = null;
    target.userName = null;
    target.userStatus = null;
  }
}
