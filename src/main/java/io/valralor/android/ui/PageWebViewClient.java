package io.valralor.android.ui;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.valralor.android.App;
import io.valralor.android.utils.IntentUtil;

/**
 * The client of the app's own pages (articles, menu pages): a tapped link is looked up by
 * IntentUtil.checkNewUrl, the settings' CSS is added when a page finishes, and the progress bar
 * follows both.
 */
public class PageWebViewClient extends WebViewClient {
    private final View progressBar;

    public PageWebViewClient(View progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        IntentUtil.checkNewUrl(view.getContext(), url, new IntentUtil.ResponseListener() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd() {
                progressBar.setVisibility(View.GONE);
            }
        });
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String css = App.INSTANCE.settings.webViewCss;
        if (!TextUtils.isEmpty(css)) {
            view.loadUrl(
                    "javascript:{var parent = document.getElementsByTagName('head').item(0); var style = document.createElement('style'); style.type = 'text/css'; style.innerHTML = '" + css.trim()
                            + "'; parent.appendChild(style)}");
        }
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
    }
}
