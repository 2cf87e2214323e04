/*
 * Runs the registration step where the user enters a display name and may pick an avatar, then
 * creates the account. The header "ready" button is enabled only while the name field is
 * non-empty. Tapping the avatar opens a source chooser; a camera or gallery image is
 * square-cropped into a fixed crop file, and a background task loads it as a preview. Pressing
 * ready opens a QuickBlox session and signs up, falling back to sign-in. It then uploads the
 * avatar if one is set, updates the profile over REST, saves preferences, optionally uploads the
 * GCM token, and opens the congratulations screen. One progress dialog covers the chain, and its
 * failure and completion branches hide it.
 */
package ru.lordanix.fragment.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.soundcloud.android.crop.Crop;

import eu.inloop.qualelor.GcmHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import ru.lordanix.R;
import ru.lordanix.activity.registration.CongratulationsActivity;
import ru.lordanix.activity.registration.RegistrationActivity;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anim.LoadRegSpriteTask;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.fragment.ChoosePictureSourceFragment;
import ru.lordanix.qb.QBUtils;
import ru.lordanix.qb.UploadGCMTokenTask;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.VerifyCodeResponse;
import ru.lordanix.utils.Prefs;
import ru.lordanix.utils.StorageUtils;
import ru.lordanix.utils.Utils;
import ru.lordanix.utils.tasks.AbsLoadPicturePreviewTask;
import ru.lordanix.view.AnimImageView;

