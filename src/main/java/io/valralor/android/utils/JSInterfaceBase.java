/*
 * Gives page scripts in a WebView native features through JavascriptInterface methods: opening
 * articles, issues, the browser, video, a podcast player, favorites, cart and coupon pages. Most
 * of these methods build a RequestModel, or a Retrofit call, with a URL, a response type and
 * success and error listeners. The callbacks then show a Toast, start an activity, or load the
 * returned HTML into the stored webView against a fixed base URL. The context is used for every
 * toast, resource lookup and launch. Methods that touch webView need the two-argument constructor,
 * because the one-argument constructor leaves webView null.
 */
package io.valralor.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.UserFragment;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.controllers.issues.IssuesActivity;
import io.valralor.android.controllers.issues.model.IssueResponse;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.AddToCartResponse;
import io.valralor.android.request.model.BaseResponse;
import io.valralor.android.request.model.CartResponse;
import io.valralor.android.request.model.CategoryDetails;
import io.valralor.android.request.model.CouponFormResponse;
import io.valralor.android.request.model.OpenMatchResponse;
import io.valralor.android.request.model.OpenRosterResponse;
import io.valralor.android.request.model.RelatedArticlesResponse;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class JSInterfaceBase {
    /**
     * Used for toasts, resources and startActivity, and tested with instanceof to reach Activity
     * or HomeActivity features.
     */
    private Context context;
    /**
     * Target for returned HTML and for visibility resets in error listeners; stays null when the
     * one-argument constructor is used.
     */
    private WebView webView;
    private static String previousUrl = "";

    SharedPreferences sharedPreferences;

    public JSInterfaceBase(Context context) {

        // Preferences come from App.INSTANCE, not from the passed context, so they are the same
        // whichever screen built this bridge.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
        this.context = context;
    }

    public JSInterfaceBase(Context context,WebView webView) {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
        this.context = context;
        this.webView = webView;
    }

    /**
     * Asks Retrofit for the articles related to articleId, then opens ArticlesActivity with them.
     * When the body is null, for example on a non-2xx response, or when the call fails, the
     * article still opens without related items.
     */
    @JavascriptInterface
    public void openArticle(int articleId) {
        RetrofitInstance.getRetrofitInstance().create(GetDataService.class)
                .getRelatedArticlesRetrofit(articleId).enqueue(new Callback<RelatedArticlesResponse>() {
            @Override
            public void onResponse(Call<RelatedArticlesResponse> call, Response<RelatedArticlesResponse> response) {


                if (response.body() != null) ArticlesActivity.start(context, articleId, response.body().result);
                else  ArticlesActivity.start(context,articleId);
            }

            @Override
            public void onFailure(Call<RelatedArticlesResponse> call, Throwable e) {
                Log.d("JSIB","openArticle: error = "+e.toString());
                ArticlesActivity.start(context,articleId);
            }
        });


    }

    /**
     * Opens the given address in the in-app BrowserActivity rather than in the current WebView.
     */
    @JavascriptInterface
    public void url(String url) {
        Log.d("JSInterfaceBase", "url: " );
        BrowserActivity.start(context, url);
    }

    /**
     * Closes the hosting screen when the bridge was built with an Activity; with any other context
     * it does nothing.
     */
    @JavascriptInterface
    public void beforeUnloadPage(){

        if(context instanceof Activity){
            Activity activity = (Activity)context;
            activity.finish();
        }

    }

    /**
     * For the provider "youtube" the url argument is treated as a video id; any other provider is
     * treated as a full address. A null provider throws NullPointerException at equals.
     */
    @JavascriptInterface
    public void video(String provider, String url) {

        if (provider.equals("youtube")){
            playYouTubeVideo(url);
        }else{
            playVideo(url);
        }

    }

    /**
     * Hands the address to any app that can view it. Returns false when none can, and neither
     * caller reads the result.
     */
    private boolean playVideo(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
            return true;
        }catch (ActivityNotFoundException ex){
            return false;
        }
    }

    @JavascriptInterface
    public void share(String url) {
        IntentUtil.shareWebPage(context, url);
    }

    /**
     * Tries the app scheme built from the id, for example "vnd.youtube:abc" for id "abc". If no
     * app handles it, it falls back to playVideo with a web address built from the same id.
     */
    private void playYouTubeVideo(String id) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            playVideo("http://youtu.be/" + id);
        }
    }

    /**
     * Player classes are found by name at run time, so when they are absent the exception is
     * caught, only printed, and nothing opens. The constructor looked up takes six Strings and a
     * Long. The call passes id first, an empty sixth String and 0L, which autoboxes to Long to
     * match.
     */
    @JavascriptInterface
    public void openPlayer(String title, String audiofile, String thumbnail, String category, String id){
            try {
                // Get class References
                Class<?> podcast = Class.forName("io.appworks.player.model.Podcast");

                // Get Constructor
                Class[] args = new Class[] {String.class, String.class, String.class, String.class, String.class, String.class, Long.class};
                Constructor<?> ctor = podcast.getConstructor(args);

                // Create object instance
                Object podcastObject = ctor.newInstance(id, title, audiofile, thumbnail, category, "", 0L);

                // Start intent
                Intent intent= new Intent(context, Class.forName("io.appworks.player.PlayerActivity"));
                intent.putExtra("base", "https://news.example/api/" + "v1" + "/android/");
                // A ClassCastException here is not in the caught list and would propagate to the
                // caller.
                intent.putExtra("BUNDLE_PODCAST", (Serializable)podcastObject);
                // If a PlayerActivity is already in the task, it is brought forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
    }

    @JavascriptInterface
    public void openIssue(String id) {
        // The App flags are tested in order and the first true one picks the base; when none is
        // true the last base is used.
        String apiVersion = App.isHanzaMedia() ?
                "https://daily.example/api/v1/android/" :
                App.isZpstest() ? "https://staging.example/api/v2/android/" :
                        App.isVidi() ? "https://tech-magazine.example/api/v2/android/" :
                                App.isGeopoetika() ? "https://books.example/api/v2/android/" :
                                        App.isCorkCity() ? "https://club.example/api/v2/android/" :
                                                "https://news.example/api/v1/android/";
        new RequestModel<IssueResponse>(context, Request.Method.POST, apiVersion + "getIssue/" + id, IssueResponse.class, response -> {
            // A non-null message is treated as a notice. The progress bar is hidden on the
            // bottom-menu fragment if present, otherwise on the menu-pages fragment, and then the
            // message is shown.
            if (response.message != null) {
                if (context instanceof HomeActivity && ((HomeActivity) context).menuPagesWithBottom != null && ((HomeActivity) context).menuPagesWithBottom.currentFrag != null) {
                    ((HomeActivity) context).menuPagesWithBottom.currentFrag.showProgressBarOnUIThread(false);
                } else if (context instanceof HomeActivity && ((HomeActivity) context).menuPagesFragment != null && ((HomeActivity) context).menuPagesFragment.fragmentToSelect != null) {
                    ((HomeActivity) context).menuPagesFragment.fragmentToSelect.showProgressBarOnUIThread(false);
                }
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
            } else {
                // A book download runs only for that flag, with an ebook flag and a non-empty
                // pdf_url. If the context is not a HomeActivity, that branch does nothing. All
                // other responses open IssuesActivity.
                if (App.isGeopoetika() && response.issue != null &&  response.issue.ebook && !TextUtils.isEmpty(response.issue.pdf_url)) {
                    if (context instanceof HomeActivity) ((HomeActivity) context).downloadAndShowBook(response.issue);
                } else {
                    IssuesActivity.start(context, response);
                }
            }
        }, error -> {
            // Failure hides the same progress bar, choosing the fragment in the same order, then
            // shows the resource error text.
            if (context instanceof HomeActivity && ((HomeActivity) context).menuPagesWithBottom != null && ((HomeActivity) context).menuPagesWithBottom.currentFrag != null) {
                ((HomeActivity) context).menuPagesWithBottom.currentFrag.showProgressBarOnUIThread(false);
            } else if (context instanceof HomeActivity && ((HomeActivity) context).menuPagesFragment != null && ((HomeActivity) context).menuPagesFragment.fragmentToSelect != null) {
                ((HomeActivity) context).menuPagesFragment.fragmentToSelect.showProgressBarOnUIThread(false);
            }
            Toast.makeText(context, context.getResources().getString(R.string.error_loading_issue), Toast.LENGTH_SHORT).show();
        });
    }

    @JavascriptInterface
    public void openIssues(String id) {
        // Only two bases exist here, unlike openIssue.
        String apiVersion =  App.isZpstest() ?
                "https://staging.example/api/v2/android/" :
                "https://news.example/api/v1/android/";
        new RequestModel<CartResponse>(context, Request.Method.POST, apiVersion + "getIssues/" + id, CartResponse.class, response -> {
            if (response.message != null) {
                if (context instanceof HomeActivity && ((HomeActivity) context).menuPagesWithBottom != null && ((HomeActivity) context).menuPagesWithBottom.currentFrag != null) {
                    ((HomeActivity) context).menuPagesWithBottom.currentFrag.showProgressBarOnUIThread(false);
                } else if (context instanceof HomeActivity && ((HomeActivity) context).menuPagesFragment != null && ((HomeActivity) context).menuPagesFragment.fragmentToSelect != null) {
                    ((HomeActivity) context).menuPagesFragment.fragmentToSelect.showProgressBarOnUIThread(false);
                }
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
            } else {
                // Using apiVersion as the base URL lets relative links in the returned HTML
                // resolve against the API path.
                webView.loadDataWithBaseURL(apiVersion, response.html, "text/html", "utf-8", null);
            }
        }, error -> {
            if (context instanceof HomeActivity && ((HomeActivity) context).menuPagesWithBottom != null && ((HomeActivity) context).menuPagesWithBottom.currentFrag != null) {
                ((HomeActivity) context).menuPagesWithBottom.currentFrag.showProgressBarOnUIThread(false);
            } else if (context instanceof HomeActivity && ((HomeActivity) context).menuPagesFragment != null && ((HomeActivity) context).menuPagesFragment.fragmentToSelect != null) {
                ((HomeActivity) context).menuPagesFragment.fragmentToSelect.showProgressBarOnUIThread(false);
            }
            Toast.makeText(context, context.getResources().getString(R.string.error_loading_issues), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Logged-out users only get a toast; otherwise the article request is sent with action
     * "favorite".
     */
    @JavascriptInterface
    public void addFavoriteArticles(String article_id) {
        if (!UserAuth.isLoggedIn(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        } else {
            toggleFavoriteArticles(article_id, "favorite");
        }
    }

    @JavascriptInterface
    public void removeFavoriteArticles(String article_id) {
        if (!UserAuth.isLoggedIn(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        } else {
            toggleFavoriteArticles(article_id, "unfavorite");
        }
    }

    /**
     * Categories use the spelling "favourite" while articles use "favorite"; each endpoint expects
     * its own action string.
     */
    @JavascriptInterface
    public void favorites(String category_id) {
        if (!UserAuth.isLoggedIn(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        } else {
            toggleFavorite(category_id, "favourite");
        }
    }


    /**
     * Only a HomeActivity can host UserFragment; from any other context this call is ignored.
     */
    @JavascriptInterface
    public void user(){
        if(context instanceof HomeActivity){
            ((HomeActivity) context).showFrag(new UserFragment(), "User");
        }
    }

    /**
     * Unlike favorites, this sends the request without checking login state.
     */
    @JavascriptInterface
    public void removeFavorites(String category_id) {
        toggleFavorite(category_id, "unfavourite");
    }

    /**
     * Navigates the WebView to the address the server returns for the category; errors are
     * silently ignored.
     */
    @JavascriptInterface
    public void getCategory(int id) {
        new RequestModel<CategoryDetails>(context, Request.Method.GET, "https://news.example/api/v1/android/getCategory/" + id, CategoryDetails.class, response -> {
            webView.loadUrl(response.url);
        }, error -> {
        });
    }

    /**
     * Posts form fields to the favorites endpoint. A non-empty reply message is toasted, and on
     * error webView is made visible again.
     */
    public void toggleFavorite(String category_id, final String action) {
      new RequestModel<BaseResponse>(context, Request.Method.POST, "https://news.example/api/v1/android/favorites", BaseResponse.class, response -> {
            if (!TextUtils.isEmpty(response.message)) {
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
            }
        }, error -> webView.setVisibility(View.VISIBLE)) {
            @Override
            protected Map<String, String> getParams() {
                 // Volley's default getParams returns null, so a map is created before action and
                 // category_id are added to it.
                 Map<String, String> params = super.getParams();
                 if (params == null) params = new HashMap<>();
                 params.put("action", action);
                params.put("category_id", category_id);
                return params;
            }
        };
    }


    /**
     * Same flow as toggleFavorite but against the article endpoint with article_id as the field.
     */
    public void toggleFavoriteArticles(String article_id, final String action) {
        new RequestModel<BaseResponse>(context, Request.Method.POST, "https://news.example/api/v1/android/favoriteArticles", BaseResponse.class, response -> {
            if (!TextUtils.isEmpty(response.message)) {
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
            }
        }, error -> webView.setVisibility(View.VISIBLE)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = super.getParams();
                if (params == null) params = new HashMap<>();
                params.put("action", action);
                params.put("article_id", article_id);
                return params;
            }
        };
    }

    /**
     * Loads the match HTML into webView. On error, the toast shows the error text and matchId so
     * the failing id is visible.
     */
    @JavascriptInterface
    public void openMatch(String matchId) {
        new RequestModel<OpenMatchResponse>(context, Request.Method.GET, "https://news.example/api/v1/android/openMatch/" + matchId, OpenMatchResponse.class, response -> {
            webView.loadDataWithBaseURL("https://news.example/api/v1/android/", response.html, "text/html", "utf-8", null);
        }, error -> {
            Toast.makeText(context, error.toString() + ", matchId = " + matchId, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

    /**
     * Same flow as openMatch, with the game-player path.
     */
    @JavascriptInterface
    public void openGamePlayer(String matchId) {
        new RequestModel<OpenMatchResponse>(context, Request.Method.GET, "https://news.example/api/v1/android/openGamePlayer/" + matchId, OpenMatchResponse.class, response -> {
            webView.loadDataWithBaseURL("https://news.example/api/v1/android/", response.html, "text/html", "utf-8", null);
        }, error -> {
            Toast.makeText(context, error.toString() + ", matchId = " + matchId, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

    /**
     * Same flow as openMatch, with the roster path and an OpenRosterResponse body.
     */
    @JavascriptInterface
    public void openRoster(String matchId) {
        new RequestModel<OpenRosterResponse>(context, Request.Method.GET, "https://news.example/api/v1/android/openRoster/" + matchId, OpenRosterResponse.class, response -> {
            webView.loadDataWithBaseURL("https://news.example/api/v1/android/", response.html, "text/html", "utf-8", null);
        }, error -> {
            Toast.makeText(context, error.toString() + ", matchId = " + matchId, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

    /**
     * Same flow as openMatch, with the box-score path.
     */
    @JavascriptInterface
    public void openBoxScore(String matchId) {
        new RequestModel<OpenMatchResponse>(context, Request.Method.GET, "https://news.example/api/v1/android/openBoxScore/" + matchId, OpenMatchResponse.class, response -> {
            webView.loadDataWithBaseURL("https://news.example/api/v1/android/", response.html, "text/html", "utf-8", null);
        }, error -> {
            // networkResponse is null when no HTTP reply arrived, for example on a timeout, so the
            // log then shows null.
            Log.d("JSIB", "openMatch: " + error.networkResponse);
            Toast.makeText(context, error.toString() + ", matchId = " + matchId, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

    /**
     * Only logged-in users send the request. triggerCart HTML is loaded when present, and the
     * message is toasted in either case.
     */
    @JavascriptInterface
    public void addToCart(String itemId) {
        if (UserAuth.isLoggedIn(context)) {
            new RequestModel<AddToCartResponse>(context, Request.Method.POST, "https://news.example/api/v1/android/addToCart/" + itemId, AddToCartResponse.class, new com.android.volley.Response.Listener<AddToCartResponse>() {
                @Override
                public void onResponse(final AddToCartResponse response) {
                    if (response.triggerCart != null) {
                        webView.loadDataWithBaseURL("https://news.example/api/v1/android/", response.triggerCart, "text/html", "utf-8", null);
                    }
                    Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    webView.setVisibility(View.VISIBLE);
                }
            }) {

            };
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Delegates to cart, so both names reach the same subscriptionOffers endpoint and the same
     * login check.
     */
    @JavascriptInterface
    public void subscriptionOffers() {
        cart();
    }

    @JavascriptInterface
    public void cart() {
        if (UserAuth.isLoggedIn(context)) {
            new RequestModel<CartResponse>(context, Request.Method.POST, "https://news.example/api/v1/android/subscriptionOffers", CartResponse.class, new com.android.volley.Response.Listener<CartResponse>() {
                @Override
                public void onResponse(CartResponse response) {
                    // A non-empty message replaces the page load; only an empty or null message
                    // lets the returned HTML into webView.
                    if (!TextUtils.isEmpty(response.message)) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = BrowserActivity.getIntent(context, response.html);
                        Log.d("JSIB", "onResponse: intent = " + intent.getExtras().toString());
                        webView.loadDataWithBaseURL("https://news.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                    }
                }
            }, error -> webView.setVisibility(View.VISIBLE)) {

            };
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The path carries user_id before id, so the argument order from the script is reversed in the
     * URL.
     */
    @JavascriptInterface
    public void addToCartNew(String id, String user_id) {
        if (UserAuth.isLoggedIn(context)) {
            new RequestModel<AddToCartResponse>(context, Request.Method.POST, "https://news.example/api/v1/android/addToCartNew/" + user_id + "/" + id, AddToCartResponse.class, response -> {
                if (response.triggerCart != null) {
                    webView.loadDataWithBaseURL("https://news.example/api/v1/android/", response.triggerCart, "text/html", "utf-8", null);
                }
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
            }, error -> webView.setVisibility(View.VISIBLE)) {
            };

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void openHomeActivity(){
        // From HomeActivity, a fresh home screen replaces the whole task so back navigation starts
        // over.
        if (context instanceof HomeActivity){
            context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent
                    .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }else{
            // From any other screen NEW_TASK is set and a boolean extra is attached. Code reading
            // the extra can tell that the call came from outside home.
            Intent homeIntent = new Intent(context, HomeActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeIntent.putExtra("login link called from article activity", true);
            context.startActivity(homeIntent);
        }

    }

    @JavascriptInterface
    public void couponForm(String slug){
        // HTML and message are handled independently, so a response can both replace the page and
        // show a toast.
        new RequestModel<CouponFormResponse>(context, Request.Method.GET, "https://news.example/api/v1/android/couponForm/" + slug, CouponFormResponse.class, response -> {
            if (response.html != null) {
                webView.loadDataWithBaseURL("https://news.example/api/v1/android/", response.html, "text/html", "utf-8", null);
            }
            if (!TextUtils.isEmpty(response.message)) {
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
            }
        }, error -> webView.setVisibility(View.VISIBLE)) {

        };
    }

    @JavascriptInterface
    public void externalURL(String url){
        // Hands the address to IntentUtil for opening outside the app, unlike url, which stays in
        // BrowserActivity.
        IntentUtil.openExternal(context, url);
    }

    /**
     * Retrofit fills {id} with the int argument and resolves the relative path against the base of
     * RetrofitInstance.
     */
    interface GetDataService {
        @GET("getRelatedArticles/{id}")
        Call<RelatedArticlesResponse> getRelatedArticlesRetrofit(@Path("id") int id);
    }
}
