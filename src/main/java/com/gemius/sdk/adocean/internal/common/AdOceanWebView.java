/*
 * Shows ad HTML in a WebView with JavaScript on, a transparent background and no scrollbars, and
 * answers every request whose URL ends in mraid.js with the script from MraidController instead of
 * the network. Callers register page-finished, size-change, back-key and window-focus callbacks
 * through setters. The inner clients read those callbacks together with the view's touched and
 * loadingBlank flags. Once the user has touched the view, navigations are handed to an external
 * open-URL intent instead of loading in place. Requests to hit domains update the shared cookie
 * config as they pass through.
 */
package com.gemius.sdk.adocean.internal.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gemius.sdk.adocean.internal.mraid.MraidController;
import com.gemius.sdk.adocean.internal.mraid.MraidWidget;
import com.gemius.sdk.internal.communication.UserAgentBuilder;
import com.gemius.sdk.internal.communication.cookie.CookieHelper;
import com.gemius.sdk.internal.config.Config;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Size;
import com.gemius.sdk.internal.utils.Utils;

import java.io.ByteArrayInputStream;
import java.net.URI;

public class AdOceanWebView extends WebView {
    /**
     * Set by any touch event and read by shouldOverrideUrlLoading; once true, link navigations
     * leave the WebView.
     */
    public boolean touched = false;
    /**
     * Set by loadBlankPage; while it is true, onPageFinished does not notify pageFinishedListener.
     */
    public boolean loadingBlank;
    public OnPageFinishedListener pageFinishedListener;
    /**
     * The first onSizeChanged only sets this flag, so the listener hears only about changes after
     * the initial layout.
     */
    public boolean initialSizeReported = false;
    public MraidWidget.AdContainerSizeChangeListener sizeChangeListener;
    public BackButtonListener backButtonListener;
    public OnWindowFocusChangedListener windowFocusListener;


