/*
 * Shows an article match, a URL, or nothing until HTML is pushed in, inside a WebView that keeps
 * every link click under its own control. Clicks go through checkUrl, which loads some URLs in
 * place and hands the rest to IntentUtil.checkNewUrl. After each page finishes, the CSS from
 * settings is injected into the head, and login pages get a beforeunload hook into the WAI
 * JavaScript interface. Following a login link sets shouldReInit, so the page reloads once when
 * the fragment next resumes.
 */
package io.valralor.android.controllers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesPresenter;
import io.valralor.android.utils.AudienceAnalytics;
import io.valralor.android.utils.DotMetricsAnalytics;
import io.valralor.android.utils.FirebaseAnalytics;
import io.valralor.android.utils.IntentUtil;
import io.valralor.android.utils.JSInterfaceBase;

import org.json.JSONObject;

public class BrowserFragment extends BaseFragment {

  public static final String ARG_ID = "ARG_ID";
  private static final String TAG = "BrowserFragment";
  private static final String ARG_URL = "ARG_URL";
  /**
   * Public so that BrowserActivity can write cart HTML into it or make it visible.
   */
  public WebView webView;
  View progressBar;

  private boolean isRedirected;

  /**
   * Set when a login link is followed; onResume reloads the page once and clears the flag.
   */
  boolean shouldReInit = false;

  String css;

  public static BrowserFragment getInstance(String url) {
    return getInstance(url, null);
  }

  public static BrowserFragment getInstance(String url, String id) {
    BrowserFragment fragment = new BrowserFragment();
    Bundle bundle = new Bundle();
    bundle.putString(ARG_URL, url);
    bundle.putString(ARG_ID, id);
    fragment.setArguments(bundle);
    return fragment;
  }

  public BrowserFragment() {
    // Read at construction, so App.INSTANCE.settings must already be loaded whenever the fragment
    // is created, including when it is recreated on restore.
    css = App.INSTANCE.settings.webViewCss;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (shouldReInit) {
      webView.reload();
      shouldReInit = false;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.web_fragment, container, false);
  }

  @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((SwipeRefreshLayout) view.findViewById(R.id.swipeContainer)).setOnRefreshListener(() -> {
      webView.reload();
      ((SwipeRefreshLayout) view.findViewById(R.id.swipeContainer)).setRefreshing(false);
    });
    if (getArguments() != null) {
      webView = view.findViewById(R.id.webView);
      progressBar = view.findViewById(R.id.progressBar);

      String url = getArguments().getString(ARG_URL);
      String articleId = getArguments().getString(ARG_ID);
      // An article ID takes priority over the URL; the WebView content then comes from
      // ArticlesPresenter.openMatch.
      if (!TextUtils.isEmpty(articleId)) {
        progressBar.setVisibility(View.VISIBLE);
        ArticlesPresenter.openMatch(articleId, webView, getActivity());
      } else if (TextUtils.isEmpty(url)) {
        // Returning here leaves the WebView without the JS interface and the client that are set
        // below.
        Toast.makeText(getContext(), R.string.error_network_connection, Toast.LENGTH_SHORT).show();
        return;
      }
      // cart pages are not loaded directly
      else if(!url.contains("Cart")) {
        webView.loadUrl(appendUrlParams(url));
      }

      // Analytics for the stream-embed page are sent to three trackers each time the view is
      // created.
      if (!TextUtils.isEmpty(url) && url.startsWith("https://talk.portal.example/embed/stream")) {
        FirebaseAnalytics.sendScreen(getActivity(), "TalkPortalComments");
        DotMetricsAnalytics.send(getActivity(), "TalkPortalComments");
        AudienceAnalytics.send(getActivity(), "TalkPortalComments");
      }

      // Exposed as WAI; the beforeunload script injected on login pages calls
      // WAI.beforeUnloadPage.
      webView.addJavascriptInterface(new JSInterfaceBase(getActivity(), webView) {
      }, "WAI");
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // Both override paths end in checkUrl.
          return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          super.onPageStarted(view, url, favicon);
          progressBar.setVisibility(View.VISIBLE);
          // Cart pages get no spinner, because their content comes from BrowserActivity's request.
          if(url.contains("Cart")){
            progressBar.setVisibility(View.GONE);
          }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          checkUrl(url);
          // Always returns true, so the WebView never navigates by itself; checkUrl decides
          // whether to load in place or hand off.
          return true;
        }

        private void checkUrl(String url) {
          // The page stays in the WebView only when both the current URL and the next URL are
          // search-intent URLs.
          if (IntentUtil.isSearchIntentUrl(webView.getUrl()) && IntentUtil.isSearchIntentUrl(url)) {
            webView.loadUrl(url);
          } else if (url.startsWith("https://www.bookstore.example/")) {
            webView.loadUrl(appendUrlParams(url));
          } else {
            if (url.startsWith("https://talk.portal.example/login")) {
              // Marks the page to be reloaded when the fragment resumes after the hand-off.
              shouldReInit = true;
            }

            IntentUtil.checkNewUrl(getContext(), url, new IntentUtil.ResponseListener() {
              @Override
              public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
              }

              @Override
              public void onEnd() {
                progressBar.setVisibility(View.GONE);
              }
            });
          }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          if (!url.startsWith("https://talk.portal.example")) {
            if (!TextUtils.isEmpty(css)) {
              try {
                // JSONObject.quote turns the trimmed CSS into a quoted JS string with its quotes
                // and newlines escaped, so the CSS cannot break the injected script that appends a
                // style element to the head.
                webView.loadUrl(
                        "javascript:{var parent = document.getElementsByTagName('head').item(0); var style = document.createElement('style'); style.type = 'text/css'; style.innerHTML = " + JSONObject.quote(css.trim())
                                + "; parent.appendChild(style)}");
              } catch(Exception e) {
                e.printStackTrace();
              }
            }
          }

          if (url.startsWith("https://talk.portal.example/login")) {
            view.loadUrl(
                "javascript:{window.addEventListener(\"beforeunload\", function(){ WAI.beforeUnloadPage()});}");
          }
          super.onPageFinished(view, url);
          // Hides the spinner after every finished page, including pages that were shown without
          // it.
          progressBar.setVisibility(View.GONE);
        }
      });
    }
  }

  String appendUrlParams(String url) {
    return url;
  }
}
