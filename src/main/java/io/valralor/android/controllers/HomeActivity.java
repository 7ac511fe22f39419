/*
 * Runs the app's main screen: a custom DrawerLayout drives navigation, and each left-drawer choice
 * swaps one fragment into the container view, retitles the toolbar, resets the scrolling behavior
 * and logs analytics. The options menu is rebuilt from the flags showCart, showActionRightSearch
 * and showMoreAction, which public show/hide methods set before calling invalidateOptionsMenu;
 * language, header and variant items are added once when the menu is created. The activity also
 * runs a QR scan round trip through startActivityForResult and a stream play/stop toggle that
 * keeps its state in shared preferences and reacts to audio focus. An ebook download waits for
 * storage permission, then saves and opens the file. Back presses first close a drawer, then
 * return to the home item, then let the current page step back before the activity is left.
 */
package io.valralor.android.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.issues.model.IssueResponse;
import io.valralor.android.controllers.menu.MenuActivity;
import io.valralor.android.controllers.menu.MenuPageFragment;
import io.valralor.android.controllers.menu.MenuPagesFragment;
import io.valralor.android.controllers.menu.MenuPagesWithBottomAndTop;
import io.valralor.android.controllers.menu.MenuPagesWithBottomFragment;
import io.valralor.android.controllers.saved.DBSavedIssues;
import io.valralor.android.controllers.saved.MyCategoriesFragment;
import io.valralor.android.controllers.saved.SavedArticlesFragment;
import io.valralor.android.controllers.saved.SavedIssueMainPageFragment;
import io.valralor.android.controllers.saved.SavedIssuesFragment;
import io.valralor.android.controllers.saved.model.SavedIssue;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.CartResponse;
import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.ui.DrawerLayout;
import io.valralor.android.utils.CustomScrollingViewBehavior;
import io.valralor.android.utils.FirebaseAnalytics;
import io.valralor.android.utils.Global;
import io.valralor.android.utils.IntentUtil;
import io.valralor.android.utils.LanguageManager;
import io.valralor.android.utils.MyStreamService;
import io.valralor.android.utils.UserAuth;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Objects;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.DismissListener;

/**
 * Receives drawer selections through DrawerItemSelectedListener and the scan button click through
 * OnClickListener, so both navigation paths end in this class.
 */
public class HomeActivity extends BaseActivity implements DrawerLayout.DrawerItemSelectedListener, View.OnClickListener {
    /**
     * Request code for QrCodeScannerActivity; onActivityResult matches on it for both cancelled
     * and successful scans.
     */
    private static final int QRCODE = 901;

    /**
     * Intent extra key for the URL when BrowserActivity is started directly from this screen.
     */
    public static final String ARG_URL = "ARG_URL";
    public static final int REQUEST_CODE_STORAGE = 123;
    private static final String TAG = "HomeActivity";

    private DrawerLayout drawerLayout;
    /**
     * Final and false, so onPrepareOptionsMenu always keeps the dropdown icon hidden.
     */
    private final boolean showDropdown = false;
    /**
     * Last drawer item chosen, kept so onResume can re-highlight it after another activity
     * returns.
     */
    private MenuItem selectedItem;

    /**
     * Each home container below is assigned only when the home item is chosen with the matching
     * layout options and stays null until then; back handling, playback and the weather/zodiac
     * actions read them.
     */
    public MenuPagesFragment menuPagesFragment;
    public MenuPagesWithBottomFragment menuPagesWithBottom;
    public MenuPagesWithBottomAndTop menuPagesWithBottomAndTop;
    public FloatingActionButton fabScanView;

    private Menu menu;

    public static final String ARG_LEFT_MENU = "ARG_LEFT_MENU";

    private View rootView;

