/*
 * One page of ArticlesActivity's pager: loads the article by id, shows its html (or its url when
 * the settings ask for it) in a web view with the "WAI" interface and the settings' CSS, follows
 * the chosen font size, and reports the loaded details and the comment count to its listener.
 */
package io.valralor.android.controllers.articles;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.squareup.otto.Subscribe;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.bus_events.EventFontSizeChanged;
import io.valralor.android.bus_events.EventSavedArticlesChanged;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.gallery.GalleryActivity;
import io.valralor.android.controllers.saved.DBSavedArticles;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.ArticleDetails;
import io.valralor.android.request.model.ArticleDetailsComments;
import io.valralor.android.request.model.Gallery;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.ui.PageWebViewClient;
import io.valralor.android.utils.AudienceAnalytics;
import io.valralor.android.utils.DotMetricsAnalytics;
import io.valralor.android.utils.FirebaseAnalytics;
import io.valralor.android.utils.FontSizeUtils;
import io.valralor.android.utils.JSInterfaceBase;

public class ArticleFragment extends BaseFragment {

    private static final String TAG = "ArticleFragment";
    private static final String ARG_ARTICLE = "ARG_ARTICLE";
    private static final String API = "https://api.news.example/api/v1/android/";
    private static final String COMMENTS_API = "https://api.newsportal.example/api/v1/android/";

    public interface Listener {
        void onPageLoaded(ArticleDetails articleDetails);

        void onCommentsUpdated(int articleId, int count);
    }

    private Listener listener;
    private ArticleDetails articleDetails;
    private ArticleDetailsComments comments;
    private MWWebView webView;
    private View progressBar;
    /**
     * Set by isFromNotification: the page shows that match instead of the article's html.
     */
    private int matchId;

    /**
     * articleTextId and fromNotification have no use in the app yet: no caller passes a text id,
     * and the notification case reaches the page through isFromNotification.
     */
    public static ArticleFragment getInstance(int articleId, int articleTextId, boolean fromNotification) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_ARTICLE, articleId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public ArticleDetails getArticleDetails() {
        return articleDetails;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.BUS.register(this);
    }

    @Override
    public void onDestroy() {
        App.BUS.unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_article, container, false);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);
        webView.getSettings().setTextZoom(FontSizeUtils.getInstance(getContext()).getSelectedFont().getValue());

        webView.addJavascriptInterface(new JSInterfaceBase(getActivity(), webView) {
            // The article's html opens one of its galleries by id.
            @JavascriptInterface
            public void openGallery(int galleryId) {
                if (articleDetails != null && articleDetails.galleries != null) {
                    for (Gallery gallery : articleDetails.galleries) {
                        if (gallery.id == galleryId) GalleryActivity.start(webView.getContext(), gallery);
                    }
                }
            }
        }, "WAI");
        webView.setWebViewClient(new PageWebViewClient(progressBar));

        loadArticle();
    }

    private void loadArticle() {
        progressBar.setVisibility(View.VISIBLE);
        new RequestModel<ArticleDetails>(getContext(), Request.Method.GET,
                API + "getArticle/" + getArguments().getInt(ARG_ARTICLE), ArticleDetails.class, response -> {
            articleDetails = response;
            // Also stores false into a missing allow_comments, which the activity unboxes.
            boolean canComment = articleDetails.canComment();
            showArticle();
            if (listener != null) listener.onPageLoaded(articleDetails);
            if (canComment && !Boolean.TRUE.equals(App.INSTANCE.settings.options.disableComments))
                loadCommentsCount();
        }, error -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(webView.getContext(), R.string.error_network_connection, Toast.LENGTH_SHORT).show();
        });
    }

    private void showArticle() {
        if (matchId > 0) {
            ArticlesPresenter.openMatch(String.valueOf(matchId), webView, webView.getContext());
        } else if (Boolean.TRUE.equals(App.INSTANCE.settings.options.loadArticleFromUrl)) {
            webView.loadUrl(articleDetails.url);
        } else {
            webView.loadDataWithBaseURL(API, articleDetails.html, "text/html", "utf-8", null);
        }
    }

    private void loadCommentsCount() {
        int articleId = articleDetails.id;
        new RequestModel<ArticleDetailsComments>(webView.getContext(), Request.Method.GET,
                COMMENTS_API + "getCommentsCount/" + articleId, ArticleDetailsComments.class, response -> {
            comments = response;
            if (listener != null) listener.onCommentsUpdated(articleId, comments.count);
        }, error -> {
        });
    }

    /**
     * Comments may have been added in the comments screen meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (comments != null) loadCommentsCount();
    }

    /**
     * The activity hides its actions on every page change; the focused page reports its details
     * and count again so they come back.
     */
    public void onFocus(boolean focus) {
        if (webView != null) {
            if (focus) webView.onResume();
            else webView.onPause();
        }
        if (focus && articleDetails != null && listener != null) {
            listener.onPageLoaded(articleDetails);
            if (comments != null) listener.onCommentsUpdated(articleDetails.id, comments.count);
        }
    }

    /**
     * Saves the article or removes it from the saved ones; returns whether it is saved now.
     */
    public boolean onSaveClicked() {
        DBSavedArticles db = DBSavedArticles.getInstance(getContext());
        String id = String.valueOf(articleDetails.id);
        boolean saved = false;
        if (db.getByID(id) == null) {
            saved = db.save(id, 0, articleDetails.title,
                    articleDetails.featuredImage != null ? articleDetails.featuredImage.original : null,
                    articleDetails.url, articleDetails.externalUrl, null);
        } else {
            db.deleteByID(id);
        }
        App.BUS.post(new EventSavedArticlesChanged());
        return saved;
    }

    public void analytics() {
        FirebaseAnalytics.logArticle(getContext(), articleDetails.title, articleDetails.id);
        FirebaseAnalytics.sendScreen(getActivity(), "Article");
        DotMetricsAnalytics.send(getActivity(), "Article");
        AudienceAnalytics.send(getActivity(), "Article");
    }

    /**
     * Opened from a live-score notification: the page shows the match with this id.
     */
    public void isFromNotification(int articleId) {
        matchId = articleId;
        if (articleDetails != null) showArticle();
    }

    @Subscribe
    public void onFontSizeChanged(EventFontSizeChanged event) {
        if (webView != null) webView.getSettings().setTextZoom(event.fontSize.getValue());
    }
}
