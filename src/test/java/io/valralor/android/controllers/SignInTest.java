/*
 * Checks Google and Facebook sign-in from the account screen, which UserTest.openAccount opens in
 * @Before after StubServer starts. answer() clicks a sign-in button, takes the intent the app sent
 * out of the Launcher's outside list, and delivers a chosen result code and data to the activity
 * between a pause and a resume, as happens on return from another app. @After clears the default
 * preferences and Facebook's current token so no login reaches the next test.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.Launcher;
import io.valralor.android.R;
import io.valralor.android.utils.UserAuth;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SignInTest {
    Launcher launcher = new Launcher();
    Activity home;

    @Before
    public void start() {
        StubServer.start();
        home = UserTest.openAccount(launcher);
    }

    @After
    public void forget() {
        // The activities' default preferences outlive a test here: the next one starts logged out.
        PreferenceManager.getDefaultSharedPreferences(home).edit().clear().commit();
        // AccessToken.currentAccessToken is static and would otherwise outlive the test.
        AccessToken.currentAccessToken = null;
    }

    /** Clicks the button and answers the sign-in screen it opens, as the system returns to the app. */
    private Intent answer(int button, String action, int resultCode, Intent result) {
        home.findViewById(button).performClick();
        launcher.run(300);
        // Launcher.outside collects intents that left the app, so the last one is the request the
        // click just made.
        Intent asked = launcher.outside.get(launcher.outside.size() - 1);
        assertEquals(action, asked.getAction());
        // Pausing, delivering the result and then resuming mirrors the real order. The resume is
        // called with false and "result" as its two arguments.
        ReflectionHelpers.callInstanceMethod(home, "performPause");
        shadowOf(home).receiveResult(asked, resultCode, result);
        ReflectionHelpers.callInstanceMethod(home, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "result"));
        launcher.run(1000);
        return asked;
    }

    private boolean shown(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void googleSignInSendsTheIdTokenAndKeepsTheServersToken() {
        Intent asked = answer(R.id.sign_in_button_wrapper, GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK,
                new Intent().putExtra("idToken", "google.reader@news.example"));
        // The Google request must carry the app's server client id. The returned id token, sent to
        // the server, yields a Google-type login and the logged-in panel.
        assertEquals(home.getString(R.string.api_key_google), asked.getStringExtra("serverClientId"));
        assertEquals("Signed in with Google as google.reader@news.example.", ShadowToast.getTextOfLatestToast());
        assertEquals(UserAuth.TYPE_GOOGLE, UserAuth.getType(home));
        assertTrue(UserAuth.isLoggedIn(home));
        assertTrue(shown(R.id.user_logged_in));
    }

    @Test
    public void aCancelledGoogleSignInLeavesTheForm() {
        answer(R.id.sign_in_button_wrapper, GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertFalse(UserAuth.isLoggedIn(home));
        assertTrue(shown(R.id.login_form));
    }

    @Test
    public void facebookLoginShowsItsPanelAndItsLogoutTheForm() {
        Intent asked = answer(R.id.btn_facebook_wrapper, LoginButton.ACTION_LOGIN, Activity.RESULT_OK,
                new Intent().putExtra("accessToken", "fb-token").putExtra("userId", "7").putExtra("email", "fb@news.example")
                        .putExtra("first_name", "Fay").putExtra("last_name", "Book"));
        // Facebook login is requested with exactly the email and public_profile permissions, in
        // that order.
        assertArrayEquals(new String[] {"email", "public_profile"}, asked.getStringArrayExtra("permissions"));
        assertTrue(shown(R.id.user_logged_in));
        assertTrue(shown(R.id.btn_facebook_wrapper_in_user_logged_in_form));
        // With a Facebook login, the panel shows Facebook's own button and hides the app's logout
        // button.
        assertFalse(shown(R.id.btn_logout));
        assertFalse(shown(R.id.login_form));
        // Logging out of Facebook clears its token; the app signs out of Firebase and its listener shows the form.
        AccessToken.setCurrentAccessToken(null);
        launcher.run(300);
        assertTrue(shown(R.id.login_form));
        assertFalse(shown(R.id.user_logged_in));
    }

    @Test
    public void aCancelledFacebookLoginSaysSo() {
        answer(R.id.btn_facebook_wrapper, LoginButton.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals("You canceled your loging in", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.login_form));
    }
}
