/*
 * Drives the whole app under Robolectric against the stub server. Launcher opens the home screen,
 * the test scrolls the left drawer, clicks its Settings row and then clicks topic check boxes
 * found by their labels. It checks the boxes' states, the topic set stored under "notification
 * topics" in default shared preferences, and the topic operations queued in the Firebase app-id
 * preferences.
 */
package io.valralor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.notifications.NotificationsAdapter;
import io.valralor.android.notifications.fcm.TopicsRepository;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Depth-first search, in child index order, for the first view of the given type whose text
     * equals text exactly. It returns null when nothing matches, so a caller that clicks the
     * result needs the label to be on screen.
     */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) return type.cast(view);
        // The instanceof check in the loop condition ends the loop at once for a leaf view, so the
        // cast to ViewGroup is only reached on groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs before each test, so both singletons are built afresh on their first use inside it.
     */
    @Before
    public void forgetSingletons() {
        // Both keep the first test's context for the JVM's life.
        ReflectionHelpers.setStaticField(TopicsRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationsAdapter.class, "instance", null);
    }

    @Test
    public void theTopicListSubscribesItsTopicsAndThePushCheckBoxTurnsPushOff() {
        StubServer.start();
        Launcher launcher = new Launcher();
        Activity home = launcher.launch(Launcher.launcherIntent(), 3000);
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        // Scrolling to the last adapter position makes the RecyclerView bind the rows at the
        // drawer's end, where the Settings row is sought. The 300 ms run lets that layout take
        // place.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        launcher.run(300);
        find(drawer, TextView.class, "Settings").performClick();
        launcher.run(1000);
        View root = home.getWindow().getDecorView();
        CheckBox all = find(root, CheckBox.class, "All topics"), sport = find(root, CheckBox.class, "Sport");
        CheckBox football = find(root, CheckBox.class, "Football"), breaking = find(root, CheckBox.class, "Breaking news");
        // If Sport is missing, the failure message is Launcher.describe's dump of the labels on
        // screen.
        assertNotNull(Launcher.describe(home), sport);

        // Checking Sport should also check Football and clear All. Clicking All should check
        // Breaking news, and unchecking that should clear All again, leaving exactly sport and
        // football stored.
        sport.performClick();
        assertTrue(football.isChecked());
        assertFalse(all.isChecked());
        all.performClick();
        assertTrue(breaking.isChecked());
        breaking.performClick();
        assertFalse(all.isChecked());
        Set<String> stored = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).getStringSet("notification topics", null);
        assertEquals(Set.of("sport", "football"), stored);

        // NotificationsAdapter shows push as off at once; the topic changes reach the Firebase
        // queue only after the looper has run.
        find(root, SettingsPushNotificationsCheckBox.class, "Push notifications").performClick();
        assertFalse(NotificationsAdapter.getInstance(home).areNotificationsEnabled());
        launcher.run(1000);
        String queue = home.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
        // The queue must hold an S! entry for football and U! entries for breaking and news. The
        // whole queue string is the failure message.
        assertTrue(queue, queue.contains("S!android-football") && queue.contains("U!android-breaking") && queue.contains("U!android-news"));
    }

    @Test
    public void aStoredSelectionWithoutTopicsLeavesAllTopicsUnchecked() {
        StubServer.start();
        Launcher launcher = new Launcher();
        Activity home = launcher.launch(Launcher.launcherIntent(), 3000);
        // The language's topic list is cleared and "sport" is committed synchronously before
        // Settings opens, so the screen starts from a stored selection while no topics are known.
        App.INSTANCE.settings.getSelectedLanguage().topics = null;
        PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).edit().putStringSet("notification topics", Set.of("sport")).commit();
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        launcher.run(300);
        find(drawer, TextView.class, "Settings").performClick();
        launcher.run(1000);
        CheckBox all = find(home.getWindow().getDecorView(), CheckBox.class, "All topics");
        assertFalse(Launcher.describe(home), all.isChecked());
    }
}
