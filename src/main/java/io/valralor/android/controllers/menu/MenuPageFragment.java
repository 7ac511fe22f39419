/*
 * Hosts one web view whose content is either a menu item's url, taken from a serialized argument,
 * or whatever a caller loads through onWebView. onWebView holds the web view from the end of
 * onViewCreated until onDestroyView, so a subclass can read it right after super.onViewCreated and
 * observers see null once the view is gone. The "WAI" bridge adds openMenu, which forwards a
 * page's request to the container's listener. canGoback and getBack let the container pass back
 * presses to the page's own history, and showProgressBarOnUIThread lets bridge code toggle the
 * spinner from another thread.
 */
package io.valralor.android.controllers.menu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.ui.PageWebViewClient;
import io.valralor.android.utils.AudienceAnalytics;
import io.valralor.android.utils.DotMetricsAnalytics;
import io.valralor.android.utils.FirebaseAnalytics;
import io.valralor.android.utils.JSInterfaceBase;

/**
 * One menu item's page: its url in a web view with the "WAI" interface and the settings' CSS.
 * Without an item (the cart page) the page stays empty until the caller loads into onWebView.
 */
public class MenuPageFragment extends BaseFragment {

    private static final String TAG = "MenuPageFragment";
    /**
     * Key of the serialized MenuItem in the arguments; getMenuItem reads it back.
     */
    private static final String ARG_MENU = "ARG_MENU";

    public interface OnMenuPageSelectedListener {
        void onMenuPageSelectedListener(int menuId);
    }

    /**
     * Holds the page's web view while the view exists and null otherwise.
     */
    public final MutableLiveData<MWWebView> onWebView = new MutableLiveData<>();

    /**
     * Set in onViewCreated and set to null in onDestroyView; canGoback relies on that null.
     */
    private MWWebView webView;
    private View progressBar;
    /**
     * May stay null; openMenu then does nothing.
     */
    private OnMenuPageSelectedListener onMenuPageSelectedListener;

    /**
     * No arguments, so getMenuItem returns null, nothing is loaded and the caller fills the page
     * through onWebView.
     */
    public static MenuPageFragment getInstance() {
        return new MenuPageFragment();
    }

    public static MenuPageFragment getInstance(MenuItem menuItem) {
        MenuPageFragment fragment = new MenuPageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_MENU, menuItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnMenuPageSelectedListener(OnMenuPageSelectedListener listener) {
        this.onMenuPageSelectedListener = listener;
    }

    /**
     * Null when the fragment was made with the no-argument getInstance.
     */
    private MenuItem getMenuItem() {
        return getArguments() != null ? (MenuItem) getArguments().getSerializable(ARG_MENU) : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_page, container, false);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);

        webView.addJavascriptInterface(new JSInterfaceBase(getActivity(), webView) {
            // The page asks its container to show the menu page with this id.
            @JavascriptInterface
            public void openMenu(int menuId) {
                if (onMenuPageSelectedListener != null)
                    onMenuPageSelectedListener.onMenuPageSelectedListener(menuId);
            }
        }, "WAI");
        // Shows the spinner at the start of every page load, including links followed inside the
        // page, not only the first url.
        webView.setWebViewClient(new PageWebViewClient(progressBar) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        MenuItem menuItem = getMenuItem();
        // With no item or an empty url nothing is loaded, leaving the page to the caller.
        if (menuItem != null && !TextUtils.isEmpty(menuItem.url)) {
            webView.loadUrl(menuItem.url);
        }
        // Set last, after the bridge, client and first load are in place, so a reader gets a fully
        // set-up web view.
        onWebView.setValue(webView);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the field, so observers drop the web view together with the view.
        onWebView.setValue(null);
        webView = null;
        super.onDestroyView();
    }

    /**
     * Called by the containers when this page becomes the shown one, possibly before it is
     * attached; the analytics helpers take a null activity.
     */
    public void onSelected() {
        MenuItem menuItem = getMenuItem();
        if (menuItem != null) {
            FirebaseAnalytics.sendScreen(getActivity(), menuItem.title);
            DotMetricsAnalytics.send(getActivity(), menuItem.title);
            AudienceAnalytics.send(getActivity(), menuItem.title);
        }
    }

    public boolean canGoback() {
        // False once the view is destroyed, so the container then handles the back press itself.
        return webView != null && webView.canGoBack();
    }

    public void getBack() {
        // Assumes the view exists; a true result from canGoback guarantees that.
        webView.goBack();
    }

    /**
     * Callable from the JavaBridge thread.
     */
    public void showProgressBarOnUIThread(boolean show) {
        // Skips when the fragment is detached or has no view; the change is posted because views
        // may be changed only on the UI thread.
        if (getActivity() != null && progressBar != null) {
            getActivity().runOnUiThread(() -> progressBar.setVisibility(show ? View.VISIBLE : View.GONE));
        }
    }
}
