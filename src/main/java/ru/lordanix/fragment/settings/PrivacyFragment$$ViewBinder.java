/*
 * Connects the three privacy rows of the layout to PrivacyFragment: logged_in_container to
 * onLoggedInClicked, photo_container to onPhotoClicked and status_container to onStatusClicked.
 * Each goes through a debouncing listener, so a rapid second tap is dropped. One view variable is
 * reused for each lookup, and unbind is empty because the fragment holds no bound view fields.
 */
package ru.lordanix.fragment.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

// Generated code from Butter Knife. Do not modify!
public class PrivacyFragment$$ViewBinder<T extends ru.lordanix.fragment.settings.PrivacyFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the view is missing from the layout, and the string names the
    // handler in that error.
    view = finder.findRequiredView(source, R.id.logged_in_container, "method 'onLoggedInClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onLoggedInClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.photo_container, "method 'onPhotoClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onPhotoClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.status_container, "method 'onStatusClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onStatusClicked();
      }
    });
  }

  @Override public void unbind(T target) {  }
}
