/*
 * Runs the launch screen: it fetches the app settings, applies a language and then routes to the
 * first real screen. onCreate shows a blank view, or a looping video when App.isKrik(), and calls
 * loadContent, whose request reports back to onResponse or onErrorResponse. A Settings response is
 * stored in App.INSTANCE and leads, directly or through the language dialog, to nextStep. nextStep
 * picks a target from a notification, a deep link or the default home screen. Every launch goes
 * through startIntent, which either starts the target and finishes, or first waits on openAdsTimer
 * and the app-open ad. onErrorResponse either offers a retry or feeds built-in offline settings
 * through the same onResponse path.
 */
package io.valralor.android.controllers;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.notifications.NotificationPresenter;
import io.valralor.android.notifications.fcm.TopicsRepository;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.ArticleDetails;
import io.valralor.android.request.model.ArticleSearchResult;
import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.request.model.MenuType;
import io.valralor.android.request.model.Settings;
import io.valralor.android.utils.LanguageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends BaseActivity implements Response.Listener, Response.ErrorListener {
    private static final String TAG = "SplashActivity";
    /**
     * Multiplied by 400 in setupOpenAds, this gives a 2000 ms wait before the ad check.
     */
    private static final long COUNTER_TIME = 5;
    /**
     * The root content view, kept so onErrorResponse has a view to attach its Snackbar to.
     */
    private View view;

    /**
     * Set to true on a network error and written to preferences only in the offline branch of
     * onErrorResponse.
     */
    private boolean offlineMode = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!App.isKrik()) {
            view = new View(this);
            setContentView(view);
            loadContent();
        } else {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            view = relativeLayout;
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            final VideoView videoView = new VideoView(this);
            // Plays the raw video bundled in this app's own package, addressed by its resource id.
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.joey));
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            videoView.setLayoutParams(videoParams);
            relativeLayout.setGravity(Gravity.CENTER);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarting on completion keeps the video looping for as long as the splash
                    // screen is shown.
                    mp.start();
                }
            });
            // Draws the video surface above the window, so it is not hidden behind the layout.
            videoView.setZOrderOnTop(true);
            relativeLayout.addView(videoView);
            setContentView(relativeLayout, relativeLayoutParams);
            loadContent();
        }

    }

    private void loadContent() {
        String status = "getSettings";
        // Only the endpoint name differs between app variants: getSettings, or getSettingsMapApp
        // for the map app.
        if (App.isMapApp()) {
            status = "getSettingsMapApp";
        }
        // The activity is passed as both listeners, so results come back through onResponse and
        // onErrorResponse.
        RequestModel<Settings> requestModel = new RequestModel<>(this,
                Request.Method.GET,
                "https://api.news.example/api/v1/android/" + status,
                Settings.class,
                this,
                this);
    }

    /**
     * Copies the first language's left menus into an array one slot longer and fills the last slot
     * with a my_issues entry. For example, 4 menus give an array of 5 with the new item at index
     * 4.
     */
    private MenuItem[] hanzaLeftMenuForTesting(Settings settings) {
        MenuItem[] newArrayLeft = new MenuItem[settings.languages[0].leftMenus.length + 1];

        int counterNewArrayLeft = settings.languages[0].leftMenus.length;
        for (int i = 0; i < settings.languages[0].leftMenus.length; i++) {
            newArrayLeft[i] = settings.languages[0].leftMenus[i];
        }
        newArrayLeft[counterNewArrayLeft] = new MenuItem();
        newArrayLeft[counterNewArrayLeft].id = 11;
        newArrayLeft[counterNewArrayLeft].title = "Moja izdanja";
        newArrayLeft[counterNewArrayLeft].sort = 11;
        newArrayLeft[counterNewArrayLeft].type = MenuType.my_issues;
        newArrayLeft[counterNewArrayLeft].icon = "ic_download";
        newArrayLeft[counterNewArrayLeft].url = null;
        newArrayLeft[counterNewArrayLeft].rightMenu = new MenuItem[0];

        return newArrayLeft;
    }

    @Override
    public void onResponse(Object response) {
        if (response instanceof Settings) {
            Settings settings = ((Settings) response);

            // Stored before any branching, because selectLanguage and getDefaultLanguageCode read
            // App.INSTANCE.settings.
            App.INSTANCE.setSettings(settings);

            // The dialog appears only when several languages are offered and none has been chosen
            // yet; otherwise routing goes ahead after a 1000 ms delay on the main thread.
            if (settings.getSelectedLanguage() == null && settings.options.multilanguage) {
                selectLanguage();
            } else {
                new Handler(getMainLooper()).postDelayed(this::nextStep, 1000);
            }
            offlineMode = false;
        }
        // An ArticleDetails response comes only from the notification request in nextStep.
        if (response instanceof ArticleDetails) {
            Uri openUrl = Uri.parse(((ArticleDetails) response).url);
            Intent intent = new Intent(Intent.ACTION_VIEW, openUrl);
            PackageManager pm = getPackageManager();
            boolean haveChrome = false;
            // Lists every activity that can view the URL and opens the article in any whose
            // package name contains "chrome".
            List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (infoList != null && !infoList.isEmpty()) {
                for (int i = 0; i < infoList.size(); i++) {
                    String packageName = infoList.get(i).activityInfo.packageName;
                    if (packageName.contains("chrome")) {
                        // The browser is started from its launcher intent with the article URL set
                        // as data.
                        Intent browserIntent = getPackageManager().getLaunchIntentForPackage(infoList.get(i).activityInfo.packageName);
                        browserIntent.setData(openUrl);
                        startActivity(browserIntent);
                        finish();
                        haveChrome = true;
                    }
                }
            }
            // If no such browser is found, a plain view intent goes through startIntent, so the ad
            // flow still applies.
            if (!haveChrome) {
                Intent open = new Intent(Intent.ACTION_VIEW, openUrl);
                startIntent(open);
            }
        }
    }

    private void selectLanguage() {

        new AlertDialog.Builder(this)
                .setItems(App.INSTANCE.settings.getLanguageList(), (dialog, which) -> {
                    dialog.dismiss();
                    LanguageManager.getInstance(SplashActivity.this).selectLanguage(App.INSTANCE.settings.languages[which].getCode());
                    // Topics are set again after the language changes, then routing continues.
                    TopicsRepository.getInstance(this).setTopics();
                    nextStep();
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        offlineMode = true;
        // A resource flag picks the behaviour: without offline mode, an endless Snackbar offers a
        // retry that repeats loadContent.
        if (!getResources().getBoolean(R.bool.has_got_offline_mode)) {
            Snackbar.make(view, getString(R.string.error_network_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.retry), view -> loadContent())
                    .show();
        } else {
            Settings offlineModeSettings = Settings.getOfflineModeSettings();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
            // Records offline mode in the default preferences before the settings are handled.
            prefs.edit().putBoolean("offlineMode", offlineMode).apply();

            LanguageManager languageManager = LanguageManager.getInstance(this);
            // The first language of the offline settings is selected and applied, so the language
            // dialog is skipped on this path.
            languageManager.selectLanguage(offlineModeSettings.languages[0].getCode());
            languageManager.applyLanguage();

            // Passing the offline settings to onResponse lets this path reuse the same storing and
            // routing as a network response.
            onResponse(offlineModeSettings);
        }
    }

    private String getDefaultLanguageCode() {
        if (App.isEsake()) {
            // The Esake variant always uses the fixed code "grk" and never looks at the settings.
            return "grk";
        }
        String code = "";
        for (Language language : App.INSTANCE.settings.languages) {
            // The loop does not stop at the first match, so if several languages are marked
            // default, the last one wins.
            if (language.isDefault()) {
                code = language.getCode();
            }
        }

        // With no default marked, a single offered language is used; with two or more and no
        // default, the result stays "", and nextStep then leaves the language unchanged.
        if (code.equals("") && App.INSTANCE.settings.languages.length == 1) {
            code = App.INSTANCE.settings.languages[0].getCode();
        }

        return code;
    }

    private void nextStep() {
        String code = getDefaultLanguageCode();
        Log.d(TAG, "nextStep: code = " + code);
        if (!code.equals("")) {
            LanguageManager languageManager = LanguageManager.getInstance(this);
            languageManager.selectLanguage(code);
            languageManager.applyLanguage();
        }

        // Routing order: a notification first, then a hierarchical deep-link URI, and otherwise
        // the home screen.
        if (NotificationPresenter.isFromNotification(getIntent().getExtras())) {
            if (App.isVecer()) {
                // For Vecer the notification's "param" extra is used as an article id, and the
                // article details then arrive in onResponse.
                RequestModel<ArticleDetails> requestModel = new RequestModel<>(this,
                        Request.Method.GET,
                        "https://api.news.example/api/v1/android/" + "getArticle/" + getIntent().getExtras().getString("param"),
                        ArticleDetails.class,
                        this,
                        this);
            } else {
                startIntent(NotificationPresenter.getNotificationIntent(this, getIntent().getExtras()));
            }
        } else if (getIntent().getData() != null && getIntent().getData().isHierarchical() && !TextUtils.isEmpty(getIntent().getDataString())) {
            final Uri intentUri = Uri.parse(getIntent().getDataString());
            String left_menu = intentUri.getQueryParameter("left_menu");

            // Only an all-digit value opens the home screen at that menu: "left_menu=3" passes 3,
            // while "left_menu=abc" falls through to the param check.
            if (!TextUtils.isEmpty(left_menu) && left_menu.matches("\\d+")) {
                startIntent(new Intent(this, HomeActivity.class)
                        .putExtra("ARG_LEFT_MENU", Integer.parseInt(left_menu)));
                finish();
            } else {
                String param = intentUri.getQueryParameter("param");
                if (param != null && !TextUtils.isEmpty(param)) {
                    try {
                        // A non-numeric param makes parseInt throw, and the link then opens in
                        // BrowserActivity instead.
                        startIntent(ArticlesActivity.getIntent(this, Integer.parseInt(param), null, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                        startIntent(BrowserActivity.getIntent(this, getIntent().getData().toString()));
                    }
                } else {
                    String articleUrl = getIntent().getData().toString();
                    // the bare site address opens the home activity
                    if (articleUrl.equals("http://podcast.example")) {
                        Intent intent = new Intent(this, HomeActivity.class);
                        // These flags clear the existing task, so the home screen starts as the
                        // only activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    // Any other link is sent to getArticleId; if an article is found it opens in
                    // ArticlesActivity, and if it is not found or the request fails, the link
                    // opens in BrowserActivity.
                    RequestModel<ArticleSearchResult> request = new RequestModel<ArticleSearchResult>(this,
                            Request.Method.POST,
                            "https://api.news.example/api/v1/android/" + "getArticleId",
                            ArticleSearchResult.class,
                            articleSearchResult -> {
                                if (articleSearchResult.found) {
                                    startIntent(ArticlesActivity.getIntent(this, articleSearchResult.articleId));
                                } else {
                                    startIntent(BrowserActivity.getIntent(this, articleUrl));
                                }
                            },
                            error -> startIntent(BrowserActivity.getIntent(this, articleUrl))) {
                        @Override
                        protected Map<String, String> getParams() {
                            // Keeps any params from the base class and adds the link itself under
                            // the key "url".
                            Map<String, String> params = super.getParams();
                            if (params == null) {
                                params = new HashMap<>();
                            }
                            params.put("url", articleUrl);
                            return params;
                        }
                    };
                }
            }
        } else {
            startIntent(new Intent(this, HomeActivity.class));
        }
    }

    private void startIntent(final Intent intent) {
        // With ads the launch is delayed through setupOpenAds; without ads it happens at once, and
        // NEW_TASK and CLEAR_TASK keep the splash out of the back stack.
        if (App.hasAds()) {
            setupOpenAds(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Cancelling the timer stops onFinish from starting an activity after this one is
        // destroyed.
        if (openAdsTimer != null)
            openAdsTimer.cancel();
        super.onDestroy();
    }

    /**
     * Waits briefly, then shows the app open ad if one is available and starts the given intent.
     */
    private CountDownTimer openAdsTimer;

    private void setupOpenAds(final Intent intent) {

        // Waits 2000 ms (5 × 400); the 1000 ms tick does nothing, so only onFinish matters.
        openAdsTimer = new CountDownTimer(COUNTER_TIME * 400, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Application application = getApplication();
                // If the Application is not App, the ad step is skipped and the target starts at
                // once.
                if (!(application instanceof App)) {
                    Log.e("TAG", "Failed to cast application to MyApplication.");
                    startMainActivity(intent);
                    return;
                }

                ((App) application)
                        .showAdIfAvailable(
                                SplashActivity.this,
                                new App.OnShowAdCompleteListener() {
                                    @Override
                                    public void onShowAdComplete() {
                                        // Start the next activity.
                                        startMainActivity(intent);
                                    }
                                });
            }
        }.start();

    }

    /**
     * Starts the given activity and closes the splash screen.
     */
    public void startMainActivity(Intent intent) {
        startActivity(intent);
        finish();
    }

    public void setupVideoView() {}
}
