/*
 * Lets the user edit a short status text and save it to the server, with a counter of characters
 * left out of 25. onCreateView loads the stored status from Prefs and registers the fragment as
 * the field's TextWatcher, so afterTextChanged keeps the Save button and the counter in step with
 * the text. Save sends the status through RestClient for the stored user's QuickBlox id. On
 * success it writes the status to Prefs and closes the screen. A non-cancellable progress dialog
 * covers the request, and both callbacks dismiss it first.
 */
package ru.lordanix.fragment.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.quickblox.users.model.QBUser;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.App;
import ru.lordanix.R;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.VerifyCodeResponse;
import ru.lordanix.utils.Prefs;

public class UserStatusFragment extends AbsFragment implements TextWatcher {

    // views
    @Bind(R.id.status) EditText edStatus;
    @Bind(R.id.text_counter) TextView tvCounter;

    // fields
    private ProgressDialog progressDialog;
    /**
     * Status read from Prefs when the view was built; afterTextChanged compares the current text
     * against it to decide whether Save is enabled.
     */
    private String oldStatus;

    public static UserStatusFragment newInstance() {
        return new UserStatusFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_status, container, false);
        ButterKnife.bind(this, v);

        // ----------- init navigation bar ------------
        initNavBar(v);
        setNavBarCaption(R.string.fragment_user_status_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        setNavBarRightText(R.string.fragment_user_status_nav_bar_save);
        // Save starts disabled and is turned on only by a text change that differs from oldStatus.
        setNavBarRightTextEnabled(false);

        // ------------- init views -----------------
        edStatus.addTextChangedListener(this);
        // The listener is added above, before setText, so loading a stored status runs
        // afterTextChanged and fills the counter: a 10-character status shows 15, and Save stays
        // off because the text equals oldStatus.
        oldStatus = Prefs.with(getActivity()).getString(Prefs.USER_STATUS);
        if (!TextUtils.isEmpty(oldStatus)) {
            edStatus.setText(oldStatus);
        } else {
            // With no stored status, setText is skipped and no text change fires, so the counter
            // is set directly to the full 25.
            tvCounter.setText(String.valueOf(25));
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard opened for edStatus, using its window token, when the fragment
        // pauses.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edStatus.getWindowToken(), 0);
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    @Override
    protected void onNavBarRightTextClicked() {
        updateUserStatus();
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Expects a dialog created by showProgressDialog; the field is nulled after dismissing.
     */
    private void hideProgressDialog() {
        progressDialog.dismiss();
        progressDialog = null;
    }

    private void updateUserStatus() {
        showProgressDialog();

        QBUser user = Prefs.with(getActivity(), false).getUser();
        int quickBloxId = user.getId();

        // Captured as final so the callback below saves exactly the text that was sent.
        final String status = edStatus.getText().length() == 0 ? "" : edStatus.getText().toString();

        RestClient.getApiService().updateUser(null, quickBloxId, null, null, status, new Callback<VerifyCodeResponse>() {
            @Override
            public void success(VerifyCodeResponse verifyCodeResponse, Response response) {
                hideProgressDialog();
                // Uses the application context rather than getActivity(), so the status is stored
                // even when the fragment is already finished; the isFinished check comes only
                // after saving.
                Prefs prefs = Prefs.with(App.getContext(), true);
                prefs.save(Prefs.USER_STATUS, status);
                prefs.apply();
                // When the fragment is finished, the toast and finish() are skipped because they
                // need the activity.
                if (isFinished()) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.fragment_user_status_updated, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressDialog();
                Response response = error.getResponse();
                // A 401 response shows no toast. Any other failure shows a server error, but only
                // while the fragment still has an activity.
                if (response != null && response.getStatus() == 401) {
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Save is enabled whenever the text differs from oldStatus, so typing the original text
        // back disables it again.
        setNavBarRightTextEnabled(!s.toString().equals(oldStatus));
        // Characters left out of 25: for example, 7 characters show 18. The subtraction is not
        // clamped at zero.
        tvCounter.setText(String.valueOf(25 - s.length()));
    }

}
