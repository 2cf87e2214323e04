/*
 * Binds the grid view from the contact media layout to ContactMediaFragment.gridView when bind
 * runs. unbind clears that field, so the fragment drops its reference to the view.
 */
package ru.lordanix.fragment.contacts;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class ContactMediaFragment$$ViewBinder<T extends ru.lordanix.fragment.contacts.ContactMediaFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grid_view, "field 'gridView'");
    target.gridView = finder.castView(view, R.id.grid_view, "field 'gridView'");
  }

  @Override public void unbind(T target) {
    target.gridView = null;
  }
}
