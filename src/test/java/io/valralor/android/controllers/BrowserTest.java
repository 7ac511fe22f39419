/*
 * Robolectric tests of BrowserActivity, which shows links that are not articles. One test opens a
 * search link in the browser and checks the CSS injected after a page finishes, a pull-to-refresh
 * reload and the inherited font-size menu. Another feeds taps to the web view's client and checks
 * where each goes: further searches and the bookstore stay in the web view, an article opens
 * ArticlesActivity, and other addresses leave the app. The same test then opens a live-score match
 * by its id. Static LanguageManager and flavour state is reset around each test.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.utils.LanguageManager;
import stubserver.StubServer;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Before
    public void freshLanguageManager() {
        // Drops LanguageManager's static instance so this test's new application is used.
        ReflectionHelpers.setStaticField(LanguageManager.class, "INSTANCE", null);
    }

    @After
    public void dan() {
        // Puts the flavour back to "dan" after each test.
        App.flavour = "dan";
    }

    static WebView web(android.app.Activity browser) {
        // The fragment is looked up by its "BrowserFragment" tag, and its webView field is read
        // directly.
        return ((BrowserFragment) ((BrowserActivity) browser).getSupportFragmentManager().findFragmentByTag("BrowserFragment")).webView;
    }

    /** A link tapped in the page, as a WebView of API 24+ asks its client. */
    static boolean tap(WebView web, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // Calls the client's WebResourceRequest overload directly. A true result means the client
        // took over the load itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    @Test
    public void aLinkThatIsNoArticleOpensInTheBrowserWithTheAppsCss() {
        StubServer.start();
        Launcher launcher = new Launcher();
        // A search link is no article, so the launch lands in BrowserActivity, which loads that
        // address.
        android.app.Activity browser = launcher.launch(ArticlesTest.link("https://news.example/search?q=bridge"), 2500);
        assertEquals(BrowserActivity.class, browser.getClass());
        WebView web = web(browser);
        assertEquals("https://news.example/search?q=bridge", shadowOf(web).getLastLoadedUrl());
        // onPageFinished is called by hand. The client then loads a javascript: URL that injects
        // the settings' CSS, which here contains "font-family: sans-serif".
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://news.example/search?q=bridge");
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:") && shadowOf(web).getLastLoadedUrl().contains("font-family: sans-serif"));

        SwipeRefreshLayout swipe = browser.findViewById(R.id.swipeContainer);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // the base screen's menu items work here too
        shadowOf(browser).clickMenuItem(R.id.action_font_size);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linksInThePageAreRouted() {
        StubServer.start();
        Launcher launcher = new Launcher();
        android.app.Activity browser = launcher.launch(ArticlesTest.link("https://news.example/search?q=bridge"), 2500);
        WebView web = web(browser);
        // another search, and the bookstore, stay in this web view
        shadowOf(web).pushEntryToHistory("https://news.example/search?q=bridge");
        // Both taps must be taken over by the client and loaded in this same web view.
        assertTrue(tap(web, "https://news.example/search?q=train"));
        assertEquals("https://news.example/search?q=train", shadowOf(web).getLastLoadedUrl());
        assertTrue(tap(web, "https://www.bookstore.example/"));
        assertEquals("https://www.bookstore.example/", shadowOf(web).getLastLoadedUrl());

        // an article opens in the app, other addresses outside it
        tap(web, "https://news.example/article/2");
        launcher.run(1500);
        assertEquals(ArticlesActivity.class, launcher.current.getClass());
        assertEquals(2, launcher.current.getIntent().getIntExtra(ArticlesActivity.ARG_ARTICLE, 0));
        tap(web, "https://elsewhere.example/page");
        launcher.run(1000);
        tap(web, "tel:+38511234567");
        launcher.run(1000);
        // launcher.outside records intents sent out of the app, in order: the plain web address
        // first, then the tel: link as ACTION_VIEW.
        assertEquals(2, launcher.outside.size());
        assertEquals(Uri.parse("https://elsewhere.example/page"), launcher.outside.get(0).getData());
        assertEquals(Intent.ACTION_VIEW, launcher.outside.get(1).getAction());
        assertEquals("tel:+38511234567", launcher.outside.get(1).getDataString());

        // a live score's notification opens the match by its id
        browser.startActivity(new Intent(browser, BrowserActivity.class).putExtra("ARG_URL", "https://news.example/").putExtra("ARG_ID", "101"));
        launcher.run(1500);
        assertTrue(shadowOf(web(launcher.current)).getLastLoadDataWithBaseURL().data.contains("Harbour FC 2:1 City United"));
    }
}
