/*
 * Loads the chat from the arguments, then uses the ChatCache copy instead when there is one. The
 * language list comes from LanguageMap, and the row whose code equals the chat's translateLocale
 * is preselected. The list is enabled only while translation is on. The switch and a list tap both
 * change the same chat object and write it straight to ChatCache.
 */
package ru.lordanix.fragment.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import ru.lordanix.R;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.model.Chat;
import ru.lordanix.translate.Language;
import ru.lordanix.translate.LanguageMap;

/**
 * Turns translation of one chat on or off and picks the chat's language. Every change is saved at
 * once; the chat screen reads it again when it resumes.
 */
public class TranslateSettingsFragment extends AbsFragment {

    private static final String PARAM_CHAT = "chat";

    private Chat chat;

    public static TranslateSettingsFragment newInstance(Chat chat) {
        Bundle b = new Bundle();
        b.putParcelable(PARAM_CHAT, chat);
        TranslateSettingsFragment fragment = new TranslateSettingsFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chat = getArguments().getParcelable(PARAM_CHAT);
        // Changes are written only to the cache, so the argument copy can be stale when this
        // screen opens again after an edit. The cached chat wins when it is present.
        Chat cachedChat = ChatCache.getInstance().getChat(chat.id);
        if (cachedChat != null) {
            chat = cachedChat;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_translate_settings, container, false);
        initNavBar(v);
        setNavBarCaption(R.string.fragment_translate_settings_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);

        final List<Language> languages = LanguageMap.getInstance().getLanguages();
        List<String> names = new ArrayList<>();
        // Stays -1 when translateLocale is null or matches no code, leaving no row checked. If
        // codes repeat, the last match wins.
        int checked = -1;
        for (int i = 0; i < languages.size(); i++) {
            names.add(languages.get(i).name);
            if (languages.get(i).code.equals(chat.translateLocale)) {
                checked = i;
            }
        }

        final ListView listView = ButterKnife.findById(v, R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        if (checked != -1) {
            listView.setItemChecked(checked, true);
            // setSelection scrolls the checked row into view, which matters in a long list.
            listView.setSelection(checked);
        }
        // A disabled list ignores taps, so the language can't change while translation is off. The
        // chosen language is kept.
        listView.setEnabled(chat.translate);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes languages directly because the adapter's names were added in
                // the same order.
                chat.translateLocale = languages.get(position).code;
                ChatCache.getInstance().updateChat(chat);
            }
        });

        Switch translateSwitch = ButterKnife.findById(v, R.id.translate_switch);
        translateSwitch.setChecked(chat.translate);
        translateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning translation off leaves translateLocale as it is, so turning it back on
                // restores the earlier language.
                chat.translate = isChecked;
                ChatCache.getInstance().updateChat(chat);
                listView.setEnabled(isChecked);
            }
        });
        return v;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getFragmentManager().popBackStack();
    }
}
