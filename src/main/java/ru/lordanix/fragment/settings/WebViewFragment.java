/*
 * Shows a web page inside the app under a nav bar caption. newInstance stores the URL and the
 * caption's string resource id in the fragment arguments, and onCreate reads them back.
 * onCreateView sets the caption and loads the URL into a WebView with JavaScript enabled.
 */
package ru.lordanix.fragment.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.ButterKnife;

import ru.lordanix.R;
import ru.lordanix.fragment.AbsFragment;

public class WebViewFragment extends AbsFragment {

    // keys
    private static final String PARAM_URL = "url";
    private static final String PARAM_CAPTION = "caption";

    // fields
    private String url;
    /**
     * String resource id passed to setNavBarCaption; it is 0 when no arguments were given.
     */
    private int caption;

    public static WebViewFragment newInstance(String url, int caption) {
        Bundle args = new Bundle();
        args.putString(PARAM_URL, url);
        args.putInt(PARAM_CAPTION, caption);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, url stays null and caption stays 0.
        if (args != null) {
            url = args.getString(PARAM_URL);
            caption = args.getInt(PARAM_CAPTION);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web_view, container, false);
        initNavBar(v);
        setNavBarCaption(caption);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);

        // The WebView is looked up directly with findById rather than through a bound field.
        WebView webView = ButterKnife.findById(v, R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        return v;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        // Back closes the whole hosting activity, not just this fragment.
        getActivity().finish();
    }

}
