/*
 * A screen where the user enters a contact's name, surname, company and phone, with an optional
 * square-cropped photo. On save it writes the contact to the device and to UserCache, then starts
 * ContactsSyncService. If a User arrives in the arguments, its phone is shown read-only, and on
 * save the cached user is updated and passed back to the calling activity. The photo goes through
 * choosePhotoSource, then a camera or gallery request, then a square crop, then onActivityResult,
 * then LoadPicturePreviewTask and finally showPreviewBitmap. isImageSet records a successful
 * preview and is kept across recreation through the saved state.
 */
package ru.lordanix.fragment.contacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;

import ru.lordanix.R;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.fragment.ChoosePictureSourceFragment;
import ru.lordanix.model.User;
import ru.lordanix.service.ContactsSyncService;
import ru.lordanix.utils.ContactUtils;
import ru.lordanix.utils.StorageUtils;
import ru.lordanix.utils.tasks.AbsLoadPicturePreviewTask;

public class AddContactFragment extends AbsFragment implements TextWatcher {

    /**
     * The same key serves for the arguments bundle and for the extra in the result intent.
     */
    private static final String PARAM_USER = "user";
    private static final String PARAM_IS_IMAGE_SET = "is_image_set";

    /**
     * onActivityResult uses these codes to tell the results apart. A crop request follows a
     * successful take or choose.
     */
    private static final int REQUEST_TAKE_PHOTO = 103;
    private static final int REQUEST_CHOOSE_PHOTO = 104;
    private static final int REQUEST_CROP = 105;

    /**
     * Null when a brand-new contact is being added, until a save creates one.
     */
    private User user;

    /**
     * Fixed paths in app storage. The camera writes the full photo to the first and the cropper
     * writes the square result to the second.
     */
    private String defaultImageFileName;
    private String defaultCropImageFileName;

    /**
     * Set to true only when a preview bitmap loads. It decides whether the crop file path is
     * passed to createContact.
     */
    private boolean isImageSet;

    private ProgressDialog progressDialog;

    @Bind(R.id.contact_image)
    ImageView ivContact;
    @Bind(R.id.user_name)
    EditText edUserName;
    @Bind(R.id.user_surname)
    EditText edUserSurname;
    @Bind(R.id.user_company)
    EditText edUserCompany;
    @Bind(R.id.user_phone)
    EditText edUserPhone;

