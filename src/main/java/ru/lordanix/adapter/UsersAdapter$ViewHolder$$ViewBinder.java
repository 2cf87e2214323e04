/*
 * Fills the six view fields of a UsersAdapter.ViewHolder from an inflated layout, and clears them
 * again. bind looks up each id with findOptionalView, so an id missing from the layout gives null
 * instead of an error. castView then converts the found view to the field's type, while the
 * divider is stored as a plain View with no cast. unbind sets every field back to null so the
 * holder no longer references the views.
 */
package ru.lordanix.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class UsersAdapter$ViewHolder$$ViewBinder<T extends ru.lordanix.adapter.UsersAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.header_text, null);
    target.title = finder.castView(view, R.id.header_text, "field 'title'");
    view = finder.findOptionalView(source, R.id.user_name, null);
    target.userName = finder.castView(view, R.id.user_name, "field 'userName'");
    view = finder.findOptionalView(source, R.id.user_status, null);
    target.userStatus = finder.castView(view, R.id.user_status, "field 'userStatus'");
    view = finder.findOptionalView(source, R.id.user_image, null);
    target.userImage = finder.castView(view, R.id.user_image, "field 'userImage'");
    view = finder.findOptionalView(source, R.id.contact_selector, null);
    target.selector = finder.castView(view, R.id.contact_selector, "field 'selector'");
    view = finder.findOptionalView(source, R.id.divider, null);
    target.divider = view;
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.userName = null;
    target.userStatus = null;
    target.userImage = null;
    target.selector = null;
    target.divider = null;
  }
}
