/*
 * Hosts a BrowserFragment that shows a URL in a WebView, and builds the intent for a URL, sending
 * some links to other apps instead. When the URL contains "Cart", the fragment does not load it.
 * Instead the activity asks the server for a cart page, for logged-in users only, and writes the
 * returned HTML into the fragment's WebView. When App.isHanzaMedia() is true and a subscriptions
 * path is open, it also shows a menu with search and cart items.
 */
package io.valralor.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.CartResponse;
import io.valralor.android.utils.UserAuth;

import java.util.Objects;

public class BrowserActivity extends BaseActivity {


    public static final String ARG_URL = "ARG_URL";
    public static final String ARG_ID = "ARG_ID";
    private static final String TAG = "BrowserActivity";

    public static boolean isNotification = false;



    public static void start(Context context, String url) {
        context.startActivity(getIntent(context, url));
    }

    /**
     * url must not be null. The checks run in order: URLs containing youtube.com open in any app
     * that can view them, tel: links open the dialer with the number filled in but not called, and
     * everything else opens this activity with the URL in ARG_URL. ARG_ID is never set here.
     */
    public static Intent getIntent(Context context, String url){

        // open url in Youtube app
        if (url.contains("youtube.com")) {
            Uri webpage = Uri.parse(url);
            return new Intent(Intent.ACTION_VIEW, webpage);
        }
        if (url.startsWith("tel:")) {
            return new Intent(Intent.ACTION_DIAL).setData(Uri.parse(url));
        }

        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(ARG_URL, url);
        return intent;

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The BaseActivity override wires up the toolbar here, so the support action bar exists
        // only if this layout contains a toolbar.
        setContentView(R.layout.browser_activity);

        // show navigation back button on toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        String url = getIntent().getStringExtra(ARG_URL);

        // ARG_ID may be absent, in which case the fragment falls back to the URL.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder,
                BrowserFragment.getInstance(url, getIntent().getStringExtra(ARG_ID)), "BrowserFragment").commit();
        // The fragment skips loading cart URLs, so the cart page comes only from this request;
        // when App.isGeopoetika() is true, it is not requested at all.
        if(!TextUtils.isEmpty(url) && url.contains("Cart") && !App.isGeopoetika()){
            showCartWebView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only when App.isHanzaMedia() is true and the URL is a subscriptions URL: the home-pages
        // menu replaces the up arrow, and search and cart are shown according to the settings and
        // the show_cart flag.
        if(App.isHanzaMedia() && getIntent().getStringExtra(ARG_URL) != null && Objects.requireNonNull(getIntent().getStringExtra(ARG_URL)).contains("/api/v1/android/subscriptionsByType/")) {
            getMenuInflater().inflate(R.menu.home_pages, menu);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            menu.findItem(R.id.action_right_search).setVisible(App.INSTANCE.settings.options.showSearchButton);
            menu.findItem(R.id.action_right_cart).setVisible(getResources().getBoolean(R.bool.show_cart));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_right_cart:
                showCartWebView();
                return true;
            case android.R.id.home:
                return super.onOptionsItemSelected(item);
            default:return super.onOptionsItemSelected(item);
        }
    }

    private void showCartWebView() {
        // Logged-out users get a toast instead of a request.
        if(UserAuth.isLoggedIn(this)) {
            String url = "https://publisher.panel.example/api/v1/android/subscriptionOffers";
            // POSTs to the offers endpoint. A non-empty message in the response is shown as a
            // toast; otherwise the returned HTML is written into the fragment's WebView with no
            // base URL.
            RequestModel<CartResponse> model = new RequestModel<CartResponse>(this, Request.Method.POST, url, CartResponse.class,response -> {
                if(!TextUtils.isEmpty(response.message)){
                    Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show();
                }else{
                    // The fragment is looked up when the response arrives rather than captured in
                    // advance, and it must be a BrowserFragment in fragment_holder, or the cast or
                    // requireNonNull throws.
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                    ((BrowserFragment)Objects.requireNonNull(f)).webView.loadDataWithBaseURL(null, response.html, "text/html", "utf-8", null);
                }
            }, error -> {
                // On error the WebView is only made visible; nothing is loaded into it.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                ((BrowserFragment)Objects.requireNonNull(f)).webView.setVisibility(View.VISIBLE);
            }){
            };
        }else{
            Toast.makeText(this, getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }

}
