/*
 * Fetches the HTML for a match by id and renders it in the given WebView, with a base URL so
 * relative links in that HTML resolve against the same API.
 */
package io.valralor.android.controllers.articles;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;

import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.OpenMatchResponse;

public class ArticlesPresenter {

    public static void openMatch(String matchID, WebView webView, Context c ) {
        String url = "https://api.portal-two.example/api/v1/android/openMatch/"+matchID;
        new RequestModel<OpenMatchResponse>(c,
                Request.Method.GET, url, OpenMatchResponse.class
                , response -> {
            webView.loadDataWithBaseURL("https://api.portal-two.example/api/v1/android/",
                    response.html, "text/html", "utf-8", null);

        }, error -> {
            // The toast includes the match id to identify which request failed.
            Toast.makeText(c, error.toString() +", matchId = "  +matchID, Toast.LENGTH_SHORT).show();
            error.printStackTrace(); }
        );
    }
}
