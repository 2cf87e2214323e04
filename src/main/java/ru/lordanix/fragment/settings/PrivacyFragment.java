/*
 * Shows and edits three privacy settings (logged-in, photo and status), each stored in preferences
 * as an index into the choices all, my contacts and no one. A row tap builds a single-choice
 * dialog through buildDialog. Picking a different value saves it locally at once, then
 * updatePrivacy sends all three current values to the server behind a non-cancelable progress
 * dialog. On success the labels are refreshed from preferences, and on failure the changed setting
 * is written back to its previous value.
 */
package ru.lordanix.fragment.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.R;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.VerifyCodeResponse;
import ru.lordanix.utils.Prefs;

public class PrivacyFragment extends AbsFragment {

    private ProgressDialog progressDialog;

    public static PrivacyFragment newInstance() {
        return new PrivacyFragment();
    }

    public PrivacyFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy, container, false);
        ButterKnife.bind(this, view);
        initNavBar(view);
        setNavBarCaption(R.string.fragment_privacy_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        // Labels are filled from preferences once here and again only after a successful server
        // update.
        updateView(view);
        return view;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    @OnClick(R.id.logged_in_container)
    public void onLoggedInClicked() {
        AlertDialog.Builder builder = buildDialog(Prefs.PRIVACY_LOGGED_IN, R.string.fragment_privacy_logged_in_text);
        builder.show();
    }

    @OnClick(R.id.status_container)
    public void onStatusClicked() {
        AlertDialog.Builder builder = buildDialog(Prefs.PRIVACY_STATUS, R.string.fragment_privacy_status_text);
        builder.show();
    }

    @OnClick(R.id.photo_container)
    public void onPhotoClicked() {
        AlertDialog.Builder builder = buildDialog(Prefs.PRIVACY_PHOTO, R.string.fragment_privacy_photo_text);
        builder.show();
    }

    /**
     * Each label takes its text from the stored index through getResourceForSetting, so it shows
     * the value currently in preferences.
     */
    private void updateView(@NonNull View view) {
        TextView loggedIn = ButterKnife.findById(view, R.id.logged_in);
        TextView photo = ButterKnife.findById(view, R.id.photo);
        TextView status = ButterKnife.findById(view, R.id.status);
        Prefs prefs = Prefs.with(getActivity());
        loggedIn.setText(getResourceForSetting(prefs.getInt(Prefs.PRIVACY_LOGGED_IN)));
        photo.setText(getResourceForSetting(prefs.getInt(Prefs.PRIVACY_PHOTO)));
        status.setText(getResourceForSetting(prefs.getInt(Prefs.PRIVACY_STATUS)));
    }

    /**
     * Maps a stored index to its label: 1 gives my contacts, 2 gives no one, and every other
     * value, such as 0 or 5, falls back to all.
     */
    @StringRes
    public int getResourceForSetting(int value) {
        int resId = R.string.fragment_privacy_all;
        switch (value) {
            case 1:
                resId = R.string.fragment_privacy_my_contacts;
                break;
            case 2:
                resId = R.string.fragment_privacy_no_one;
                break;
            default:
                break;
        }
        return resId;
    }

    private void showProgressDialog() {
        // A new dialog is stored in the field each time, and hideProgressDialog dismisses
        // whichever one the field holds.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // The field is cleared after dismissal, so a second call without a show in between would
        // hit a null field.
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * The choice order all, my contacts, no one matches the stored values 0, 1, 2, so the tapped
     * index is saved as the value. For example, if the setting is 1, my contacts starts checked,
     * and tapping no one saves 2.
     */
    private AlertDialog.Builder buildDialog(final String prefsSetting, @StringRes int caption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final int oldValue = Prefs.with(getActivity()).getInt(prefsSetting);
        String[] list = {getResources().getString(R.string.fragment_privacy_all),
                getResources().getString(R.string.fragment_privacy_my_contacts),
                getResources().getString(R.string.fragment_privacy_no_one)};
        builder.setSingleChoiceItems(list, oldValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Tapping the already-checked choice only closes the dialog, with no save and no
                // request.
                if(oldValue != which) {
                    Prefs prefs = Prefs.with(getActivity(), true);
                    prefs.save(prefsSetting, which);
                    prefs.apply();
                    // The new value is saved before this call because updatePrivacy reads all
                    // three settings back from preferences to build the request.
                    updatePrivacy(prefsSetting, oldValue);
                }
            }
        });
        builder.setTitle(caption);
        builder.setNegativeButton(R.string.fragment_privacy_cancel, null);
        return builder;
    }

    private void updatePrivacy(final String prefsSetting, final int oldValue) {
        showProgressDialog();
        Prefs prefs = Prefs.with(getActivity());
        // The request always carries all three settings, including the two that did not change.
        RestClient.getApiService().updateUserPrivacy(
                prefs.getInt(Prefs.PRIVACY_LOGGED_IN),
                prefs.getInt(Prefs.PRIVACY_PHOTO),
                prefs.getInt(Prefs.PRIVACY_STATUS),
                new Callback<VerifyCodeResponse>() {
                    @Override
                    public void success(VerifyCodeResponse verifyCodeResponse, Response response) {
                        // The progress dialog is closed first on both outcomes, because it cannot
                        // be cancelled by the user.
                        hideProgressDialog();
                        Toast.makeText(getActivity(), R.string.fragment_settings_user_updated, Toast.LENGTH_SHORT).show();
                        // getView returns null once the fragment's view is gone, so the refresh is
                        // skipped then.
                        View view = getView();
                        if(view != null) {
                            updateView(view);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressDialog();
                        // the server kept the old value
                        Prefs prefs = Prefs.with(getActivity(), true);
                        // Only the setting changed in this dialog is restored, using the value
                        // captured when the dialog was built.
                        prefs.save(prefsSetting, oldValue);
                        prefs.apply();
                        Response r = error.getResponse();
                        // 401 responses get no error toast here
                        if(r == null || r.getStatus() != 401) {
                            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
