/*
 * Saves article 2 and opens it again from the Saved articles list. It unsaves the article there
 * and checks that home's list shows its empty message after home resumes. Home's pause and resume
 * are driven by hand around the article screen, so the list's refresh on resume is what gets
 * tested. The saved row is deleted afterwards.
 */
package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.Launcher;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.controllers.issues.IssuesTest;
import io.valralor.android.utils.LanguageManager;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SavedArticlesRefreshTest {
    /** The language manager keeps the first context it is given; each test has a new application. */
    @Before
    public void freshLanguageManager() {
        LanguageManager.INSTANCE = null;
    }

    @After
    public void forget() {
        DBSavedArticles.getInstance(RuntimeEnvironment.getApplication()).deleteByID("2");
    }

    @Test
    public void theSavedListRefreshesWhenAnArticleOpenedFromItIsUnsaved() {
        StubServer.start();
        Launcher launcher = new Launcher();
        Activity home = launcher.launch(Launcher.launcherIntent(), 2500);
        IssuesTest.wai(home).openArticle(2);
        launcher.run(1500);
        // The save item toggles: this tap saves the article, and the later tap removes it.
        shadowOf(launcher.current).clickMenuItem(R.id.action_save);
        launcher.current.finish();
        IssuesTest.click(home.getWindow().getDecorView(), "Saved articles");
        launcher.run(500);
        assertTrue(Launcher.describe(home), Launcher.describe(home).contains("text: City council approves new budget"));

        RecyclerView list = home.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The system pauses the screen below the one it starts, and resumes it on back.
        ReflectionHelpers.callInstanceMethod(Activity.class, home, "performPause");
        launcher.run(1500);
        assertEquals(ArticlesActivity.class, launcher.current.getClass());
        shadowOf(launcher.current).clickMenuItem(R.id.action_save);
        launcher.current.finish();
        // The hidden performResume is found by its parameter types, boolean and String, so a
        // platform with a different signature makes this call fail.
        ReflectionHelpers.callInstanceMethod(Activity.class, home, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
        launcher.run(500);
        String screen = Launcher.describe(home);
        // Both conditions are checked because a list that had not refreshed would still show the
        // title.
        assertTrue(screen, screen.contains(home.getString(R.string.saved_articles_list_empty)) && !screen.contains("City council approves new budget"));
    }
}
