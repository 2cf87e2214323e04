/*
 * Shows the chat settings screen: a switch for the stored SAVE_FILES_TO_GALLERY flag and a
 * wallpapers row that opens ChatWallpapersActivity. onCreateView inflates the layout, binds the
 * click handler through Butter Knife and sets up the nav bar. It then loads the switch state
 * before attaching this fragment as its listener. Each toggle writes straight back to preferences,
 * and the back button finishes the host activity.
 */
package ru.lordanix.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.lordanix.R;
import ru.lordanix.activity.main.settings.ChatWallpapersActivity;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.utils.Prefs;

public class ChatSettingsFragment extends AbsFragment
        implements CompoundButton.OnCheckedChangeListener {

    public static ChatSettingsFragment newInstance() {
        return new ChatSettingsFragment();
    }

    public ChatSettingsFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_settings, container, false);
        // Binding runs the generated binder, which hooks the chat_wallpapers row to
        // onChatWallpapersClicked.
        ButterKnife.bind(this, view);
        initNavBar(view);
        setNavBarCaption(R.string.fragment_chat_settings_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        Switch saveFilesSwitch = ButterKnife.findById(view, R.id.save_files);
        // The stored value is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged and rewrite the same preference; a missing key reads as false.
        saveFilesSwitch.setChecked(Prefs.with(getActivity()).getBoolean(Prefs.SAVE_FILES_TO_GALLERY, false));
        saveFilesSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    @OnClick(R.id.chat_wallpapers)
    public void onChatWallpapersClicked() {
        ChatWallpapersActivity.startActivity(getActivity());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A Prefs instance is taken for each toggle, and the new value is saved and then applied.
        Prefs prefs = Prefs.with(getActivity(), true);
        prefs.save(Prefs.SAVE_FILES_TO_GALLERY, isChecked);
        prefs.apply();
    }
}