/**
 * One instance listens to both the shared header button and the avatar image, and onClick tells
 * them apart by view id.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Keys for the arguments bundle and the saved instance state.
     */
    private static final String PARAM_PHONE_NUMBER = "phone_number";
    private static final String PARAM_FORMATTED_PHONE_NUMBER = "formatted_phone_number";
    private static final String PARAM_IS_IMAGE_SET = "is_image_set";

    /**
     * Request codes let onActivityResult tell the camera, gallery and crop results apart;
     * REQUEST_CROP is passed to the crop library when a crop is started.
     */
    private static final int REQUEST_TAKE_PHOTO = 103;
    private static final int REQUEST_CHOOSE_PHOTO = 104;
    private static final int REQUEST_CROP = 105;

    private EditText edUserName;
    private ImageView userAvatar;
    private ProgressDialog progressDialog;
    private AnimImageView animImageView;

    /**
     * Absolute paths in the app storage directory. The camera writes to the first, and the cropper
     * writes to the second, which is also the file shown as a preview and uploaded as the avatar.
     */
    private String defaultImageFileName;
    private String defaultCropImageFileName;

    private String phoneNumber;
    private String formattedPhoneNumber;
    /**
     * Set only once a non-null preview bitmap is displayed, and saved across recreation;
     * uploadUserPhoto uses it to choose between uploading the crop file and clearing the stored
     * avatar.
     */
    private boolean isImageSet;

    /**
     * The phone numbers travel in the arguments so they survive fragment recreation; phoneNumber
     * must be non-empty, since QBRegisterNewUser reads its first character.
     */
    public static ProfileFragment newInstance(String phoneNumber, String formattedPhoneNumber) {
        Bundle args = new Bundle();
        args.putString(PARAM_PHONE_NUMBER, phoneNumber);
        args.putString(PARAM_FORMATTED_PHONE_NUMBER, formattedPhoneNumber);

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            phoneNumber = args.getString(PARAM_PHONE_NUMBER);
            formattedPhoneNumber = args.getString(PARAM_FORMATTED_PHONE_NUMBER);
        }

        // Computing the names also creates empty files at both paths if they are missing.
        defaultImageFileName = getImageFileName();
        defaultCropImageFileName = getCropImageFileName();
        // After recreation the flag is restored here, and onCreateView reloads the preview from
        // the crop file.
        if (savedInstanceState != null) {
            isImageSet = savedInstanceState.getBoolean(PARAM_IS_IMAGE_SET);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        // Assumes the host is a RegistrationActivity; its header button is shared, so this screen
        // re-labels it and starts it disabled and grey.
        final RegistrationActivity activity = (RegistrationActivity) getActivity();
        activity.setHeaderCaption(R.string.fragment_profile_caption);

        TextView tvReady = activity.getHeaderButton();
        tvReady.setText(R.string.fragment_profile_ready);
        tvReady.setEnabled(false);
        tvReady.setOnClickListener(this);
        tvReady.setTextColor(getResources().getColor(R.color.header_button_disabled_color));

        edUserName = (EditText) v.findViewById(R.id.user_name);
        edUserName.setOnEditorActionListener(this);
        edUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables the button, including whitespace only: a single space
                // has length 1.
                final boolean isEnabled = (s.length() > 0);

                final RegistrationActivity activity = (RegistrationActivity) getActivity();
                final TextView tvReady = activity.getHeaderButton();
                tvReady.setEnabled(isEnabled);
                tvReady.setTextColor(isEnabled ? getResources().getColor(R.color.default_blue) : getResources().getColor(R.color.header_button_disabled_color));
            }
        });

        userAvatar = ButterKnife.findById(v, R.id.user_image);
        userAvatar.setOnClickListener(this);

        animImageView = ButterKnife.findById(v, R.id.animated_image);
        Animation animation = new Animation();
        // Fixed frame size for the sprite animation shown around the avatar.
        animation.width = 400;
        animation.height = 270;
        animImageView.setAnimation(animation);

        final LoadRegSpriteTask task = new LoadRegSpriteTask("Takingphoto") {
            @Override
            protected void onAnimationLoaded(AnimationSprite sprite, Map<String, Bitmap> bitmaps) {
                animImageView.setBitmaps(bitmaps);
                animImageView.setAnimationSprite(sprite);
                animImageView.startAnimations(true);
            }

            @Override
            protected void onAnimationLoadFailed() {
            }
        };
        // Waits for the first layout so the avatar width is known, and removes itself so it runs
        // once. The animation view is made twice the avatar width and shifted left by half of it;
        // a 200 px avatar gives a 400 px view with leftMargin -100. The sprite load starts only
        // after this sizing.
        userAvatar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = userAvatar.getWidth();
                Utils.removeOnGlobalLayoutListener(userAvatar, this);

                RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) animImageView.getLayoutParams());
                lp.width = width * 2;
                lp.leftMargin = -width / 2;
                animImageView.setLayoutParams(lp);
                animImageView.requestLayout();

                task.execute();
            }
        });

        // Restores the preview when an image had been set before recreation.
        if (isImageSet) {
            loadPreview();
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(PARAM_IS_IMAGE_SET, isImageSet);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera already wrote the photo to defaultImageFileName through EXTRA_OUTPUT, so the
        // returned intent is not read; the photo is cropped square into the crop file.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri sourceUri = Uri.fromFile(new File(defaultImageFileName));
                final Uri destUri = Uri.fromFile(new File(defaultCropImageFileName));

                Crop.of(sourceUri, destUri).asSquare().start(getActivity(), this, REQUEST_CROP);
            }
        } else if (requestCode == REQUEST_CHOOSE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri destUri = Uri.fromFile(new File(defaultCropImageFileName));

                // The gallery returns the picked image as a content URI in the result intent, and
                // that URI is cropped directly.
                Crop.of(data.getData(), destUri).asSquare().start(getActivity(), this, REQUEST_CROP);
            }
        } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // A cancelled crop fails this condition and falls through to the superclass.
            loadPreview();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the dialog before the task starts; the task's onPostExecute hides it.
     */
    private void loadPreview() {
        LoadPicturePreviewTask task = new LoadPicturePreviewTask(getActivity(), defaultCropImageFileName);
        showProgressDialog();
        task.execute();
    }

    private void showPreviewBitmap(Bitmap bitmap) {
        // A null bitmap leaves isImageSet and the current avatar unchanged.
        if (bitmap != null) {
            isImageSet = true;
            userAvatar.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows a chooser dialog; both choices start activities whose results arrive in
     * onActivityResult.
     */
    private void choosePhotoSource() {
        ChoosePictureSourceFragment fragment = ChoosePictureSourceFragment.newInstance();
        fragment.setListener(new ChoosePictureSourceFragment.OnChoosePictureSourceListener() {
            @Override
            public void onTakePhoto() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                    // Directs the camera to write the full image to this file.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(defaultImageFileName)));

                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                } else {
                    Toast.makeText(getActivity(), R.string.fragment_new_group_no_camera, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onChooseExisting() {
                // Any app that can return image content may answer; the catch covers a device with
                // no such app.
                Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                try {
                    startActivityForResult(photoPicker, REQUEST_CHOOSE_PHOTO);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.fragment_new_group_pick_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Creates the file if it is missing and makes it writable by everyone, not only the owner. An
     * IOException is only printed, and the path is returned either way.
     */
    protected String getImageFileName() {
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

    /**
     * Same handling as getImageFileName, for the cropped image.
     */
    protected String getCropImageFileName() {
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

    private void showProgressDialog() {
        // A new dialog is built on each call. It cannot be cancelled, so the user cannot dismiss
        // it while a request runs.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // The null check makes repeated calls harmless, and several failure paths call this.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_button:
                registerUser();
                break;
            case R.id.user_image:
                choosePhotoSource();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the editor action to its default handling.
        return false;
    }

    /**
     * Sends the typed name, the QuickBlox user id, the avatar id (null when no image) and the
     * device language. On success it stores the user, avatar and the three privacy settings from
     * the response in one batch, then moves on to the GCM token.
     */
    private void updateUser(final QBUser user, final String avatarId) {
        RestClient.getApiService().updateUser(edUserName.getText().toString(), user.getId(), avatarId, Locale.getDefault().getLanguage(), null, new Callback<VerifyCodeResponse>() {
            @Override
            public void success(VerifyCodeResponse verifyCodeResponse, Response response) {
                final Prefs prefs = Prefs.with(getActivity(), true);
                prefs.saveUser(user);
                prefs.save(Prefs.USER_AVATAR, avatarId);
                prefs.save(Prefs.PRIVACY_LOGGED_IN, verifyCodeResponse.privacyLastSeen);
                prefs.save(Prefs.PRIVACY_PHOTO, verifyCodeResponse.privacyAvatar);
                prefs.save(Prefs.PRIVACY_STATUS, verifyCodeResponse.privacyStatus);
                prefs.apply();

                uploadGCMToken(user);
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressDialog();
                Response r = error.getResponse();
                // A 401 response hides the dialog without a toast; a network error with no
                // response still shows the server error.
                if (r == null || r.getStatus() != 401) {
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void uploadGCMToken(QBUser user) {
        final String registrationId = GcmHelper.getRegistrationId(getActivity());
        // With no GCM registration id, the token upload is skipped and registration finishes at
        // once.
        if (TextUtils.isEmpty(registrationId)) {
            hideProgressDialog();
            startNextActivity();
        } else {
            // Applies a stored API token to the REST client before the upload task runs.
            final String token = Prefs.with(getActivity()).getString(Prefs.TOKEN);
            if (!TextUtils.isEmpty(token)) {
                RestClient.setToken(token);
            }

            UploadGCMTokenTask task = new UploadGCMTokenTask(registrationId) {
                @Override
                protected void onPostExecute(Void aVoid) {
                    hideProgressDialog();

                    startNextActivity();
                }
            };
            task.execute();
        }
    }

    /**
     * Finishing the registration activity keeps Back from returning to this step.
     */
    private void startNextActivity() {
        final RegistrationActivity activity = (RegistrationActivity) getActivity();

        Intent intent = new Intent(activity, CongratulationsActivity.class);
        startActivity(intent);
        activity.finish();
    }

    private void QBRegisterNewUser() {
        // Login and password are both the phone digits without a leading '+'; "+79991234567"
        // becomes "79991234567", which also forms the email local part, while the formatted number
        // is stored as the phone.
        String phone = phoneNumber;
        if (phone.charAt(0) == '+') {
            phone = phone.substring(1);
        }

        final QBUser user = new QBUser(phone, phone);
        user.setEmail(phone + "@app-users.example");
        user.setFullName(edUserName.getText().toString());
        user.setPhone(formattedPhoneNumber);

        QBUsers.signUp(user, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle args) {
                uploadUserPhoto(user);

                Answers.getInstance().logSignUp(new SignUpEvent());
            }

            @Override
            public void onError(List<String> errors) {
                // Any sign-up error is treated as an existing account, and sign-in is tried with
                // the same credentials.
                tryLoginUser(user);
            }
        });
    }

    private void tryLoginUser(final QBUser user) {
        QBUsers.signIn(user, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle args) {
                Answers.getInstance().logLogin(new LoginEvent());
                uploadUserPhoto(user);
            }

            @Override
            public void onError(List<String> errors) {
                hideProgressDialog();

                // Shows the raw QuickBlox error messages joined by commas.
                Toast.makeText(getActivity(), "Failed to sign-in to QuickBlox service, " +
                        TextUtils.join(", ", errors), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadUserPhoto(final QBUser user) {
        // Without an image, any previously saved avatar id is removed and the profile is updated
        // with a null avatar.
        if (!isImageSet) {
            final Prefs prefs = Prefs.with(getActivity(), true);
            prefs.remove(Prefs.USER_AVATAR);
            prefs.apply();

            updateUser(user, null);
        } else {
            TypedFile typedImage = new TypedFile("image/jpeg", new File(defaultCropImageFileName));
            RestClient.getFixappService().uploadImage(typedImage, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    try {
                        // The response body is read as JSON, and the id is taken from
                        // file.file_id; {"file":{"file_id":"abc"}} yields "abc".
                        String result = Utils.streamToString(response.getBody().in());
                        String avatarId = new JSONObject(result).getJSONObject("file").getString("file_id");

                        updateUser(user, avatarId);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();

                        // Read or parse errors reuse the failure branch, which ignores its
                        // argument and shows the same server error.
                        failure(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressDialog();
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The session must be created before sign-up, so the chain starts here and shows the dialog.
     */
    private void registerUser() {
        showProgressDialog();
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                QBRegisterNewUser();
            }

            @Override
            public void onError(List<String> errors) {
                hideProgressDialog();

                QBUtils.handleCreateSessionError(getActivity(), errors);
            }
        });
    }

    /**
     * After the background load it hides the dialog. On success it adopts the task's file name as
     * the crop path and shows the bitmap; otherwise it shows a load-failure toast.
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
                defaultCropImageFileName = getFileName();

                showPreviewBitmap(bitmap);
            } else {
                Toast.makeText(getActivity(), R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
