/*
 * Wires MainActivity to the views of its inflated layout. bind looks up the pager, the
 * unread-message badge and the tab-bar stripes and icons, stores them in the activity's fields,
 * and routes clicks on the four tab-bar containers to onTabBarContainerClicked; unbind clears
 * those fields again. bind needs the layout to be set already, which is why MainActivity calls it
 * right after setContentView.
 */
package ru.lordanix.activity.main;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class MainActivity$$ViewBinder<T extends ru.lordanix.activity.main.MainActivity> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each required lookup fails with the given description when the id is absent from the layout,
    // so a renamed view shows up as an error at bind time rather than as a later null field.
    view = finder.findRequiredView(source, R.id.view_pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.view_pager, "field 'pager'");
    view = finder.findRequiredView(source, R.id.unread_messages, "field 'unreadMessagesCount'");
    target.unreadMessagesCount = finder.castView(view, R.id.unread_messages, "field 'unreadMessagesCount'");
    view = finder.findRequiredView(source, R.id.tab_bar_container_favorites, "method 'onTabBarContainerClicked'");
    // Each container gets its own listener, but all of them forward to one handler that tells tabs
    // apart by the clicked view's id; the debouncing base class drops rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabBarContainerClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tab_bar_container_contacts, "method 'onTabBarContainerClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabBarContainerClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tab_bar_container_chat, "method 'onTabBarContainerClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabBarContainerClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tab_bar_container_settings, "method 'onTabBarContainerClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabBarContainerClicked(p0);
      }
    });
    // Array order is chat, favorites, contacts, settings, and it must match tabBarContainerIds and
    // the pager's page positions, because all three are indexed by the same tab index.
    target.tabBarStripes = finder.arrayOf(
        finder.findRequiredView(source, R.id.tab_bar_stripe_chat, "field 'tabBarStripes'"), 
        finder.findRequiredView(source, R.id.tab_bar_stripe_favorites, "field 'tabBarStripes'"), 
        finder.findRequiredView(source, R.id.tab_bar_stripe_contacts, "field 'tabBarStripes'"), 
        finder.findRequiredView(source, R.id.tab_bar_stripe_settings, "field 'tabBarStripes'"));
    target.tabBarImages = finder.arrayOf(
        finder.findRequiredView(source, R.id.tab_bar_icon_chat, "field 'tabBarImages'"), 
        finder.findRequiredView(source, R.id.tab_bar_icon_favorites, "field 'tabBarImages'"), 
        finder.findRequiredView(source, R.id.tab_bar_icon_contacts, "field 'tabBarImages'"), 
        finder.findRequiredView(source, R.id.tab_bar_icon_settings, "field 'tabBarImages'"));
  }

  @Override
  public void unbind(T target) {
    // Only the fields are cleared; the click listeners stay attached to the views.
    target.pager = null;
    target.unreadMessagesCount = null;
    target.tabBarStripes = null;
    target.tabBarImages = null;
  }
}
