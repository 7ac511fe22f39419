/*
 * Under the mapapp flavour, hands the QR scanner a decoded category link and passes the scanner's
 * result back to home. It then checks that category 2 is listed under My categories and opens its
 * category page in the web view. The saved row is deleted and the flavour reset after the test.
 */
package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.QrCodeScannerActivity;
import io.valralor.android.controllers.issues.IssuesTest;
import io.valralor.android.utils.LanguageManager;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyCategoriesTest {
    /** The language manager keeps the first context it is given; each test has a new application. */
    @Before
    public void freshLanguageManager() {
        LanguageManager.INSTANCE = null;
    }

    @After
    public void forget() {
        DBSavedCategories.getInstance(RuntimeEnvironment.getApplication()).deleteByID("2");
        App.flavour = "dan";
    }

    @Test
    public void aCategoryFromAQrResultIsListedAndOpensInTheWebView() {
        App.flavour = "mapapp";
        StubServer.start();
        Launcher launcher = new Launcher();
        Activity home = launcher.launch(Launcher.launcherIntent(), 2500);
        IssuesTest.click(home.getWindow().getDecorView(), "QR scanner");
        launcher.run(500);
        QrCodeScannerActivity scanner = (QrCodeScannerActivity) launcher.current;
        // handleResult is called directly with a built Result instead of a camera scan; only its
        // text is set.
        scanner.handleResult(new Result("https://news.example/qr/2", null, null, null));
        // The scanner's result code and data are handed to home as an activity result, as the
        // system would when the scanner finishes.
        shadowOf(home).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        launcher.run(1500);

        IssuesTest.click(home.getWindow().getDecorView(), "My categories");
        launcher.run(500);
        assertTrue(Launcher.describe(home), Launcher.describe(home).contains("text: category 2"));
        RecyclerView list = home.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        launcher.run(1000);
        WebView web = home.findViewById(R.id.my_categories_webView);
        // The web view loads the category URL, not the scanned QR link.
        assertEquals("https://news.example/category/2", shadowOf(web).getLastLoadedUrl());
    }
}
