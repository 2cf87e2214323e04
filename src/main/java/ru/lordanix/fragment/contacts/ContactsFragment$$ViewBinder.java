/*
 * Fetches the list view, search field and cancel label from the contacts layout and assigns each
 * to its ContactsFragment field. It also sets a click listener on the cancel label that calls
 * onSearchCancelClicked. unbind only clears the three fields.
 */
package ru.lordanix.fragment.contacts;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class ContactsFragment$$ViewBinder<T extends ru.lordanix.fragment.contacts.ContactsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    view = finder.findRequiredView(source, R.id.search_edit, "field 'edSearchText'");
    target.edSearchText = finder.castView(view, R.id.search_edit, "field 'edSearchText'");
    view = finder.findRequiredView(source, R.id.search_cancel, "field 'tvSearchCancel' and method 'onSearchCancelClicked'");
    target.tvSearchCancel = finder.castView(view, R.id.search_cancel, "field 'tvSearchCancel'");
    // ButterKnife's debouncing listener ignores repeat clicks that arrive before it re-enables
    // itself, so a quick double tap reaches onSearchCancelClicked once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSearchCancelClicked();
        }
      });
  }

  @Override public void unbind(T target) {
    target.listView = null;
    target.edSearchText = null;
    target.tvSearchCancel = null;
  }
}
