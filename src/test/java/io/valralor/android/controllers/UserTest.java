/*
 * Robolectric tests of the account page reached from HomeActivity's left drawer: logging in and
 * out, the forgot-password form and registration, all against the stub server. The static helpers
 * clickDrawerItem, openAccount and logIn drive the screen as a user would. The instance helpers
 * type, click and shown work on the home field, which each test sets through openAccount or logIn.
 * Results are read from UserAuth, the visibility of the page's forms and Robolectric's toasts. A
 * server is started before each test, and afterwards the flavour returns to "dan" and default
 * preferences are cleared.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.utils.UserAuth;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class UserTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own launcher.
     */
    Launcher launcher = new Launcher();
    /**
     * Set by openAccount or logIn; it stays null when a test never opened the page, which
     * flavourBack checks.
     */
    Activity home;

    @Before
    public void start() {
        StubServer.start();
    }

    @After
    public void flavourBack() {
        App.flavour = "dan";
        // The activities' default preferences outlive a test here: the next one starts logged out.
        if (home != null) PreferenceManager.getDefaultSharedPreferences(home).edit().clear().commit();
    }

    /** Clicks the left drawer's item with this title, as a user does. */
    static void clickDrawerItem(Activity activity, String title) {
        // The failure message includes describe's text of the screen, so a missing title shows
        // what was there instead.
        View item = find(activity.findViewById(R.id.left_drawer), title);
        assertTrue("drawer item " + title + " in " + Launcher.describe(activity), item != null);
        item.performClick();
    }

    /**
     * Depth-first search for the first TextView whose text equals this string, the view itself
     * included; returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the account page from the drawer of the app as the launcher starts it. */
    static Activity openAccount(Launcher launcher) {
        // After the drawer click, the further 300 of run time lets the account page appear before
        // callers use its views.
        Activity home = launcher.launch(Launcher.launcherIntent(), 3000);
        clickDrawerItem(home, "Account");
        launcher.run(300);
        return home;
    }

    /** Logs in through the account page's form. */
    static Activity logIn(Launcher launcher, String email, String password) {
        Activity home = openAccount(launcher);
        ((EditText) home.findViewById(R.id.et_email)).setText(email);
        ((EditText) home.findViewById(R.id.et_password)).setText(password);
        home.findViewById(R.id.btn_login).performClick();
        // Gives the login answer time to arrive before callers check the result.
        launcher.run(1000);
        return home;
    }

    private void openAccount() {
        home = openAccount(launcher);
    }

    private void type(int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }

    /**
     * Every click runs the launcher 1000, so the server's answer and its toast are in before the
     * assertions.
     */
    private void click(int id) {
        home.findViewById(id).performClick();
        launcher.run(1000);
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void logInWithEmailAndPasswordKeepsTheToken() {
        home = logIn(launcher, "reader@news.example", "secret1");
        assertTrue(UserAuth.isLoggedIn(home));
        assertEquals(UserAuth.TYPE_CLASSIC, UserAuth.getType(home));
        assertTrue(shown(R.id.user_logged_in));
        assertFalse(shown(R.id.login_form));
        assertEquals("Welcome, Rea.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndEmptyFieldsTheirError() {
        openAccount();
        // Empty fields, and then an e-mail alone, both give the app's own error string; only with
        // both fields filled does the server's message show.
        click(R.id.btn_login);
        assertEquals(home.getString(R.string.error_enter_email_and_password), ShadowToast.getTextOfLatestToast());
        type(R.id.et_email, "reader@news.example");
        click(R.id.btn_login);
        assertEquals(home.getString(R.string.error_enter_email_and_password), ShadowToast.getTextOfLatestToast());
        type(R.id.et_password, "wrong");
        click(R.id.btn_login);
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        assertFalse(UserAuth.isLoggedIn(home));
        assertTrue(shown(R.id.login_form));

        // the answer to a login sent just before leaving the page finds it gone
        home.findViewById(R.id.btn_login).performClick();
        // Nothing runs between the login click and leaving the page, so the answer arrives after
        // Settings has replaced the account page; Settings must still be in the container
        // afterwards.
        clickDrawerItem(home, "Settings");
        launcher.run(1000);
        assertTrue(((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    @Test
    public void logOutForgetsTheTokenAndTheFormReturns() {
        home = logIn(launcher, "reader@news.example", "secret1");
        click(R.id.btn_logout);
        assertEquals("You are logged out.", ShadowToast.getTextOfLatestToast());
        assertFalse(UserAuth.isLoggedIn(home));
        assertTrue(shown(R.id.login_form));
        assertFalse(shown(R.id.user_logged_in));
    }

    @Test
    public void forgotPasswordSendsTheAddressAndChecksItsFormat() {
        openAccount();
        click(R.id.tv_forgot_pass);
        assertTrue(shown(R.id.forgot_password_form));
        // "reader@" fails the format check with the app's own message; an unknown address gets the
        // server's refusal and a known one its confirmation.
        type(R.id.et_forgot_pass_email, "reader@");
        click(R.id.btn_forgotPasswordSend);
        assertEquals(home.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        type(R.id.et_forgot_pass_email, "nobody@news.example");
        click(R.id.btn_forgotPasswordSend);
        assertEquals("No account with that e-mail.", ShadowToast.getTextOfLatestToast());
        type(R.id.et_forgot_pass_email, "reader@news.example");
        click(R.id.btn_forgotPasswordSend);
        assertEquals("We sent a link to reset your password to reader@news.example.", ShadowToast.getTextOfLatestToast());
        // Cancel brings the login form back.
        click(R.id.btn_forgotPasswordCancel);
        assertTrue(shown(R.id.login_form));
    }

    @Test
    public void registerCreatesAnAccountThatCanLogIn() {
        App.flavour = "krik";
        openAccount();
        click(R.id.tv_sign_up);
        assertTrue(shown(R.id.registration_form));
        type(R.id.edit_email_registration, "new@news.example");
        type(R.id.edit_password_registration, "secret12");
        type(R.id.edit_password_reenter_registration, "secret12");
        type(R.id.edit_name_registration, "New");
        type(R.id.edit_surname_registration, "Reader");
        click(R.id.registrationButton);
        // Two toasts follow a successful registration: showedToast finds the server's message
        // among all those shown, and the latest is the app's registration_success.
        assertTrue(ShadowToast.showedToast("Your account new@news.example was created."));
        assertEquals(home.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());
        // The form returns, and the new account logs in with the password just chosen.
        assertTrue(shown(R.id.login_form));
        type(R.id.et_email, "new@news.example");
        type(R.id.et_password, "secret12");
        click(R.id.btn_login);
        assertTrue(UserAuth.isLoggedIn(home));
    }

    @Test
    public void registrationChecksRunInOrderAndATakenEmailIsRefused() {
        App.flavour = "krik";
        openAccount();
        click(R.id.tv_sign_up);
        // Each row holds the five field values, in the order of fields, then the toast expected
        // for them. Each row passes one more check, so the checks run e-mail, format, password
        // length, password match, name, surname. "abc123", six characters, is too short;
        // "abc1234", seven, passes.
        String[][] steps = {
                {"", "", "", "", "", home.getString(R.string.enter_email)},
                {"reader", "", "", "", "", home.getString(R.string.email_not_valid)},
                {"reader@news.example", "abc123", "abc123", "", "", home.getString(R.string.password_to_short)},
                {"reader@news.example", "abc1234", "abc1235", "", "", home.getString(R.string.reenter_password_error)},
                {"reader@news.example", "abc1234", "abc1234", "", "", home.getString(R.string.enter_name)},
                {"reader@news.example", "abc1234", "abc1234", "Rea", "", home.getString(R.string.enter_surname)},
        };
        int[] fields = {R.id.edit_email_registration, R.id.edit_password_registration, R.id.edit_password_reenter_registration,
                R.id.edit_name_registration, R.id.edit_surname_registration};
        for (String[] step : steps) {
            // Every field is retyped on each step, so no row's values carry into the next.
            for (int i = 0; i < fields.length; i++) type(fields[i], step[i]);
            click(R.id.registrationButton);
            assertEquals(step[5], ShadowToast.getTextOfLatestToast());
        }
        // The last row's fields stay and a surname is added, so every local check passes and the
        // server refuses the taken address. Its message comes first and error_registration last,
        // with the form still open.
        type(R.id.edit_surname_registration, "Der");
        click(R.id.registrationButton);
        assertTrue(ShadowToast.showedToast("An account with this e-mail already exists."));
        assertEquals(home.getString(R.string.error_registration), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.registration_form));
    }
}
