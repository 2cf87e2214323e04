/*
 * Binds the fragment's listView field to the required list view in the source layout, and clears
 * the field on unbind so no detached view is kept.
 */
package ru.lordanix.fragment.favourites;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class FavoritesFragment$$ViewBinder<T extends FavoritesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
