package ru.lordanix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import ru.lordanix.R;
import ru.lordanix.qb.ChatService;
import ru.lordanix.utils.StorageUtils;

/**
 * Base of the app's fragments: the navigation bar of the fragment's layout, chat login hooks
 * and temp file names.
 */
public abstract class AbsFragment extends Fragment {
    private ImageView navBarLeftIcon;
    private ImageView navBarRightIcon;
    private TextView navBarCaption;
    private TextView navBarRightText;

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ChatService.ACTION_LOGGED_IN.equals(intent.getAction())) {
                onLoggedInQB();
            } else {
                onLoggedOutQB();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // the hooks are called only while the fragment's views exist
        IntentFilter filter = new IntentFilter(ChatService.ACTION_LOGGED_IN);
        filter.addAction(ChatService.ACTION_LOGGED_OUT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
        super.onDestroyView();
    }

    /**
     * Finds the navigation bar views (layout navigation_bar) in the fragment's layout and routes
     * their clicks to the onNavBar* hooks. The icons and the right text stay hidden until set.
     */
    protected void initNavBar(View root) {
        navBarLeftIcon = (ImageView) root.findViewById(R.id.navigation_bar_left_icon);
        navBarRightIcon = (ImageView) root.findViewById(R.id.navigation_bar_right_icon);
        navBarCaption = (TextView) root.findViewById(R.id.navigation_bar_caption);
        navBarRightText = (TextView) root.findViewById(R.id.navigation_bar_right_text);

        navBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavBarLeftButtonClick();
            }
        });
        navBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavBarRightButtonClick();
            }
        });
        navBarRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavBarRightTextClicked();
            }
        });
    }

    protected void setNavBarCaption(@StringRes int caption) {
        navBarCaption.setText(caption);
    }

    protected void setNavBarLeftButtonIcon(@DrawableRes int icon) {
        navBarLeftIcon.setImageResource(icon);
        navBarLeftIcon.setVisibility(View.VISIBLE);
    }

    protected void setNavBarRightButtonIcon(@DrawableRes int icon) {
        navBarRightIcon.setImageResource(icon);
        navBarRightIcon.setVisibility(View.VISIBLE);
    }

    protected void setNavBarRightText(@StringRes int text) {
        navBarRightText.setText(text);
        navBarRightText.setVisibility(View.VISIBLE);
    }

    protected void setNavBarRightTextEnabled(boolean isEnabled) {
        navBarRightText.setEnabled(isEnabled);
    }

    protected void onNavBarLeftButtonClick() {
    }

    protected void onNavBarRightButtonClick() {
    }

    protected void onNavBarRightTextClicked() {
    }

    /**
     * Called on the main thread after the chat login.
     */
    protected void onLoggedInQB() {
    }

    /**
     * Called on the main thread after the chat logout.
     */
    protected void onLoggedOutQB() {
    }

    /**
     * @return true once the fragment is detached or removed, its activity is finishing or its view is gone.
     */
    protected boolean isFinished() {
        return !isAdded() || getActivity().isFinishing() || getView() == null;
    }

    protected String generateTempImageFileName() {
        return generateTempFileName(".jpg");
    }

    protected String generateTempVideoFileName() {
        return generateTempFileName(".mp4");
    }

    protected String generateTempAudioFileName() {
        return generateTempFileName(".m4a");
    }

    /**
     * @return path of a new empty file in the app's storage, or null on failure.
     */
    private String generateTempFileName(String extension) {
        try {
            File file = File.createTempFile("temp_", extension, new File(StorageUtils.getStoragePath(getActivity())));
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
