/*
 * Starts the intents the app uses to leave a screen: routing a tapped link, opening a downloaded
 * e-book, and sharing a page. checkNewUrl is the one asynchronous path. It wraps a server lookup
 * in the listener's onStart and onEnd, then either opens ArticlesActivity for a found article or
 * falls back to openExternal. SEARCH_URL is the prefix that getSearchIntentUrl returns and
 * isSearchIntentUrl matches against.
 */
package io.valralor.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.android.volley.Request;

import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.ArticleDetails;
import io.valralor.android.request.model.ArticleSearchResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Intents the app starts for search, links, e-books and sharing.
 */
public class IntentUtil {

    private static final String SEARCH_URL = "https://news.example/search";

    /**
     * Callbacks around checkNewUrl's lookup. onStart fires before the request is built, and onEnd
     * fires once before the result is acted on, whether the lookup succeeded or failed.
     */
    public interface ResponseListener {
        void onStart();

        void onEnd();
    }

    public static String getSearchIntentUrl() {
        return SEARCH_URL;
    }

    /**
     * True for the search page and its result pages (same address with a query).
     */
    public static boolean isSearchIntentUrl(String url) {
        return url != null && url.startsWith(SEARCH_URL);
    }

    /**
     * Asks the server whether the link is an article: articles open in the app, anything else
     * (or a failed lookup) outside it.
     */
    public static void checkNewUrl(Context context, String url, ResponseListener listener) {
        // Runs at once, before any reply, so a caller such as PageWebViewClient can show its
        // progress bar straight away.
        listener.onStart();
        // POSTs to the getArticleId endpoint and parses the reply into ArticleSearchResult. The
        // link itself is sent as a form parameter by the getParams override below, not in the
        // address.
        new RequestModel<ArticleSearchResult>(context, Request.Method.POST,
                "https://api.news.example/api/v1/android/" + "getArticleId", ArticleSearchResult.class,
                result -> {
                    // onEnd comes before navigation, so the progress indicator is hidden whichever
                    // screen opens next.
                    listener.onEnd();
                    // found picks the route, and articleId is read only on that branch.
                    if (result.found) {
                        ArticlesActivity.start(context, result.articleId);
                    } else {
                        openExternal(context, url);
                    }
                },
                error -> {
                    // A network or parse failure still lets the link open, just outside the app.
                    listener.onEnd();
                    openExternal(context, url);
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Keeps any parameters the base request supplies and adds url. Volley's base
                // getParams returns null by default, hence the fresh map.
                Map<String, String> params = super.getParams();
                if (params == null) {
                    params = new HashMap<>();
                }
                params.put("url", url);
                return params;
            }
        };
    }

    /**
     * Opens the downloaded book with an app that reads its type; the file is handed over through
     * the app's FileProvider ("<package>.fileprovider").
     */
    public static void openEbook(Context context, String id, String path) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        // The type comes from the extension, e.g. a path ending ".pdf" gives "application/pdf".
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // NEW_TASK lets this start from a non-activity context. READ_URI_PERMISSION lets the
        // viewer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shares the article's url as text and its title as the subject, through a chooser with no
     * title.
     */
    public static void shareWebPage(Context context, ArticleDetails articleDetails) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, articleDetails.title);
        intent.putExtra(Intent.EXTRA_TEXT, articleDetails.url);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Same share as above, with only the address and no subject.
     */
    public static void shareWebPage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * ACTION_VIEW on any scheme, so web links, tel: numbers and others go to whichever app handles
     * them.
     */
    public static void openExternal(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
