/*
 * Launches the app with a view intent for an article link and checks that it lands on
 * ArticlesActivity. It also checks that Firebase Analytics logged an Article event whose articleID
 * is the link's param, that the Dotmetrics session tagged Article, and that the stub server
 * received an audience hit for that event.
 */
package io.valralor.android.controllers.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dotmetrics.analytics.DotmetricsSession;
import host.Launcher;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest {
    @Test
    public void anArticleLinkPassesTheAppOpenAdAndTheArticleIsCounted() {
        StubServer server = StubServer.start();
        // These recorders are static lists that outlive a test, so they are emptied first; index 0
        // below then means the first event of this launch.
        server.hits.clear();
        FirebaseAnalytics.LOGGED_EVENTS.clear();
        DotmetricsSession.TAGGED_EVENTS.clear();
        Activity activity = new Launcher().launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/?param=1")), 3000);
        assertEquals(ArticlesActivity.class, activity.getClass());
        assertEquals("Article", FirebaseAnalytics.LOGGED_EVENTS.get(0).first);
        assertEquals("1", FirebaseAnalytics.LOGGED_EVENTS.get(0).second.getString("articleID"));
        assertTrue(String.valueOf(DotmetricsSession.TAGGED_EVENTS), DotmetricsSession.TAGGED_EVENTS.contains("Article"));
        assertTrue(String.valueOf(server.hits), server.hits.stream().anyMatch(h -> h.startsWith("audience ") && h.contains("event=Article") && h.contains("id=stubScriptId")));
    }
}
