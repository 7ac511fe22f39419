/*
 * Robolectric tests of the JavaScript interface a page sees as "WAI", each call made from a
 * HandlerThread named JavaBridge, the way a page's script calls in. page finds the first web view
 * offering WAI and keeps it and its interface in fields. js posts a call to that thread, waits for
 * it, then runs the launcher briefly. until polls for a result; toast, shows and outside are its
 * forms for toasts, HTML loaded into the web view and intents that leave the app. One test calls
 * from a logged-out Home page, the other from a logged-in reader's browser page.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.issues.IssuesActivity;
import io.valralor.android.utils.JSInterfaceBase;
import io.valralor.android.utils.LanguageManager;
import stubserver.StubServer;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The calls web pages make through "WAI", each made on a JavaBridge thread as a page's script does. */
@RunWith(RobolectricTestRunner.class)
public class WebCallsTest {
    /**
     * Started in start and quit in end; its looper runs every js call.
     */
    private final HandlerThread bridge = new HandlerThread("JavaBridge");
    private Launcher launcher;
    private WebView web;
    private JSInterfaceBase wai;

    @Before
    public void start() {
        // Clears the LanguageManager singleton before each test.
        ReflectionHelpers.setStaticField(LanguageManager.class, "INSTANCE", null);
        bridge.start();
        StubServer.start();
        launcher = new Launcher();
    }

    @After
    public void end() {
        bridge.quit();
        App.flavour = "dan";
    }

