/*
 * Drives issues end to end in Robolectric against a stub server. The home page's web view is
 * reached through its WAI JavaScript interface, toolbar items and views found by their text are
 * tapped, and the Launcher advances time between steps. The static helpers are reused by the
 * saved-content tests, and download leaves issue 7 fully saved for them. Issue 7's rows live in
 * singleton databases, so the @After hook deletes them after each test.
 */
package io.valralor.android.controllers.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import host.Downloads;
import host.Launcher;
import io.valralor.android.R;
import io.valralor.android.controllers.saved.DBSavedIssues;
import io.valralor.android.controllers.saved.DBSavedIssuesMainPages;
import io.valralor.android.utils.JSInterfaceBase;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IssuesTest {
    /**
     * The folder that holds issue 7's downloaded pages; tests list it after a download and check
     * that it is gone after a delete.
     */
    public static File archive() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".issuearchive/7");
    }

    /** The first web view shown whose page has the WAI object. */
    static WebView page(View view) {
        if (view instanceof WebView && view.isShown() && shadowOf((WebView) view).getJavascriptInterface("WAI") != null) return (WebView) view;
        // Children are searched in order, so the first match in depth-first order wins; a leaf
        // that is not a view group ends the loop at once and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = page(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    public static JSInterfaceBase wai(Activity activity) {
        // The WAI object is cast to JSInterfaceBase so tests can call bridge methods such as
        // openIssue directly instead of running the page's script.
        return (JSInterfaceBase) shadowOf(page(activity.getWindow().getDecorView())).getJavascriptInterface("WAI");
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    public static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idling the main looper runs the work the click posted before the caller inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        // contentEquals needs the exact characters, so a partial or differently cased text is not
        // found.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the toolbar's menu item. */
    public static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static IssuesActivity open(Launcher launcher, Activity home, String id) {
        // This calls openIssue as the home page's script would, then runs 1500 ms so the new
        // screen can start; the cast assumes that the current activity is then an IssuesActivity.
        wai(home).openIssue(id);
        launcher.run(1500);
        return (IssuesActivity) launcher.current;
    }

    /** Opens issue 7 from the home page and downloads it, the system's downloads included. */
    public static Activity download(Launcher launcher) throws Exception {
        StubServer.start();
        Activity home = launcher.launch(Launcher.launcherIntent(), 2500);
        IssuesActivity issue = open(launcher, home, "7");
        // Without this permission the download item only shows the permission-denied toast, as the
        // download test below checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(issue, R.id.action_download);
        launcher.run(1000);
        // Three completed system downloads match issue 7's three pages.
        assertEquals(3, Downloads.complete());
        return home;
    }

    /** The app's databases are singletons that outlive a test: forget issue 7. */
    @After
    public void forget() {
        DBSavedIssues.getInstance(RuntimeEnvironment.getApplication()).deleteByIssueID("7");
        DBSavedIssuesMainPages.getInstance(RuntimeEnvironment.getApplication()).deleteByID("7");
    }

    @Test
    public void anIssueOpensFromAPageWithItsPagesThumbnailsAndLastPage() {
        StubServer.start();
        Launcher launcher = new Launcher();
        Activity home = launcher.launch(Launcher.launcherIntent(), 2500);
        // The list arrives through loadDataWithBaseURL; it must link issue 7 and also show a
        // second issue's title.
        wai(home).openIssues("1");
        launcher.run(1000);
        String list = shadowOf(page(home.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(list, list.contains("WAI.openIssue('7')") && list.contains("Daily, 8 May"));

        IssuesActivity issue = open(launcher, home, "7");
        String screen = Launcher.describe(issue);
        // describe flattens the screen into text lines; on opening, the toolbar shows page 1 of 3
        // and the issue's title.
        assertTrue(screen, screen.contains("toolbar: 1/3") && screen.contains("text: Daily, 7 May"));
        menu(issue, R.id.action_dropdown);
        launcher.run(500);
        RecyclerView thumbs = issue.findViewById(R.id.right_drawer);
        assertEquals(3, thumbs.getAdapter().getItemCount());
        click(thumbs, "3");
        assertEquals("3/3", issue.getSupportActionBar().getTitle());

        // Reopening issue 7 resumes at the page last read, 3/3.
        assertEquals("3/3", open(launcher, home, "7").getSupportActionBar().getTitle());
    }

    @Test
    public void aDownloadAsksForStorageThenSavesThePagesAsFilesAndRows() throws Exception {
        StubServer.start();
        Launcher launcher = new Launcher();
        Activity home = launcher.launch(Launcher.launcherIntent(), 2500);
        IssuesActivity issue = open(launcher, home, "7");
        menu(issue, R.id.action_download);
        // A refused download writes no main-page row.
        assertEquals(issue.getString(R.string.error_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(DBSavedIssuesMainPages.getInstance(issue).getByID("7"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(issue, R.id.action_download);
        assertEquals(issue.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        // A second tap during the download only reports progress; the later count of exactly three
        // completed downloads shows that no second set started.
        menu(issue, R.id.action_download);
        assertEquals(issue.getString(R.string.issue_download_is_in_progress), ShadowToast.getTextOfLatestToast());
        launcher.run(1000);
        assertEquals(issue.getString(R.string.issue_saved_successfully), ShadowToast.getTextOfLatestToast());
        // The default is true, so a missing key also fails this check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(issue).getBoolean("all issues are downloaded", true));

        assertEquals(3, Downloads.complete());
        // The names are sorted because File.list gives no guaranteed order.
        assertEquals(Arrays.asList("701.jpg", "702.jpg", "703.jpg"), Arrays.asList(archive().list()).stream().sorted().toList());
        assertEquals(Arrays.asList("701", "702", "703"), DBSavedIssues.getInstance(issue).getAllIssueIDs("7"));
        assertEquals("Daily, 7 May", DBSavedIssuesMainPages.getInstance(issue).getByID("7").title);

        menu(open(launcher, home, "7"), R.id.action_download);
        assertEquals(issue.getString(R.string.issue_is_already_saved), ShadowToast.getTextOfLatestToast());
    }
}
