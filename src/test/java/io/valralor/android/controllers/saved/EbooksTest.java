/*
 * Exercises the geopoetika flavour, in which opening issue 20 downloads an EPUB, sends it out in a
 * view intent and saves a row whose issueId is the file path. The saved list then reopens the book
 * from that file. It fetches the book again when the file is gone and reports an error when the
 * server is stopped as well. Deleting removes both the row and the file. The static flavour, the
 * language manager and FileProvider's cache are reset around each test.
 */
package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.issues.IssuesTest;
import io.valralor.android.utils.LanguageManager;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EbooksTest {
    /** The language manager keeps the first context it is given; each test has a new application. */
    @Before
    public void freshLanguageManager() {
        LanguageManager.INSTANCE = null;
    }

    @After
    public void forget() {
        DBSavedIssues.getInstance(RuntimeEnvironment.getApplication()).deleteByID("20");
        // App.flavour is static, so the flavour the other tests use is put back.
        App.flavour = "dan";
        // FileProvider keeps the folders it first met in a static cache; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void anEbookIssueDownloadsOpensOutsideIsSavedReopensFromItsFileAndDeletes() {
        // This is set before launch so that the app starts in this flavour.
        App.flavour = "geopoetika";
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Launcher launcher = new Launcher();
        Activity home = launcher.launch(Launcher.launcherIntent(), 2500);
        IssuesTest.wai(home).openIssue("20");
        launcher.run(1500);
        // Exactly one intent has left the app so far, and it is a view of an EPUB.
        assertEquals(1, launcher.outside.size());
        Intent view = launcher.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/epub+zip", view.getType());
        // The row's issueId is used as a file path; a non-empty file there shows the book was
        // written to disk.
        File book = new File(DBSavedIssues.getInstance(home).getByID("20").issueId);
        assertTrue(book.length() > 0);
        assertEquals(home.getString(R.string.ebook_saved), ShadowToast.getTextOfLatestToast());

        // With the stub server stopped, the reopen below cannot fetch the book again.
        StubServer.start().stop();
        IssuesTest.click(home.getWindow().getDecorView(), "My issues");
        launcher.run(500);
        assertTrue(Launcher.describe(home), Launcher.describe(home).contains("text: Collected poems"));
        RecyclerView list = home.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        launcher.run(500);
        assertEquals(2, launcher.outside.size());
        // The second view intent carries the same data URI as the first.
        assertEquals(view.getData(), launcher.outside.get(1).getData());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.saved_item_btn_delete).performClick();
        launcher.run(500);
        assertNull(DBSavedIssues.getInstance(home).getByID("20"));
        assertFalse(book.exists());
        assertTrue(Launcher.describe(home), Launcher.describe(home).contains(home.getString(R.string.saved_issues_list_empty)));
    }

    @Test
    public void anEbookWaitsForStorageAccessAndAMissingFileIsFetchedAgainOrReportedWhenOffline() {
        App.flavour = "geopoetika";
        StubServer.start();
        Launcher launcher = new Launcher();
        HomeActivity home = (HomeActivity) launcher.launch(Launcher.launcherIntent(), 2500);
        IssuesTest.wai(home).openIssue("20");
        launcher.run(1000);
        assertNull(DBSavedIssues.getInstance(home).getByID("20"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first open saved nothing because the permission was missing; granting it and
        // delivering the result to HomeActivity by hand, as the system would after its prompt,
        // lets the waiting download go on.
        home.onRequestPermissionsResult(HomeActivity.REQUEST_CODE_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        launcher.run(1000);
        File book = new File(DBSavedIssues.getInstance(home).getByID("20").issueId);
        // The row stays while the file is deleted, which leaves a saved book with no file for the
        // reopen below.
        assertTrue(book.delete());

        IssuesTest.click(home.getWindow().getDecorView(), "My issues");
        launcher.run(500);
        RecyclerView list = home.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        launcher.run(1000);
        assertTrue(book.length() > 0);
        // Only view intents are counted; a second one means the refetched book was opened.
        assertEquals(2, launcher.outside.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).count());

        assertTrue(book.delete());
        StubServer.start().stop();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        launcher.run(1000);
        // With neither the file nor the server, the tap shows the loading error and no third view
        // intent is sent.
        assertEquals(home.getString(R.string.error_loading_book), ShadowToast.getTextOfLatestToast());
        assertEquals(2, launcher.outside.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).count());
    }
}