    /** The first web view on the screen that offers WAI. */
    private void page(View view) {
        // The wai == null check keeps the first match, though the walk still visits the rest of
        // the tree.
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface("WAI") != null && wai == null) {
            web = (WebView) view;
            wai = (JSInterfaceBase) shadowOf(web).getJavascriptInterface("WAI");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) page(((ViewGroup) view).getChildAt(i));
    }

    /**
     * The latch holds the test until the call has run on the bridge thread; the 100 of run time
     * afterwards lets work the call posted to the main thread happen.
     */
    private void js(Runnable call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(bridge.getLooper()).post(() -> {
            call.run();
            done.countDown();
        });
        done.await();
        launcher.run(100);
    }

    private void until(BooleanSupplier shown) {
        // Checks up to 60 times with 50 of run time between, about 3000 in all, then asserts, so a
        // result that never comes fails the test.
        for (int i = 0; i < 60 && !shown.getAsBoolean(); i++) launcher.run(50);
        assertTrue(shown.getAsBoolean());
    }

    private void toast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void shows(String html) {
        until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(html));
    }

    private Intent outside() {
        // Waits for an intent that left the app, then removes and returns the oldest one.
        until(() -> !launcher.outside.isEmpty());
        return launcher.outside.remove(0);
    }

    @Test
    public void aHomePageCallsTheAppLoggedOut() throws Exception {
        HomeActivity home = (HomeActivity) launcher.launch(Launcher.launcherIntent(), 2500);
        page(home.getWindow().getDecorView());
        String login = home.getString(R.string.logged_in);
        js(() -> wai.addFavoriteArticles("1"));
        toast(login);
        // toast waits for the latest toast's text, so it is reset before a call that should show
        // the same text; otherwise the old toast would pass the wait at once. Where the next text
        // differs, as after favorites or subscriptionOffers, no reset is needed.
        ShadowToast.reset();
        js(() -> wai.removeFavoriteArticles("1"));
        toast(login);
        ShadowToast.reset();
        js(() -> wai.favorites("2"));
        toast(login);
        js(() -> wai.removeFavorites("2"));
        toast("Please log in first.");
        js(() -> wai.addToCart("1"));
        toast(login);
        ShadowToast.reset();
        js(() -> wai.addToCartNew("2", "1"));
        toast(login);
        ShadowToast.reset();
        js(() -> wai.cart());
        toast(login);
        ShadowToast.reset();
        js(() -> wai.subscriptionOffers());
        toast(login);
        js(() -> wai.openIssue("8"));
        // Logged out, issue 8 gets this toast, while issue 7 later opens IssuesActivity.
        toast("Daily, 8 May is for subscribers. Log in with a subscription to read it.");

        js(() -> wai.getCategory(5));
        // getCategory loads a URL into the web view; the calls after it load HTML data, whose
        // content shows checks.
        until(() -> "https://news.example/category/5".equals(shadowOf(web).getLastLoadedUrl()));
        js(() -> wai.openMatch("101"));
        shows("Harbour FC 2:1 City United");
        js(() -> wai.openBoxScore("101"));
        shows("Box score");
        js(() -> wai.openRoster("101"));
        shows("Roster: Harbour FC");
        js(() -> wai.openGamePlayer("11"));
        shows("Luka Horvat");
        js(() -> wai.couponForm("spring"));
        shows("Spring discount");
        js(() -> wai.openIssues("1"));
        shows("Daily, 7 May");

        js(() -> wai.share("https://news.example/article/1"));
        // share sends out a wrapping intent whose EXTRA_INTENT carries the link as EXTRA_TEXT.
        assertEquals("https://news.example/article/1", ((Intent) outside().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        js(() -> wai.externalURL("https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", outside().getDataString());
        js(() -> wai.video("youtube", "abc"));
        // A youtube video leaves as a vnd.youtube: URI with the id, and a file video leaves as its
        // own URL.
        assertEquals("vnd.youtube:abc", outside().getDataString());
        js(() -> wai.video("file", "https://video.example/clip.mp4"));
        assertEquals("https://video.example/clip.mp4", outside().getDataString());
        js(() -> wai.url("https://www.youtube.com/watch?v=abc"));
        assertEquals("https://www.youtube.com/watch?v=abc", outside().getDataString());

        // These calls stay in the app: user shows the fragment tagged "User", and a news.example
        // url opens BrowserActivity, unlike the YouTube link above.
        js(() -> wai.user());
        until(() -> home.getSupportFragmentManager().findFragmentByTag("User") instanceof UserFragment);
        js(() -> wai.openIssue("7"));
        until(() -> launcher.current instanceof IssuesActivity);
        js(() -> wai.openPlayer("Morning briefing", "https://podcast.example/audio/1.wav", "https://news.example/img/article/1.png", "News", "1"));
        until(() -> launcher.current.getClass().getSimpleName().equals("PlayerActivity"));
        js(() -> wai.url("https://news.example/weather"));
        until(() -> launcher.current instanceof BrowserActivity);
        js(() -> wai.openHomeActivity());
        // Must be a new HomeActivity, not the one the test launched.
        until(() -> launcher.current instanceof HomeActivity && launcher.current != home);
    }

    @Test
    public void aLoggedInReadersPageKeepsFavouritesAndTheCart() throws Exception {
        // Logged in through CommentsTest.logIn, with the page opened from a link made by
        // ArticlesTest.link.
        CommentsTest.logIn();
        Activity browser = launcher.launch(ArticlesTest.link("https://news.example/favorites"), 2500);
        page(browser.getWindow().getDecorView());
        js(() -> wai.addFavoriteArticles("1"));
        toast("Added to your favourites: Harbour bridge reopens after repairs");
        js(() -> wai.removeFavoriteArticles("1"));
        toast("Removed from your favourites: Harbour bridge reopens after repairs");
        js(() -> wai.favorites("2"));
        toast("Added to your favourites: World");
        js(() -> wai.removeFavorites("2"));
        toast("Removed from your favourites: World");
        js(() -> wai.addToCart("1"));
        toast("Added to your cart: Print edition, one week");
        // Once an item joins the cart, a page listing it is loaded into the web view.
        shows("Print edition, one week");
        js(() -> wai.addToCartNew("2", "1"));
        toast("Added to your cart: Photo book");
        shows("Photo book");
        js(() -> wai.cart());
        shows("Subscription offers");
        js(() -> wai.openIssue("8"));
        // Here issue 8 opens IssuesActivity, where the logged-out test got a toast.
        until(() -> launcher.current instanceof IssuesActivity);
        js(() -> wai.beforeUnloadPage());
        // beforeUnloadPage finishes the browser activity.
        assertTrue(browser.isFinishing());
    }
}
