/*
 * Wires ShopFragment's list view, its three category tab containers and their labels to the
 * layout, and routes a click on each container to onNewClicked, onFreeClicked or onTopClicked. The
 * order of both lists is new, free, top. That order matches the category indexes 0, 1 and 2 that
 * ShopFragment uses with topContainers and topTexts, so reordering the ids here would style the
 * wrong tab.
 */
package ru.lordanix.fragment.shop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class ShopFragment$$ViewBinder<T extends ru.lordanix.fragment.shop.ShopFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    view = finder.findRequiredView(source, R.id.new_container, "method 'onNewClicked'");
    // DebouncingOnClickListener drops further clicks until the current one has been handled, so a
    // rapid double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNewClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.free_container, "method 'onFreeClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFreeClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.top_container, "method 'onTopClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTopClicked();
      }
    });
    // The same three containers are looked up again to fill the list; their position in it is the
    // category index.
    target.topContainers = ButterKnife.Finder.listOf(
          (ViewGroup) finder.findRequiredView(source, R.id.new_container, "field 'topContainers'"), 
          (ViewGroup) finder.findRequiredView(source, R.id.free_container, "field 'topContainers'"), 
          (ViewGroup) finder.findRequiredView(source, R.id.top_container, "field 'topContainers'"));
    target.topTexts = ButterKnife.Finder.listOf(
          (TextView) finder.findRequiredView(source, R.id.new_text, "field 'topTexts'"), 
          (TextView) finder.findRequiredView(source, R.id.free_text, "field 'topTexts'"), 
          (TextView) finder.findRequiredView(source, R.id.top_text, "field 'topTexts'"));
  }

  @Override
  public void unbind(T target) {
    target.listView = null;
    // Clears the lists as well as the list view, so no view of the unbound layout stays
    // referenced.
    target.topContainers = null;
    target.topTexts = null;
  }
}
