/*
 * Binds the pack cell's ImageView field through ButterKnife and nulls it on unbind. It uses the
 * same id as the animation cell because both adapters inflate one cell layout.
 */
package ru.lordanix.view;

import android.view.View;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class KeyboardPopupOverlay$PacksAdapter$ViewHolder$$ViewBinder<T extends KeyboardPopupOverlay.PacksAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.anim_pack, "field 'iv'");
    target.iv = finder.castView(view, R.id.anim_pack, "field 'iv'");
  }

  @Override public void unbind(T target) {
    target.iv = null;
  }
}
