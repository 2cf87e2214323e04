/*
 * Attaches NewGroupChatFragment's topic field, group image and placeholder text by looking each
 * required view up by id in source and casting it into the target's field. It also routes clicks
 * on the image container to onGroupImageClicked. unbind clears the same three fields so the target
 * no longer holds the views.
 */
package ru.lordanix.fragment.contacts;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class NewGroupChatFragment$$ViewBinder<T extends NewGroupChatFragment> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.topic, "field 'edTopic'");
    target.edTopic = finder.castView(view, R.id.topic, "field 'edTopic'");
    view = finder.findRequiredView(source, R.id.group_image, "field 'groupImage'");
    target.groupImage = finder.castView(view, R.id.group_image, "field 'groupImage'");
    view = finder.findRequiredView(source, R.id.group_image_placeholder, "field 'groupImageText'");
    target.groupImageText = finder.castView(view, R.id.group_image_placeholder, "field 'groupImageText'");
    view = finder.findRequiredView(source, R.id.select_image_container, "method 'onGroupImageClicked'");
    // The debouncing listener ignores repeat clicks that arrive in quick succession, so rapid taps
    // do not open several picture-source dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onGroupImageClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.edTopic = null;
    target.groupImage = null;
    target.groupImageText = null;
  }
}
