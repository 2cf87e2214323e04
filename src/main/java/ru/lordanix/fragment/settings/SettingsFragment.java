/*
 * Shows the settings screen: an editable display name, a circular avatar, the user status, an
 * animated sprite around the avatar, and rows that open other screens or pages. Changing the
 * avatar runs a chain: a source dialog, the camera or gallery, a square crop into a fixed file, a
 * preview load, an upload of that file, a profile update on the app's API that stores the returned
 * file id in Prefs, and then a QBUsers update. Renaming through the keyboard's done action enters
 * the same chain at the profile update. Both chains share one progress dialog, which the step that
 * ends the chain hides.
 */
package ru.lordanix.fragment.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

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
import ru.lordanix.activity.main.settings.ChatSettingsActivity;
import ru.lordanix.activity.main.settings.PrivacyActivity;
import ru.lordanix.activity.main.settings.StatisticsActivity;
import ru.lordanix.activity.main.settings.UserStatusActivity;
import ru.lordanix.activity.main.settings.WebViewActivity;
import ru.lordanix.adapter.utils.CircleTransform;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anim.LoadRegSpriteTask;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.fragment.ChoosePictureSourceFragment;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.VerifyCodeResponse;
import ru.lordanix.utils.Prefs;
import ru.lordanix.utils.StorageUtils;
import ru.lordanix.utils.Utils;
import ru.lordanix.utils.tasks.AbsLoadPicturePreviewTask;
import ru.lordanix.view.AnimImageView;

