/*
 * Base for the app's activities. It applies the selected language when the context is attached, on
 * create and on resume, and it builds the toolbar whenever a subclass sets its layout by resource
 * ID. The toolbar's scroll behaviour, background, logo and status bar colour come from settings,
 * resource flags and default shared preferences. The home and font-size menu items are handled
 * here for subclasses that defer to super, and the logo leads back to HomeActivity. Subclasses
 * that scroll web content can call onWebViewScrollVertically, which switches the toolbar between
 * transparent and white when App.isCorkCity() is true.
 */
package io.valralor.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;

import com.google.android.material.appbar.AppBarLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.utils.FontSizeUtils;
import io.valralor.android.utils.LanguageManager;

import java.util.Locale;

/**
 * Base activity.
 *
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    public Toolbar toolbar;
    public ImageView logo;
    public View centerLogo;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language manager's locale, so that resources resolved
        // through it use the chosen language from the start.
        LanguageManager manager = LanguageManager.getInstance(newBase);
        super.attachBaseContext(manager.applyLanguage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which may restore fragments that inflate views, so that they
        // see the selected locale.
        setLocale();

        if (App.isHKS() || App.isCorkCity()) {
            // When App.isHKS() or App.isCorkCity() is true, content is laid out behind the system
            // bars, and the layouts must handle the insets.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLocale();
    }

    private void setLocale() {
        Resources resources = getResources();

        Configuration config = resources.getConfiguration();
        // Without settings or a selected language, the current configuration is written back
        // unchanged.
        if (App.INSTANCE.settings != null && App.INSTANCE.settings.getSelectedLanguage() != null) {
            config.locale = new Locale(App.INSTANCE.settings.getSelectedLanguage().getCode(), App.INSTANCE.settings.getSelectedLanguage().getCountry());
        }

        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every subclass that sets its layout by resource ID gets the toolbar wired up here; the
        // setContentView(View) overloads are not overridden and skip this step.
        super.setContentView(layoutResID);
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_font_size:
                FontSizeUtils.getInstance(this).showFontSizeControls(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Setups toolbar
     */
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);

        // Layouts without a toolbar are allowed; the logo views and the support action bar are
        // then left unset.
        if (toolbar == null) return;

        // The cast requires the toolbar to sit directly in an AppBarLayout. With show_title_bar
        // false, the toolbar scrolls off and comes back on any downward scroll; with it true, the
        // flags are 0 and the toolbar stays pinned.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(!App.INSTANCE.settings.options.show_title_bar ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0);

        logo = findViewById(R.id.toolbarLogo);
        centerLogo = findViewById(R.id.toolbarCenterLogo);

        if (getResources().getBoolean(R.bool.actionbar_background_image)) {
            // setupLogo may later replace this drawable with a solid colour when the header logo
            // flag is on.
            toolbar.setBackground(ResourcesCompat.getDrawable(getApplicationContext().getResources(), R.drawable.actionbar_background, getApplicationContext().getTheme()));
        }

        setSupportActionBar(toolbar);

        setupLogo();
    }

    private void setupLogo() {
        if (getResources().getBoolean(R.bool.header_logo)) {
            // The logo and toolbar colour resource IDs are read from default shared preferences,
            // falling back to ic_logo and the primary colour.
            int logoRes = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).getInt("logoRes", R.drawable.ic_logo);
            int resId = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).getInt("toolbarBackground", R.color.primary);

            int toolbarColor = ContextCompat.getColor(this, resId);
            toolbar.setBackgroundColor(toolbarColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(toolbarColor);
            }

            // Only one of the centered logo and the start logo is shown; both send clicks to
            // onLogoClick.
            if (getResources().getBoolean(R.bool.header_logo_center)) {
                centerLogo.setVisibility(View.VISIBLE);
                ((ImageView) centerLogo.findViewById(R.id.img_logo)).setImageResource(logoRes);
                logo.setVisibility(View.GONE);
                centerLogo.setOnClickListener(view -> onLogoClick());

            } else {
                centerLogo.setVisibility(View.GONE);
                logo.setVisibility(View.VISIBLE);
                logo.setImageResource(logoRes);
                logo.setOnClickListener(view -> onLogoClick());
            }
        }
    }

    protected void onLogoClick() {
        // From any other activity, this restarts HomeActivity in a cleared task so that back does
        // not return to the old stack; on HomeActivity the click does nothing.
        if (!(this instanceof HomeActivity)) {
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    public void onWebViewScrollVertically(int t) {
        if (App.isCorkCity() && toolbar != null) {
            int color;
            // t is compared against a fixed threshold of 300: t = 299 gives a transparent toolbar
            // and status bar, and t = 300 or more gives white.
            if (t < 300) {
                color = Color.TRANSPARENT;
            } else {
                color = Color.WHITE;
            }
            toolbar.setBackgroundColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
        }
    }
}
