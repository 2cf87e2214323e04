/*
 * Binds SelectContactFragment's list view, search field and selected-contacts recycler view by id
 * from source, and each lookup throws if its view is missing. unbind nulls the same three fields
 * so they do not outlive the view.
 */
package ru.lordanix.fragment.contacts;

import android.view.View;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class SelectContactFragment$$ViewBinder<T extends SelectContactFragment> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    view = finder.findRequiredView(source, R.id.search_edit, "field 'edSearchText'");
    target.edSearchText = finder.castView(view, R.id.search_edit, "field 'edSearchText'");
    view = finder.findRequiredView(source, R.id.recycler_view_contacts, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view_contacts, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
    target.edSearchText = null;
    target.recyclerView = null;
  }
}
