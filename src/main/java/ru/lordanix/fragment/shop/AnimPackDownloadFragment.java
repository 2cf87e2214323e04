/*
 * Displays a shop pack and drives its download through UploadService. startDownload sets
 * isDownloading and resets downloadedCount before starting the service. The receiver, registered
 * only between onResume and onPause, counts success broadcasts for this pack and stops on the
 * first failure. updateViews derives every widget from these two fields and from the installed
 * copy in AnimCache, so it runs after each change and on every resume.
 */
package ru.lordanix.fragment.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import ru.lordanix.R;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.service.UploadService;

/**
 * One animation pack from the shop: its preview, name, description, animations and price. A free
 * or purchased pack can be downloaded, or updated when the shop has a newer version; UploadService
 * does the work and reports each animation, and the pack is done once AnimCache marks it
 * downloaded.
 */
public class AnimPackDownloadFragment extends AbsFragment {

    private static final String PARAM_PACK = "pack";

    /**
     * Read once from the arguments in onCreate. Its version is compared with the installed copy's
     * to tell when an update is needed.
     */
    private AnimationPack pack;
    /**
     * True from startDownload until a failure broadcast, or until updateViews finds the pack
     * installed. While true, the download button is disabled and the progress is shown.
     */
    private boolean isDownloading;
    /**
     * Number of success broadcasts since the last startDownload; it is the progress value out of
     * the pack's animation count.
     */
    private int downloadedCount;

    private TextView packStatus;
    private Button downloadButton;
    private ProgressBar downloadProgress;
    private TextView downloadProgressText;

    private BroadcastReceiver animDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Animation animation = intent.getParcelableExtra(UploadService.PARAM_ANIMATION);
            // Drops broadcasts when no download is running, when they carry no animation, or when
            // they belong to another pack, so another pack's download does not move this progress.
            if (!isDownloading || animation == null || animation.parentId != pack.id) {
                return;
            }
            // A missing status extra counts as failure. After a failure, later broadcasts from the
            // same run are dropped by the check above.
            if (intent.getBooleanExtra(UploadService.PARAM_STATUS, false)) {
                downloadedCount++;
            } else {
                isDownloading = false;
                Toast.makeText(getActivity(), R.string.fragment_anim_pack_download_failed, Toast.LENGTH_SHORT).show();
            }
            updateViews();
        }
    };

    public static AnimPackDownloadFragment newInstance(AnimationPack pack) {
        Bundle b = new Bundle();
        b.putParcelable(PARAM_PACK, pack);
        AnimPackDownloadFragment fragment = new AnimPackDownloadFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pack = getArguments().getParcelable(PARAM_PACK);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_anim_pack_download, container, false);
        initNavBar(v);
        setNavBarCaption(R.string.fragment_anim_pack_download_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);

        ImageView packImage = ButterKnife.findById(v, R.id.pack_image);
        Picasso.with(getActivity()).load("http://images.example/" + pack.previewId).into(packImage);
        ((TextView) ButterKnife.findById(v, R.id.pack_name)).setText(pack.name);
        ((TextView) ButterKnife.findById(v, R.id.pack_description)).setText(pack.description);
        ((GridView) ButterKnife.findById(v, R.id.grid_view)).setAdapter(new AnimationsAdapter());

        packStatus = ButterKnife.findById(v, R.id.pack_status);
        downloadProgress = ButterKnife.findById(v, R.id.download_progress);
        downloadProgressText = ButterKnife.findById(v, R.id.download_progress_text);
        downloadButton = ButterKnife.findById(v, R.id.download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, so the count can fall behind. The updateViews
        // call here still ends the download state once AnimCache reports the pack installed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(animDownloaded,
                new IntentFilter(UploadService.ACTION_ANIMATION_DOWNLOADED));
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(animDownloaded);
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        // Back finishes the whole activity instead of popping a back stack entry.
        getActivity().finish();
    }

    private void startDownload() {
        isDownloading = true;
        downloadedCount = 0;
        Intent intent = new Intent(getActivity(), UploadService.class);
        intent.putExtra(UploadService.PARAM_ANIMATION_PACK, pack);
        getActivity().startService(intent);
        updateViews();
    }

    private void updateViews() {
        AnimationPack installedPack = AnimCache.getInstance().loadPack(pack.id);
        // The pack counts as installed only when AnimCache has it marked downloaded at the same
        // version. For example, installed version 2 against shop version 3 is not installed, so
        // the button offers an update.
        boolean isDownloaded = installedPack != null && installedPack.isDownloaded && installedPack.version == pack.version;
        if (isDownloaded) {
            // Only this check ends a successful run; the last success broadcast by itself does not
            // clear isDownloading.
            isDownloading = false;
        }

        if (isDownloaded) {
            packStatus.setText(R.string.fragment_anim_pack_download_downloaded);
        } else if (pack.priceInDollars == 0) {
            packStatus.setText(R.string.fragment_anim_pack_download_free);
        } else {
            packStatus.setText(getString(R.string.fragment_anim_pack_download_price, String.valueOf(pack.priceInDollars)));
        }

        // there is no purchase flow: only a free or already purchased pack can be downloaded
        boolean canDownload = pack.priceInDollars == 0 || pack.isPurchased;
        downloadButton.setVisibility(!isDownloaded && canDownload ? View.VISIBLE : View.GONE);
        downloadButton.setEnabled(!isDownloading);
        // Any earlier full download, even of an older version, makes the button read update
        // instead of download.
        downloadButton.setText(installedPack != null && installedPack.isDownloaded
                ? R.string.fragment_anim_pack_download_update : R.string.fragment_anim_pack_download_download);

        // A null animation list gives a total of 0, so the text reads 0 of 0.
        int total = pack.animationList == null ? 0 : pack.animationList.size();
        downloadProgress.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        downloadProgressText.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        // setMax comes before setProgress so the new count is not clamped to the previous maximum.
        downloadProgress.setMax(total);
        downloadProgress.setProgress(downloadedCount);
        downloadProgressText.setText(getString(R.string.fragment_anim_pack_download_progress, downloadedCount, total));
    }

    private class AnimationsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pack.animationList == null ? 0 : pack.animationList.size();
        }

        @Override
        public Animation getItem(int position) {
            return pack.animationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are and only get a new image load.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(getActivity());
                // The cell height is 80 dp in pixels; for example, 240 px at density 3.0.
                int size = (int) (80 * getResources().getDisplayMetrics().density);
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, size));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            Picasso.with(getActivity()).load("http://anims.example/" + getItem(position).previewId).into(imageView);
            return imageView;
        }
    }
}
