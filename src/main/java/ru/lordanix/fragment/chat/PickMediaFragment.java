/*
 * Gathers a set of photos or videos, plus a message text, to hand to PickMediaActivity for
 * sending. It starts from one Uri given in the arguments. The trailing tile of a horizontal list
 * adds more items from the camera or a document picker, and other tiles select an item for the
 * large preview or delete it. media (what is shown and sent) and mediaOriginal (the uncropped
 * source for cropping) are parallel lists that every add and delete changes at the same index, and
 * currentImage indexes both. Lists, selection and the camera/crop output path are saved and
 * restored across recreation. Video previews are built off the main thread as a ".jpg" beside the
 * video.
 */
package ru.lordanix.fragment.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import ru.lordanix.R;
import ru.lordanix.activity.main.PickMediaActivity;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.utils.FileUtils;
import ru.lordanix.utils.MediaStorage;
import ru.lordanix.utils.tasks.AbsThumbnailBuilderTask;

/**
 * Also listens for the keyboard's send action on the message field.
 */
public class PickMediaFragment extends AbsFragment implements TextView.OnEditorActionListener {

    private static final String TAG = PickMediaFragment.class.getSimpleName();

    private static final String PARAM_FIRST_MEDIA = "first_media";
    private static final String PARAM_FROM_CAMERA = "from_camera";

    private static final String STATE_TEMP_FILE_NAME = "temp_file_name";
    private static final String STATE_MEDIA_LIST = "media_list";
    private static final String STATE_MEDIA_LIST_ORIGINAL = "media_list_original";
    private static final String STATE_SELECTED_INDEX = "selected_index";

    private static final int REQUEST_CHOOSE_PHOTO = 109;
    private static final int REQUEST_TAKE_PHOTO = 110;
    private static final int REQUEST_CROP = 111;

    /**
     * Shared by reference with the adapter. After a crop, the entry at currentImage points at the
     * cropped file instead of the source.
     */
    private ArrayList<Uri> media;
    /**
     * Always the same length and order as media. Cropping reads from here, so cropping again
     * starts from the untouched source rather than the previous crop.
     */
    private ArrayList<Uri> mediaOriginal;
    /**
     * Set only in camera mode, from the first item; it decides whether "more" opens photo or video
     * capture.
     */
    private boolean isPhoto;
    private boolean isFromCamera;
    /**
     * Path the camera or crop screen writes to. It is saved in state because the fragment may be
     * recreated while that other activity runs, and onActivityResult reads it afterwards.
     */
    private String tempFileName;
    /**
     * Index of the item in the large preview; updateImageView is the only place that selects it.
     */
    private int currentImage;

    private MediaAdapter adapter;

    @Bind(R.id.message_edit_text) EditText tvMessage;
    @Bind(R.id.image_view) ImageView imageView;
    @Bind(R.id.recycler_view) RecyclerView recyclerView;

