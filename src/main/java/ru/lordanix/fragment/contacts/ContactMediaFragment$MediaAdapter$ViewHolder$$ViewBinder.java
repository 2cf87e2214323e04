/*
 * Looks up the four views of one media grid cell and stores each on a MediaAdapter.ViewHolder;
 * unbind sets all four back to null. findRequiredView fails when an id is missing from the
 * inflated row, and castView checks the view against the field's type. videoOverlay is assigned
 * without a cast because its field is a plain View.
 */
package ru.lordanix.fragment.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class ContactMediaFragment$MediaAdapter$ViewHolder$$ViewBinder<T extends ru.lordanix.fragment.contacts.ContactMediaFragment.MediaAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = finder.castView(view, R.id.image, "field 'image'");
    view = finder.findRequiredView(source, R.id.video_overlay, "field 'videoOverlay'");
    target.videoOverlay = view;
    view = finder.findRequiredView(source, R.id.play_button, "field 'playButton'");
    target.playButton = finder.castView(view, R.id.play_button, "field 'playButton'");
    view = finder.findRequiredView(source, R.id.progress_text, "field 'progressText'");
    target.progressText = finder.castView(view, R.id.progress_text, "field 'progressText'");
  }

  @Override public void unbind(T target) {
    target.image = null;
    target.videoOverlay = null;
    target.playButton = null;
    target.progressText = null;
  }
}
