/*
 * A WebView that applies its settings and listeners each time it is attached to a window, adds
 * request headers to every page it loads through loadUrl, and reports touch and overscroll state
 * through two LiveData fields. When its grandparent is a SwipeRefreshLayout, it wires
 * pull-to-refresh to reload() and enables the refresh gesture only while the page is scrolled to
 * the top. The inner chrome client shows a page's fullscreen element over the activity's decor
 * view in landscape, then restores the saved UI flags and orientation when the element is hidden.
 * Several casts require getContext() to be an Activity.
 */
package io.valralor.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.lifecycle.MutableLiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;
import io.valralor.android.utils.UserAuth;

import java.util.HashMap;
import java.util.Map;

public class MWWebView extends WebView {

    /**
     * Reaches the window and the requested orientation by casting getContext() to Activity, so
     * this client only works in a view that is hosted directly by an activity.
     */
    private class CustomWebChromeClient extends WebChromeClient {

        /**
         * Non-null while a fullscreen view is shown. It acts as the guard that allows only one
         * such view at a time.
         */
        private View mCustomView;
        private CustomViewCallback customViewCallback;
        /**
         * Captured in onShowCustomView so that onHideCustomView can put both values back.
         */
        private int mOriginalSystemUiVisibility, mOriginalOrientation;

        /**
         * Clears only the reference so a later onShowCustomView is not refused. The view itself is
         * left in the decor view.
         */
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            this.mCustomView = null;
        }

        /**
         * Reverses onShowCustomView step by step: it removes the view, restores the saved flags
         * and orientation, then tells the WebView the view is gone.
         */
        public void onHideCustomView() {
            super.onHideCustomView();

            ((FrameLayout)getWindow().getDecorView()).removeView(mCustomView);
            mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            ((Activity) getContext()).setRequestedOrientation(mOriginalOrientation);
            // The callback is cleared after use, so a repeated hide reports to it only once.
            if(customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }

        /**
         * The page's requested orientation is dropped. Fullscreen always goes through the
         * two-argument overload, which forces landscape.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while one view is showing is refused at once by reporting its view
            // as hidden.
            if (this.mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            this.mCustomView = view;

            this.customViewCallback = callback;
            // Saved before anything below changes them.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = ((Activity)getContext()).getRequestedOrientation();

            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // This replaces every system UI flag with the fullscreen flag alone. The full earlier
            // value was saved above.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        private Window getWindow() {
            return ((Activity) getContext()).getWindow();
        }

        /**
         * Falls back to the launcher icon when WebView supplies no default poster, so a video
         * never lacks a placeholder image.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {

            if (super.getDefaultVideoPoster() == null) {
                return BitmapFactory.decodeResource(MWWebView.this.getResources(), R.mipmap.ic_launcher);
            }

            return super.getDefaultVideoPoster();
        }
    }


    public enum Direction {
        VERTICAL_UP,
        VERTICAL_DOWN,
        HORIZONTAL_LEFT,
        HORIZONTAL_RIGHT
    }

    /**
     * Set true on ACTION_DOWN, false on ACTION_UP or ACTION_CANCEL, and overwritten from
     * onOverScrolled. setValue must run on the main thread.
     */
    public MutableLiveData<Boolean> isScrolling = new MutableLiveData<>(false);
    /**
     * Reset to null at the start and end of each touch. postValue delivers the change later on the
     * main thread.
     */
    public MutableLiveData<Direction> scrollingDirection = new MutableLiveData<>(null);
    private MotionEvent oldEvent;
    /**
     * Kept so that a later attach can remove the listener it registered before adding a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    public MWWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MWWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Returns early in the layout editor preview, so none of the settings, resource lookups or
        // App calls below run there.
        if(isInEditMode()) return;

        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setBlockNetworkImage(false);
        getSettings().setAllowContentAccess(true);



        // setMixedContentMode exists only from API 21, hence the check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        getSettings().setAppCacheEnabled(true);
        // The cap is 5 × 1024 × 1024 = 5,242,880 bytes.
        getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        // Pull-to-refresh is wired only when the SwipeRefreshLayout sits two levels up, for
        // example WebView → wrapper layout → SwipeRefreshLayout.
        if(getParent().getParent() instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout parent = ((SwipeRefreshLayout) getParent().getParent());
            // The spinner is cleared as soon as reload() is called. It does not wait for the page
            // to finish loading.
            parent.setOnRefreshListener(() -> {
                reload();
                parent.setRefreshing(false);
            });
            // Attached again, the view replaces its listener rather than adding another.
            parent.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
            // The swipe gesture is enabled only at getScrollY() == 0, so a downward pull in the
            // middle of the page scrolls the content instead of refreshing.
            onScrollChangedListener = () -> {
                parent.setEnabled(getScrollY() == 0);
            };
            parent.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        }

        // Cookies, including third-party cookies for this view, are turned on only when the
        // mobile_ad_active resource flag is true.
        if(getResources().getBoolean(R.bool.mobile_ad_active)) {
            CookieManager.getInstance().setAcceptCookie(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            }
        }

        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new CustomWebChromeClient());
    }

    /**
     * Passes a new mutable map so the two-argument overload can add its headers.
     */
    @Override
    public void loadUrl(String url) {
        loadUrl(url, new HashMap<>());
    }

    /**
     * Writes its headers into the caller's map, overwriting any entries with the same names. The
     * map must be mutable, or put throws UnsupportedOperationException.
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {

        additionalHttpHeaders.put("X-Language", App.INSTANCE.settings.getSelectedLanguage().code);
        additionalHttpHeaders.put("X-ANDROID-UUID", App.INSTANCE.getInstanceUUID());
        additionalHttpHeaders.put("X-ANDROID-VERSION-CODE", String.valueOf(14));

        // The authorization header is added only for a logged-in user.
        if(UserAuth.isLoggedIn(getContext())) {
            additionalHttpHeaders.put("X-Authorized", UserAuth.getToken(getContext()));
        }

        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Each overscroll report sets isScrolling to the inverse of clampedX. For example, clampedX
     * true gives false. It also passes the vertical position to a BaseActivity host.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        isScrolling.setValue(!clampedX);
        if(getContext() instanceof BaseActivity) {
            ((BaseActivity)getContext()).onWebViewScrollVertically(scrollY);
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_MOVE and any other action leave both LiveData values unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isScrolling.setValue(true);
                scrollingDirection.postValue(null);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isScrolling.setValue(false);
                scrollingDirection.postValue(null);
                break;
        }

        this.oldEvent = event;

        return super.onTouchEvent(event);
    }
}
