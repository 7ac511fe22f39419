package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.valralor.android.controllers.saved.model.SavedArticle;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBSavedArticlesTest {
    @Test
    public void savesReadsAndDeletesAnArticle() {
        DBSavedArticles db = DBSavedArticles.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(db.save("7", 1, "Title", "img.png", "https://news.example/a/7", null, "3"));
        // the id is the key: a second save of it fails and keeps the first row
        assertFalse(db.save("7", 1, "Other", null, null, null, "3"));
        assertTrue(db.save("9", 1, "Second", null, null, null, "4"));

        SavedArticle article = db.getByID("7");
        assertEquals("Title", article.title);
        List<SavedArticle> all = db.getAll();
        assertEquals("9", all.get(0).id);
        assertEquals(1, db.getByCategoryID("3").size());

        db.deleteByID("7");
        assertNull(db.getByID("7"));
        assertEquals(1, db.getAll().size());
    }
}
