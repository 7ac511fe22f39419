/*
 * Shows a swipeable pager of articles, built from an article id and an optional list of related
 * ids passed in the launch Intent, with one ArticleFragment per page. onCreate settles the page
 * order and start index, and the adapter creates fragments lazily and registers this activity as
 * their listener. Each page change hides the toolbar actions; they return only when the current
 * fragment reports its loaded details through onPageLoaded, which drives the comments, share,
 * font-size and save items. Some builds also get a share button, a delayed support banner, a
 * one-time tutorial and ads.
 */
package io.valralor.android.controllers.articles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.comments.CommentsActivity;
import io.valralor.android.controllers.saved.DBSavedArticles;
import io.valralor.android.notifications.NotificationPresenter;
import io.valralor.android.request.model.ArticleDetails;
import io.valralor.android.utils.IntentUtil;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.DismissListener;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

public class ArticlesActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener,
        ArticleFragment.Listener
{
    /**
     * Shared with showKrikArticleBanner: the "articlepopup" counter read in onCreate and reset to
     * 0 once the banner is shown.
     */
    SharedPreferences sharedPreferences =
                      PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);

    public static final String ARG_ARTICLE = "ARG_ARTICLE";
    private static final String ARG_RELATED = "ARG_RELATED";
    private static final String ARG_TEXT_ID = "ARG_TEXT_ID";

    private static final String TAG = "ArticlesActivity";

    private ViewPager pager;
    private ArticlesPagerAdapter adapter;
    private CountDownTimer bannerTimer;

    private MenuItem menuComments;
    private TextView menuCommentsNumberView;
    private MenuItem menuShare;
    private MenuItem menuSave;
    private ImageView supportKrik;

    /**
     * Article ids in pager order; its length is the adapter's page count, so it must be set before
     * the adapter is attached.
     */
    int[] pages;
    int initialArticleId;
    /**
     * Only passed to the fragment whose id equals initialArticleId; every other page gets 0.
     */
    int initialArticleTextId;
    private MenuItem menuFontSize;

    private BottomNavigationView bottomNavigationView;

    public static void start(Context context, int articleId) {
        start(context, articleId, null);
    }

    public static Intent getIntent(Context context, int articleId) {
        return getIntent(context, articleId, null, null);
    }

    public static void start(Context context, int articleId, int[] pages) {
        Intent starter = getIntent(context, articleId, pages, null);
        context.startActivity(starter);
    }

    public static void start(Context context, int articleId, int[] pages, int articleTextId) {
        Intent starter = getIntent(context, articleId, pages, articleTextId);
        context.startActivity(starter);
    }

    /**
     * Extras are added only when given, so onCreate can use hasExtra to tell "no related list" or
     * "no text id" apart; the Integer parameter lets the int overload of start pass a value while
     * the others pass null.
     */
    public static Intent getIntent(Context context, int articleId, int[] pages, Integer articleTextId) {
        Intent starter = new Intent(context, ArticlesActivity.class);
        starter.putExtra(ARG_ARTICLE, articleId);
        if (pages != null) starter.putExtra(ARG_RELATED, pages);
        if (articleTextId != null) starter.putExtra(ARG_TEXT_ID, articleTextId);
        return starter;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articles_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (App.isVecer()) centerLogo.setVisibility(View.GONE);

        if (App.isKrik()) {
            FloatingActionButton fabShare = findViewById(R.id.fab_share);
            fabShare.setVisibility(View.VISIBLE);
            fabShare.setOnClickListener(view -> IntentUtil.shareWebPage(this, getCurrentFragment().getArticleDetails()));

            supportKrik = findViewById(R.id.support_krik);
            supportKrik.setOnClickListener(view -> {
                BrowserActivity.start(this, "https://www.portal-one.example/podrzi-nas/");
            });

            bottomNavigationView = findViewById(R.id.bottom_navigation);
            // Show the support banner after every third opened article
            int numberOfOpenedArticles = sharedPreferences.getInt("articlepopup", 0) + 1;
            if (numberOfOpenedArticles >= 3) {
                bannerTimer = new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d(TAG, "onTick: tick");
                    }

                    @Override
                    public void onFinish() {
                        showKrikArticleBanner();
                    }
                }.start();
            }
            else sharedPreferences.edit().putInt("articlepopup", numberOfOpenedArticles).apply();
        }

        if (getIntent().hasExtra(ARG_TEXT_ID) && getIntent().getExtras() != null) {
            initialArticleTextId = getIntent().getExtras().getInt(ARG_TEXT_ID);
        }
        if (getIntent().hasExtra(ARG_RELATED) && getIntent().getExtras() != null) {
            pages = getIntent().getExtras().getIntArray(ARG_RELATED);
        }
        // Defaults to -1 when no id was passed, which the checks below treat as no article.
        initialArticleId = getIntent().getIntExtra(ARG_ARTICLE, -1);

        // A positive id wins; otherwise the first related id is used. For example, no id and pages
        // {5, 7} gives currentId 5; no id and no pages leaves -1.
        int currentId = initialArticleId > 0 ? initialArticleId : ( pages != null && pages.length > 0 ? pages[0] : initialArticleId );

        // A lone valid id becomes a one-page list, so only a missing id with no related list
        // reaches the finish branch below.
        if ((pages == null || pages.length == 0) && currentId>0) {
            pages = new int[]{ currentId };
        }

        if (pages == null) {
            Toast.makeText(this, getString(R.string.page_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        int currentIndex = 0;
        boolean currentIsRelated = false;
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == currentId) {
                currentIndex = i;
                currentIsRelated = true;
                break;
            }
        }
        // When the current id is not in the related list it is put in front, which matches
        // currentIndex still being 0. For example, id 3 with pages {7, 9} becomes {3, 7, 9},
        // opened at index 0.
        if (!currentIsRelated) {
            int len = pages.length + 1;
            int[] newPages = new int[len];
            int i = 0;
            newPages[i++] = currentId;
            for (int id : pages) newPages[i++] = id;
            pages = newPages;
        }

        pager = findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);
        pager.setAdapter(adapter = new ArticlesPagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(currentIndex);

        // getCurrentFragment here goes through adapter.getItem, which creates and caches the
        // fragment if the pager has not done so yet.
        if ((App.isNZS() || App.isEsake()) &&
                NotificationPresenter.isFromNotification(getIntent().getExtras()))
            getCurrentFragment().isFromNotification(initialArticleId);

        if (getResources().getBoolean(R.bool.show_tutorials)) setupTutorial();

        if (App.hasAds()) {
            setupInterstitialAdv();
            showBannerAdv();
        }
    }

    /**
     * Hides itself through the cancel view inside the bottom navigation, and restarts the counter
     * so the next opens count up from 0 again.
     */
    public void showKrikArticleBanner() {
        bottomNavigationView.findViewById(R.id.cancel_article_banner)
                .setOnClickListener(view -> bottomNavigationView.setVisibility(View.GONE));
        bottomNavigationView.setVisibility(View.VISIBLE);
        sharedPreferences.edit().putInt("articlepopup", 0).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_details, menu);

        menuShare = menu.findItem(R.id.action_share);
        menuSave = menu.findItem(R.id.action_save);
        menuComments = menu.findItem(R.id.action_comments);
        // The badge in the comments action view gets its own click handler because tapping a
        // custom action view does not trigger onOptionsItemSelected.
        menuCommentsNumberView = menuComments.getActionView().findViewById(R.id.badge_counter);
        menuCommentsNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openComments();
            }
        });
        // Starts blank; filControls and onCommentsUpdated fill it later.
        setCommentNumber(0);

        menuFontSize = menu.findItem(R.id.action_font_size);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides every action so the previous page's state is not shown for the new one; they come back
     * in filControls once this page's details arrive through onPageLoaded.
     */
    @Override
    public void onPageSelected(int position) {
        if (menuShare != null) menuShare.setVisible(false);
        if (menuComments != null) menuComments.setVisible(false);
        if (menuFontSize != null) menuFontSize.setVisible(false);
        if (menuSave != null) menuSave.setVisible(false);

        // Clears focus on every cached fragment before giving it to the current one, so exactly
        // one page has focus.
        adapter.deselectAll();
        ((ArticleFragment)adapter.getItem(pager.getCurrentItem())).onFocus(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    public ArticleFragment getCurrentFragment() {
        return (ArticleFragment)adapter.getItem(pager.getCurrentItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_comments:
                openComments();
                return true;
            case R.id.action_save:
                onSave();
                return true;
            case R.id.action_share:
                IntentUtil.shareWebPage(this, getCurrentFragment().getArticleDetails());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An article with a comment URL opens it in the browser screen; otherwise the built-in
     * comments screen is opened for the article id.
     */
    private void openComments() {
        String url = getCurrentFragment().getArticleDetails().commentUrl;
        if (!TextUtils.isEmpty(url)) {
            BrowserActivity.start(this, url);
        } else {
            CommentsActivity.start(
                    this,
                    getCurrentFragment().getArticleDetails().id
            );
        }
    }

    private void onSave() {
        showSavedIcon(getCurrentFragment().onSaveClicked());
    }

    /**
     * When the build does not support saving, returns before touching menuSave, so the item stays
     * hidden after onPageSelected.
     */
    private void showSavedIcon(boolean saved) {
        if (!getResources().getBoolean(R.bool.save_support)) {
            return;
        }
        if (menuSave != null) {
            menuSave.setVisible(true);
            menuSave.setIcon(AppCompatResources.getDrawable(this,
                    saved ? R.drawable.ic_star_active : R.drawable.ic_star_inactive));
        }
    }

    private void setupTutorial() {

        // Each showOnce key makes its showcase appear only the first time; the second one is built
        // only after the first is dismissed, and it focuses on the toolbar's last child view.
        new FancyShowCaseView.Builder(this)
                .showOnce("com.downloadertut2")
                .customView(R.layout.tuto_sample, new OnViewInflateListener() {
                    @Override
                    public void onViewInflated(@NonNull View view) {
                        TextView textView = findViewById(R.id.textTutorial);
                        textView.setText(R.string.swipe2);
                    }
                })
                .dismissListener(new DismissListener() {
                    @Override
                    public void onDismiss(String id) {
                        FancyShowCaseView second = new FancyShowCaseView.Builder(ArticlesActivity.this)
                                .title(ArticlesActivity.this.getString(R.string.swipe3))
                                .focusOn(toolbar.getChildAt(toolbar.getChildCount() - 1))
                                .showOnce("com.downloadertut3")
                                .titleSize(20, TypedValue.COMPLEX_UNIT_SP)
                                .titleGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                                .build();
                        second.show();
                    }

                    @Override
                    public void onSkipped(String id) {

                    }
                })
                .build().show();
    }

    @Override
    public void onPageLoaded(ArticleDetails articleDetails) {
        if (articleDetails.equals(getCurrentFragment().getArticleDetails())) {
            filControls(articleDetails);
        }
    }

    private void filControls(ArticleDetails articleDetails) {
        // A global setting to disable comments overrides the article's own canComment flag.
        if(App.INSTANCE.settings.options.disableComments)
            menuComments.setVisible(false);
        else {
            menuComments.setVisible(articleDetails.canComment);
            if(articleDetails.canComment == true)
                setCommentNumber(0);
        }
        // Share is shown when the build enables it or the article has a URL.
        menuShare.setVisible(getResources().getBoolean(R.bool.reader_share_option_active) ||
                !TextUtils.isEmpty(articleDetails.url));
        menuFontSize.setVisible(true);

        ((ArticleFragment)adapter.getItem(pager.getCurrentItem())).analytics();

        checkIfSaved(articleDetails);
    }

    /**
     * The saved-articles store is keyed by the article id as a string; any stored entry shows the
     * active star.
     */
    private void checkIfSaved(ArticleDetails articleDetails) {
        DBSavedArticles instance = DBSavedArticles.getInstance(this);

        showSavedIcon(instance.getByID(String.valueOf(articleDetails.id)) != null);
    }

    /**
     * Zero shows three spaces instead of a digit, so an empty badge has no count.
     */
    private void setCommentNumber(int numberComments) {
        if (menuCommentsNumberView != null) {
            if (numberComments == 0)
                menuCommentsNumberView.setText("   ");
            else
                menuCommentsNumberView.setText(String.valueOf(numberComments));
        }
    }

    @Override
    public void onCommentsUpdated(int idArticle, int numberComments) {
        // Ignores counts for articles not on the current page; getFragment can return null for a
        // page not yet cached, which this check does not guard against.
        if (menuComments != null &&
            adapter.getFragment(pager.getCurrentItem()).getArticleDetails() != null &&
            adapter.getFragment(pager.getCurrentItem()).getArticleDetails().id == idArticle) {
            menuComments.setVisible(true);
            setCommentNumber(numberComments);
        }
    }

    /**
     * Keeps its own position-to-fragment map so the activity can reach live fragments by page
     * index.
     */
    private class ArticlesPagerAdapter extends FragmentStatePagerAdapter {

        private final SparseArray<ArticleFragment> pageReferenceMap = new SparseArray<>();

        public ArticlesPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            ArticleFragment fragment = getFragment(position);
            // Only builds a fragment for a position that has none cached, and registers the
            // activity as its listener at that point.
            if (fragment==null) {
                int id = pages[position];
                int articleTextId = id==initialArticleId ? initialArticleTextId : 0;
                // The same notification flag from the launch Intent is given to every page.
                boolean fromNotification = getIntent().getBooleanExtra("NOTIFICATION", false);
                fragment = ArticleFragment.getInstance(id, articleTextId, fromNotification);
                pageReferenceMap.put(position, fragment);
                fragment.setListener(ArticlesActivity.this);
            }
            return fragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A page the pager restores after re-creation does not go through getItem, so it is
            // registered here too.
            ArticleFragment fragment = (ArticleFragment) super.instantiateItem(container, position);
            pageReferenceMap.put(position, fragment);
            fragment.setListener(ArticlesActivity.this);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps the map from holding fragments the pager has discarded;
            // getItem will build a new one if the page returns.
            pageReferenceMap.remove(position);
        }

        public ArticleFragment getFragment(int position) {
            return pageReferenceMap.get(position);
        }

        public void deselectAll() {
            for (int i=0; i<pageReferenceMap.size(); i++) {
                ArticleFragment fragment = pageReferenceMap.get(pageReferenceMap.keyAt(i));
                if (fragment!=null) fragment.onFocus(false);
            }
        }
    }

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerTimer != null)
            bannerTimer.cancel();
        try{

            Log.e( "TAG" , "OnDestroy Called");

        } catch (Exception ex) {

            Log.e( "TAG" , "Exception at destroy "+ex.getCause() );
        }

    }

    private AdView mAdView;

    void showBannerAdv() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    void setupInterstitialAdv() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The interstitial is shown as soon as it loads, over whatever page is on screen.
        InterstitialAd.load(this, getString(R.string.interstitial_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("ArticlesActivity", "onAdLoaded");
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(ArticlesActivity.this);
                        } else {
                            Log.d("TAG", "The interstitial ad wasn't ready yet.");
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("ArticlesActivity", loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }
}
