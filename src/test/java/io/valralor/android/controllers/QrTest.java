/*
 * Checks the QR scanner under the mapapp flavour: opening it from the scan button or the drawer,
 * handing its result or cancellation back to HomeActivity, and what home does next. @Before starts
 * StubServer and launches home for each test. scanned() finishes the scanner and passes its result
 * to home through Robolectric's receiveResult, as the system would. @After restores the default
 * flavour.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.saved.DBSavedCategories;
import io.valralor.android.controllers.saved.model.SavedCategory;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class QrTest {
    Launcher launcher = new Launcher();
    HomeActivity home;

    @Before
    public void start() {
        StubServer.start();
        App.flavour = "mapapp";
        home = (HomeActivity) launcher.launch(Launcher.launcherIntent(), 3000);
    }

    @After
    public void flavourBack() {
        App.flavour = "dan";
    }

    /** The scanner the app opened, and its result handed back to the app as the system does. */
    private void scanned(String text) {
        // The 500 ms run lets the scanner start before it is read from launcher.current.
        launcher.run(500);
        QrCodeScannerActivity scanner = (QrCodeScannerActivity) launcher.current;
        // A null text stands for the user backing out, which finishes the scanner without a scan.
        if (text != null) scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        else scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        // Passing the scanner's own intent as the request lets Robolectric match it to the
        // requestCode home used when it started the scanner.
        shadowOf(home).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        launcher.run(1500);
    }

    @Test
    public void theScanButtonOpensTheScannerAndTheResultPageLoadsAndSavesTheCategory() {
        home.findViewById(R.id.fab_scan).performClick();
        scanned("https://news.example/qr/2");
        ResultFragment result = (ResultFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView web = result.requireView().findViewById(R.id.webView);
        // The scanned link leads the result page to load category 2 with an isQr header of "true".
        // The category is also stored under id "2" with its title.
        assertEquals("https://news.example/category/2", shadowOf(web).getLastLoadedUrl());
        assertEquals("true", shadowOf(web).getLastAdditionalHttpHeaders().get("isQr"));
        SavedCategory saved = DBSavedCategories.getInstance(home).getByID("2");
        assertEquals("https://news.example/category/2", saved.url);
        assertEquals("category 2", saved.title);
    }

    @Test
    public void aCancelledScanFromTheDrawerReturnsHome() {
        UserTest.clickDrawerItem(home, "QR scanner");
        scanned(null);
        // After a cancelled scan, home is expected to show its Home item as selected in the left
        // drawer.
        assertTrue(home.getDrawerLayout().isLeftHomeSelected());
    }
}