public class SettingsFragment extends AbsFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Request codes that onActivityResult uses to tell camera, gallery and crop results apart, so
     * the three must stay distinct.
     */
    private static final int REQUEST_TAKE_PHOTO = 103;
    private static final int REQUEST_CHOOSE_PHOTO = 104;
    private static final int REQUEST_CROP = 105;


    /**
     * Absolute paths of the camera output and the crop output, resolved once in onCreate. The
     * preview task may later replace the crop path, and uploadAvatar reads whatever this field
     * holds at that moment.
     */
    private String defaultImageFileName;
    private String defaultCropImageFileName;

    private ImageView userAvatar;

    private EditText edUserName;

    /**
     * Non-null only while a dialog is showing. hideProgressDialog sets it back to null, and
     * loadPreview checks it so a second dialog is not opened over the first.
     */
    private ProgressDialog progressDialog;

    private AnimImageView animImageView;
    /**
     * sizeIsKnown becomes true once the first layout pass has given the avatar a width.
     * isAnimTaskRun stops runAnimLoadTask from starting a second load while the animation is
     * active, and pauseAnimation clears it so the next resume loads again.
     */
    private boolean sizeIsKnown;
    private boolean isAnimTaskRun;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolving the paths here also creates the files, before any camera or crop intent
        // receives a Uri for them.
        defaultImageFileName = getImageFileName();
        defaultCropImageFileName = getCropImageFileName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ButterKnife.bind(this, view);

        initNavBar(view);
        setNavBarCaption(R.string.fragment_settings_nav_bar);


        edUserName = ButterKnife.findById(view, R.id.user_name);
        edUserName.setOnEditorActionListener(this);
        // Prefilled with the stored full name. onEditorAction compares the edited text against
        // that same stored value to skip unchanged submissions.
        edUserName.setText(Prefs.with(getActivity()).getUser().getFullName());

        userAvatar = ButterKnife.findById(view, R.id.user_image);
        userAvatar.setOnClickListener(this);
        loadUserAvatar(view);



        animImageView = ButterKnife.findById(view, R.id.animated_image);
        Animation animation = new Animation();
        // Fixed sprite dimensions for the AnimImageView. Its on-screen size is set separately,
        // from the avatar width, in the layout listener below.
        animation.width = 400;
        animation.height = 270;
        animImageView.setAnimation(animation);
        // The avatar has no width until it is laid out, so sizing the animation view and starting
        // its load both wait for the first global layout.
        userAvatar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sizeIsKnown = true;
                int ivSize = userAvatar.getWidth();
                // Removed at once so that later layout passes neither resize the view again nor
                // restart the load.
                Utils.removeOnGlobalLayoutListener(userAvatar, this);
                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)animImageView.getLayoutParams();
                // The animation view gets twice the avatar's width and shifts left by half of it.
                // For a 200 px avatar it becomes 400 px wide with a -100 px left margin.
                lp.width = ivSize * 2;
                lp.leftMargin = -ivSize / 2;
                animImageView.setLayoutParams(lp);
                animImageView.requestLayout();
                // onResume also calls runAnimLoadTask, but the call does nothing until sizeIsKnown
                // is set, so the first load is started here.
                runAnimLoadTask();
            }
        });


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the animation also clears isAnimTaskRun, so the sprite is loaded again on the
        // next resume.
        pauseAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so that a status changed in UserStatusActivity shows when the
        // user comes back.
        showUserStatus();
        runAnimLoadTask();
    }

    private void runAnimLoadTask() {
        // Runs only after the layout listener has sized the view and while no load is marked as
        // running. The flag is set before execute, so a second call in between is ignored.
        if (sizeIsKnown && !isAnimTaskRun) {
            isAnimTaskRun = true;
            LoadRegSpriteTask loadRegSpriteTask = new LoadRegSpriteTask("Takingphoto") {
                @Override
                protected void onAnimationLoaded(AnimationSprite sprite, Map<String, Bitmap> bitmapMap) {
                    animImageView.setBitmaps(bitmapMap);
                    animImageView.setAnimationSprite(sprite);
                    animImageView.startAnimations(true);
                }

                @Override
                protected void onAnimationLoadFailed() {}
            };

            loadRegSpriteTask.execute();
        }
    }

    private void pauseAnimation() {
        isAnimTaskRun = false;
        animImageView.startAnimations(false);
    }



    private void showUserStatus() {
        // getView is null before onCreateView or after the view is destroyed, and in that case
        // nothing is updated.
        View view = getView();
        if (view != null) {
            String status = Prefs.with(getActivity()).getString(Prefs.USER_STATUS);
            TextView tvStatus = ButterKnife.findById(view, R.id.status);
            tvStatus.setText(status);

            TextView tvStatusLabel = ButterKnife.findById(view, R.id.status_label);
            // The status_label placeholder shows only when no status is stored. It is hidden
            // whenever there is status text.
            tvStatusLabel.setVisibility(TextUtils.isEmpty(status) ? View.VISIBLE : View.GONE);

        }
    }

    private void loadUserAvatar(View view) {
        if (view != null) {
            String avatarId = Prefs.with(getActivity()).getString(Prefs.USER_AVATAR);
            // With no stored avatar id nothing is loaded and the layout's image stays. Otherwise
            // Picasso fetches the file by id, fits and center-crops it to the view, and clips it
            // to a circle.
            if (!TextUtils.isEmpty(avatarId)) {
                Picasso.with(getActivity()).load("http://files.example/"+avatarId).fit().centerCrop().transform(new CircleTransform()).into(userAvatar);
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both camera and gallery results lead into a square crop written to the crop file under
        // REQUEST_CROP. A cancelled camera or gallery result is dropped without reaching super.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = Uri.fromFile(new File(defaultImageFileName));
                Uri destUri = Uri.fromFile(new File(defaultCropImageFileName));
                // The camera wrote its photo to the path passed as EXTRA_OUTPUT, so the crop
                // source is that file and not anything in data.
                Crop.of(imageUri, destUri).asSquare().start(getActivity(), this, REQUEST_CROP);
            }
        }
        else if (requestCode == REQUEST_CHOOSE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Uri destUri = Uri.fromFile(new File(defaultCropImageFileName));
                // The gallery returns the picked item's Uri in data, and that Uri becomes the crop
                // source.
                Crop.of(data.getData(), destUri).asSquare().start(getActivity(), this, REQUEST_CROP);
            }
        }
        else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            loadPreview();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadPreview() {

        LoadPicturePreviewTask task = new LoadPicturePreviewTask(getActivity(), defaultCropImageFileName);
        // The dialog stays up through the preview, the upload and the profile update until one of
        // those steps hides it.
        if (progressDialog == null) {
            showProgressDialog();
        }
        task.execute();
    }

    private void showPreviewBitmap(Bitmap bitmap) {
        // The preview is shown at once. The upload then reads the same crop file from disk, not
        // this bitmap.
        if (bitmap != null) {
            userAvatar.setImageBitmap(bitmap);
            uploadAvatar();
        }
    }

    protected String getImageFileName() {
        // Creates the file if it is missing and makes it writable by everyone, not only the owner,
        // because this path is handed to an external camera app as its output. An IOException is
        // only printed, and the path is returned anyway.
        String path = StorageUtils.getStoragePath(getActivity()) + "/user_photo" + ".jpg";
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            file.setWritable(true, false);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    protected String getCropImageFileName() {
        // Same as getImageFileName but for the crop output, which the crop screen writes and
        // uploadAvatar later sends.
        String path = StorageUtils.getStoragePath(getActivity()) + "/user_photo_crop" + ".jpg";
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            file.setWritable(true, false);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it; it goes away only through
        // hideProgressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void uploadAvatar() {

        // Sends the crop file as image/jpeg. The response body is read as JSON whose file object
        // holds file_id, and that id becomes the new avatar id.
        TypedFile typedImage = new TypedFile("image/jpeg", new File(defaultCropImageFileName));

        RestClient.getFixappService().uploadImage(typedImage, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                try {
                    String strResponse = Utils.streamToString(response.getBody().in());
                    JSONObject jResponse = new JSONObject(strResponse);
                    String avatar_id = jResponse.getJSONObject("file").getString("file_id");

                    // A null name means updateUserProfile stores only the avatar id and leaves the
                    // stored full name as it is.
                    updateUserProfile(avatar_id, null);

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be read or parsed is handled like a network failure: the
                    // dialog is hidden and a server error toast is shown.
                    failure(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressDialog();
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateQBUser() {
        QBUser qbUser = Prefs.with(getActivity()).getUser();
        // Password and login are set to null on the user read from Prefs before it goes to
        // updateUser. The full name saved by updateUserProfile goes with it.
        qbUser.setPassword(null);
        qbUser.setLogin(null);
        QBUsers.updateUser(qbUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                // This is the last step of both the avatar chain and the name chain. It dismisses
                // the dialog and closes the keyboard that the name field left open.
                hideProgressDialog();

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edUserName.getWindowToken(), 0);


                Toast.makeText(getActivity(), R.string.fragment_settings_user_updated, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(List<String> strings) {
                hideProgressDialog();
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateUserProfile(final String avatarId, final String userName) {

        // The stored user's id identifies the account to the API, together with the avatar id, the
        // name and the device language code.
        int quickbloxId = Prefs.with(getActivity(), false).getUser().getId();

        RestClient.getApiService().updateUser(userName, quickbloxId, avatarId,
                Locale.getDefault().getLanguage(), null, new Callback<VerifyCodeResponse>() {
                    @Override
                    public void success(VerifyCodeResponse verifyCodeResponse, Response response) {

                        Prefs prefs = Prefs.with(getActivity(), true);
                        // Each value is saved only when it is non-empty, so callers pass null for
                        // whatever they are not changing. apply commits both edits together.
                        if (!TextUtils.isEmpty(avatarId)) {
                            prefs.save(Prefs.USER_AVATAR, avatarId);
                        }

                        if (!TextUtils.isEmpty(userName)) {
                            QBUser qbUser = prefs.getUser();
                            qbUser.setFullName(userName);
                            prefs.saveUser(qbUser);
                        }

                        prefs.apply();

                        // Runs only after the API has accepted the change and Prefs hold the new
                        // name, because updateQBUser reads the user from Prefs.
                        updateQBUser();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressDialog();

                        Response r = error.getResponse();
                        // HTTP 401 shows no toast. A missing response, as with a network error, or
                        // any other status shows the server error message.
                        if (r == null || r.getStatus() != 401) {
                            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    @OnClick(R.id.status_container)
    public void onStatusClicked() {
        UserStatusActivity.startActivity(getActivity());
    }

    @OnClick(R.id.about_label)
    public void onAboutClicked() {
        Configuration config = getResources().getConfiguration();
        String lang = config.locale.getLanguage();
        String url;
        // Only a device language of ru gets the Russian page. Every other language gets the
        // English one.
        if ("ru".equals(lang)) {
            url = "http://app.example/ru/about_program/";
        } else {
            url = "http://app.example/en/about_program/";
        }
        WebViewActivity.startActivity(getActivity(), url, R.string.fragment_settings_about_label);
    }

    @OnClick(R.id.tell_friend_label)
    public void onTellFriendClicked() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Lordanix");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_lordanix_text));
        // Wrapped in a chooser so the user picks the sharing app each time.
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
    }

    @OnClick(R.id.write_to_lordanix_label)
    public void onWriteToLordanixClicked() {
        Configuration config = getResources().getConfiguration();
        String lang = config.locale.getLanguage();
        String url;
        if ("ru".equals(lang)) {
            url = "http://app.example/ru/contacts/";
        } else {
            url = "http://app.example/en/contacts/";
        }
        WebViewActivity.startActivity(getActivity(), url, R.string.fragment_settings_write_lordanix_label);
    }

    @OnClick(R.id.stats_label)
    public void onStatsClicked() {
        StatisticsActivity.startActivity(getActivity());
    }

    @OnClick(R.id.privacy_label)
    public void onPrivacyClicked() {
        PrivacyActivity.startActivity(getActivity());
    }

    @OnClick(R.id.chat_settings_label)
    public void onChatSettingsClicked() {
        ChatSettingsActivity.startActivity(getActivity());
    }

    @OnClick(R.id.clear_all_chats)
    public void onClearAllChatsClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.fragment_contact_details_are_you_sure);
        // Only the yes button deletes, removing the messages held by ChatCache. The no button has
        // no listener, so it just closes the dialog.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatCache.getInstance().deleteChatMessages();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    private void choosePhotoSource() {

        ChoosePictureSourceFragment choosePictureSourceFragment = ChoosePictureSourceFragment.newInstance();
        choosePictureSourceFragment.setListener(new ChoosePictureSourceFragment.OnChoosePictureSourceListener() {
            @Override
            public void onTakePhoto() {

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // onActivityResult reads this same file rather than the returned data, so the
                    // camera must write here.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(defaultImageFileName)));
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                } else {
                    Toast.makeText(getActivity(), R.string.fragment_new_group_no_camera, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onChooseExisting() {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");

                // If no app can handle the picker intent, startActivityForResult throws and a
                // toast is shown instead.
                try {
                    startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                }
                catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.fragment_new_group_pick_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        choosePictureSourceFragment.show(getFragmentManager(), null);
    }

    @Override
    public void onClick(View v) {
        // Only the avatar image is routed here; the view binder wires the other rows to their own
        // methods.
        switch (v.getId()) {
            case R.id.user_image:
                choosePhotoSource();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true for the done action on the name field, consuming it even when the name is
        // empty or unchanged. Any other action returns false so the default handling runs.
        boolean res = false;

        if (v.getId() == R.id.user_name) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                if (v.getText().length() != 0) {

                    String currentFullName = Prefs.with(getActivity()).getUser().getFullName();
                    // An unchanged name sends no request and only hides the keyboard. In the other
                    // case updateQBUser closes the keyboard when it finishes.
                    if (currentFullName.equals(v.getText().toString())) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edUserName.getWindowToken(), 0);
                    } else {
                        // The dialog opens before the request. updateUserProfile's failure path or
                        // updateQBUser's callbacks hide it.
                        showProgressDialog();
                        updateUserProfile(null, v.getText().toString());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.fragment_settings_user_name_too_short, Toast.LENGTH_SHORT).show();
                }
                res = true;
            }
        }
        return res;
    }

    /**
     * Runs the preview load started by loadPreview over the crop file. onPostExecute passes a
     * loaded bitmap on to the upload chain or ends the chain on failure.
     */
    private class LoadPicturePreviewTask extends AbsLoadPicturePreviewTask {

        public LoadPicturePreviewTask(Activity context, String fileName) {
            super(context, fileName);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Bitmap attachBitmap = getBitmap();
            if (attachBitmap != null) {
                // The file name reported by the task replaces the crop path, so uploadAvatar sends
                // the file the task finished with.
                defaultCropImageFileName = getFileName();
                showPreviewBitmap(attachBitmap);
            }
            else {
                // On failure the chain stops here: the dialog opened in loadPreview closes and
                // nothing is uploaded.
                hideProgressDialog();
                Toast.makeText(getActivity(), R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