    /**
     * Settings and clients are applied here, so they are in place before any page is loaded.
     */
    public AdOceanWebView(final Context context) {
        super(context);
        initSettings();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Key handling is set up on attach, where the view can take focus and so receive the back
        // key.
        setupBackKeyListener();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a first call with 640x100 px only sets the flag; a later call with 640x200
        // px reaches the listener converted to dp, which is 320x100 at density 2.
        if (initialSizeReported) {
            if (sizeChangeListener != null) {
                sizeChangeListener.onSizeChanged(DisplayUtils.pxToDp(getContext(), new Size(w, h)));
            }
        } else {
            initialSizeReported = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touched = true;
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (windowFocusListener != null) {
            windowFocusListener.onWindowFocusChanged(hasWindowFocus);
        }
    }

    public void loadBlankPage() {
        // The flag must be set before loadUrl, because onPageFinished for about:blank reads it.
        loadingBlank = true;
        loadUrl("about:blank");
    }

    /**
     * Final, so subclasses cannot replace what the constructor runs.
     */
    public final void initSettings() {
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(UserAgentBuilder.getUserAgentMainThread(getContext()));
        setWebChromeClient(new ConsoleWebChromeClient());
        setWebViewClient(new MraidResourceWebViewClient());
        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // setAcceptThirdPartyCookies exists only from API 21, so older versions keep the WebView's
        // default cookie policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    public final void setupBackKeyListener() {
        // Without focus in touch mode the view gets no key events, and the back key would go
        // elsewhere.
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is routed; key-down returns false. With no listener,
                // false lets the default back handling run.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (backButtonListener != null) {
                        return backButtonListener.handleBackButtonClick();
                    }
                }
                return false;
            }
        });
    }

    public void setOnPageFinishedListener(final OnPageFinishedListener pageFinishedListener) {
        this.pageFinishedListener = pageFinishedListener;
    }

    public void setAdContainerSizeChangeListener(final MraidWidget.AdContainerSizeChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    /**
     * Before API 11 the first <script src="mraid.js"> tag, with any spacing, is replaced by an
     * inline <script> holding the MRAID code. The page's own closing tag then ends that script,
     * because the WebViewClient interception overloads that serve mraid.js are not called on those
     * versions.
     */
    public void loadAdHtml(final String baseUrl, String html) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            String regex = "<\\s*script\\s+src\\s*=\\s*\"\\s*mraid.js\\s*\"\\s*>";
            String replacement = "<script>" + MraidController.getMraidJs();
            html = html.replaceFirst(regex, replacement);
        }
        // Appended after the markup, so it runs once the body exists and removes the default body
        // margin and padding.
        html += "<script>document.body.style.margin='0';document.body.style.padding='0';</script>";

        // The base URL lets relative resources in the ad resolve; no history URL is given.
        this.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    public void setBackButtonListener(BackButtonListener listener) {
        this.backButtonListener = listener;
    }

    public void setOnWindowFocusChangedListener(OnWindowFocusChangedListener focusListener) {
        this.windowFocusListener = focusListener;
    }


    /**
     * An inner (non-static) class, so it can read the enclosing view's touched, loadingBlank and
     * pageFinishedListener.
     */
    public class MraidResourceWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request.getUrl().toString().endsWith("mraid.js")) {
                return createMraidJsResponse();
            }

            try {
                URI uri = URI.create(request.getUrl().toString());
                SDKLog.v("AdWebView", "intercept uri host: " + uri);
                if (CookieHelper.isHitDomainUri(uri)) {
                    Config.get().getCookieHelperConfig().setHitDomain(uri, false);
                }
            } catch (Exception ex) {
                // nothing to do here, let webview try to handle the url itself
            }

            return super.shouldInterceptRequest(view, request);
        }

        /**
         * When MraidController has no script, the response carries a null data stream, which the
         * log reports as a 404.
         */
        public final WebResourceResponse createMraidJsResponse() {
            String mraidjs = MraidController.getMraidJs();

            ByteArrayInputStream dataStream = null;
            if (mraidjs != null) {
                dataStream = new ByteArrayInputStream(mraidjs.getBytes());
            } else {
                SDKLog.d("AdWebView", "createMraidJsResponse()    returning a 404");
            }

            return new WebResourceResponse("text/javascript", "UTF-8", dataStream);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (touched) {
                Utils.sendOpenUrlIntent(view.getContext(), url);
                return true;
            }
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            if (url.endsWith("mraid.js")) {
                return createMraidJsResponse();
            }

            try {
                URI uri = URI.create(url);
                SDKLog.v("AdWebView", "intercept uri : " + uri);
                if (CookieHelper.isHitDomainUri(uri)) {
                    Config.get().getCookieHelperConfig().setHitDomain(uri, false);
                }
            } catch (final Exception ex) {
                // nothing to do here, let webview try to handle the url itself
            }

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // Also fires for about:blank, so the loadingBlank check keeps blank loads from looking
            // like a finished ad.
            if (!loadingBlank && pageFinishedListener != null) {
                pageFinishedListener.onPageFinished();
            }
        }
    }

    public interface OnPageFinishedListener {
        void onPageFinished();
    }

    public interface BackButtonListener {
        /**
         * Returning true consumes the back key; false lets the default handling run.
         */
        boolean handleBackButtonClick();
    }

    public interface OnWindowFocusChangedListener {
        void onWindowFocusChanged(boolean hasWindowFocus);
    }

    /**
     * Maps JavaScript console levels onto SDK log levels: LOG goes to debug and TIP to info.
     */
    public class ConsoleWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String joinedMessage = formatConsoleMessage(consoleMessage);
            switch (consoleMessage.messageLevel()) {
                case DEBUG:
                    SDKLog.d(joinedMessage);
                    break;
                case ERROR:
                    SDKLog.e(joinedMessage);
                    break;
                case WARNING:
                    SDKLog.w(joinedMessage);
                    break;
                case LOG:
                    SDKLog.d(joinedMessage);
                    break;
                case TIP:
                    SDKLog.i(joinedMessage);
                    break;
            }
            // Returning false leaves the message to the WebView's default console handling as
            // well.
            return false;
        }

        public final String formatConsoleMessage(ConsoleMessage consoleMessage) {
            StringBuilder joinedMessage = new StringBuilder("[JS] ");
            String sourceId = consoleMessage.sourceId();
            if (sourceId != null && !sourceId.isEmpty()) {
                joinedMessage.append(consoleMessage.sourceId()).append(":").append(consoleMessage.lineNumber()).append(" - ");
            }
            joinedMessage.append(consoleMessage.message());
            return joinedMessage.toString();
        }

    }

}
