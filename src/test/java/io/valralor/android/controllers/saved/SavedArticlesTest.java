/*
 * Saves article 2 with the star menu item and checks that it appears under Saved articles. Opening
 * it from there passes its ID and an ARG_RELATED array that is as long as the saved list and
 * includes 2. It ends by checking that reads through the singleton database leave an earlier
 * handle open. The row is deleted after the test.
 */
package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.controllers.issues.IssuesTest;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SavedArticlesTest {
    /** The database is a singleton that outlives a test. */
    @After
    public void forget() {
        DBSavedArticles.getInstance(RuntimeEnvironment.getApplication()).deleteByID("2");
    }

    @Test
    public void anArticleSavedWithTheStarIsListedAndOpensWithItsNeighbours() {
        StubServer.start();
        Launcher launcher = new Launcher();
        Activity home = launcher.launch(Launcher.launcherIntent(), 2500);
        IssuesTest.wai(home).openArticle(2);
        launcher.run(1500);
        Activity article = launcher.current;
        assertEquals(ArticlesActivity.class, article.getClass());
        shadowOf(article).clickMenuItem(R.id.action_save);
        article.finish();

        IssuesTest.click(home.getWindow().getDecorView(), "Saved articles");
        launcher.run(500);
        assertTrue(Launcher.describe(home), Launcher.describe(home).contains("text: City council approves new budget"));
        RecyclerView list = home.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        launcher.run(1500);
        assertEquals(ArticlesActivity.class, launcher.current.getClass());
        // The ID is an int extra; the default 0 makes a missing extra fail the check.
        assertEquals(2, launcher.current.getIntent().getIntExtra(ArticlesActivity.ARG_ARTICLE, 0));
        int[] neighbours = launcher.current.getIntent().getIntArrayExtra("ARG_RELATED");
        assertEquals(DBSavedArticles.getInstance(home).getAll().size(), neighbours.length);
        assertTrue(Arrays.toString(neighbours), Arrays.stream(neighbours).anyMatch(id -> id == 2));

        // The handle is taken before the reads, so the check shows that getByID and getAll did not
        // close the shared connection.
        SQLiteDatabase elsewhere = DBSavedArticles.getInstance(home).getReadableDatabase();
        DBSavedArticles.getInstance(home).getByID("2");
        DBSavedArticles.getInstance(home).getAll();
        assertTrue(elsewhere.isOpen());
    }
}
