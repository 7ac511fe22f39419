/*
 * Checks the shop pages against StubServer: the cart from the home toolbar, the user's
 * subscriptions from the drawer, the message shown to a logged-out reader, and a cart link opened
 * in the browser. page() reads the HTML last given to a WebView through loadDataWithBaseURL.
 * menuPage() applies it to the WebView exposed by the MenuPageFragment in the home container.
 * Logins go through UserTest's helpers, and @After clears the default preferences so the saved
 * login does not carry over.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.menu.MenuPageFragment;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShopTest {
    Launcher launcher = new Launcher();

    @Before
    public void start() {
        StubServer.start();
    }

    @After
    public void forget() {
        // The activities' default preferences outlive a test here: the next one starts logged out.
        if (launcher.current != null) PreferenceManager.getDefaultSharedPreferences(launcher.current).edit().clear().commit();
    }

    private static String page(WebView view) {
        // Throws if the view never had loadDataWithBaseURL called, because there is no last load
        // to read.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private String menuPage(Activity home) {
        MenuPageFragment page = (MenuPageFragment) ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.container);
        // onWebView holds the page's WebView as a value that getValue reads.
        return page(page.onWebView.getValue());
    }

    @Test
    public void loggedInTheCartFromTheHomeToolbarShowsTheCart() {
        Activity home = UserTest.logIn(launcher, "reader@news.example", "secret1");
        UserTest.clickDrawerItem(home, "Home");
        launcher.run(300);
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_right_cart));
        launcher.run(1500);
        assertTrue(menuPage(home), menuPage(home).contains("Cart of reader@news.example"));

        // without the server the cart's request fails and the page stays
        StubServer.start().stop();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_right_cart));
        launcher.run(1000);
        assertTrue(menuPage(home), menuPage(home).contains("Cart of reader@news.example"));
    }

    @Test
    public void loggedOutTheCartAndTheSubscriptionsShowTheMessage() {
        Activity home = launcher.launch(Launcher.launcherIntent(), 3000);
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_right_cart));
        launcher.run(300);
        assertEquals(home.getString(R.string.logged_in), ShadowToast.getTextOfLatestToast());
        // Resetting clears the first toast, so the next assert can only pass on a new one.
        ShadowToast.reset();
        UserTest.clickDrawerItem(home, "My subscriptions");
        launcher.run(300);
        assertEquals(home.getString(R.string.logged_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theUsersSubscriptionsPageListsThem() {
        Activity home = UserTest.logIn(launcher, "reader@news.example", "secret1");
        UserTest.clickDrawerItem(home, "My subscriptions");
        launcher.run(1500);
        assertTrue(menuPage(home), menuPage(home).contains("Subscriptions of reader@news.example"));
    }

    @Test
    public void aCartLinkShowsTheSubscriptionOffersInTheBrowser() {
        UserTest.logIn(launcher, "reader@news.example", "secret1");
        // setPackage keeps the link inside the app, so it resolves to BrowserActivity rather than
        // another handler.
        Activity browser = launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/shop/Cart"))
                .setPackage(App.INSTANCE.getPackageName()), 3000);
        assertEquals(BrowserActivity.class, browser.getClass());
        String page = page(((BrowserFragment) ((BrowserActivity) browser).getSupportFragmentManager().findFragmentById(R.id.fragment_holder)).webView);
        assertTrue(page, page.contains("Subscription offers"));
    }
}
