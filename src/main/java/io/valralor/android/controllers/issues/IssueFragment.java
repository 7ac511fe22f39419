/*
 * Renders one issue page in a web view, either from raw HTML or from an image URL wrapped in a
 * minimal HTML page. Both factory methods store the content under the same argument key and differ
 * only in the HTML flag. onCreateView reads both values, loads the content, exposes a JavaScript
 * bridge, and shows a progress view while a page loads.
 */
package io.valralor.android.controllers.issues;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.utils.JSInterfaceBase;

public class IssueFragment extends BaseFragment
{
    private static final String ARG_URL = "ARG_URL";
    private static final String ARG_HTML = "ARG_HTML";
    private static final String TAG = IssueFragment.class.getSimpleName();
    /**
     * Kept as a field so the WebViewClient callbacks, which run after onCreateView returns, can
     * show and hide it.
     */
    private View progressView;

    public static IssueFragment newInstanceUrl(String url)
    {
        IssueFragment f = new IssueFragment();
        Bundle args = new Bundle();
        args.putString(IssueFragment.ARG_URL, url);
        f.setArguments(args);
        return f;
    }

    /**
     * Despite the key name, ARG_URL here carries the HTML markup itself.
     */
    public static IssueFragment newInstanceHtml(String data)
    {
        IssueFragment f = new IssueFragment();
        Bundle args = new Bundle();
        args.putBoolean(IssueFragment.ARG_HTML, true);
        args.putString(IssueFragment.ARG_URL, data);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.issue_fragment, container, false);
        MWWebView webView = rootView.findViewById(R.id.image);
        progressView = rootView.findViewById(R.id.progressBar);
        String url = getArguments().getString(ARG_URL);
        // getBoolean returns false when the flag was never set, so fragments from newInstanceUrl
        // take the image branch.
        boolean isHtml = getArguments().getBoolean(ARG_HTML);

        // HTML is loaded as it is. Otherwise the URL is HTML-escaped into an img tag, with null
        // treated as an empty string, so quotes in the URL cannot end the src attribute early.
        if (isHtml)
            webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        else
            webView.loadDataWithBaseURL(null, "<html><body><img src=\"" +
                        TextUtils.htmlEncode(url != null ? url : "") + "\" width=\"100%\" height=\"100%\"\"/>" +
                        "</body></html>", "text/html"
                    , "utf-8", null);

        // Page scripts can call this JSInterfaceBase instance through the global name WAI.
        webView.addJavascriptInterface(new JSInterfaceBase(getActivity()){}, "WAI");

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                progressView.setVisibility(View.GONE);
            }
        });
        return rootView;
    }
}
