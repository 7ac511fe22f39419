/*
 * Shows the account screen inside HomeActivity and switches one layout between four panels: the
 * login form, the logged-in panel, the forgot-password form and the registration form.
 * onViewCreated wires every panel once, and then updateUI and showSignInForm pick the visible
 * panel from UserAuth.isLoggedIn and the isFacebookUserLoggedIn flag. Email login, password reset,
 * logout, registration and Google sign-in each post a form through RequestModel and finish in its
 * listeners. Those listeners hide progressView, toast any server message and refresh the panels.
 * Facebook login goes through a hidden LoginButton and callbackManager, and Firebase auth state
 * feeds the same flag. onActivityResult routes results to both the Facebook callbacks and the
 * Google handler.
 */
package io.valralor.android.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.Login;
import io.valralor.android.request.model.LoginResponse;
import io.valralor.android.utils.CommError;
import io.valralor.android.utils.UserAuth;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends BaseFragment {

    private static final String TAG = "UserFragment";
    /**
     * Kept from onViewCreated so helper methods and listeners can find views. Every init method
     * and updateUI read it, so none of them may run before onViewCreated assigns it.
     */
    View rootView;
    private LoginButton loginButton;
    /**
     * Created in onCreateView and given every activity result in onActivityResult, so that the
     * FacebookCallback registered in initFacebookLogin gets called.
     */
    private CallbackManager callbackManager;
    /**
     * The visible image buttons for social login. btnFb forwards its clicks to the hidden
     * loginButton, and the logged-in panel's Facebook button clicks btnFb in turn.
     */
    private ImageButton btnG, btnFb;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Set by the Facebook callbacks and by the Firebase auth listener, and read by updateUI and
     * showSignInForm to choose panels and hide logout. It is not saved, so it starts false on each
     * new fragment instance.
     */
    boolean isFacebookUserLoggedIn = false;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that marks the Google sign-in result in onActivityResult. Results with any
     * other code skip the Google branch.
     */
    private static final int RC_SIGN_IN = 101;
    private View loginFormView;
    private View progressView;
    private View userLoggedInView;
    /**
     * Assigned only when show_registration_or_forgot_password_form is true, so this and
     * registrationForm stay null otherwise. showRegistrationForm and showSignInForm check for null
     * before using them.
     */
    private View forgotPasswordForm;
    private View registrationForm;
    private View tvSignUp;

    private SignInButton signInButton;
    /**
     * The first tracker toasts when the Facebook token is cleared and loads the profile when a new
     * token arrives. initFacebookLogin later replaces this field with a tracker that signs out of
     * Firebase instead.
     */
    AccessTokenTracker tokenTracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken accessToken, AccessToken newAccessToken) {
            if (newAccessToken == null) {
                Toast.makeText(getActivity(), "user is logged out", Toast.LENGTH_SHORT).show();

            } else {
                loadUserProfile(newAccessToken);
            }
        }
    };


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The Facebook SDK is initialised and the callback manager created before the layout
        // inflates. Both therefore exist by the time initFacebookLogin registers the LoginButton
        // callback.
        FacebookSdk.sdkInitialize(getContext());
        callbackManager = CallbackManager.Factory.create();
        // Only on API 27 exactly, the whole window and its descendants are excluded from autofill.
        // Other versions keep the default autofill behaviour.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1)
            requireActivity().getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // Lets this fragment receive the menu items that onOptionsItemSelected handles.
        setHasOptionsMenu(true);

        // For App.isVecer() this only retitles and hides views. It needs rootView, so it has to
        // come after the assignment above.
        if(App.isVecer()) {
            removeRegistrationAndForgotPassword();
        }
        initImageViews();
        initLoginElements();
        initMenuItemActionMore();

        // When this flag is false, the forgot-password and registration forms are never wired and
        // their fields stay null. Their entry points are hidden here instead.
        if(getResources().getBoolean(R.bool.show_registration_or_forgot_password_form)) {
            initForgotPassElements();
            initRegistrationElements();
        }
        else {
            rootView.findViewById(R.id.tv_forgot_pass).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_you_dont_have_an_account).setVisibility(View.GONE);
        }

        // Must be looked up before updateUI, which sets this panel's visibility.
        userLoggedInView = view.findViewById(R.id.user_logged_in);
        rootView.findViewById(R.id.btn_logout).setOnClickListener(v -> doLogout());

        // One progress view is shared by all server requests. Every listener hides it again, on
        // success and on error.
        progressView = view.findViewById(R.id.progressBar);

        progressView.setVisibility(View.GONE);

        // The order matters. updateUI needs loginFormView, userLoggedInView and tvSignUp from the
        // init calls above. The Google button only acts once configGoogleAccout has made a client.
        // initFacebookLogin must finish here because onStart adds the Firebase listener it
        // creates.
        updateUI();
        configGoogleAccout();
        initGoogleLoginButton();
        initFacebookLogin();
    }

    /**
     * Hides the forgot-password link and swaps the two sign-up texts for the _vecer string
     * resources.
     */
    private void removeRegistrationAndForgotPassword() {
        rootView.findViewById(R.id.tv_forgot_pass).setVisibility(View.GONE);
        ((TextView)rootView.findViewById(R.id.tv_you_dont_have_account_title)).setText(R.string.you_dont_have_an_account_vecer);
        ((TextView)rootView.findViewById(R.id.tv_sign_up)).setText(R.string.sign_up_vecer);
    }

    /**
     * When App.isVecer() is true the logo is only made invisible, which keeps its layout space,
     * and no tinting happens.
     */
    private void initImageViews() {
        if(App.isVecer()) {
            rootView.findViewById(R.id.iv_logo).setVisibility(View.INVISIBLE);
        } else {
            // Tinting applies only when is_logo_transparent is set and the device runs API 21 or
            // later. All three logos get the same colour.
            if (getResources().getBoolean(R.bool.is_logo_transparent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // White is the fallback when the fragment has no context. Otherwise the
                // primary_registration_elements colour is used.
                int tint = Color.WHITE;
                if (getContext() != null) {
                    tint = ContextCompat.getColor(getContext(), R.color.primary_registration_elements);
                }
                ImageView logo = rootView.findViewById(R.id.iv_logo);
                ImageView logoRegistration = rootView.findViewById(R.id.iv_logo_registration);
                ImageView logoForgotPass = rootView.findViewById(R.id.iv_logo_forgot_pass);

                ImageViewCompat.setImageTintList(logo, ColorStateList.valueOf(tint));
                ImageViewCompat.setImageTintList(logoRegistration, ColorStateList.valueOf(tint));
                ImageViewCompat.setImageTintList(logoForgotPass, ColorStateList.valueOf(tint));
            }

            // Runs whether or not the tint branch above ran.
            if (App.isGnkDinamo()) {
                ((ImageView) rootView.findViewById(R.id.iv_logo)).setImageResource(R.drawable.ic_logo_circle);
            }
        }
    }

    private void initLoginElements() {

        rootView.findViewById(R.id.tv_login_via).setVisibility(getResources().getBoolean(R.bool.show_or_login_via_text) ? View.VISIBLE : View.GONE);

        loginFormView = rootView.findViewById(R.id.login_form);

        tvSignUp = rootView.findViewById(R.id.tv_sign_up);
        // Sign-up shows only when no user is logged in and can_register is true. updateUI
        // recomputes this later and also hides it for a Facebook login.
        tvSignUp.setVisibility(UserAuth.isLoggedIn(getContext()) || !getResources().getBoolean(R.bool.can_register) ? View.GONE : View.VISIBLE);
        tvSignUp.setOnClickListener(v -> UserFragment.this.showRegistrationForm());


        final EditText emailEdit = rootView.findViewById(R.id.et_email);
        // Exactly one of the email and username fields shows, chosen by has_user_name. The click
        // handler reads the same flag to decide which text to send.
        emailEdit.setVisibility(hasUserName() ? View.GONE : View.VISIBLE);
        final EditText usernameEdit = rootView.findViewById(R.id.et_username);
        usernameEdit.setVisibility(hasUserName() ? View.VISIBLE : View.GONE);

        final EditText passwordEdit = rootView.findViewById(R.id.et_password);

        rootView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the Editable itself, so getParams reads whatever the field holds when it
                // runs.
                final Editable credential = hasUserName() ? usernameEdit.getText() : emailEdit.getText();
                // An empty credential or password stops here with a toast. Nothing is sent, and
                // the progress view stays hidden.
                if(TextUtils.isEmpty(credential) || TextUtils.isEmpty(passwordEdit.getText())) {
                    Toast.makeText(UserFragment.this.getActivity(),  hasUserName() ? getString(R.string.error_enter_username_and_password) : getString(R.string.error_enter_email_and_password), Toast.LENGTH_LONG).show();
                    return;
                }

                progressView.setVisibility(View.VISIBLE);
                // The request is built without keeping a reference, so the work continues only in
                // the listeners below.
                new RequestModel<Login>(getActivity(), Request.Method.POST, "https://api.newsportal.example/api/v1/android/login",
                        Login.class, new Response.Listener<Login>() {
                    @Override
                    public void onResponse(Login response) {
                        // Nothing is shown or kept once the user has left this page.
                        if (!isAdded())
                            return;
                        progressView.setVisibility(View.GONE);
                        // Any non-empty server message is shown, whether or not a token came back.
                        if(response != null && response.message != null && !TextUtils.isEmpty(response.message)) {
                            Toast.makeText(UserFragment.this.getActivity(), response.message, Toast.LENGTH_LONG).show();
                        }
                        if (response != null) {
                            Log.d(TAG, "onClick: response = " + response.toString());
                        }
                        // A token marks success. It is saved as TYPE_CLASSIC, where Google
                        // sign-in uses TYPE_GOOGLE. For these App checks the names and email are
                        // saved too, so updateUI can print them.
                        if (response != null && response.token != null) {
                            UserAuth.saveToken(UserFragment.this.getActivity(), response.token, UserAuth.TYPE_CLASSIC);

                            if(App.isVecer() || App.isMonitor() || App.isJazbina() || App.isIRT3000()) {
                                UserAuth.saveFirstName(getContext(), response.firstName);
                                UserAuth.saveLastName(getContext(), response.lastName);
                                UserAuth.saveEmail(getContext(), response.email);
                            }

                        }


                        // Closing the keyboard and updateUI run even without a token, so the form
                        // also refreshes after a rejected login.
                        closeKeyboard();
                        updateUI();
                        // For App.isVecer() HomeActivity is started after every successful
                        // response, with or without a token.
                        if (App.isVecer()) {
                            Intent i = new Intent(requireContext(), HomeActivity.class);
                            startActivity(i);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error only hides the progress view and toasts CommError's text for
                        // it. Login state is unchanged.
                        if (!isAdded())
                            return;
                        progressView.setVisibility(View.GONE);
                        if (error != null) {
                            Toast.makeText(UserFragment.this.getActivity(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                        }
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Starts from the parent's params so any it supplies are kept. A null
                        // result is replaced by an empty map.
                        Map<String, String> map = super.getParams();
                        if (map == null) {
                            map = new HashMap<String, String>();
                        }
                        // The credential is always sent under the email key, even when it is a
                        // username because has_user_name is true. Password and the selected
                        // language code are sent alongside it.
                        map.put("email", credential.toString());
                        map.put("password", passwordEdit.getText().toString());
                        map.put("lang", App.INSTANCE.settings.getSelectedLanguage().code);
                        return map;
                    }
                };

            }
        });
    }

    /**
     * Read from a boolean resource on every call, so it needs the fragment to be attached.
     */
    private boolean hasUserName() {
        return getResources().getBoolean(R.bool.has_user_name);
    }

    /**
     * Called only when show_registration_or_forgot_password_form is true. It also wires the link
     * that opens this panel.
     */
    private void initForgotPassElements() {

        forgotPasswordForm = rootView.findViewById(R.id.forgot_password_form);
        final EditText emailEdit = forgotPasswordForm.findViewById(R.id.et_forgot_pass_email);

        forgotPasswordForm.findViewById(R.id.btn_forgotPasswordCancel)
                .setOnClickListener(v -> UserFragment.this.showSignInForm());

        forgotPasswordForm.findViewById(R.id.btn_forgotPasswordSend).setOnClickListener(v -> {
            // Send validates with isEmailValid first. An invalid or empty address only shows a
            // toast.
            if(isEmailValid(emailEdit.getText().toString())) {
                doForgotPassWord(emailEdit.getText().toString());
            }
            else {
                Toast.makeText(getActivity(), getResources().getString(R.string.enter_valid_email), Toast.LENGTH_LONG).show();
            }
        });

        // The link's listener is set only here. When this method is skipped, onViewCreated hides
        // the link instead.
        rootView.findViewById(R.id.tv_forgot_pass).setOnClickListener(v -> UserFragment.this.showForgotPasswordForm());

    }

    private void initRegistrationElements() {

        registrationForm = rootView.findViewById(R.id.registration_form);
        // The same progressBar view as progressView, hidden here once.
        View progressBar = rootView.findViewById(R.id.progressBar);

        // Shown only with has_user_name, matching the check in the click handler and the username
        // param in register.
        final EditText usernameEdit = rootView.findViewById(R.id.edit_username_registration);
        usernameEdit.setVisibility(hasUserName() ? View.VISIBLE : View.GONE);

        final EditText emailEdit = rootView.findViewById(R.id.edit_email_registration);
        final EditText passwordEdit = rootView.findViewById(R.id.edit_password_registration);
        final EditText pwRepEdit = rootView.findViewById(R.id.edit_password_reenter_registration);
        final EditText nameEdit = rootView.findViewById(R.id.edit_name_registration);
        final EditText surnameEdit = rootView.findViewById(R.id.edit_surname_registration);

        // For App.isDan() name and surname are hidden, and both the click handler and register
        // skip them.
        if (App.isDan()) {
            nameEdit.setVisibility(View.GONE);
            surnameEdit.setVisibility(View.GONE);
        }

        // This replaces the container with a fresh UserFragment on the back stack, rather than
        // switching panels in place.
        rootView.findViewById(R.id.ll_you_have_an_account)
                .setOnClickListener(v -> requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                        new UserFragment()).addToBackStack(null).commit());

        progressBar.setVisibility(View.GONE);

        // Checks run in a fixed order and stop at the first failure with a single toast. The order
        // is username if used, email present, email format (except App.isDan()), password length,
        // passwords matching, then name and surname (except App.isDan()). For example, 'abc123'
        // has 6 characters and fails the length check even if both password fields match, while
        // 'abc1234' has 7 and passes it.
        rootView.findViewById(R.id.registrationButton).setOnClickListener(v -> {
            if(hasUserName() && TextUtils.isEmpty(usernameEdit.getText())) {
                Toast.makeText(getActivity(), R.string.enter_username, Toast.LENGTH_LONG).show();
            }
            else if(TextUtils.isEmpty(emailEdit.getText())) {
                Toast.makeText(getActivity(), R.string.enter_email, Toast.LENGTH_LONG).show();
            }
            else if(!App.isDan() && !Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()) {
                Toast.makeText(getActivity(), R.string.email_not_valid, Toast.LENGTH_LONG).show();
            }
            else if(passwordEdit.getText().length() < 7) {
                Toast.makeText(getActivity(), R.string.password_to_short, Toast.LENGTH_LONG).show();
            }
            else if(!passwordEdit.getText().toString().equals(pwRepEdit.getText().toString())) {
                Toast.makeText(getActivity(), R.string.reenter_password_error, Toast.LENGTH_LONG).show();
            }
            else if (!App.isDan() && TextUtils.isEmpty(nameEdit.getText())) {
                Toast.makeText(getActivity(), R.string.enter_name, Toast.LENGTH_LONG).show();
            }
            else if (!App.isDan() && TextUtils.isEmpty(surnameEdit.getText())) {
                Toast.makeText(getActivity(), R.string.enter_surname, Toast.LENGTH_LONG).show();
            }
            else {
                // All six values go to register, which uses the same flags to decide which ones to
                // send.
                register(usernameEdit.getText().toString(), emailEdit.getText().toString(), passwordEdit.getText().toString(), pwRepEdit.getText().toString(), nameEdit.getText().toString(), surnameEdit.getText().toString());
            }
        });


    }



    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // These items belong to the more menu enabled by initMenuItemActionMore. Any other id goes
        // to the superclass.
        switch(item.getItemId()) {
            case R.id.more_action_createNewAccount:
                showRegistrationForm();
                return true;
            case R.id.more_action_forgotPassword:
                showForgotPasswordForm();
                return true;
            case R.id.more_action_signIn:
                showSignInForm();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showRegistrationForm() {
        // A non-empty registration_url opens that page, through an ACTION_VIEW intent for
        // App.isVecer() or BrowserActivity otherwise. An empty one shows the in-layout
        // registration panel.
        String url = getString(R.string.registration_url);
        if(!TextUtils.isEmpty(url)) {
            if (App.isVecer()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                BrowserActivity.start(getContext(), url);
            }
        }
        else {
            // Every other panel is hidden so that only the registration form is visible.
            userLoggedInView.setVisibility(View.GONE);
            loginFormView.setVisibility(View.GONE);
            if(forgotPasswordForm != null)
                forgotPasswordForm.setVisibility(View.GONE);
            if(registrationForm != null)
                registrationForm.setVisibility(View.VISIBLE);
        }
    }

    public void showSignInForm() {

        // Either kind of login, a UserAuth token or the Facebook flag, hides the form and shows
        // the logged-in panel. onResume calls this, so it reruns each time the fragment returns to
        // the foreground.
        loginFormView.setVisibility(UserAuth.isLoggedIn(getContext()) || isFacebookUserLoggedIn ? View.GONE : View.VISIBLE);
        userLoggedInView.setVisibility(UserAuth.isLoggedIn(getContext()) || isFacebookUserLoggedIn ? View.VISIBLE : View.GONE);
        // For a Facebook login the logout button is hidden. A Facebook button appears that
        // forwards to btnFb, using the same 122 by 122 pixel bitmap as btnFb.
        if (isFacebookUserLoggedIn) {
            ImageButton btnFacebook = rootView.findViewById(R.id.btn_facebook_wrapper_in_user_logged_in_form);
            Bitmap facebook = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_facebook_round);
            Bitmap scaledFacebook = Bitmap.createScaledBitmap(facebook, 122, 122, true);
            btnFacebook.setImageBitmap(scaledFacebook);
            btnFacebook.setOnClickListener(v -> {
                btnFb.callOnClick();
            });
            btnFacebook.setVisibility(View.VISIBLE);
            View btnLogout = rootView.findViewById(R.id.btn_logout);
            btnLogout.setVisibility(View.GONE);
        }
        if(forgotPasswordForm != null)
            forgotPasswordForm.setVisibility(View.GONE);
        if(registrationForm != null)
            registrationForm.setVisibility(View.GONE);
    }

    public void showForgotPasswordForm() {
        // A non-empty forgot_password_url opens in BrowserActivity. An empty one shows the
        // in-layout forgot-password panel.
        String url = getString(R.string.forgot_password_url);
        if(!TextUtils.isEmpty(url)) {
            BrowserActivity.start(getContext(), url);
        }
        else {
            userLoggedInView.setVisibility(View.GONE);
            loginFormView.setVisibility(View.GONE);
            forgotPasswordForm.setVisibility(View.VISIBLE);
            registrationForm.setVisibility(View.GONE);
        }
    }

    /**
     * Casts the host to HomeActivity, so this fragment must be hosted there. onDestroy reverses
     * this with showSearchHideMore.
     */
    public void initMenuItemActionMore() {
        ((HomeActivity) requireActivity()).showMoreHideSearch();
    }

    private void initGoogleLoginButton() {
        // The Google button shows a 150 by 150 pixel scaled bitmap, and its visibility follows
        // show_google_login_button.
        btnG = rootView.findViewById(R.id.sign_in_button_wrapper);
        Bitmap google = BitmapFactory.decodeResource(getResources(), R.drawable.ic_google_plus_round);
        Bitmap scaledGoogle = Bitmap.createScaledBitmap(google, 150, 150, true);
        btnG.setVisibility(getResources().getBoolean(R.bool.show_google_login_button) ? View.VISIBLE : View.GONE);
        btnG.setImageBitmap(scaledGoogle);
        btnG.setBackgroundColor(rootView.getDrawingCacheBackgroundColor());
        btnG.setOnClickListener(v -> {
            // A null client, left when configGoogleAccout had no activity, makes the click do
            // nothing. Otherwise the result comes back through onActivityResult with RC_SIGN_IN.
            if (mGoogleSignInClient != null) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);

            }
        });
    }

    private void initFacebookLogin() {
        // firebaseAuth is assigned here and then used by onStart and onStop, so this must run in
        // onViewCreated before onStart.
        firebaseAuth = FirebaseAuth.getInstance();

        if (loginButton == null) {
            loginButton = rootView.findViewById(R.id.btn_facebook);
        }
        // Binds the widget to this fragment, so the Facebook login result arrives in this
        // fragment's onActivityResult.
        loginButton.setFragment(this);

        loginButton.setReadPermissions("email", "public_profile");

        btnFb = rootView.findViewById(R.id.btn_facebook_wrapper);

        Bitmap facebook = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_facebook_round);
        Bitmap scaledFacebook = Bitmap.createScaledBitmap(facebook, 122, 122, true);
        btnFb.setVisibility(!getResources().getBoolean(R.bool.show_facebook_login_button) ? View.GONE : View.VISIBLE);
        btnFb.setImageBitmap(scaledFacebook);
        btnFb.setBackgroundColor(rootView.getDrawingCacheBackgroundColor());


        // The custom button only forwards to the hidden LoginButton, so the Facebook flow itself
        // stays with the SDK widget.
        btnFb.setOnClickListener(v -> {
            loginButton.callOnClick();
        });

        // These outcomes only set isFacebookUserLoggedIn and call neither updateUI nor the server.
        // The panels change on the next showSignInForm, updateUI or Firebase auth-state change.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "onSuccess");
                isFacebookUserLoggedIn = true;
            }

            @Override
            public void onCancel() {
                isFacebookUserLoggedIn = false;

                Toast.makeText(getActivity(), "You canceled your loging in", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                isFacebookUserLoggedIn = false;

                // The toast is shown only while the fragment is still attached to an activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "There was an error while trying to login", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Firebase state drives the same flag as Facebook: any current Firebase user counts as a
        // Facebook login. The panels refresh at once.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() != null) {
                    isFacebookUserLoggedIn = true;
                } else {
                    isFacebookUserLoggedIn = false;
                }

                updateUI();

            }
        };
        // Replaces the field's first tracker. This one signs out of Firebase when the Facebook
        // token is cleared, which fires authStateListener while it is registered.
        tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken accessToken, AccessToken newAccessToken) {
                if (newAccessToken == null) {
                    firebaseAuth.signOut();
                }
            }
        };
    }

    private void configGoogleAccout() {
        if (getActivity() != null) {
            // Asks for an ID token for the client id held in api_key_google, plus the email.
            // Without an attached activity no client is made and the Google button does nothing.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getActivity().getResources().getString(R.string.api_key_google))
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        }
    }

    /**
     * Posts only the email address. The response toasts any message and hides progress, with no
     * change of panel.
     */
    private void doForgotPassWord(String email) {
        progressView.setVisibility(View.VISIBLE);
        new RequestModel<Login>(getActivity(), Request.Method.POST, "https://api.newsportal.example/api/v1/android/passwordForgot",
                Login.class, new Response.Listener<Login>() {
            @Override
            public void onResponse(Login response) {
                if(response != null && response.message != null && !TextUtils.isEmpty(response.message)) {
                    Toast.makeText(getActivity(), response.message, Toast.LENGTH_SHORT).show();
                }

                progressView.setVisibility(View.GONE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressView.setVisibility(View.GONE);
                if (error != null) {
                    Toast.makeText(getActivity(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = super.getParams();
                if(map == null) {
                    map = new HashMap<String, String>();
                }
                map.put("email", email);
                return map;
            }
        };
    }

    /**
     * Local UserAuth state is cleared only once the server answers. On an error the user stays
     * logged in locally.
     */
    private void doLogout() {
        progressView.setVisibility(View.VISIBLE);

        // There is no getParams override here, so no form fields are added.
        new RequestModel<Login>(getActivity(), Request.Method.POST, "https://api.newsportal.example/api/v1/android/logout", Login.class, new Response.Listener<Login>() {
            @Override
            public void onResponse(Login response) {
                progressView.setVisibility(View.GONE);
                if (response != null && response.message != null && !TextUtils.isEmpty(response.message)) {
                    Toast.makeText(getActivity(), response.message, Toast.LENGTH_SHORT).show();
                }
                UserAuth.logout(getContext());
                updateUI();
            }
        }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressView.setVisibility(View.GONE);
                    if (error != null) {
                        Toast.makeText(getActivity(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    /**
     * Rebuilds panel visibility from stored state. It can be called any time after onViewCreated,
     * since it reads rootView and views found from it.
     */
    void updateUI() {
        if(App.isVecer() || App.isMonitor() || App.isJazbina() || App.isIRT3000()) {
            AppCompatTextView loggedInText = rootView.findViewById(R.id.tv_you_are_logged_in);
            String firstName = UserAuth.getFirstName(getContext());
            String lastName = UserAuth.getLastName(getContext());
            String email = UserAuth.getEmail(getContext());
            String text = getString(R.string.user_logged_in) + "\n" + firstName + " " + lastName + "\n" + email;
            loggedInText.setText(text);
        }

        // Unlike showSignInForm, this hides the login form only for a UserAuth token. It shows the
        // logged-in panel only for a token without the Facebook flag.
        loginFormView.setVisibility(UserAuth.isLoggedIn(getContext()) ? View.GONE : View.VISIBLE);
        userLoggedInView.setVisibility(UserAuth.isLoggedIn(getContext()) && !isFacebookUserLoggedIn ? View.VISIBLE : View.GONE);
        // The same Facebook button setup as in showSignInForm.
        if (isFacebookUserLoggedIn) {
            ImageButton btnFacebook = rootView.findViewById(R.id.btn_facebook_wrapper_in_user_logged_in_form);
            Bitmap facebook = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_facebook_round);
            Bitmap scaledFacebook = Bitmap.createScaledBitmap(facebook, 122, 122, true);
            btnFacebook.setImageBitmap(scaledFacebook);
            btnFacebook.setOnClickListener(v -> {
                btnFb.callOnClick();
            });
            btnFacebook.setVisibility(View.VISIBLE);
            View btnLogout = rootView.findViewById(R.id.btn_logout);
            btnLogout.setVisibility(View.GONE);
        } else
            rootView.findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
        // Sign-up is hidden for either kind of login, or when can_register is false.
        tvSignUp.setVisibility(UserAuth.isLoggedIn(getContext()) || isFacebookUserLoggedIn || !getResources().getBoolean(R.bool.can_register) ? View.GONE : View.VISIBLE);
    }

    /**
     * method is used for checking valid email id format.
     *
     * @param email
     * @return boolean true for valid false for invalid
     */
    boolean isEmailValid(CharSequence email) {
        // Uses the platform EMAIL_ADDRESS pattern, which must match the whole input, so an empty
        // string fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Reads the Google account from the finished task. An ApiException, for example from a
     * cancelled sign-in, is caught and nothing further happens.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.d("testtest", "handleSignInResult");
            sendTokenToServer(account.getIdToken());

        } catch (ApiException e) {

        }
    }

    /**
     * Posts the Google ID token with flag set to android. A returned token is saved as
     * TYPE_GOOGLE, and the panels refresh in either case.
     */
    private void sendTokenToServer(String idToken) {
        new RequestModel<Login>(getActivity(), Request.Method.POST, "https://api.newsportal.example/api/v1/android/signInGoogle",
                Login.class, new Response.Listener<Login>() {
            @Override
            public void onResponse(Login response) {
                progressView.setVisibility(View.GONE);
                if (response != null && response.message != null && !TextUtils.isEmpty(response.message)) {
                    Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
                }
                if (response != null && response.token != null) {
                    UserAuth.saveToken(getActivity(), response.token, UserAuth.TYPE_GOOGLE);
                }

                updateUI();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressView.setVisibility(View.GONE);
                if (error != null) {
                    Toast.makeText(getActivity(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = super.getParams();
                if(map == null) {
                    map = new HashMap<String, String>();
                }
                map.put("gToken", idToken);
                map.put("flag", "android");
                return map;
            }
        };
    }

    /**
     * The first tokenTracker calls this with a new Facebook token. It asks the Graph API for the
     * user's first_name, last_name, email and id, and logs a JSONException if any of those keys is
     * missing.
     */
    public void loadUserProfile(AccessToken newAccessToken) {
        GraphRequest request = GraphRequest.newMeRequest(newAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    String first_name = object.getString("first_name");
                    String last_name = object.getString("last_name");
                    String email = object.getString("email");
                    String id = object.getString("id");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The fields parameter limits the response to these four keys, matching what onCompleted
        // reads.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "first_name,last_name,email,id");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shows progress and posts the form. A success flag returns to the sign-in panel, and any
     * other answer shows error_registration after the server message.
     */
    private void register(final String username, final String mail, final String pw, final String rpw, final String name, final String surname) {
        progressView.setVisibility(View.VISIBLE);
        new RequestModel<LoginResponse>(getActivity(), Request.Method.POST, "https://api.newsportal.example/api/v1/android/register",
                LoginResponse.class, new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
                progressView.setVisibility(View.GONE);
                if(response != null && response.message != null && !TextUtils.isEmpty(response.message)) {
                    Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
                }
                if(response != null && response.success) {
                    Toast.makeText(getActivity(), getString(R.string.registration_success), Toast.LENGTH_SHORT).show();
                    showSignInForm();
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.error_registration), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    Toast.makeText(getActivity(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                }
                progressView.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = super.getParams();
                if(map == null) {
                    map = new HashMap<String, String>();
                }
                // Params mirror the visible form: username only with has_user_name, and names left
                // out for App.isDan().
                if(hasUserName())
                    map.put("username", username);
                map.put("email", mail);
                map.put("password", pw);
                map.put("repeat_password", rpw);
                if (!App.isDan()) {
                    map.put("first_name", name);
                    map.put("last_name", surname);
                }

                return map;
            }
        };
    }

    /**
     * Hides the soft keyboard from the focused view, or from a new throwaway View when nothing has
     * focus.
     */
    void closeKeyboard() {
        View view;
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        if (getActivity() != null) {
            view = getActivity().getCurrentFocus();
            if (view == null) {
                view = new View(getActivity());
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first. Only RC_SIGN_IN results are
        // also read as a Google sign-in.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Panels are recomputed on every resume, so returning from BrowserActivity or a sign-in
        // screen shows the current state.
        showSignInForm();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered only while the fragment is started and is removed in onStop,
        // so Firebase never triggers updateUI while stopped.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the search action that initMenuItemActionMore hid, but only while still
        // attached to an activity.
        if(getActivity() != null) {
            ((HomeActivity) getActivity()).showSearchHideMore();
        }
    }

}
