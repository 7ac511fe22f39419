/*
 * Robolectric tests of AdOceanLoader's fallback through an ordered list of AdOcean placements, run
 * inside a live HomeActivity served by StubServer. Each loader test inflates the loader into the
 * activity's content view, calls load with several configs, and runs the launcher. It then checks
 * which ad ended up in the frame or on screen. The last test checks that the SDK's AdRequest puts
 * a custom parameter into its URI unchanged.
 */
package io.valralor.android.ad_ocean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gemius.sdk.adocean.BillboardAd;
import com.gemius.sdk.adocean.internal.communication.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Launcher;
import io.valralor.android.R;
import io.valralor.android.controllers.HomeActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdOceanLoaderTest {
    @Test
    public void aPlacementWithoutAnAdFallsToTheNextTheFullScreenOpensAndTheBillboardShowsWithItsCloseButton() {
        StubServer.start();
        Launcher launcher = new Launcher();
        launcher.launch(Launcher.launcherIntent(), 1000);
        assertTrue(launcher.runUntil(HomeActivity.class, 20000));
        Activity activity = launcher.current;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Inflated with attachToRoot false and then added below, so it gets the content view's
        // layout params and becomes its child.
        AdOceanLoader loader = (AdOceanLoader) LayoutInflater.from(activity)
                .inflate(R.layout.ad_ocean_loader, content, false);
        content.addView(loader);
        ViewGroup frame = loader.findViewById(R.id.gemiusAdFrame);
        ImageView close = loader.findViewById(R.id.gemiusAdClose);

        // The latest dialog is recorded first, so the later assertNotSame proves the full-screen
        // placement opened a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        // Order matters. The "none" placement has no ad, so the loader moves on to the
        // interstitial, which opens as a dialog. The billboard then fills the frame.
        loader.load(new AdOceanConfig("adocean.example", "none"),
                new AdOceanConfig("adocean.example", "interstitial1", AdOceanConfig.Type.FULLSCREEN),
                new AdOceanConfig("adocean.example", "billboard1"));
        launcher.run(1500);

        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The billboard is the frame's first child, and its placementId shows which config was
        // used.
        BillboardAd billboard = (BillboardAd) frame.getChildAt(0);
        assertEquals("billboard1", billboard.placementId);
        // The billboard's web view is told its page finished by hand. The loader and its close
        // button are checked as visible after that.
        billboard.webView.getWebViewClient().onPageFinished(billboard.webView, "about:blank");
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        // Tapping close hides the whole loader, not only the ad.
        close.performClick();
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void anEmptyConfigAndAFullScreenWithoutAnAdEachFallToTheNextPlacementOnce() {
        StubServer.start();
        Launcher launcher = new Launcher();
        launcher.launch(Launcher.launcherIntent(), 1000);
        assertTrue(launcher.runUntil(HomeActivity.class, 20000));
        ViewGroup content = launcher.current.findViewById(android.R.id.content);
        AdOceanLoader loader = (AdOceanLoader) LayoutInflater.from(launcher.current)
                .inflate(R.layout.ad_ocean_loader, content, false);
        content.addView(loader);

        // The empty config and the full-screen placement with no ad must each fall through once.
        // The frame should then hold billboard1, and the trailing "none" config is never used.
        loader.load(new AdOceanConfig("", ""),
                new AdOceanConfig("adocean.example", "none", AdOceanConfig.Type.FULLSCREEN),
                new AdOceanConfig("adocean.example", "billboard1"),
                new AdOceanConfig("adocean.example", "none"));
        launcher.run(1500);

        ViewGroup frame = loader.findViewById(R.id.gemiusAdFrame);
        assertEquals("billboard1", ((BillboardAd) frame.getChildAt(0)).placementId);
    }

    @Test
    public void aCustomParameterIsSentAsItIs() {
        // The SDK builds request addresses on this emitter host, so it is set before getUri.
        com.gemius.sdk.adocean.AdOceanConfig.setEmitterHost("https://adocean.example");
        AdRequest request = new AdRequest();
        request.setCustomRequestParam("section", "sport news");
        String uri = request.getUri(RuntimeEnvironment.getApplication());
        // The space in "sport news" must come back unchanged after the URI is parsed and decoded.
        // The full uri is the failure message.
        assertEquals(uri, "sport news", Uri.parse(uri).getQueryParameter("section"));
    }
}
