/*
 * Drives an article's comments screen under Robolectric against StubServer. Each test opens an
 * article, taps its comments badge, and then reads, votes, sorts, posts and reloads through the
 * static helpers below. Every helper runs the Launcher or idles the main looper after it acts,
 * because rows, dialogs and toasts only change once that queued work runs. The helpers keep no
 * state between calls. They look views up on the activity they are given or on the latest dialog,
 * so send needs a comment dialog to be open already.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.utils.LanguageManager;
import io.valralor.android.controllers.comments.CommentsActivity;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.Login;
import io.valralor.android.utils.UserAuth;
import stubserver.StubServer;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /** The language manager keeps the first context it is given; each test has a new application. */
    @Before
    public void freshLanguageManager() {
        // Clears the singleton by reflection so its next use builds it again from this test's
        // application, not from a context kept by an earlier test.
        ReflectionHelpers.setStaticField(LanguageManager.class, "INSTANCE", null);
    }

    @After
    public void dan() {
        // Tests elsewhere in this package change App.flavour, so putting it back after each test
        // keeps the next one on the default flavour.
        App.flavour = "dan";
    }

    /** Logs the test user in through the server's login, keeping the token as the app does. */
    static void logIn() throws InterruptedException {
        Context c = RuntimeEnvironment.getApplication();
        // Nothing more is done with this object, so the wait below relies on constructing it to
        // send the login. getParams supplies the form fields. On success the token is saved as a
        // classic login; errors are ignored and leave the assert below to fail.
        new RequestModel<Login>(c, Request.Method.POST, "https://api.newsportal.example/api/v1/android/login", Login.class,
                r -> UserAuth.saveToken(c, r.token, UserAuth.TYPE_CLASSIC), e -> { }) {
            @Override
            protected Map<String, String> getParams() {
                return Map.of("email", "reader@news.example", "password", "secret1");
            }
        };
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, and idles the main looper
        // each round so the response callback queued there can run. It stops as soon as a token is
        // saved.
        for (int i = 0; i < 100 && !UserAuth.isLoggedIn(c); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(UserAuth.isLoggedIn(c));
    }

    static CommentsActivity open(Launcher launcher) {
        // 2500 ms is how long the Launcher runs queued work before handing back the article
        // activity.
        ArticlesActivity article = (ArticlesActivity) launcher.launch(ArticlesTest.link("https://news.example/article/1"), 2500);
        // Clicks the badge counter inside the comments item's action view rather than the menu
        // item itself. The extra 1500 ms run lets the comments screen start and load before it is
        // read from launcher.current.
        article.toolbar.getMenu().findItem(R.id.action_comments).getActionView().findViewById(R.id.badge_counter).performClick();
        launcher.run(1500);
        return (CommentsActivity) launcher.current;
    }

    /** The row at position (from the end when negative), scrolled into view. */
    static View row(CommentsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.commentsRecycler);
        // Negative positions count from the end: with 5 items, -1 gives 4. Scrolling and then
        // idling lets the list bind that row; without it findViewHolderForAdapterPosition can
        // return null for a row off screen.
        int at = position < 0 ? list.getAdapter().getItemCount() + position : position;
        list.scrollToPosition(at);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Fills the open comment dialog and taps its button; returns the toast shown. */
    static String send(Launcher launcher, String name, String comment) {
        // Takes the latest dialog, so repeated calls refill the same dialog until a newer one
        // opens. The toast returned is the latest one, which is an older toast if this click
        // showed none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_name)).setText(name);
        ((TextView) dialog.findViewById(R.id.edit_comment)).setText(comment);
        dialog.findViewById(R.id.button_comment).performClick();
        launcher.run(1000);
        return ShadowToast.getTextOfLatestToast();
    }

    static void pull(CommentsActivity activity, Launcher launcher) {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        launcher.run(1500);
    }

    @Test
    public void theBadgeOpensTheCommentsToReadVoteAndAnswer() {
        // Starting the server before the Launcher lets the activity's first requests reach it.
        StubServer.start();
        Launcher launcher = new Launcher();
        CommentsActivity activity = open(launcher);
        assertTrue(Launcher.describe(activity).contains("\"Harbour bridge reopens after repairs\""));
        View ana = row(activity, 0);
        assertEquals("Ana", text(ana, R.id.commentUser));
        // The first row's reply counter reads 1, and tapping it shows the nested child list
        // holding that reply.
        assertEquals("1", text(ana, R.id.showReplies));
        ana.findViewById(R.id.showReplies).performClick();
        launcher.run(200);
        assertTrue(ana.findViewById(R.id.childRecycler).isShown());
        assertTrue(Launcher.describe(activity).contains("Still closed for bikes though."));

        // three likes put Marko's comment (1 like) above Ana's (3) when sorted by the best
        for (int i = 0; i < 3; i++) {
            // Each like is followed by a 700 ms run for the vote's response. The row that starts
            // with 1 like reads 4 after the three clicks.
            row(activity, 1).findViewById(R.id.likeContainer).performClick();
            launcher.run(700);
        }
        assertEquals("Thank you for your vote.", ShadowToast.getTextOfLatestToast());
        assertEquals("4", text(row(activity, 1), R.id.likeNumber));
        row(activity, 1).findViewById(R.id.disslikeContainer).performClick();
        launcher.run(700);
        assertEquals("1", text(row(activity, 1), R.id.dislikeNumber));
        // performIdentifierAction with flags 0 runs the menu's sort handler as if the item were
        // chosen. After the votes, the row with 4 likes is expected to lead both the best and the
        // newest order.
        activity.toolbar.getMenu().performIdentifierAction(R.id.menuCommentsBest, 0);
        launcher.run(300);
        assertEquals("Marko", text(row(activity, 0), R.id.commentUser));
        activity.toolbar.getMenu().performIdentifierAction(R.id.menuCommentsNew, 0);
        launcher.run(300);
        assertEquals("Marko", text(row(activity, 0), R.id.commentUser));

        // the dialog's own checks, then the server's answer
        activity.findViewById(R.id.fabComment).performClick();
        // The same open dialog is sent four times. An empty name, an empty comment and a
        // 256-character comment are each rejected with the dialog's own message. A 255-character
        // comment gets the server's success message, so 255 is the longest length accepted, and a
        // successful send closes the dialog.
        assertEquals(activity.getString(R.string.enter_name), send(launcher, "", "Hello"));
        assertEquals(activity.getString(R.string.insert_comment), send(launcher, "Eva", ""));
        assertEquals(activity.getString(R.string.characters_too_long), send(launcher, "Eva", "x".repeat(256)));
        assertEquals("Your comment was posted.", send(launcher, "Eva", "x".repeat(255)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The reply button on the top row opens a dialog that send fills the same way.
        row(activity, 0).findViewById(R.id.replyButton).performClick();
        assertEquals("Your reply was posted.", send(launcher, "Eva", "Bikes next month."));

        pull(activity, launcher);
        // After the reload the new comment is the last row, and row 1 shows one reply.
        assertEquals("Eva", text(row(activity, -1), R.id.commentUser));
        assertEquals("1", text(row(activity, 1), R.id.showReplies));

        // without the server a reload stops its spinner and says why
        StubServer.start().stop();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeLayout);
        // Setting the spinner on first gives the next assert meaning: the failed reload must be
        // what turns it off.
        swipe.setRefreshing(true);
        pull(activity, launcher);
        assertFalse(swipe.isRefreshing());
        assertEquals(activity.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoggedInReaderCommentsUnderTheAccountsName() throws Exception {
        StubServer.start();
        // Logging in before the screen opens lets it find the saved token when it builds its
        // dialog.
        logIn();
        Launcher launcher = new Launcher();
        CommentsActivity activity = open(launcher);
        activity.findViewById(R.id.fabComment).performClick();
        // With a logged-in account the name field is hidden, and a send with an empty name still
        // posts. The reload then shows the account's name on the new last row.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.edit_name).isShown());
        assertEquals("Your comment was posted.", send(launcher, "", "Signed comment"));
        pull(activity, launcher);
        assertEquals("Rea Der", text(row(activity, -1), R.id.commentUser));
    }
}
