/*
 * Lets the user pick contacts from the cached user list. Single mode returns one user as the
 * activity result, and multiple mode collects several for a SelectMultipleContactsActivity host.
 * onCreate reads the mode flags or a message to forward. onCreateView sets up the nav bar and, in
 * multiple mode, a horizontal strip of chosen avatars, and onViewCreated fills a UsersAdapter from
 * UserCache. The search field filters that adapter, and item clicks either toggle selection in
 * both adapters or finish with the chosen user.
 */
package ru.lordanix.fragment.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ru.lordanix.R;
import ru.lordanix.activity.main.SelectMultipleContactsActivity;
import ru.lordanix.adapter.AbsGroupedAdapter;
import ru.lordanix.adapter.UsersAdapter;
import ru.lordanix.adapter.utils.CircleTransform;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.User;

public class SelectContactFragment extends AbsFragment implements AdapterView.OnItemClickListener {

    /**
     * These are argument keys; the message variant of newInstance sets only the message, so the
     * three flags then read as false.
     */
    private static final String PARAM_IS_MULTIPLE_SELECT = "is_multiple_select";
    private static final String PARAM_IS_SELECT_NOT_REGISTERED = "select_not_registered";
    private static final String PARAM_IS_FAVOURITES = "is_favourites";
    private static final String PARAM_MESSAGE = "message";

    @Bind(R.id.recycler_view_contacts)
    RecyclerView recyclerView;
    @Bind(R.id.search_edit)
    EditText edSearchText;
    @Bind(R.id.list_view)
    ListView listView;

    private UsersAdapter adapter;
    private SelectedUsersAdapter selectedUsersAdapter;
    private boolean isMultipleSelect;
    private boolean allowSelectNotRegistered;
    private ChatMessage message;

    private boolean isFavourites;

