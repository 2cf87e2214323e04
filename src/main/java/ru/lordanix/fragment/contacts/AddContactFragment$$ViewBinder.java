/*
 * Connects the add-contact layout to an AddContactFragment. bind looks up the photo view and the
 * four text fields by resource id and casts each into the matching fragment field. It also
 * attaches a debounced click listener to the photo container, which calls onSelectImageClicked.
 * unbind clears the five view fields, so bind has to run again on a newly inflated layout before
 * they are used.
 */
package ru.lordanix.fragment.contacts;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class AddContactFragment$$ViewBinder<T extends AddContactFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws if the id is absent from the source. The quoted text only names
        // the field in that error.
        view = finder.findRequiredView(source, R.id.contact_image, "field 'ivContact'");
        target.ivContact = finder.castView(view, R.id.contact_image, "field 'ivContact'");
        view = finder.findRequiredView(source, R.id.user_name, "field 'edUserName'");
        target.edUserName = finder.castView(view, R.id.user_name, "field 'edUserName'");
        view = finder.findRequiredView(source, R.id.user_surname, "field 'edUserSurname'");
        target.edUserSurname = finder.castView(view, R.id.user_surname, "field 'edUserSurname'");
        view = finder.findRequiredView(source, R.id.user_company, "field 'edUserCompany'");
        target.edUserCompany = finder.castView(view, R.id.user_company, "field 'edUserCompany'");
        view = finder.findRequiredView(source, R.id.user_phone, "field 'edUserPhone'");
        target.edUserPhone = finder.castView(view, R.id.user_phone, "field 'edUserPhone'");
        view = finder.findRequiredView(source, R.id.select_image_container, "method 'onSelectImageClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onSelectImageClicked();
            }
        });
    }

    /**
     * Only the field references are cleared; the click listener stays attached to the container
     * view.
     */
    @Override public void unbind(T target) {
        target.ivContact = null;
        target.edUserName = null;
        target.edUserSurname = null;
        target.edUserCompany = null;
        target.edUserPhone = null;
    }
}
