/*
 * Saves issue 7 through IssuesTest.download, stops the stub server, then reads the issue from My
 * issues. Title, subtitle, the styled page and the thumbnails all load offline. Home's state is
 * saved and restored into a new HomeActivity along the way. Deleting from the list must remove the
 * main-page row, the page rows and the archive folder, and leave the empty message. A second test
 * checks that pages return in page order and that reads keep the shared connection open.
 */
package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Launcher;
import io.valralor.android.R;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.issues.IssuesTest;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SavedIssuesTest {
    @After
    public void forget() {
        // IssuesTest's cleanup deletes issue 7's rows from both tables.
        new IssuesTest().forget();
    }

    @Test
    public void aSavedIssueReadsOfflineWithItsThumbnailsAndDeletesRowsAndFiles() throws Exception {
        Launcher launcher = new Launcher();
        Activity home = IssuesTest.download(launcher);
        launcher.current.finish();
        // Nothing answers from here on, so pages and thumbnails must load without the server.
        StubServer.start().stop();
        IssuesTest.click(home.getWindow().getDecorView(), "My issues");
        launcher.run(500);
        RecyclerView list = home.findViewById(R.id.list);
        assertTrue(Launcher.describe(home), Launcher.describe(home).contains("text: Daily, 7 May"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        launcher.run(1000);
        // The saved issue opens inside home, so the title and subtitle are read from home's action
        // bar.
        assertEquals("1/3", ((AppCompatActivity) home).getSupportActionBar().getTitle());
        assertEquals("Daily, 7 May", ((AppCompatActivity) home).getSupportActionBar().getSubtitle());
        WebView page = home.findViewById(R.id.issue_saved_page_webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("background-color:#F5F5F5;"));
        RecyclerView thumbs = home.findViewById(R.id.saved_issues_right_drawer);
        assertEquals(3, thumbs.getAdapter().getItemCount());
        assertNotNull(((ImageView) thumbs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumb_image)).getDrawable());
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, state);
        // Setting up a new HomeActivity from the bundle saved while a saved issue is on screen
        // must not throw.
        Robolectric.buildActivity(HomeActivity.class).setup(state);

        shadowOf(home).clickMenuItem(android.R.id.home);
        launcher.run(500);
        list = home.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.saved_item_btn_delete).performClick();
        launcher.run(500);
        assertEquals(home.getString(R.string.issue_successfully_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(DBSavedIssuesMainPages.getInstance(home).getByID("7"));
        assertTrue(DBSavedIssues.getInstance(home).getAllIssueIDs("7").isEmpty());
        assertFalse(IssuesTest.archive().exists());
        assertTrue(Launcher.describe(home), Launcher.describe(home).contains(home.getString(R.string.saved_issues_list_empty)));
    }

    @Test
    public void pagesComeInPageOrderAndReadsLeaveTheSharedConnectionOpen() {
        DBSavedIssues db = DBSavedIssues.getInstance(RuntimeEnvironment.getApplication());
        for (String page : new String[]{"2", "1"}) {
            // Pages are saved in reverse, 702 for page 2 and then 701 for page 1, so position 1
            // returning 702 shows the order is by page, not by insertion.
            db.save("70" + page, 2, "Daily", "7", "Daily, 7 May", page, null);
        }
        assertEquals("702", db.getIssueAtPosition("7", 1).id);

        // Held before the reads, so the check shows that they left the writable connection open.
        SQLiteDatabase saving = db.getWritableDatabase();
        db.getByID("701");
        db.getAll();
        assertTrue(saving.isOpen());
    }
}
