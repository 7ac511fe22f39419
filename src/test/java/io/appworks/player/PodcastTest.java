/*
 * Robolectric end-to-end test of the podcast flow. It starts StubServer, launches the app to
 * HomeActivity, and plays an episode through the JavaScript bridge's openPlayer. It then checks
 * that the episode is kept as a file and as the first entry in PodcastStore. Finally, both drawer
 * podcast lists must show it and reopen the player with the same audio address.
 */
package io.appworks.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.appworks.player.model.Podcast;
import io.valralor.android.R;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.utils.JSInterfaceBase;

import host.Launcher;
import stubserver.StubServer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private static final String AUDIO = "http://podcast.example/audio/1.wav";

    /** A page's openPlayer plays the podcast, keeps it and its file, and both drawer lists show it. */
    @Test
    public void aPodcastPlayedFromAPageIsListedAndOpensAgain() throws Exception {
        StubServer.start();
        Launcher launcher = new Launcher();
        launcher.launch(Launcher.launcherIntent(), 500);
        assertTrue(launcher.runUntil(HomeActivity.class, 20000));

        new JSInterfaceBase(launcher.current).openPlayer("Morning briefing", AUDIO, "", "News", "1");
        assertTrue(launcher.runUntil(PlayerActivity.class, 5000));
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "podcasts/1");
        // The file is written in the background. This polls up to 100 times, 50 ms apart (about 5
        // s), idling the main looper each time so posted work can run.
        for (int i = 0; i < 100 && !kept.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(kept.exists());
        assertEquals("1", PodcastStore.played(launcher.current).get(0).id);

        for (int item : new int[] {7, 8}) { // the drawer's podcasts and podcast_history items
            // Each drawer item is reached by a deep link whose left_menu parameter names it.
            launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/?left_menu=" + item)), 500);
            assertTrue(launcher.runUntil(HomeActivity.class, 20000));
            RecyclerView list = launcher.current.findViewById(R.id.podcast_list);
            // The list is measured and laid out by hand into a 720x1000 area. A RecyclerView
            // creates its item views during layout, so without this getChildAt(0) would have
            // nothing to return.
            list.measure(0, 0);
            list.layout(0, 0, 720, 1000);
            assertEquals("Morning briefing", ((TextView) list.getChildAt(0).findViewById(R.id.podcast_title)).getText().toString());
            // Tapping the row must bring PlayerActivity back to the front within 300 ms of run
            // time.
            list.getChildAt(0).performClick();
            launcher.run(300);
            assertTrue(launcher.current instanceof PlayerActivity);
            // The player gets the Podcast as a serializable extra, and its audiofile must be the
            // address first played.
            assertEquals(AUDIO, ((Podcast) launcher.current.getIntent().getSerializableExtra("BUNDLE_PODCAST")).audiofile);
        }
    }
}