    /**
     * Set to true when the cart page is requested, and cleared whenever a drawer item other than
     * position 0 or the scanner item is selected.
     */
    public boolean isCartWebViewShown = false;
    private static final int READ_PHONE_STATE_REQUEST_CODE = 22;
    AudioManager audioManager;
    /**
     * Reacts to audio focus: a gain starts playback, and a transient or permanent loss stops it
     * only if the persisted flag says the stream is playing.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {

                    final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    Log.e("TAG", "onAudioFocusChange " + focusChange);
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // play() also re-requests focus through setupAudioListener, so
                            // regaining focus keeps the listener registered.
                            play();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (getIsPlaying()) {
                                stop();
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (getIsPlaying()) {
                                stop();
                            }
                            break;

                        default:
                            break;
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);


        // The decor root serves as the snackbar anchor, because the snackbar is shown before any
        // fragment is in the container.
        rootView = getWindow().getDecorView().getRootView();
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerItemSelectedListener(this);
        fabScanView = findViewById(R.id.fab_scan);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
        // When the flag is set, an indefinite snackbar is shown whose retry action starts
        // SplashActivity again.
        final boolean offline = sharedPreferences.getBoolean("offlineMode", false);
        if (offline) {
            Snackbar snackbar = Snackbar.make(rootView, getString(R.string.error_network_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.retry), view -> startActivity(new Intent(HomeActivity.this, SplashActivity.class)));

            // Moves the snackbar's content 100 pixels up by enlarging the bottom margin of its
            // first child; the casts assume the snackbar view is a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((FrameLayout) snackbar.getView()).getChildAt(0).getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + 100);

            ((FrameLayout) snackbar.getView()).getChildAt(0).setLayoutParams(params);
            snackbar.show();

        }

        // The flag is cleared straight after it is read, so the warning appears once for each
        // launch that set it.
        sharedPreferences.edit().putBoolean("offlineMode", false).apply();

        // Any exception in scan-button or deep-link setup is swallowed, so onCreate goes on to the
        // audio and tutorial steps.
        try {
            if (App.isMapApp()) {
                fabScanView.setVisibility(View.VISIBLE);
                fabScanView.setOnClickListener(this::onClick);
                // Deep links are handled only when the launching intent carries an action;
                // setupDeepLinkMenu then needs ACTION_VIEW and a data string.
                if (getIntent() != null && getIntent().getAction() != null)
                    setupDeepLinkMenu(getIntent());
            }
        } catch (Exception ignore) {
        }

        // audioManager is assigned only in this variant, and focus is requested at once, so the
        // focus listener is active before the user presses play.
        if (App.isBoom93()) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            setupAudioListener();
        }

        if (getResources().getBoolean(R.bool.show_tutorials) && App.isMapApp()) {
            showMapAppTutorials();
        }


        // A caller can preselect a drawer item by passing its id in ARG_LEFT_MENU; -1 is the value
        // used when the extra cannot be read.
        if (getIntent() != null && getIntent().hasExtra(ARG_LEFT_MENU)) {
            drawerLayout.selectedLeftItemById(getIntent().getIntExtra(ARG_LEFT_MENU, -1));
        }
    }

    private static void printFcmToken(String token) {
        System.out.println("FCM token: " + token);
    }

    /**
     * Chains three showcase steps: dismissing one builds and shows the next, and each has its own
     * showOnce key, so the library can skip a step that was already seen.
     */
    private void showMapAppTutorials() {
        new FancyShowCaseView.Builder(this)
                .showOnce("io.appworks.android.oslobodjenjetut1")
                .focusOn(fabScanView)
                .title(getString(R.string.fab_tut1))
                .titleSize(20, TypedValue.COMPLEX_UNIT_SP)
                .titleGravity(Gravity.CENTER)
                .dismissListener(new DismissListener() {
                    @Override
                    public void onDismiss(String id) {
                        new FancyShowCaseView.Builder(HomeActivity.this)
                                .showOnce("io.appworks.android.oslobodjenjetut2")
                                .focusOn(fabScanView)
                                .title(getString(R.string.fab_tut1_1))
                                .titleSize(20, TypedValue.COMPLEX_UNIT_SP)
                                .titleGravity(Gravity.CENTER)
                                .dismissListener(new DismissListener() {
                                    @Override
                                    public void onDismiss(String id) {
                                        TypedValue typedValue = new TypedValue();
                                        HomeActivity.this.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);

                                        // Half the resolved action bar height is used as the x, y
                                        // and radius of the focus circle, which centres it over
                                        // the toolbar's leading corner; for example, a 168 px bar
                                        // gives centre (84, 84) and radius 84.
                                        int actionBarHeight = getResources().getDimensionPixelSize(typedValue.resourceId) / 2;
                                        new FancyShowCaseView.Builder(HomeActivity.this)
                                                .showOnce("io.appworks.android.oslobodjenjetut3")
                                                .focusCircleAtPosition(actionBarHeight, actionBarHeight, actionBarHeight)
                                                .title(getString(R.string.fab_tut2))
                                                .titleSize(20, TypedValue.COMPLEX_UNIT_SP)
                                                .titleGravity(Gravity.CENTER)
                                                .dismissListener(new DismissListener() {
                                                    @Override
                                                    public void onDismiss(String id) {
                                                    }

                                                    @Override
                                                    public void onSkipped(String id) {
                                                    }
                                                })
                                                .build().show();
                                    }

                                    @Override
                                    public void onSkipped(String id) {
                                    }
                                })
                                .build().show();
                    }

                    @Override
                    public void onSkipped(String id) {
                    }
                })
                .build().show();
    }

    /**
     * Re-applies the remembered selection so the drawer highlight matches the visible page after
     * resuming.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (selectedItem != null) {
            drawerLayout.selectedLeftItem(selectedItem);
        }
    }

    /**
     * Records and highlights the item, updates the toolbar and scrolling behavior, hides the scan
     * button, and then picks the fragment by menuItem.type. Items without a type change only the
     * toolbar and the highlight.
     */
    @Override
    public void onDrawerLeftItemSelected(MenuItem menuItem, int position) {
        // Position 0 is the home entry; moving anywhere else drops the cart page state and its
        // icon flag.
        if (position != 0) {
            isCartWebViewShown = false;
            showCart = false;
        }
        selectedItem = menuItem;
        drawerLayout.selectedLeftItem(menuItem);
        updateToolbar(position, menuItem.title);

        setupBehavior();
        // The scan button is hidden for every item, and only the home case shows it again.
        fabScanView.setVisibility(View.GONE);
        if (menuItem.type != null) {
            switch (menuItem.type) {
                // No fragment is shown here; onActivityResult either shows the scan result or
                // returns to home on cancel.
                case qr_scanner: {
                    startActivityForResult(new Intent(this, QrCodeScannerActivity.class), QRCODE);
                    break;
                }
                case home: {
                    if (App.isMapApp()) {
                        fabScanView.setVisibility(View.VISIBLE);
                    }
                    if (getResources().getBoolean(R.bool.show_cart)) {
                        showCartIcon();
                    }
                    // Chooses the home container from the layout options: no bottom bar gives
                    // MenuPagesFragment, a bottom bar plus top gives MenuPagesWithBottomAndTop,
                    // and a bottom bar alone gives MenuPagesWithBottomFragment. All receive the
                    // selected language's topMenus, and a new instance is created on every
                    // selection.
                    if (!App.INSTANCE.settings.options.has_bottom) {
                        menuPagesFragment = MenuPagesFragment.getInstance(App.INSTANCE.settings.getSelectedLanguage().topMenus);
                        showFrag(menuPagesFragment, menuItem.title);
                    } else {
                        if (App.INSTANCE.settings.options.hasTop()) {
                            menuPagesWithBottomAndTop = MenuPagesWithBottomAndTop.getInstance(App.INSTANCE.settings.getSelectedLanguage().topMenus);
                            showFrag(menuPagesWithBottomAndTop, menuItem.title);
                        } else {
                            menuPagesWithBottom = MenuPagesWithBottomFragment.getInstance(App.INSTANCE.settings.getSelectedLanguage().topMenus);
                            showFrag(menuPagesWithBottom, menuItem.title);
                        }
                    }
                    break;
                }
                case settings: {
                    showFrag(new SettingsFragment(), menuItem.title);
                    break;
                }
                case user: {
                    showFrag(new UserFragment(), menuItem.title);
                    break;
                }
                case about:
                case privacy:
                case url: {
                    // In one build variant, two specific item ids open in an external app through
                    // ACTION_VIEW instead of the in-app BrowserFragment.
                    if (App.isVecer() && (menuItem.id == 34 || menuItem.id == 63)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.url)));
                    } else {
                        showFrag(BrowserFragment.getInstance(menuItem.url), menuItem.title);

                    }
                    break;
                }
                case my_content: {
                    showFrag(new SavedArticlesFragment(), menuItem.title);
                    break;
                }
                case my_issues: {
                    if (App.isGeopoetika()) {
                        showFrag(new SavedIssuesFragment(), menuItem.title);
                    } else {
                        showFrag(new SavedIssueMainPageFragment(), menuItem.title);
                    }
                    break;
                }
                case podcasts: {
                    try {
                        // The podcast list is loaded by class name, so this class compiles without
                        // referencing the player module; if the class is absent, the exception is
                        // printed and the container is left unchanged.
                        Class<?> c = Class.forName("io.appworks.player.SavedPodcastListFragment");
                        // Takes the first public constructor and calls it with no arguments, so
                        // the fragment class must expose a public no-argument constructor first.
                        Constructor<?> cons = c.getConstructors()[0];
                        Fragment fragment = (Fragment) cons.newInstance();
                        showFrag(fragment, menuItem.title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case podcast_history: {
                    try {
                        Class<?> c = Class.forName("io.appworks.player.HistoryPodcastListFragment");
                        Constructor<?> cons = c.getConstructors()[0];
                        Fragment fragment = (Fragment) cons.newInstance();
                        showFrag(fragment, menuItem.title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case my_categories: {
                    showFrag(new MyCategoriesFragment(), menuItem.title);
                    break;
                }
                case subscriptions_of_user:
                    showFrag(new SubscriptionsOfUserFragment(), menuItem.title);
                    break;
                default:
                    break;
            }
        }
        // Analytics receive only non-empty titles, so untitled items are not logged as categories.
        if (!TextUtils.isEmpty(menuItem.title)) {
            FirebaseAnalytics.logHomePageCategory(this, menuItem.title);
        }
    }

    /**
     * Sets the container's CoordinatorLayout behavior: CustomScrollingViewBehavior whenever there
     * is a bottom bar or for two variants without one, and otherwise the standard AppBarLayout
     * scrolling behavior. Any exception, such as params that are not CoordinatorLayout params,
     * leaves the old behavior in place.
     */
    private void setupBehavior() {
        try {
            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams) findViewById(R.id.container).getLayoutParams();

            if (!App.INSTANCE.settings.options.has_bottom) {
                if (App.isVijesti() || App.isRts()) {
                    params.setBehavior(new CustomScrollingViewBehavior());
                } else {
                    params.setBehavior(new AppBarLayout.ScrollingViewBehavior(this, null));
                }
            } else {
                params.setBehavior(new CustomScrollingViewBehavior());
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * At position 0 the title follows header_app_name and the logo follows header_logo; without a
     * logo the title falls back to the app name. At other positions the item title is set, shown
     * only when show_labels_in_title is on, and the logo follows header_logo_for_side_menu.
     */
    private void updateToolbar(int position, String title) {
        if (position == 0) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayShowTitleEnabled(getResources().getBoolean(R.bool.header_app_name));
            if (getResources().getBoolean(R.bool.header_logo)) {
                logo.setVisibility(View.VISIBLE);
            } else {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                logo.setVisibility(View.GONE);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(App.INSTANCE.settings.options.show_labels_in_title);

                getSupportActionBar().setTitle(title);
            }
            if (getResources().getBoolean(R.bool.header_logo_for_side_menu)) {
                logo.setVisibility(View.VISIBLE);
            } else {
                logo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Right-drawer items open MenuActivity instead of replacing the container.
     */
    @Override
    public void onDrawerRightItemSelected(MenuItem menuItem) {
        MenuActivity.start(this, menuItem);
    }

    /**
     * Tags the fragment with its title. commitAllowingStateLoss lets this run from delayed
     * handlers and network callbacks after state has been saved, but then the change is not kept
     * if the activity is recreated.
     */
    public void showFrag(Fragment fragment, String title) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, title).commitAllowingStateLoss();
        FirebaseAnalytics.sendScreen(this, title);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // When the saved-issues page has an issue open, the home button returns to a fresh
                // issue list and restores the menu icon instead of opening the drawer.
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SavedIssueMainPageFragment &&
                        ((SavedIssueMainPageFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentById(R.id.container))).isIssueShown()) {
                    setMenuIconForHomeIndicator();
                    toolbar.setTitle(getResources().getString(R.string.my_issues));
                    showFrag(new SavedIssueMainPageFragment(), "MyIssues");
                } else {
                    drawerLayout.openLeft();
                }
                return true;
            case R.id.action_right_menu:
                drawerLayout.openRight();
                return true;
            case R.id.action_right_search:
                BrowserActivity.start(this, IntentUtil.getSearchIntentUrl());
                return true;
            case R.id.action_right_cart:
                // The cart action does something only when the show_cart resource is true, the
                // same gate used for its visibility.
                if (getResources().getBoolean(R.bool.show_cart))
                    showCartWebView();
                return true;

        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the cart as shown, then posts a cart request for logged-in users; otherwise it shows
     * the logged_in string as a toast. A non-empty message in the response is shown as a toast
     * instead of a page.
     */
    private void showCartWebView() {
        isCartWebViewShown = true;
        if (UserAuth.isLoggedIn(this)) {
            final String url = "https://shop-api.example/api/v1/android/cart";
            new RequestModel<CartResponse>(this, Request.Method.POST, url, CartResponse.class, response -> {
                if (!TextUtils.isEmpty(response.message)) {
                    Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        MenuPageFragment menuPageFragment = MenuPageFragment.getInstance();
                        // A blank title is passed so the fragment tag and analytics screen name
                        // are not the current drawer title.
                        showFrag(menuPageFragment, " ");
                        // The 500 ms delay lets the replace transaction run before the web view
                        // observer is attached; the observer is bound to this activity's
                        // lifecycle.
                        new Handler().postDelayed(() -> {
                            menuPageFragment.onWebView.observe(this, view -> {
                                if (view != null) {
                                    // The base URL lets relative links in response.html resolve
                                    // against the API path.
                                    view.loadDataWithBaseURL("https://shop-api.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                                }
                            });
                            // Passing null and -1 clears the drawer highlight, since the cart is
                            // not a drawer item.
                            drawerLayout.selectedLeftItemWithPosition(null, -1);
                        }, 500);

                    } catch (Exception ignore) {
                    }
                }
            }, error -> {
                // On a request error the current bottom page's web view, if there is one, is made
                // visible again.
                if (menuPagesWithBottom != null && menuPagesWithBottom.currentFrag != null) {
                    menuPagesWithBottom.currentFrag.onWebView.observe(this, view -> {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }) {
            };
        } else {
            Toast.makeText(this, getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts the drawer icon back in place of the up arrow once the issue view is closed.
     */
    private void setMenuIconForHomeIndicator() {
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_menu);
    }

    /**
     * Resetting the icon does not consume the press. After it, an open drawer is closed; otherwise
     * a non-home selection returns to home; only on home does the page-level back run.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null &&
                getSupportFragmentManager().findFragmentById(R.id.container) instanceof SavedIssueMainPageFragment &&
                ((SavedIssueMainPageFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentById(R.id.container))).isIssueShown()) {
            setMenuIconForHomeIndicator();
        }
        if (drawerLayout.isDrawerOpen()) {
            drawerLayout.closeDrawers();
        } else if (!drawerLayout.isLeftHomeSelected()) {
            drawerLayout.leftHomeSelect();
        } else {
            if (App.INSTANCE.settings.options.has_bottom) {
                backBottom();
            } else {
                backWithoutBottom();
            }

        }
    }

    /**
     * Lets the selected page step back when canGoback() is true; otherwise, or when no page exists
     * yet, the default back behavior runs.
     */
    private void backWithoutBottom() {
        if (menuPagesFragment == null ||
                menuPagesFragment.fragmentToSelect == null) {
            super.onBackPressed();
        } else {
            if (menuPagesFragment.fragmentToSelect.canGoback()) {
                menuPagesFragment.fragmentToSelect.getBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Same as the no-bottom case, but the podcast variant moves the task to the background instead
     * of running the default back, so the activity instance is kept.
     */
    private void backBottom() {
        if (menuPagesWithBottom == null ||
                menuPagesWithBottom.currentFrag == null) {
            if (App.isPodcast()) {
                moveTaskToBack(true);
            } else {
                super.onBackPressed();
            }
        } else {
            if (menuPagesWithBottom.currentFrag.canGoback()) {
                menuPagesWithBottom.currentFrag.getBack();
            } else {
                if (App.isPodcast()) {
                    moveTaskToBack(true);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Starts as true; onPrepareOptionsMenu also requires the show_cart resource, so configuration
     * can always hide the icon.
     */
    private boolean showCart = true;

    public void showCartIcon() {
        showCart = true;
        invalidateOptionsMenu();
    }

    public void hideCartIcon() {
        showCart = false;
        invalidateOptionsMenu();
    }


    private boolean showMoreAction = false;
    private boolean showActionRightSearch = true;

    /**
     * Swaps the search and cart icons for the more action; showSearchHideMore below undoes exactly
     * these three flags.
     */
    public void showMoreHideSearch() {
        showActionRightSearch = false;
        showCart = false;
        showMoreAction = true;
        invalidateOptionsMenu();
    }

    public void showSearchHideMore() {
        showActionRightSearch = true;
        showCart = true;
        showMoreAction = false;
        invalidateOptionsMenu();
    }

    /**
     * Each icon's visibility is its flag ANDed with a resource or settings gate. In one variant,
     * search is always hidden and the weather and zodiac icons show only while
     * MenuPagesWithBottomAndTop is in the container. This relies on the menu field set in
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        android.view.MenuItem action_right_cart, action_right_search, more_action, dropdown_icon;
        action_right_cart = menu.findItem(R.id.action_right_cart);
        action_right_cart.setVisible(showCart && getResources().getBoolean(R.bool.show_cart));

        action_right_search = menu.findItem(R.id.action_right_search);
        action_right_search.setVisible(showActionRightSearch && App.INSTANCE.settings.options.showSearchButton);

        more_action = menu.findItem(R.id.more_action);
        more_action.setVisible(showMoreAction && getResources().getBoolean(R.bool.show_registration_or_forgot_password_form));

        dropdown_icon = menu.findItem(R.id.dropdown_icon);
        dropdown_icon.setVisible(showDropdown);

        if (App.isDan()) {
            action_right_search.setVisible(false);
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuPagesWithBottomAndTop) {
                showDanIcons();
                setListenersForDanIcons();
            } else {
                hideDanIcons();
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each listener toggles its panel based on a static flag on MenuPagesWithBottomAndTop.
     * Returning false leaves the click unconsumed, so onOptionsItemSelected still receives it and
     * passes it to super.
     */
    private void setListenersForDanIcons() {
        menu.findItem(R.id.action_right_weather).setOnMenuItemClickListener(item -> {
            if (!MenuPagesWithBottomAndTop.isWeatherShown) {
                menuPagesWithBottomAndTop.showWeather();
            } else {
                menuPagesWithBottomAndTop.hideWeather();
            }

            return false;
        });
        menu.findItem(R.id.action_right_zodiac).setOnMenuItemClickListener(item -> {
            if (!MenuPagesWithBottomAndTop.isZodiacShown) {
                menuPagesWithBottomAndTop.showZodiac();
            } else {
                menuPagesWithBottomAndTop.hideZodiac();
            }

            return false;
        });
    }

    public void showDanIcons() {
        menu.findItem(R.id.action_right_weather).setVisible(true);
        menu.findItem(R.id.action_right_zodiac).setVisible(true);
    }

    public void hideDanIcons() {
        menu.findItem(R.id.action_right_weather).setVisible(false);
        menu.findItem(R.id.action_right_zodiac).setVisible(false);
    }

    /**
     * Stores the menu for the show/hide helpers, then adds variant, language and header items.
     * Items added here stay until the menu is recreated; onPrepareOptionsMenu only toggles
     * visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_pages, menu);
        this.menu = menu;

        if (App.isBoom93()) {
            try {
                // Reveals the weather action view with the stored temperature and a degree sign,
                // and lets Glide load the weather icon from settings. Any failure leaves the item
                // as inflated.
                menu.findItem(R.id.action_right_weather_with_temp).setVisible(true);
                RelativeLayout rlTemp = menu.findItem(R.id.action_right_weather_with_temp).getActionView().findViewById(R.id.rl_temp);
                TextView textView = rlTemp.findViewById(R.id.tv_temp);
                ImageView imageView = rlTemp.findViewById(R.id.iv_weather_icon);
                imageView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(App.INSTANCE.settings.getTemprature() + " \u00B0");

                Glide.with(imageView.getContext())
                        .load(App.INSTANCE.settings.getWeather())
                        .into(imageView);
            } catch (Exception ignore) {
            }
        }

        // In this variant the shirt item opens BrowserActivity with a fixed URL passed in ARG_URL.
        if (App.isGnkDinamo()) {
            menu.findItem(R.id.action_menu_shirt).setOnMenuItemClickListener(item -> {
                startActivity(new Intent(this, BrowserActivity.class).putExtra(ARG_URL, "https://club.example/hr/Momcadi/Prva-Momcad"));
                return true;
            }).setVisible(true);
        }


        android.view.MenuItem action_right_search = menu.findItem(R.id.action_right_search);
        action_right_search.setVisible(App.INSTANCE.settings.options.showSearchButton);

        android.view.MenuItem action_right_cart = menu.findItem(R.id.action_right_cart);
        action_right_cart.setVisible(getResources().getBoolean(R.bool.show_cart));

        // A language switcher appears only when the resource flag is on and more than one language
        // exists; the current language gets no item.
        if (getResources().getBoolean(R.bool.home_show_languages) && App.INSTANCE.settings.languages.length > 1) {
            String currentCode = App.INSTANCE.settings.getSelectedLanguage().getCode();
            for (Language language : App.INSTANCE.settings.languages) {

                try {
                    // Finds a drawable named after the language code. For a code with no drawable
                    // the id is 0, getDrawable throws, and the catch skips only that language.
                    @SuppressLint("DiscouragedApi") int resource = getResources().getIdentifier(language.getCode(), "drawable", getPackageName());
                    Drawable image = getResources().getDrawable(resource);


                    if (!language.isCode(currentCode)) {
                        // Group, id and order are all language.id. Choosing the item saves the new
                        // code through LanguageManager and restarts the app so every screen
                        // reloads in that language.
                        android.view.MenuItem item = menu.add(language.id, language.id, language.id, language.name)
                                .setTitle(language.name)
                                .setIcon(image)
                                .setOnMenuItemClickListener(clickedItem -> {
                                    if (!language.isCode(currentCode)) {
                                        LanguageManager.getInstance(getApplicationContext()).selectLanguage(language.getCode());
                                        App.INSTANCE.restartApp();
                                    }
                                    return true;
                                });
                        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }

                } catch (Exception ignore) {
                }
            }
        }

        // Adds an untitled, always-visible icon in one variant that opens a fixed page in
        // BrowserActivity.
        if (App.isKrik()) {
            Drawable image = getResources().getDrawable(R.drawable.piggy_bank_solid);
            android.view.MenuItem item = menu.add("")
                    .setIcon(image)
                    .setOnMenuItemClickListener(clickedItem -> {
                        BrowserActivity.start(this, "https://donate.example/podrzi-nas/");
                        return false;
                    });
            item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        }


        // Header items come from the selected language. The icon falls back to ic_close_white when
        // getIconResId returns null or a value of 0 or less, and a click opens the item in
        // MenuActivity.
        MenuItem[] headerMenuItems = App.INSTANCE.settings.getSelectedLanguage().headerMenu();
        if (headerMenuItems != null) {
            for (MenuItem menuItem : headerMenuItems) {
                Integer menuItemIconResId = menuItem.getIconResId(this);
                android.view.MenuItem item = menu.add(menuItem.title)
                        .setIcon(menuItemIconResId != null && menuItemIconResId > 0 ? menuItemIconResId : R.drawable.ic_close_white)
                        .setOnMenuItemClickListener(clickedItem -> {
                            MenuActivity.start(this, menuItem);
                            return false;
                        });
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * For scan results, any code other than RESULT_OK, such as a cancel, returns the drawer to
     * home. RESULT_OK with data shows the scanned text from the "qrcode" extra in ResultFragment,
     * and RESULT_OK without data changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == QRCODE && resultCode != RESULT_OK) {
            getDrawerLayout().leftHomeSelect();
        } else if (requestCode == QRCODE && resultCode == RESULT_OK && data != null) {
            showFrag(ResultFragment.getInstance(data.getStringExtra("qrcode")), "Results");
        }
    }

    /**
     * A null color or a missing action bar leaves the bar unchanged; a string Color.parseColor
     * cannot read throws IllegalArgumentException to the caller.
     */
    public void updateToolbarColor(String color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && color != null) {
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor(color)));
        }
    }

    /**
     * Returns null until onCreateOptionsMenu has run.
     */
    public Menu getMenu() {
        return menu;
    }

    /**
     * For VIEW intents, the whole data string is passed to ResultFragment as its input; any other
     * action is only logged.
     */
    private void setupDeepLinkMenu(final Intent intent) {
        try {
            if (intent.getDataString() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
                String id = intent.getDataString();
                // Delayed so the result fragment replaces the one shown after the menu is selected
                new Handler(getMainLooper()).postDelayed(() -> {
                    // Aligns the drawer and toolbar with the scanner item before the result page
                    // is shown.
                    setupMenuTitleForScan();
                    showFrag(ResultFragment.getInstance(id), "Results");
                }, 500);
            } else {
                Log.d(TAG, "Browsable Intent Go to Else");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception at setupDeepLinkMenu " + e.toString());
        }
    }

    /**
     * Only the scan button is handled. The drawer and toolbar are set to the scanner item first,
     * so the result page appears under that title.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_scan) {
            setupMenuTitleForScan();
            startActivityForResult(new Intent(this, QrCodeScannerActivity.class), QRCODE);
        }
    }

    /**
     * Finds the first left-menu entry with id 41 or a title equal to "QR Skener" ignoring case. It
     * repeats the highlight, toolbar and behavior steps of onDrawerLeftItemSelected without
     * replacing the fragment or logging analytics. A null title throws inside the loop; the
     * exception is logged and nothing more is selected.
     */
    void setupMenuTitleForScan() {
        try {
            MenuItem[] leftMenus = App.INSTANCE.settings.getSelectedLanguage().leftMenus();
            for (int i = 0; i < leftMenus.length; i++) {
                if (leftMenus[i].id == 41 || leftMenus[i].title.equalsIgnoreCase("QR Skener")) {
                    if (i != 0) {
                        isCartWebViewShown = false;
                        showCart = false;
                    }
                    selectedItem = leftMenus[i];
                    drawerLayout.selectedLeftItemWithPosition(leftMenus[i], i);
                    updateToolbar(i, leftMenus[i].title);
                    setupBehavior();
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception at setup MenuTitle");
        }
    }

    /**
     * Toggles playback from the persisted flag, and only when Global reports a network; otherwise
     * it shows a toast.
     */
    @SuppressLint("LongLogTag")
    public void startStopPlaying() {
        if (Global.isNetworkAvailable(this)) {
            try {
                if (getIsPlaying()) {
                    stop();
                } else {
                    play();
                }
            } catch (Exception e) {
                Log.e("TAG", "Exception at startStop " + e.toString());
            }
        } else {
            Toast.makeText(getApplicationContext(), "No internet", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The flag is written before the service is started, so the fab refresh below and later
     * getIsPlaying calls already see the new state; the service learns the command from the
     * "playStop" extra.
     */
    private void play() {
        try {
            setIsPlaying(true);

            Intent playStop = new Intent(this, MyStreamService.class);
            playStop.putExtra("playStop", "play");
            startService(playStop);
            setupAudioListener();

            if (menuPagesWithBottomAndTop != null) {
                menuPagesWithBottomAndTop.setupFabButton();
            }
        } catch (Exception e) {
            Log.e("TAG", "Exception at play " + e.toString());
        }
    }

    /**
     * Stopping keeps audio focus; focus is abandoned only in onDestroy.
     */
    private void stop() {
        try {
            setIsPlaying(false);

            Intent playStop = new Intent(this, MyStreamService.class);
            playStop.putExtra("playStop", "stop");
            startService(playStop);

            if (menuPagesWithBottomAndTop != null) {
                menuPagesWithBottomAndTop.setupFabButton();
            }
        } catch (Exception e) {
            Log.e("TAG", "Exception at stop " + e.toString());
        }

    }

    /**
     * The flag lives in its own preferences file under the application context, so it survives
     * recreation of this activity; it defaults to false.
     */
    public boolean getIsPlaying() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("isPlaying", MODE_PRIVATE);
        return sharedPreferences.getBoolean("isPlaying", false);
    }

    private void setIsPlaying(boolean isPlaying) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("isPlaying", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isPlaying", isPlaying);
        editor.apply();
    }

    /**
     * In the streaming variant, every destroy, including a configuration change, stops the stream,
     * clears the flag, stops the service and releases audio focus.
     */
    @Override
    protected void onDestroy() {
        if (App.isBoom93()) {

            stop();
            setIsPlaying(false);
            stopService(new Intent(getApplicationContext(), MyStreamService.class));
            audioManager.abandonAudioFocus(focusChangeListener);
        }
        super.onDestroy();
    }

    /**
     * Requests lasting focus for the music stream. The result is only logged, and playback does
     * not wait for it.
     */
    @SuppressLint("LongLogTag")
    public void setupAudioListener() {
        try {
            int result = audioManager.requestAudioFocus(focusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            Log.e("TAG", "onAudioFocusChange requestAudioFocus called " + result);
        } catch (Exception e) {
            Log.e("TAG", "Exception at setupListener " + e.toString());
        }
    }

    public void hideShowToolbar(boolean show) {
        Log.e("TAG", "Hide Show ToolBar " + show);
    }

    /**
     * Runs only when header_logo is on. Menu id 1 or 2 picks an alternate logo and toolbar color,
     * and any other id uses the defaults. The choice goes to the centered or normal logo according
     * to header_logo_center. Both ids are saved in default preferences under logoRes and
     * toolbarBackground.
     */
    public void updateThemeByMenuId(int menuId) {
        if (getResources().getBoolean(R.bool.header_logo)) {
            int logoId = R.drawable.ic_logo;
            int colorId = R.color.primary;
            if (menuId == 1) {
                logoId = R.drawable.ic_logo_tripfoumi_celebrities;
                colorId = R.color.toolbar_tripfoumi_celebrities;
            } else if (menuId == 2) {
                logoId = R.drawable.ic_logo_tripfoumi_sport;
                colorId = R.color.toolbar_tripfoumi_sport;
            }

            if (getResources().getBoolean(R.bool.header_logo_center)) {
                ((ImageView) centerLogo.findViewById(R.id.img_logo)).setImageResource(logoId);
            } else {
                logo.setImageResource(logoId);
            }

            toolbar.setBackgroundColor(ContextCompat.getColor(this, colorId));

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
            sharedPreferences.edit().putInt("logoRes", logoId).putInt("toolbarBackground", colorId).apply();
        }
    }


    /**
     * Holds an issue whose download is waiting for the storage permission result.
     */
    private IssueResponse.Issue issueEPubForDownload = null;

    /**
     * With permission, the download starts at once. Otherwise the issue is stored, and
     * onRequestPermissionsResult resumes it after the user grants access.
     */
    public void downloadAndShowBook(IssueResponse.Issue issue) {
        PRDownloader.initialize(getApplicationContext());

        if (isStoragePermissionGranted()) {
            downloadBook(issue);
        } else {
            issueEPubForDownload = issue;
        }
    }

    /**
     * A saved record whose issueId field points to an existing file is opened directly; here
     * issueId is used as the file path, matching fullPath later passed to openEbook. Otherwise the
     * book is downloaded, saved with its path and opened.
     */
    private void downloadBook(IssueResponse.Issue issue) {
        final SavedIssue savedIssue = DBSavedIssues.getInstance(getApplicationContext()).getByID(issue.id);
        if (savedIssue != null && !TextUtils.isEmpty(savedIssue.issueId) && new File(savedIssue.issueId).exists()) {
            IntentUtil.openEbook(getApplicationContext(), savedIssue.id, savedIssue.issueId);
        } else {
            String url = issue.pdf_url;
            // The file name is the hash of the issue name plus ".epub", so equal names map to the
            // same file and a negative hash gives a name such as "-12345.epub".
            String fileName = issue.name.hashCode() + ".epub";
            String path = getDirPath();
            String fullPath = path + '/' + fileName;
            PRDownloader.download(url, path, fileName)
                    .build()
                    .setOnStartOrResumeListener(() -> {

                    })
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {

                            Glide.with(getApplicationContext())
                                    .load(issue.cover)
                                    .into(new CustomTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                        }
                                    });

                            DBSavedIssues.getInstance(getApplicationContext()).save(issue.id, 3, issue.name, fullPath, issue.pdf_url, "", issue.cover);
                            IntentUtil.openEbook(getApplicationContext(), issue.id, fullPath);
                            Toast.makeText(getApplicationContext(), R.string.ebook_saved, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            // A failed download is recorded with its connection exception and
                            // reported by toast; nothing is saved.
                            FirebaseCrashlytics.getInstance().recordException(error.getConnectionException());
                            Toast.makeText(getApplicationContext(), R.string.error_loading_book, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * On API 23 and above a missing permission triggers a request and returns false at once; the
     * user's answer arrives later in onRequestPermissionsResult.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE
                );
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }


    /**
     * Builds an "ebooks" folder under the app's external files directory and creates it when
     * absent. It returns null when permission is missing or the folder cannot be created.
     */
    private String getDirPath() {
        String dirPath = null;
        if (isStoragePermissionGranted()) {
            File file = new File(getExternalFilesDir(null).toString() + "/ebooks");

            boolean isDirectoryCreated = file.exists();

            if (!isDirectoryCreated) {
                isDirectoryCreated = file.mkdirs();
            }
            if (isDirectoryCreated) {
                dirPath = getExternalFilesDir(null).toString() + "/ebooks";
            }
        }
        return dirPath;

    }

    /**
     * Resumes the stored download only for the storage request code, only when an issue is
     * waiting, and only if the permission is now granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_STORAGE) {
            if (issueEPubForDownload != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        downloadBook(issueEPubForDownload);
                    }
                }
            }
        }
    }
}
