/*
 * Shows the cached users in a searchable list, with a nav bar button that opens the add contact
 * screen. onCreateView inflates the view and attaches the search text watcher and focus listener.
 * onViewCreated then builds the adapter from UserCache and hooks item clicks. Typing filters the
 * adapter, and onContactsSynced reloads it from the cache. Tapping the first row shows a note
 * about the user's own phone, headers ignore taps, and any other row opens that contact's details.
 */
package ru.lordanix.fragment.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import ru.lordanix.R;
import ru.lordanix.activity.main.AddContactActivity;
import ru.lordanix.activity.main.ContactDetailsActivity;
import ru.lordanix.adapter.AbsGroupedAdapter;
import ru.lordanix.adapter.UsersAdapter;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.AbsContactsFragment;
import ru.lordanix.model.User;

public class ContactsFragment extends AbsContactsFragment implements AdapterView.OnItemClickListener {

    @Bind(R.id.list_view)
    ListView listView;

    @Bind(R.id.search_edit)
    EditText edSearchText;

    @Bind(R.id.search_cancel)
    TextView tvSearchCancel;

    private UsersAdapter adapter;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        ButterKnife.bind(this, view);

        initNavBar(view);
        setNavBarCaption(R.string.fragment_contacts_nav_bar);
        setNavBarRightButtonIcon(R.drawable.nav_bar_icon_plus);

        edSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text aligns to the start while the field has content and centres again once it
                // is empty, for example after cancel clears it.
                if (s.length() > 0) {
                    edSearchText.setGravity(Gravity.START);
                } else {
                    edSearchText.setGravity(Gravity.CENTER_HORIZONTAL);
                }

                // The adapter is created only in onViewCreated, after this watcher is attached, so
                // earlier text changes are skipped rather than filtering a null adapter.
                if ((null != listView) && (null != adapter)) {
                    adapter.setFilter(s.toString());
                }
            }
        });

        edSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus shows the cancel label; losing focus leaves it shown, and
                // only onSearchCancelClicked hides it.
                if (hasFocus) {
                    tvSearchCancel.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    @Override
    protected void onContactsSynced() {
        // A sync that finishes before the adapter exists, or after the view is unbound, updates
        // nothing. onViewCreated reads the current cache when it builds the adapter.
        if ((null != listView) && (null != adapter)) {
            List<User> users = UserCache.getInstance().getUserList();
            adapter.updateData(users);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<User> users = UserCache.getInstance().getUserList();

        adapter = new UsersAdapter(getActivity(), null, false, true);
        adapter.updateData(users);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onNavBarRightButtonClick() {
        AddContactActivity.startActivity(getActivity());
    }

    @OnClick(R.id.search_cancel)
    public void onSearchCancelClicked() {
        View view = getView();

        if (view != null) {
            // Clearing the text fires afterTextChanged, which resets the filter to an empty string
            // and re-centres the field.
            edSearchText.setText("");

            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(edSearchText.getWindowToken(), 0);

            // Moving focus to the search box container takes it off the field. The focus listener
            // ignores that loss, so the label is hidden explicitly below.
            View parent = ButterKnife.findById(view, R.id.search_box_container);
            parent.requestFocus();

            tvSearchCancel.setVisibility(View.GONE);
        }
    }

    protected void onMyPhoneClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.fragment_contacts_this_is_your_phone);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is handled as the user's own phone. Other rows are checked against the header view
        // type, so section headers ignore taps.
        if (position == 0) {
            onMyPhoneClicked();
        } else {
            if (adapter.getItemViewType(position) != AbsGroupedAdapter.CellViewType.VIEW_TYPE_HEADER.getValue()) {
                User user = (User) adapter.getItem(position);
                ContactDetailsActivity.startActivity(getActivity(), user);
            }
        }
    }
}
