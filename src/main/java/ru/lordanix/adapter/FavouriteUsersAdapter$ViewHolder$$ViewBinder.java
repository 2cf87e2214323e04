/*
 * Finds the five views of a favourite-user row by id, casts each to its field's type in
 * FavouriteUsersAdapter.ViewHolder, and nulls them on unbind. Every lookup is required, so the row
 * layout must hold all five ids or binding fails with the field named in the error.
 */
package ru.lordanix.adapter;

import android.view.View;

import butterknife.ButterKnife;

import ru.lordanix.R;

public class FavouriteUsersAdapter$ViewHolder$$ViewBinder<T extends FavouriteUsersAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.user_name, "field 'userName'");
        target.userName = finder.castView(view, R.id.user_name, "field 'userName'");
        view = finder.findRequiredView(source, R.id.user_status, "field 'userStatus'");
        target.userStatus = finder.castView(view, R.id.user_status, "field 'userStatus'");
        view = finder.findRequiredView(source, R.id.user_image, "field 'userImage'");
        target.userImage = finder.castView(view, R.id.user_image, "field 'userImage'");
        view = finder.findRequiredView(source, R.id.user_info, "field 'userInfo'");
        target.userInfo = finder.castView(view, R.id.user_info, "field 'userInfo'");
        view = finder.findRequiredView(source, R.id.delete_user_text, "field 'deleteText'");
        target.deleteText = finder.castView(view, R.id.delete_user_text, "field 'deleteText'");
    }

    /**
     * Clearing all five references lets the holder stop pointing at the row's views once unbound.
     */
    @Override
    public void unbind(T target) {
        target.userName = null;
        target.userStatus = null;
        target.userImage = null;
        target.userInfo = null;
        target.deleteText = null;
    }
}
