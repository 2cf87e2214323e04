/*
 * Binds the overlay's two RecyclerView fields to their views in the inflated layout through
 * ButterKnife: the animation grid and the pack strip. Unbind clears both fields.
 */
package ru.lordanix.view;

import android.view.View;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class KeyboardPopupOverlay$$ViewBinder<T extends KeyboardPopupOverlay> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required view that is absent makes the finder fail with an error that names this field.
    view = finder.findRequiredView(source, R.id.recycler_view_anims, "field 'animations'");
    target.animations = finder.castView(view, R.id.recycler_view_anims, "field 'animations'");
    view = finder.findRequiredView(source, R.id.recycler_view_packs, "field 'packs'");
    target.packs = finder.castView(view, R.id.recycler_view_packs, "field 'packs'");
  }

  @Override public void unbind(T target) {
    target.animations = null;
    target.packs = null;
  }
}
