/*
 * Shop settings screen that inflates its layout and sets up the nav bar with a caption, a back
 * icon and a right-hand text label. Back closes the hosting activity.
 */
package ru.lordanix.fragment.shop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lordanix.R;
import ru.lordanix.fragment.AbsFragment;

public class ShopSettingsFragment extends AbsFragment {

    public static ShopSettingsFragment newInstance() {
        return new ShopSettingsFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop_settings, container, false);
        initNavBar(v);
        setNavBarCaption(R.string.fragment_shop_settings_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        setNavBarRightText(R.string.fragment_shop_settings_nav_bar_change);
        return v;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }
}
