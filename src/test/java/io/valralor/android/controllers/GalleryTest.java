/*
 * Checks that an article's gallery opens from the page's JavaScript bridge, shows an image counter
 * and caption that follow the ViewPager's page, and zooms the image on a two-finger pinch. The
 * test fetches the object registered as "WAI" on the article's WebView and calls its openGallery
 * by reflection, as page script would. The touch helper builds multi-pointer MotionEvents that are
 * dispatched straight to the visible TouchImageView.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Launcher;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.controllers.gallery.GalleryActivity;
import io.valralor.android.ui.TouchImageView;
import io.valralor.android.utils.LanguageManager;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Before
    public void freshLanguageManager() {
        // Resets the language singleton so it is rebuilt from this test's application context.
        ReflectionHelpers.setStaticField(LanguageManager.class, "INSTANCE", null);
    }

    /**
     * xy holds one x,y pair per pointer, and pointer ids run 0 to n-1: (100, 200, 140, 200) gives
     * two pointers, 40 px apart. An odd trailing value is dropped. Every event of one gesture
     * shares the down time, while the event time is read fresh each call.
     */
    private static MotionEvent touch(long down, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void anArticlesGalleryPagesItsImagesWithCaptionsAndZooms() throws Exception {
        StubServer.start();
        Launcher launcher = new Launcher();
        ArticlesActivity article = (ArticlesActivity) launcher.launch(ArticlesTest.link("https://news.example/article/1"), 2500);
        Object wai = shadowOf(ArticlesTest.page(article)).getJavascriptInterface("WAI");
        // getMethod only finds public methods; setAccessible lets the call go through even when
        // the bridge's class is not public.
        java.lang.reflect.Method openGallery = wai.getClass().getMethod("openGallery", int.class);
        openGallery.setAccessible(true);
        // Passing 1 makes the gallery open with its counter at "Image 1 / 3", as asserted below.
        openGallery.invoke(wai, 1);
        launcher.run(1500);
        GalleryActivity gallery = (GalleryActivity) launcher.current;
        assertEquals("Image 1 / 3", ((TextView) gallery.findViewById(R.id.image_number)).getText().toString());
        assertEquals("The bridge at dawn", ((TextView) gallery.findViewById(R.id.image_caption)).getText().toString());
        ViewPager pager = gallery.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        launcher.run(1000);
        assertEquals("Image 2 / 3", ((TextView) gallery.findViewById(R.id.image_number)).getText().toString());
        assertEquals("Workers on the deck", ((TextView) gallery.findViewById(R.id.image_caption)).getText().toString());

        // two fingers moving apart zoom the picture
        TouchImageView image = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager keeps neighbouring pages as children, so the shown page is the child whose
            // left edge equals the pager's scroll offset. If no child matches, image stays null
            // and the next assert throws.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) image = pager.getChildAt(i).findViewById(R.id.image);
        }
        assertTrue(image.getDrawable() != null);
        long down = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 200));
        // The pointer index, 1, is packed into the action's index bits, so this event reads as the
        // second finger going down.
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 140, 200));
        // Seven moves with d from 60 to 240 in steps of 30 carry the second finger from x 160 to
        // 340 while the first stays at 100. The span grows from 40 to 240. The 20 ms sleeps give
        // each move a later event time.
        for (int d = 60; d <= 240; d += 30) {
            SystemClock.sleep(20);
            image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 100, 200, 100 + d, 200));
        }
        // A matrix scale type shows the image has left its fitted scaling for a zoomed one.
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
    }
}