    /**
     * With a null user no arguments are set, so onCreate leaves user null.
     */
    public static AddContactFragment newInstance(@Nullable User user) {
        AddContactFragment result = new AddContactFragment();
        if (user != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(PARAM_USER, user);
            result.setArguments(bundle);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both files are created here if missing, before any capture or crop can target them.
        defaultImageFileName = getImageFileName();
        defaultCropImageFileName = getCropImageFileName();
        Bundle bundle = getArguments();
        if (bundle != null) {
            user = bundle.getParcelable(PARAM_USER);
        }
        // Only the flag is restored; onCreateView reloads the bitmap itself from the crop file.
        if (savedInstanceState != null) {
            isImageSet = savedInstanceState.getBoolean(PARAM_IS_IMAGE_SET);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_contact, container, false);
        ButterKnife.bind(this, view);
        initNavBar(view);
        setNavBarCaption(R.string.fragment_add_contact_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        setNavBarRightText(R.string.fragment_add_contact_ready);
        // Stays disabled until afterTextChanged sees a phone plus a name or surname.
        setNavBarRightTextEnabled(false);
        edUserName.addTextChangedListener(this);
        edUserSurname.addTextChangedListener(this);
        edUserPhone.addTextChangedListener(this);
        // The watcher is already attached, so this setText runs afterTextChanged and re-evaluates
        // the Ready button.
        if (user != null) {
            edUserPhone.setText(user.phoneNumber);
            edUserPhone.setEnabled(false);
        }
        if (isImageSet) {
            loadPreview();
        }
        return view;
    }

    @Override
    public void onStop() {
        // Hides the soft keyboard when an EditText still has focus as the screen stops.
        FragmentActivity activity = getActivity();
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null && focusedView instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_IS_IMAGE_SET, isImageSet);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // EXTRA_OUTPUT made the camera write into defaultImageFileName, so the crop reads
                // that file and not the returned intent.
                Uri srcUri = Uri.fromFile(new File(defaultImageFileName));
                Uri destUri = Uri.fromFile(new File(defaultCropImageFileName));
                Crop.of(srcUri, destUri).asSquare().start(getActivity(), this, REQUEST_CROP);
            }
        } else if (requestCode == REQUEST_CHOOSE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Uri destUri = Uri.fromFile(new File(defaultCropImageFileName));
                // The gallery returns a content Uri in data, which is cropped straight into the
                // crop file.
                Crop.of(data.getData(), destUri).asSquare().start(getActivity(), this, REQUEST_CROP);
            }
        } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            loadPreview();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    @Override
    protected void onNavBarRightTextClicked() {
        FragmentActivity activity = getActivity();
        String phoneNumber = edUserPhone.getText().toString();
        String userName = edUserName.getText().toString();
        String userSurname = edUserSurname.getText().toString();
        // The cropped photo path is sent only when a preview loaded. On failure a toast shows and
        // the screen stays open.
        boolean status = ContactUtils.createContact(
                activity,
                userName,
                userSurname,
                edUserCompany.getText().toString(),
                phoneNumber,
                isImageSet ? defaultCropImageFileName : null);
        if (!status) {
            Toast.makeText(activity, R.string.fragment_add_contact_failed_to_add, Toast.LENGTH_SHORT).show();
        } else {
            // An existing user was passed in: update it and hand it back to the caller
            boolean needResult = user != null;
            if (user == null) {
                user = new User();
            }
            user.phoneNumber = phoneNumber;
            user.phoneLabel = User.PhoneLabel.MOBILE.getValue();
            // A passed-in user keeps its existing isExist value; only a newly created user gets
            // false.
            if (!needResult) {
                user.isExist = false;
            }
            user.isInContactList = true;
            // Joins the non-empty parts with one space. For example "Ann" and "Lee" give "Ann
            // Lee", "Ann" and "" give "Ann", and "" and "Lee" give "Lee".
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(userName)) {
                sb.append(userName);
            }
            if (!TextUtils.isEmpty(userSurname)) {
                if (sb.length() != 0) {
                    sb.append(" ");
                }
                sb.append(userSurname);
            }
            user.userName = sb.toString();
            if (needResult) {
                UserCache.getInstance().updateUser(user);
            } else {
                UserCache.getInstance().createNewUser(user);
            }
            activity.startService(new Intent(activity, ContactsSyncService.class));
            Toast.makeText(activity, R.string.fragment_add_contact_added, Toast.LENGTH_SHORT).show();
            // The result is set only for a passed-in user; for a new contact the activity just
            // finishes.
            if (needResult) {
                Intent intent = new Intent();
                intent.putExtra(PARAM_USER, user);
                activity.setResult(Activity.RESULT_OK, intent);
            }
            activity.finish();
        }
    }

    @OnClick(R.id.select_image_container)
    public void onSelectImageClicked() {
        choosePhotoSource();
    }

    private void choosePhotoSource() {
        ChoosePictureSourceFragment sourcePicker = ChoosePictureSourceFragment.newInstance();
        sourcePicker.setListener(new ChoosePictureSourceFragment.OnChoosePictureSourceListener() {
            @Override
            public void onTakePhoto() {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The intent is sent only if some activity resolves it; otherwise a no-camera
                // toast shows.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(defaultImageFileName)));
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                } else {
                    Toast.makeText(getActivity(), R.string.fragment_new_group_no_camera, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onChooseExisting() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                // No resolve check is made here; a missing gallery app is caught as
                // ActivityNotFoundException instead.
                try {
                    startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.fragment_new_group_pick_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        sourcePicker.show(getFragmentManager(), null);
    }

    protected String getImageFileName() {
        // Creates an empty file if none exists and makes it writable for everyone, not just the
        // owner. An IOException is only printed, and the path is returned either way.
        String fileName = StorageUtils.getStoragePath(getActivity()) + "/user_photo.jpg";
        File f = new File(fileName);
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            f.setWritable(true, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    protected String getCropImageFileName() {
        // Same steps as getImageFileName, for the cropped result file.
        String fileName = StorageUtils.getStoragePath(getActivity()) + "/user_photo_crop.jpg";
        File f = new File(fileName);
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            f.setWritable(true, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    private void loadPreview() {
        LoadPicturePreviewTask task = new LoadPicturePreviewTask(getActivity(), defaultCropImageFileName);
        // The non-cancelable dialog blocks input until the task's onPostExecute hides it.
        showProgressDialog();
        task.execute();
    }

    private void showPreviewBitmap(Bitmap bitmap) {
        // A null bitmap leaves isImageSet and the views unchanged. getView may be null if the
        // layout is gone, so the placeholder is hidden only when it exists.
        if (bitmap != null) {
            isImageSet = true;
            ivContact.setImageBitmap(bitmap);
            ivContact.setVisibility(View.VISIBLE);
            View view = getView();
            if (view != null) {
                view.findViewById(R.id.contact_image_placeholder).setVisibility(View.GONE);
            }
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // Paired with showProgressDialog; each loadPreview leads to exactly one call from
        // onPostExecute.
        progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The company field is ignored. For example, surname "Lee" with phone "123" enables Ready,
        // but name "Ann" with an empty phone does not.
        setNavBarRightTextEnabled((edUserName.getText().length() > 0 || edUserSurname.getText().length() > 0)
                && edUserPhone.getText().length() > 0);
    }

    /**
     * Loads the bitmap from the given file through the base task. The result is read back with
     * getBitmap and getFileName once execution finishes.
     */
    private class LoadPicturePreviewTask extends AbsLoadPicturePreviewTask {

        public LoadPicturePreviewTask(Activity context, String fileName) {
            super(context, fileName);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgressDialog();
            Bitmap bitmap = getBitmap();
            if (bitmap != null) {
                // The file name reported by the task becomes the crop path that a later save
                // passes to createContact.
                defaultCropImageFileName = getFileName();
                showPreviewBitmap(bitmap);
            } else {
                Toast.makeText(AddContactFragment.this.getActivity(), R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
