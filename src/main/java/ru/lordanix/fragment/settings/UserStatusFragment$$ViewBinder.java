/*
 * Binds UserStatusFragment's edStatus and tvCounter to the views with ids status and text_counter
 * in the given source, and clears both on unbind; findRequiredView throws if an id is missing,
 * naming the field in its message.
 */
package ru.lordanix.fragment.settings;

import android.view.View;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class UserStatusFragment$$ViewBinder<T extends ru.lordanix.fragment.settings.UserStatusFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.status, "field 'edStatus'");
    target.edStatus = finder.castView(view, R.id.status, "field 'edStatus'");
    view = finder.findRequiredView(source, R.id.text_counter, "field 'tvCounter'");
    target.tvCounter = finder.castView(view, R.id.text_counter, "field 'tvCounter'");
  }

  @Override
  public void unbind(T target) {
    // Drops both references so the fragment no longer holds views from the layout it was bound to.
    target.edStatus = null;
    target.tvCounter = null;
  }
}
