/*
 * Resolves a scanned QR address and shows the matching page in a WebView. onViewCreated builds a
 * RequestModel for the argument URL, expecting a QRScannerResponse. A successful response either
 * loads the returned URL or shows the response message, then saves the URL's last path segment as
 * a category in DBSavedCategories. On a request error, the WebView loads the original URL as an
 * HTML page instead. Pull-to-refresh reloads the page, a JavaScript interface is exposed as "WAI",
 * and a progress bar is shown while each page loads.
 */
package io.valralor.android.controllers;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;

import io.valralor.android.R;
import io.valralor.android.controllers.saved.DBSavedCategories;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.MapAppArticleResponse;
import io.valralor.android.request.model.QRScannerResponse;
import io.valralor.android.utils.JSInterfaceBase;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class ResultFragment extends BaseFragment {
    private static final String ARG_URL = "ARG_URL";
    private static final String TAG = "ResultFragment";
    /**
     * Public so other code can reach the WebView; it stays null if the fragment has no arguments,
     * because setup only runs when arguments exist.
     */
    public WebView webView;
    View progressBar;


    public static ResultFragment getInstance(String url) {
        ResultFragment fragment = new ResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // Without arguments none of the setup below runs, and the inflated layout is left with no
        // request and no WebView listeners.
        if (getArguments() != null) {

            webView = view.findViewById(R.id.webView);
            progressBar = view.findViewById(R.id.progressBar);

            String url = getArguments().getString(ARG_URL);
            webView.setVisibility(View.VISIBLE);
            webView.setVerticalScrollBarEnabled(false);


            // Rendering layers are turned off only on Android 7.0 (API 24) and older.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                webView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
            final HashMap<String, String> extraHeaders = new HashMap<>();
            // The same "isQr" = "true" pair goes with every WebView load below, on both the
            // success and the error path.
            extraHeaders.put("isQr", "true");

            RequestModel<QRScannerResponse> requestModel = new RequestModel<QRScannerResponse>(getActivity(), Request.Method.GET,
                    url, QRScannerResponse.class, qrScannerResponse -> {
                try {
                    if (qrScannerResponse.url != null) {
                        Log.e("TAG", "Received URL is " + qrScannerResponse.url);
                        // The page loads before the category id is checked, so it still shows even
                        // when the id check below fails.
                        webView.loadUrl(qrScannerResponse.url, extraHeaders);
                    } else {
                        Toast.makeText(getContext(), qrScannerResponse.message, Toast.LENGTH_SHORT).show();
                    }
                    String categoryId = "0";
                    try {
                        if (url != null) {
                            // Takes the last "/"-separated segment: for ".../category/42" that is
                            // "42"; a URL ending in "/" gives an earlier segment, because split
                            // drops trailing empty strings.
                            categoryId = url.split("/")[url.split("/").length - 1];
                        }
                        // The parsed value is discarded; parsing only checks that the segment is
                        // numeric, e.g. "abc" throws, shows a toast and returns before anything is
                        // saved.
                        Integer.parseInt(categoryId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "Category id isn't a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Saves with fixed type 2 and the title "category " plus the id, e.g.
                    // "category 42".
                    int type = 2;
                    DBSavedCategories.getInstance(getContext()).save(categoryId, type, qrScannerResponse.type.toString(),
                            qrScannerResponse.url, qrScannerResponse.featuredImage, "category " + categoryId);
                } catch (Exception e) {
                    // Any other failure, such as a null type on the response, is only logged, and
                    // the save is skipped.
                    Log.e("TAG", "exception at parseURL " + e.getMessage());
                }
            }, volleyError -> {
                Log.e("TAG", "OnError Called " + volleyError.toString());
                webView.setVisibility(View.VISIBLE);
                try {
                    if (url.endsWith("html")) {
                        webView.loadUrl(url, extraHeaders);
                    } else {
                        webView.loadUrl(url + "/" + "html", extraHeaders);
                    }
                } catch (Exception e) {
                    Log.e("TAG", "exception at loadurl" + e.getMessage());
                }
            }) {
                @Override
                protected void appendHeaders(HashMap<String, String> params) {
                    // Puts isQr=true into the map this hook receives, matching the header map used
                    // for WebView loads.
                    params.put("isQr", "true");
                }
            };

            final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
            swipeRefreshLayout.setOnRefreshListener(() -> {
                webView.reload();
                // The spinner is cleared at once instead of waiting for the reload; the progress
                // bar from onPageStarted shows the load instead.
                swipeRefreshLayout.setRefreshing(false);
            });

            JSInterfaceBase jsInterface = new JSInterfaceBase(getActivity(), webView) {

            };
            // Page scripts reach the interface through the global name "WAI".
            webView.addJavascriptInterface(jsInterface, "WAI");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // onPageStarted and onPageFinished toggle the same progressBar, so it is
                    // visible only while a page is loading.
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Retrofit interface that maps getArticle/{articleId} to a GET call returning
     * MapAppArticleResponse, with articleId filling the path segment.
     */
    interface GetArticlesFromCategory {
        @GET("getArticle/{articleId}")
        Call<MapAppArticleResponse> getArticlesFromCategory(
                @Path("articleId") int articleId);
    }

}
