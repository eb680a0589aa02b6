/*
 * Shows a help page in a WebView, with a spinning loading view during the load and a tappable
 * error text if the load fails. The page address comes from the "lastuserprefs" preferences.
 * reloadWebPage resets the state and starts a load. The WebViewClient records a failing URL, and
 * onPageFinished checks against it to choose between showing the page and showing the error.
 */
package ru.cyvino.fragment.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cyvino.R;
import ru.cyvino.fragment.BaseFragment;
import ru.cyvino.utils.AnimationHelper;

public class InfoFragment extends BaseFragment {
    private WebView web;
    /**
     * URL reported by the last load error. reloadWebPage clears it before each load so an earlier
     * failure cannot mark a later page as failed.
     */
    private String failingUrl = "";
    private TextView errorText;
    private View loadingLayout;
    private ImageView loadingImage;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_info, container, false);
        web = (WebView) root.findViewById(R.id.web);
        loadingLayout = root.findViewById(R.id.web_loading);
        loadingImage = (ImageView) root.findViewById(R.id.loading_image);
        errorText = (TextView) root.findViewById(R.id.error_loading_web);
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadWebPage();
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of going elsewhere; returning true tells
                // the WebView the URL was handled here.
                view.loadUrl(url);
                return true;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                InfoFragment.this.failingUrl = failingUrl;
            }

            public void onPageFinished(WebView view, String url) {
                // A page counts as failed only when its URL equals the one onReceivedError
                // reported. For example, an error for the help URL followed by onPageFinished for
                // that same URL shows the error text, and tapping it calls reloadWebPage.
                if (InfoFragment.this.failingUrl.equals(url)) {
                    web.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    loadingImage.clearAnimation();
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    web.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    loadingImage.clearAnimation();
                    errorText.setVisibility(View.GONE);
                }
            }
        });
        web.getSettings().setJavaScriptEnabled(true);

        reloadWebPage();

        return root;
    }

    /**
     * Consumes back only while the WebView has history to step back through, returning true.
     * Otherwise it returns false and leaves the key to the caller.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.web.canGoBack()) {
            this.web.goBack();
            return true;
        }
        return false;
    }

    private void reloadWebPage() {
        failingUrl = "";
        web.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage.startAnimation(AnimationHelper.getRotateAnimation());
        errorText.setVisibility(View.GONE);

        // getActivity() is used here, so the fragment must be attached when a reload starts.
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "lastuserprefs", Context.MODE_PRIVATE);
        String helpUrl = prefs.getString("help_url__key", "");
        web.loadUrl(helpUrl);
    }
}