    /**
     * firstMedia must be non-null when fromCamera is true, because onCreate calls toString on it
     * in that case.
     */
    public static PickMediaFragment newInstance(Uri firstMedia, boolean fromCamera) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_FIRST_MEDIA, firstMedia);
        bundle.putBoolean(PARAM_FROM_CAMERA, fromCamera);

        PickMediaFragment fragment = new PickMediaFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        media = new ArrayList<>();
        mediaOriginal = new ArrayList<>();
        Bundle bundle = getArguments();
        // On restore the lists come from saved state; on a fresh start both lists begin with the
        // single first Uri.
        if (savedInstanceState != null) {
            media = savedInstanceState.getParcelableArrayList(STATE_MEDIA_LIST);
            mediaOriginal = savedInstanceState.getParcelableArrayList(STATE_MEDIA_LIST_ORIGINAL);
        } else {
            media.add(bundle.getParcelable(PARAM_FIRST_MEDIA));
            mediaOriginal.add(bundle.getParcelable(PARAM_FIRST_MEDIA));
        }
        isFromCamera = bundle.getBoolean(PARAM_FROM_CAMERA);
        if (isFromCamera) {
            Uri firstMedia = bundle.getParcelable(PARAM_FIRST_MEDIA);
            isPhoto = !firstMedia.toString().endsWith("mp4");
        }
        // On a fresh start the arguments hold neither key, so tempFileName becomes null and the
        // index becomes 0.
        Bundle state = savedInstanceState != null ? savedInstanceState : bundle;
        tempFileName = state.getString(STATE_TEMP_FILE_NAME);
        currentImage = state.getInt(STATE_SELECTED_INDEX, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_media, container, false);
        // Binding must come before any use of tvMessage, imageView or recyclerView below.
        ButterKnife.bind(this, view);

        initNavBar(view);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        setNavBarRightText(R.string.fragment_pick_media_send);
        setNavBarRightTextEnabled(true);

        tvMessage.setOnEditorActionListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter holds the same list object as media, so edits to media followed by
        // notifyDataSetChanged show up without copying.
        adapter = new MediaAdapter(getActivity(), media);
        adapter.setListener(new MediaAdapterListener() {
            @Override
            public void onMediaClicked(int position) {
                updateImageView(position);
            }

            @Override
            public void onDeleteMediaClicked(int position) {
                media.remove(position);
                // Removing the same index from both lists keeps them aligned for cropping.
                mediaOriginal.remove(position);
                adapter.notifyDataSetChanged();
                if (media.size() == 0) {
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    // Keeps the same item shown where possible. With currentImage 2, deleting 1
                    // gives 1 (same item); deleting 2 gives 1 (the previous item); deleting 3
                    // leaves 2. An index of 0 is never decremented, so deleting item 0 shows the
                    // new first item.
                    if (currentImage != 0 && position <= currentImage) {
                        currentImage--;
                    }
                    updateImageView(currentImage);
                }
                updateNavBar();
            }

            @Override
            public void onMoreMediaClicked() {
                // In camera mode "more" captures the same kind as the first item. Photo and video
                // both use REQUEST_TAKE_PHOTO, so their results are handled alike, and nothing
                // starts if no temp path could be made.
                if (isFromCamera) {
                    if (isPhoto) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        tempFileName = generateTempImageFileName();
                        if (!TextUtils.isEmpty(tempFileName)) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempFileName)));
                            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                        }
                    } else {
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        tempFileName = generateTempVideoFileName();
                        if (!TextUtils.isEmpty(tempFileName)) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempFileName)));
                            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                        }
                    }
                } else {
                    Intent intent;

                    // Before KitKat a plain pick from the image store is used. Later versions open
                    // documents of both MIME families and ask for a persistable grant, so the Uri
                    // stays readable after this screen.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/* video/*");
                    } else {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    }
                    startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // Restores the previously selected item; an empty restored list leaves the preview
        // untouched.
        if (!media.isEmpty()) {
            updateImageView(currentImage);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These four values are exactly what onCreate reads back on recreation.
        outState.putParcelableArrayList(STATE_MEDIA_LIST, media);
        outState.putParcelableArrayList(STATE_MEDIA_LIST_ORIGINAL, mediaOriginal);
        outState.putString(STATE_TEMP_FILE_NAME, tempFileName);
        outState.putInt(STATE_SELECTED_INDEX, currentImage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picked or captured items are appended to both lists. The large preview is set only when
        // the list was empty, so the current selection is kept otherwise.
        if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK) {
            media.add(data.getData());
            mediaOriginal.add(data.getData());
            adapter.notifyDataSetChanged();
            if (media.size() == 1) {
                updateImageView(0);
            }
            updateNavBar();
            // Takes the persistable permission the picker offered, so the content Uri can still be
            // read when the media is sent later.
            if (MediaStorage.isStorageAccessFrameworkAvailable()) {
                MediaStorage.requestPersistablePermissions(getActivity(), data);
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            media.add(Uri.fromFile(new File(tempFileName)));
            mediaOriginal.add(Uri.fromFile(new File(tempFileName)));
            adapter.notifyDataSetChanged();
            if (media.size() == 1) {
                updateImageView(0);
            }
            updateNavBar();
        } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // A crop replaces only the shown/sent entry; mediaOriginal keeps the source, so the
            // next crop starts from the original again.
            media.set(currentImage, Uri.fromFile(new File(tempFileName)));
            adapter.notifyDataSetChanged();
            updateImageView(currentImage);
        } else {
            // Cancelled results and other request codes fall through to the parent.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        // In camera mode the captured and cropped files were made for this screen, so leaving
        // deletes the files behind both lists. Only existing regular files are removed, and a
        // failed delete is logged without stopping the loop. The activity finishes in either mode.
        if (isFromCamera) {
            for (Uri uri : media) {
                String filePath = uri.getPath();
                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    boolean status = file.delete();
                    if (!status) {
                        Log.e(TAG, "Unable to delete temp file: " + filePath);
                    }
                }
            }
            for (Uri uri : mediaOriginal) {
                String filePath = uri.getPath();
                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    boolean status = file.delete();
                    if (!status) {
                        Log.e(TAG, "Unable to delete temp file: " + filePath);
                    }
                }
            }
        }
        getActivity().finish();
    }

    @Override
    protected void onNavBarRightTextClicked() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PickMediaActivity) {
            PickMediaActivity pickMediaActivity = (PickMediaActivity)activity;
            pickMediaActivity.onMediaSelected(media, tvMessage.getText().toString());
        }
    }

    /**
     * Leaves through the same cleanup path as the back button.
     */
    public void onBackPressed() {
        onNavBarLeftButtonClick();
    }

    /**
     * A file Uri is previewed from a sibling ".jpg". For example, "/x/clip.mp4" maps to
     * "/x/clip.jpg", while a photo "/x/shot.jpg" maps to itself and so loads directly. A missing
     * preview starts a background build with this position, so the task can fill the large view
     * later if the item is still selected.
     */
    private void updateImageView(int position) {
        currentImage = position;
        imageView.setVisibility(View.VISIBLE);
        Uri uri = media.get(position);
        if (isFile(uri)) {
            String fileName = uri.getPath();
            String previewFileName = fileName.substring(0, fileName.lastIndexOf('.')) + ".jpg";
            File previewFile = new File(previewFileName);
            if (previewFile.exists()) {
                Picasso.with(getActivity()).load(previewFile).fit().centerInside().into(imageView);
            } else {
                buildVideoPreview(position, fileName, previewFileName);
            }
        } else {
            // With the document framework, the resolver's MIME type picks the path. Videos use the
            // provider's thumbnail, which may be null and then clears the view. Images load
            // through a resolved File. An empty or other type leaves the view as it was.
            if (MediaStorage.isStorageAccessFrameworkAvailable()) {
                String type = getActivity().getContentResolver().getType(uri);
                if (!TextUtils.isEmpty(type)) {
                    if (type.startsWith("video")) {
                        Bitmap bitmap = getDocumentThumbnail(getActivity().getContentResolver(), uri);
                        imageView.setImageBitmap(bitmap);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (type.startsWith("image")) {
                        Picasso.with(getActivity()).load(FileUtils.getFile(getActivity(), uri)).fit().centerInside().into(imageView);
                    }
                }
            } else {
                Picasso.with(getActivity()).load(uri).fit().centerInside().into(imageView);
            }
        }
    }

    private void updateNavBar() {
        // Send is enabled only while at least one item remains.
        setNavBarRightTextEnabled(media.size() > 0);
    }

    /**
     * Decided by the string prefix alone; content Uris and any other scheme count as non-files.
     */
    private boolean isFile(Uri uri) {
        return uri.toString().startsWith("file://");
    }

    /**
     * The document's thumbnail, or null when it has none (newer platforms throw instead of
     * returning null).
     */
    private static Bitmap getDocumentThumbnail(ContentResolver resolver, Uri uri) {
        try {
            // The Point is the desired thumbnail size; a provider may return another size.
            return DocumentsContract.getDocumentThumbnail(resolver, uri, new Point(512, 384), null);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private void buildVideoPreview(int position, String fileName, String previewFileName) {
        // The serial executor runs preview builds one at a time in the order they were requested.
        new ThumbnailBuilderTask(position, fileName, previewFileName).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @OnClick(R.id.navigation_bar_crop)
    public void onCropClicked() {
        // Crops from mediaOriginal at the selected index. File Uris count as photos unless their
        // extension is "mp4", content Uris count as photos by their image MIME type, and any other
        // scheme is treated as not a photo. Videos are ignored. The crop writes a new temp file
        // and returns through onActivityResult with REQUEST_CROP.
        if (mediaOriginal.isEmpty()) {
            return;
        }
        Uri currentFile = mediaOriginal.get(currentImage);
        boolean isPhotoCurrently;
        if (isFile(currentFile)) {
            isPhotoCurrently = !FileUtils.getExtension(currentFile.toString()).equals("mp4");
        } else {
            if (currentFile.toString().startsWith("content://")) {
                isPhotoCurrently = FileUtils.getMimeType(getActivity(), currentFile).startsWith("image");
            } else {
                isPhotoCurrently = false;
            }
        }
        if (isPhotoCurrently) {
            tempFileName = generateTempImageFileName();
            Crop.of(mediaOriginal.get(currentImage), Uri.fromFile(new File(tempFileName))).start(getActivity(), this, REQUEST_CROP);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The send action sends only when there is media, but it is consumed either way, so the
        // keyboard does not apply its default handling.
        if (v.getId() == R.id.message_edit_text && actionId == EditorInfo.IME_ACTION_SEND) {
            if (!media.isEmpty()) {
                onNavBarRightTextClicked();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Callbacks from list tiles to the fragment; positions are the adapter positions of the
     * clicked tiles.
     */
    public interface MediaAdapterListener {
        void onMediaClicked(int position);
        void onDeleteMediaClicked(int position);

        void onMoreMediaClicked();
    }

    /**
     * Shows one tile per Uri followed by one extra "more" tile, so the item count is always list
     * size plus one.
     */
    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {

        private Context context;
        private LayoutInflater inflater;
        private List<Uri> list;

        private MediaAdapterListener listener;

        public MediaAdapter(Context context, List<Uri> list) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.list = list;
        }

        public void setListener(MediaAdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 is a media tile; type 1 is the trailing "more" tile with its own layout.
            int resId = (viewType == 0 ? R.layout.fragment_media_pick_list_item1 : R.layout.fragment_media_pick_list_item2);
            View view = inflater.inflate(resId, parent, false);
            final ViewHolder holder = new ViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The holder's view type decides the action: a media tile selects its
                        // item, and the trailing tile asks for more media.
                        if (holder.getItemViewType() == 0) {
                            listener.onMediaClicked(holder.getAdapterPosition());
                        } else {
                            listener.onMoreMediaClicked();
                        }
                    }
                }
            });
            // The null check lets a layout without a delete icon (such as the "more" tile's) skip
            // this listener.
            View deleteIcon = view.findViewById(R.id.delete_icon);
            if (deleteIcon != null) {
                deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeleteMediaClicked(holder.getAdapterPosition());
                        }
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The trailing "more" position has no Uri, so nothing is bound for it.
            if (position < list.size()) {
                // Holders are recycled, so the old image is cleared and any pending load for this
                // view is cancelled. Otherwise a late load could paint another item's picture
                // here.
                holder.iv.setImageResource(0);
                Picasso.with(context).cancelRequest(holder.iv);

                Uri uri = list.get(position);
                if (isFile(uri)) {
                    String fileName = uri.getPath();
                    String previewFileName = fileName.substring(0, fileName.lastIndexOf('.')) + ".jpg";
                    File previewFile = new File(previewFileName);
                    if (previewFile.exists()) {
                        Picasso.with(context).load(previewFile).fit().centerInside().into(holder.iv);
                    } else {
                        // Passing -1 never matches currentImage, so this build only refreshes the
                        // list once the preview exists.
                        buildVideoPreview(-1, fileName, previewFileName);
                    }
                } else {
                    if (MediaStorage.isStorageAccessFrameworkAvailable()) {
                        String type = getActivity().getContentResolver().getType(uri);
                        if (!TextUtils.isEmpty(type)) {
                            if (type.startsWith("video")) {
                                Bitmap bitmap = getDocumentThumbnail(context.getContentResolver(), uri);
                                holder.iv.setImageBitmap(bitmap);
                            } else if (type.startsWith("image")) {
                                Picasso.with(context).load(FileUtils.getFile(context, uri)).fit().centerInside().into(holder.iv);
                            }
                        }
                    } else {
                        Picasso.with(context).load(uri).fit().centerInside().into(holder.iv);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 items, positions 0 to 2 are type 0 and position 3 (the fourth of
            // getItemCount's 4) is type 1.
            return (position < list.size() ? 0 : 1);
        }

        @Override
        public int getItemCount() {
            return list.size() + 1;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iv;

            public ViewHolder(View itemView) {
                super(itemView);
                iv = (ImageView)itemView.findViewById(R.id.image);
            }
        }

    }

    /**
     * The base task is given the video and preview paths; this subclass adds the main-thread
     * follow-up once the preview should be on disk.
     */
    private class ThumbnailBuilderTask extends AbsThumbnailBuilderTask {

        /**
         * Index of the item in the large preview that requested the build, or -1 when the list
         * requested it.
         */
        protected int position;

        public ThumbnailBuilderTask(int position, String videoFileName, String previewFileName) {
            super(videoFileName, previewFileName);
            this.position = position;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // nothing to show when the screen is gone or the video gave no preview
            if (isFinished() || !new File(previewFileName).exists()) {
                return;
            }
            // The large view is refreshed only if the built preview belongs to the selected item.
            // The list is always refreshed, so its tile rebinds and now finds the ".jpg" on disk.
            if (position == currentImage) {
                Picasso.with(getActivity()).load(new File(previewFileName)).fit().centerInside().into(imageView);
            }
            adapter.notifyDataSetChanged();
        }

    }

}