    public static SelectContactFragment newInstance(boolean isMultipleSelect, boolean allowSelectNotRegistered, boolean isFavourite) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(PARAM_IS_MULTIPLE_SELECT, isMultipleSelect);
        bundle.putBoolean(PARAM_IS_SELECT_NOT_REGISTERED, allowSelectNotRegistered);
        bundle.putBoolean(PARAM_IS_FAVOURITES, isFavourite);
        SelectContactFragment fragment = new SelectContactFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SelectContactFragment newInstance(ChatMessage message) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_MESSAGE, message);
        SelectContactFragment fragment = new SelectContactFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments every flag stays false and message stays null, which means single
        // selection of registered users only.
        if (bundle != null) {
            isMultipleSelect = bundle.getBoolean(PARAM_IS_MULTIPLE_SELECT, false);
            allowSelectNotRegistered = bundle.getBoolean(PARAM_IS_SELECT_NOT_REGISTERED, false);
            isFavourites = bundle.getBoolean(PARAM_IS_FAVOURITES, false);
            message = bundle.getParcelable(PARAM_MESSAGE);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        ButterKnife.bind(this, v);
        initNavBar(v);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        // Ready and the selected-avatars strip are set up only in multiple mode, so
        // selectedUsersAdapter stays null otherwise, and onItemClick touches it only when
        // isMultipleSelect is set.
        if (isMultipleSelect) {
            setNavBarCaption(R.string.fragment_select_contact_participants);
            setNavBarRightText(R.string.fragment_select_contact_ready);
            setNavBarRightTextEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setHasFixedSize(true);
            selectedUsersAdapter = new SelectedUsersAdapter(getActivity());
            recyclerView.setAdapter(selectedUsersAdapter);
        } else {
            setNavBarCaption(R.string.fragment_contacts_nav_bar);
        }

        edSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // adapter is created in onViewCreated, after this watcher is attached, so text
                // typed before then is not applied as a filter.
                if (listView != null && adapter != null) {
                    adapter.setFilter(s.toString());
                }
            }
        });

        return v;
    }

    @Override
    public void onStop() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edSearchText.getWindowToken(), 0);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is read from UserCache once per view creation and wired up here, after
        // onCreateView has bound listView.
        List<User> users = UserCache.getInstance().getUserList();
        adapter = new UsersAdapter(getActivity(), null, !allowSelectNotRegistered, false);
        adapter.setMultipleSelect(isMultipleSelect);
        adapter.setIsFavourites(isFavourites);
        adapter.updateData(users);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    @Override
    protected void onNavBarRightTextClicked() {
        // Only a SelectMultipleContactsActivity host receives the selection; any other host gets
        // no callback.
        FragmentActivity activity = getActivity();
        if (activity instanceof SelectMultipleContactsActivity) {
            ((SelectMultipleContactsActivity) activity).onUsersSelected(adapter.getSelectedUsers());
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
        // In single mode position 0 is handled as the user's own phone entry and only shows a
        // notice. Header rows are ignored in both modes.
        if (!isMultipleSelect && position == 0) {
            onMyPhoneClicked();
        } else if (adapter.getItemViewType(position) != AbsGroupedAdapter.CellViewType.VIEW_TYPE_HEADER.getValue()) {
            if (isMultipleSelect) {
                User user = adapter.getItem(position);
                // isAdded drives the add/remove branch below. For example, the first selected user
                // gives a count of 1, which adds its avatar, enables Ready and shows the strip;
                // deselecting it brings the count back to 0, which disables Ready and hides the
                // strip.
                boolean isAdded = adapter.setSelectedContact(user);
                int selectedCount = adapter.getSelectedContactCount();
                adapter.updateSelectedView(listView, position, isAdded);
                setNavBarRightTextEnabled(selectedCount != 0);

                if (isAdded) {
                    selectedUsersAdapter.addUser(user);
                } else {
                    selectedUsersAdapter.removeUser(user);
                }

                recyclerView.setVisibility(selectedCount == 0 ? View.GONE : View.VISIBLE);

            } else {
                User user = adapter.getItem(position);

                // Registered users, or any user when allowSelectNotRegistered is set, end the
                // activity with RESULT_OK and the user under "user", plus "message" when one was
                // passed in.
                if (user.isExist || allowSelectNotRegistered) {
                    Intent intent = new Intent();
                    intent.putExtra("user", user);
                    if (message != null) {
                        intent.putExtra("message", message);
                    }
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.fragment_select_contact_user_not_exists);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
            }
        }
    }

    /**
     * Feeds the horizontal strip of selected users' avatars, in the order they were selected.
     */
    public static class SelectedUsersAdapter extends RecyclerView.Adapter<SelectedUsersAdapter.ViewHolder> {

        private List<User> usersList = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;

        public SelectedUsersAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.fragment_contacts_selected_contact_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            User u = usersList.get(position);

            // The item layout's root is used directly as the ImageView, so that layout must have
            // an ImageView root or the cast throws.
            ImageView iv = (ImageView) holder.itemView;
            // An empty or null avatarId shows the default drawable; otherwise Picasso loads the
            // avatar, scales it to fit, center-crops it and applies a circle transform.
            if (TextUtils.isEmpty(u.avatarId)) {
                iv.setImageResource(R.drawable.fragment_chats_default_user_avatar);
            } else {
                Picasso.with(context)
                        .load("http://avatars.example/" + u.avatarId)
                        .fit()
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(iv);
            }
        }

        @Override
        public int getItemCount() {
            return usersList.size();
        }

        public void addUser(User u){
            usersList.add(u);
            // notifyDataSetChanged rebinds the whole strip after each change.
            notifyDataSetChanged();
        }

        public void removeUser(User u){
            // List.remove drops the first element equal to u, so this depends on User's equals,
            // and a user not in the list leaves it unchanged.
            usersList.remove(u);
            notifyDataSetChanged();
        }

        /**
         * Keeps no view references beyond itemView, which onBindViewHolder casts to ImageView.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

    }
}
