/*
 * Fills the five view fields of ShopFragment.AnimationPacksAdapter.ViewHolder from one list row
 * and nulls them on unbind. Each id must be present in the row view, or findRequiredView throws
 * with the field name in its message.
 */
package ru.lordanix.fragment.shop;

import android.view.View;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class ShopFragment$AnimationPacksAdapter$ViewHolder$$ViewBinder<T extends ru.lordanix.fragment.shop.ShopFragment.AnimationPacksAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pack_image, "field 'packImage'");
    // castView casts to the field's declared type, so the layout must use an ImageView or TextView
    // matching each field.
    target.packImage = finder.castView(view, R.id.pack_image, "field 'packImage'");
    view = finder.findRequiredView(source, R.id.pack_name, "field 'packName'");
    target.packName = finder.castView(view, R.id.pack_name, "field 'packName'");
    view = finder.findRequiredView(source, R.id.pack_status, "field 'packStatus'");
    target.packStatus = finder.castView(view, R.id.pack_status, "field 'packStatus'");
    view = finder.findRequiredView(source, R.id.update_label, "field 'updateLabel'");
    target.updateLabel = finder.castView(view, R.id.update_label, "field 'updateLabel'");
    view = finder.findRequiredView(source, R.id.corner_image, "field 'cornerImage'");
    target.cornerImage = finder.castView(view, R.id.corner_image, "field 'cornerImage'");
  }

  @Override
  public void unbind(T target) {
    // Only the holder's references are cleared; the row view keeps its tag pointing at the holder.
    target.packImage = null;
    target.packName = null;
    target.packStatus = null;
    target.updateLabel = null;
    target.cornerImage = null;
  }
}
