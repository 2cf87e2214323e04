/*
 * Collects a topic and an optional square-cropped picture for a new group chat and passes them to
 * the host activity. Tapping the image container opens a source picker. The camera writes to
 * defaultImageFileName, while the gallery returns a Uri; either result is cropped square into
 * defaultCropImageFileName. A successful crop starts LoadPicturePreviewTask behind a blocking
 * progress dialog, and its result shows the preview and sets isImageSet. Next stays enabled only
 * while the topic has text. Pressing it, or the keyboard's Next action, reports the image path
 * when one is set and then the topic.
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
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;

import ru.lordanix.R;
import ru.lordanix.activity.main.SelectMultipleContactsActivity;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.fragment.ChoosePictureSourceFragment;
import ru.lordanix.utils.StorageUtils;
import ru.lordanix.utils.tasks.AbsLoadPicturePreviewTask;

public class NewGroupChatFragment extends AbsFragment {

    /**
     * Request codes that let onActivityResult tell the camera, gallery and crop results apart, so
     * they must differ from one another.
     */
    private static final int REQUEST_TAKE_PHOTO = 103;
    private static final int REQUEST_CHOOSE_PHOTO = 104;
    private static final int REQUEST_CROP = 105;

    @Bind(R.id.topic)
    EditText edTopic;
    @Bind(R.id.group_image)
    ImageView groupImage;
    @Bind(R.id.group_image_placeholder)
    TextView groupImageText;

    /**
     * Becomes true only after a cropped preview bitmap has loaded, and decides whether
     * onNavBarRightTextClicked reports a picture.
     */
    private boolean isImageSet;

    /**
     * Fixed paths under the app's storage directory: the camera writes the full photo to the
     * first, the crop step writes its square result to the second, and the preview task may
     * replace the second.
     */
    private String defaultImageFileName;
    private String defaultCropImageFileName;

    /**
     * Non-null while the loading dialog is on screen, which is how showLoadingDialog avoids
     * stacking a second one.
     */
    private ProgressDialog progressDialog;

    public static NewGroupChatFragment newInstance() {
        return new NewGroupChatFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both getters also create the files if they are absent, so the camera and crop steps find
        // existing targets.
        defaultImageFileName = getImageFileName();
        defaultCropImageFileName = getCropImageFileName();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_group_chat, container, false);
        initNavBar(v);
        setNavBarCaption(R.string.fragment_new_group_nav_bar);
        setNavBarRightText(R.string.fragment_new_group_next);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        // Next starts disabled, and the watcher below re-enables it as soon as the topic is
        // non-empty.
        setNavBarRightTextEnabled(false);

        ButterKnife.bind(this, v);

        edTopic.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setNavBarRightTextEnabled(s.toString().length() != 0);
            }
        });

        edTopic.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Next action behaves like the nav bar Next button, but only for a
                // non-empty topic; an empty topic returns false so the default IME handling still
                // runs.
                if (v.getId() == R.id.topic && actionId == EditorInfo.IME_ACTION_NEXT) {
                    if(v.getText().toString().length() > 0){
                        onNavBarRightTextClicked();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        return v;
    }

    @Override
    public void onStop() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edTopic.getWindowToken(), 0);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera was told to write to defaultImageFileName, so the crop source is that file
        // rather than anything in data.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Uri source = Uri.fromFile(new File(defaultImageFileName));
                Uri destination = Uri.fromFile(new File(defaultCropImageFileName));
                Crop.of(source, destination).asSquare().start(getActivity(), this, REQUEST_CROP);
            }

        } else if (requestCode == REQUEST_CHOOSE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Uri destination = Uri.fromFile(new File(defaultCropImageFileName));
                // The gallery returns the picked image's Uri in data, and the crop output still
                // goes to the same crop file.
                Crop.of(data.getData(), destination).asSquare().start(getActivity(), this, REQUEST_CROP);
            }

        } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            loadPreview();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNavBarRightTextClicked() {
        // The host must be a SelectMultipleContactsActivity, or the cast throws
        // ClassCastException. The image path is passed before the topic, and only when a preview
        // has loaded.
        SelectMultipleContactsActivity activity = (SelectMultipleContactsActivity) getActivity();
        if (isImageSet) {
            activity.onImageSelected(defaultCropImageFileName);
        }

        activity.onTopicSelected(edTopic.getText().toString());
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    @OnClick(R.id.select_image_container)
    public void onGroupImageClicked() {
        final ChoosePictureSourceFragment picker = ChoosePictureSourceFragment.newInstance();
        picker.setListener(new ChoosePictureSourceFragment.OnChoosePictureSourceListener() {

            @Override
            public void onTakePhoto() {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no installed app handles image capture, and in
                // that case a toast is shown instead of starting the camera.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(defaultImageFileName)));
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                } else {
                    Toast.makeText(getActivity(), R.string.fragment_new_group_no_camera, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onChooseExisting() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                // The gallery intent is not pre-checked, so a missing handler surfaces as
                // ActivityNotFoundException and shows a toast.
                try {
                    startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.fragment_new_group_pick_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        picker.show(getFragmentManager(), null);
    }

    /**
     * Creates the camera target file if it is missing and makes it writable for everyone, not just
     * the owner. An IOException is only printed, so the path is returned even when the file could
     * not be created.
     */
    protected String getImageFileName() {
        String fileName = StorageUtils.getStoragePath(getActivity()) + "/group_chat_photo.jpg";
        File file = new File(fileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            file.setWritable(true, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Works the same way as getImageFileName, but for the crop output file.
     */
    protected String getCropImageFileName() {
        String fileName = StorageUtils.getStoragePath(getActivity()) + "/group_chat_photo_crop.jpg";
        File file = new File(fileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            file.setWritable(true, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Shows a non-cancelable spinner with the given message, and does nothing while one is already
     * showing, which keeps the first message.
     */
    private void showLoadingDialog(@StringRes int messageId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(messageId));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Expects a dialog to be showing; resetting the field to null lets the next showLoadingDialog
     * create a fresh one.
     */
    private void hideLoadingDialog() {
        progressDialog.dismiss();
        progressDialog = null;
    }

    private void loadPreview() {
        LoadPicturePreviewTask task = new LoadPicturePreviewTask(getActivity(), defaultCropImageFileName);
        // The dialog is shown before execute, so it is already up when onPostExecute dismisses it.
        showLoadingDialog(R.string.fragment_new_group_please_wait);
        task.execute();
    }

    /**
     * A null bitmap leaves the placeholder visible and isImageSet unchanged.
     */
    private void showPreviewBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            isImageSet = true;
            groupImage.setVisibility(View.VISIBLE);
            groupImage.setImageBitmap(bitmap);
            groupImageText.setVisibility(View.GONE);
        }
    }

    /**
     * An inner class, so its completion callback can reach the fragment's dialog, crop path and
     * preview views.
     */
    private class LoadPicturePreviewTask extends AbsLoadPicturePreviewTask {

        public LoadPicturePreviewTask(Activity context, String fileName) {
            super(context, fileName);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed even when no bitmap was produced. On success the crop path
            // becomes the task's file name, which is the path later passed to onImageSelected.
            hideLoadingDialog();
            Bitmap bitmap = getBitmap();
            if (bitmap != null) {
                defaultCropImageFileName = getFileName();
                showPreviewBitmap(bitmap);
            }
        }
    }
}
