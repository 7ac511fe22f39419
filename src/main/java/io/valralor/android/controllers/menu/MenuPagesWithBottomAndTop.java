/*
 * Builds a home screen from an array of menu items: a bottom navigation bar, a top tab row that
 * pages through the selected bottom entry's right-side items, an optional third-level tab row for
 * their sub-items, and a web view that overlays weather or zodiac pages. onCreate splits the
 * argument array, and onViewCreated binds the views, fills the bottom bar and builds the first
 * pager adapter. After that, each bottom selection or floating-button tap replaces the pager's
 * adapter with one built for that entry. The adapters, currentFrag, hasMore and two static overlay
 * flags carry state between these paths, and on one build a broadcast receiver keeps the floating
 * button's play/pause icon in step with playback.
 */
package io.valralor.android.controllers.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.MoreFragment;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.ui.CustomViewPager;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.utils.JSInterfaceBase;
import io.valralor.android.utils.MyStreamService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;

/**
 * Registers itself on the pager as the page-change listener, so onPageSelected decides whether the
 * third-level tab row is shown for each top page.
 */
public class MenuPagesWithBottomAndTop extends BaseFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "MenuPagesWithBottomAndTop";
    /**
     * Static, so the value is shared by every instance. The show and hide methods keep the two
     * flags mutually exclusive, and on Dan builds a bottom tap or floating-button tap reads them
     * to close the overlay.
     */
    public static boolean isZodiacShown;
    public static boolean isWeatherShown;
    private BottomAppBar bottomAppBar;
    private FloatingActionButton fab;
    View rootView;
    CustomViewPager viewPager;
    AppBarLayout topMenu;
    TabLayout subMenuTop;
    TabLayout tabLayoutTop;
    BottomNavigationView bottomNavigationView;
    /**
     * After onCreate this holds at most five bottom entries: all of them when there are five or
     * fewer, otherwise only the first four.
     */
    MenuItem[] menuItems;
    /**
     * The items from index 4 onward, filled only when more than five were passed in; shown by
     * MoreFragment behind the extra bottom slot.
     */
    MenuItem[] menuItemsMore;
    RemoteControlReceiver _receiver;
    FrameLayout fragmentContainer;
    /**
     * Assigned only by the floating-button click handler; read by backIfCan and by the
     * scroll-to-top step in bottomNavigationItemSelected.
     */
    public MenuPageFragment currentFrag;
    PagerAdapter viewPagerAdapter;
    private PagerAdapterWithOneItem viewPagerAdapterWithOneItem;
    /**
     * True only after the split in onCreate; setupBottom then adds the "more" slot, and
     * choseBottomMenuItem routes id 4 to MoreFragment.
     */
    boolean hasMore = false;
    private MWWebView rightIconsWebView;
    View progressBar;

    /**
     * Stores the array under the "menus" key as a Serializable, which is where onCreate reads it
     * back.
     */
    public static MenuPagesWithBottomAndTop getInstance(MenuItem[] menus) {
        MenuPagesWithBottomAndTop menuItemFragment = new MenuPagesWithBottomAndTop();
        Bundle bundle = new Bundle();
        bundle.putSerializable("menus", menus);
        menuItemFragment.setArguments(bundle);
        return menuItemFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        return inflater.inflate(R.layout.home_pages_with_bottom_and_top, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Assumes arguments were set through getInstance; with no arguments, getArguments()
        // returns null and this line throws.
        Serializable menus = getArguments().getSerializable("menus");
        if (menus instanceof MenuItem[]) {
            menuItems = (MenuItem[]) menus;
            // Example with seven items: menuItems keeps indices 0–3 and menuItemsMore gets 4–6, so
            // the fifth bottom slot becomes "more". With exactly five items nothing is split and
            // all five get their own slots.
            if (menuItems.length > 5) {
                hasMore = true;
                ArrayList<MenuItem> fullArray = new ArrayList<>(Arrays.asList(menuItems));
                ArrayList<MenuItem> sublist = new ArrayList<>(fullArray.subList(0, 4));
                ArrayList<MenuItem> moreMenu = new ArrayList<>(fullArray.subList(4, menuItems.length));
                menuItemsMore = moreMenu.toArray(new MenuItem[0]);
                menuItems = sublist.toArray(new MenuItem[0]);
            }
        } else if (menus instanceof Object[]) {
            // An array that comes back typed as Object[] is filtered element by element, so any
            // non-MenuItem entries are dropped. This branch does not apply the five-item split, so
            // hasMore stays false.
            ArrayList<MenuItem> menuItemList = new ArrayList<>();
            for (Object obj : (Object[]) menus) {
                if (obj instanceof MenuItem) {
                    menuItemList.add((MenuItem) obj);
                }
            }
            menuItems = menuItemList.toArray(new MenuItem[0]);
        }

        // The receiver is registered on the activity until this fragment is destroyed; it outlives
        // this fragment's view and its handlers touch fab and getActivity() directly.
        if (App.isBoom93()) {
            // The first three are app-defined action strings handled by RemoteControlReceiver. The
            // connectivity action is registered, but the receiver has no branch for it.
            IntentFilter filter = new IntentFilter();
            filter.addAction("pause");
            filter.addAction("play");
            filter.addAction("stop");
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            _receiver = new RemoteControlReceiver();
            getActivity().registerReceiver(_receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is only registered on Boom93 builds, and _receiver stays null on the
        // others.
        if (_receiver != null)
            getActivity().unregisterReceiver(_receiver);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before initElements, which looks up every view from rootView.
        rootView = view;
        // The order matters here. initElements binds fab, bottomNavigationView and the pager.
        // setupBottom then uses the bar and the button, and setupTopWithFab tints the button and
        // needs the pager.
        initElements();
        setupBottom();
        setupTopWithFab();
        if (getResources().getBoolean(R.bool.has_fab_home_button)) {
            // The floating button sits over slot 2, so that slot is made uncheckable. This assumes
            // setupBottom added at least three items, because getItem(2) on a shorter menu throws.
            bottomNavigationView.getMenu().getItem(2).setCheckable(false).setChecked(false);
        }
        if (App.isGhana()) {
            bottomNavigationView.getMenu().getItem(2).setCheckable(true).setChecked(true);
        }
        if (getResources().getBoolean(R.bool.show_tutorials)) {
            setupTutorial();
        }
        if (App.isBoom93() || App.isTripFoumi()) {
            // Calling setSelectedItemId runs the selection listener for id 0, so
            // bottomNavigationItemSelected rebuilds the pager for entry 0 and replaces the adapter
            // set by setupTopWithFab.
            bottomNavigationView.setSelectedItemId(0);
        }
    }

    /**
     * Binds the views and wires the listeners that later methods rely on. It has to run before any
     * method that touches viewPager, fab, fragmentContainer or the tab layouts.
     */
    void initElements() {
        viewPager = rootView.findViewById(R.id.home_pages_with_bottom_and_top_page_container);
        // Swiping between top pages is only enabled on three builds; elsewhere pages change
        // through the tabs alone.
        viewPagerPagingEnabled(true);
        // Keeps up to two pages on each side of the current one alive in the pager.
        viewPager.setOffscreenPageLimit(2);
        progressBar = rootView.findViewById(R.id.home_pages_with_bottom_and_top_progressBar);
        rightIconsWebView = rootView.findViewById(R.id.webView);
        // Pages loaded in the overlay web view can reach the JavaScript interface under the name
        // "WAI"; the anonymous subclass adds nothing to JSInterfaceBase.
        rightIconsWebView.addJavascriptInterface(new JSInterfaceBase(requireContext(), rightIconsWebView) {
        }, "WAI");
        rightIconsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hiding the pager once the page has loaded lets the web view take its space.
                // hideZodiac and hideWeather make the pager visible again.
                progressBar.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
            }
        });
        fab = rootView.findViewById(R.id.floating_action_button_home);
        fab.setVisibility(getResources().getBoolean(R.bool.has_fab_home_button) ? View.VISIBLE : View.GONE);

        if (App.isBoom93()) {
            // Sets the icon from the activity's playback state when the view is created; later
            // changes come from the click handler, the receiver and setupFabButton.
            if (((HomeActivity) getActivity()).getIsPlaying())
                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_icon));
            else
                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
        }
        topMenu = rootView.findViewById(R.id.home_pages_with_bottom_and_top_appbar);
        tabLayoutTop = rootView.findViewById(R.id.tabs);
        subMenuTop = rootView.findViewById(R.id.sub_menu_tabs);
        // Third-level tabs do not page; selecting one hides the pager and shows the chosen submenu
        // page in fragment_container instead. The submenu is looked up by the current page, which a
        // swipe sets before the top tab follows.
        subMenuTop.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setVisibility(View.GONE);
                fragmentContainer.setVisibility(View.VISIBLE);
                // The row of sub-items is looked up by the pager's current page and indexed by the
                // selected sub-tab. For example, page 1 with sub-tab 2 selected gives
                // subMenuItems.get(1)[2]. The row is only filled for pages that have entries in
                // subMenuItems.
                MenuItem selectedSubmenu = viewPagerAdapter.subMenuItems.get(viewPager.getCurrentItem())[subMenuTop.getSelectedTabPosition()];
                // commitAllowingStateLoss lets the replacement run even after the activity has
                // saved its state; in that case the transaction is not part of the saved state.
                getParentFragmentManager().beginTransaction().replace(R.id.fragment_container, MenuPageFragment.getInstance(selectedSubmenu)).commitAllowingStateLoss();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The sub-tab listener above reads fragmentContainer only when a tab is selected, so
        // binding it after the listener is registered still works.
        fragmentContainer = rootView.findViewById(R.id.fragment_container);
        viewPager = rootView.findViewById(R.id.home_pages_with_bottom_and_top_page_container);
        viewPager.setOffscreenPageLimit(2);
        // From here on, every page change calls onPageSelected, including the change that a new
        // adapter causes.
        viewPager.addOnPageChangeListener(this);
        bottomAppBar = rootView.findViewById(R.id.home_pages_with_bottom_and_top_bottom_app_bar);
        bottomNavigationView = rootView.findViewById(R.id.home_pages_with_bottom_and_top_bottom_navigation_view);
        if (App.isFonet())
            bottomAppBar.setElevation(0);
    }

    /**
     * Points a one-time tutorial circle at the toolbar's right side. For example, a toolbar 1050
     * px wide and 140 px tall puts the centre at x = 1050 − 150 = 900, y = 70, with radius 140.
     * The showOnce key lets the library skip the tutorial once it has been shown.
     */
    private void setupTutorial() {
        Toolbar _toolbar = ((HomeActivity) requireActivity()).toolbar;
        new FancyShowCaseView.Builder(requireActivity())
                .title(getString(R.string.tutorial_text_weather_and_zodiac))
                .focusCircleAtPosition(_toolbar.getWidth() - _toolbar.getWidth() / 7, _toolbar.getHeight() / 2, 140)
                .showOnce("com.downloadertut5")
                .titleSize(20, TypedValue.COMPLEX_UNIT_SP)
                .titleGravity(Gravity.CENTER)
                .build()
                .show();
    }

    private void viewPagerPagingEnabled(boolean isEnabled) {
        // Both conditions must hold, so passing true only enables swiping on Fonet, Krik and
        // TripFoumi builds.
        viewPager.setPagingEnabled((App.isFonet() || App.isKrik() || App.isTripFoumi()) && isEnabled);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(TAG, "onPageScrolled: ");
    }

    @Override
    public void onPageSelected(int position) {
        // Hides the sub-tab row when the page has no sub-items. Otherwise it rebuilds the row, but
        // only when third-level tabs are enabled by the resource flag.
        Log.d(TAG, "onPageSelected: ");
        // The selected page is the top tab, as the tab layout is linked to the pager.
        if (!viewPagerAdapter.hasGotSubMenus(position)) {
            // Also restores the pager and hides fragment_container, undoing what an earlier
            // sub-tab selection set.
            subMenuTop.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);
        } else {
            if (getResources().getBoolean(R.bool.has_got_3rd_level_sub_categories_top)) {
                // enable third level sub tabs
                subMenuTop.setVisibility(View.VISIBLE);
                // Clears the tabs left over from the previous page. Adding the first new tab to
                // the empty layout selects it, which fires onTabSelected and at once swaps the
                // pager for that sub-item's page.
                subMenuTop.removeAllTabs();
                List<MenuItem> selectedSubmenu = viewPagerAdapter.getSubMenuItems(position);
                for (MenuItem menu : selectedSubmenu) {
                    subMenuTop.addTab(subMenuTop.newTab().setText(menu.title));
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(TAG, "onPageScrollStateChanged: ");
    }

    /**
     * Pager adapter that always shows one page and returns the same fragment instance for every
     * position. It is used for entries without right-side items and for the "more" list.
     */
    static class PagerAdapterWithOneItem extends FragmentStatePagerAdapter {

        Fragment fragment;

        public PagerAdapterWithOneItem(FragmentManager fm, Fragment frag) {
            super(fm);
            this.fragment = frag;
        }

        @Override
        public Fragment getItem(int position) {
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Inner, not static, because getPageTitle reads the outer menuItems array. Each page is one
     * right-side item of a bottom entry, and the sparse arrays are keyed by page position.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position of the bottom entry in menuItems, used only to look up page titles.
         */
        private final int menuItemIndex;
        final SparseArray<MenuItem[]> subMenuItems = new SparseArray<>();
        final SparseArray<Fragment> pageReferenceMap = new SparseArray<>();
        /**
         * Holds sub-item fragments for pages that have sub-items; positions without sub-items have
         * no key, which hasGotSubMenus reads as false.
         */
        private final SparseArray<MenuPageFragment[]> subMenuFragments = new SparseArray<>();

        /**
         * The fragments list must line up with the bottom entry's right-side items. Sub-items are
         * read from the selected language's topMenus in App settings at the same index, so that
         * array must have at least as many right-side items as there are fragments.
         */
        public PagerAdapter(FragmentManager fm, List<Fragment> fragments, int menuItemBottomIndex) {
            super(fm);

            // build a usable structure from top menu and submenu items

            for (int i = 0; i < fragments.size(); i++) {

                pageReferenceMap.put(i, fragments.get(i));
                MenuItem currentBottomMenuItem = App.INSTANCE.settings.getSelectedLanguage().topMenus[menuItemBottomIndex]; // current bottom menu
                if (currentBottomMenuItem.rightMenu == null || currentBottomMenuItem.rightMenu.length == 0) {
                    // The page itself is kept; only its sub-item entries are skipped.
                    continue;
                }

                // Example: if right item 1 has three sub-items, subMenuFragments and subMenuItems
                // each get an array of three at key 1, and hasGotSubMenus(1) becomes true.
                if (currentBottomMenuItem.rightMenu[i].subMenu != null && currentBottomMenuItem.rightMenu[i].subMenu.length > 0) {

                    MenuItem[] _subMenus = new MenuItem[currentBottomMenuItem.rightMenu[i].subMenu.length];
                    MenuPageFragment[] _fragments = new MenuPageFragment[currentBottomMenuItem.rightMenu[i].subMenu.length];

                    for (int j = 0; j < currentBottomMenuItem.rightMenu[i].subMenu.length; j++) {
                        _fragments[j] = MenuPageFragment.getInstance(currentBottomMenuItem.rightMenu[i].subMenu[j]);
                        _subMenus[j] = currentBottomMenuItem.rightMenu[i].subMenu[j];
                    }
                    subMenuFragments.put(i, _fragments);
                    subMenuItems.put(i, _subMenus);
                }
            }

            menuItemIndex = menuItemBottomIndex;
        }

        @Override
        public MenuPageFragment getItem(int position) {
            // Every position from 0 to count − 1 was filled in the constructor, so the fallback to
            // page 0 only runs for positions outside that range.
            if (pageReferenceMap.get(position) != null) {

                return (MenuPageFragment) pageReferenceMap.get(position);
            } else {
                return (MenuPageFragment) pageReferenceMap.get(0);
            }
        }

        @Override
        public int getCount() {
            return pageReferenceMap.size();
        }

        /**
         * Safe for any index; a missing key returns null, which counts as no sub-items.
         */
        public boolean hasGotSubMenus(int index) {
            return subMenuFragments.get(index) != null && subMenuFragments.get(index).length > 0;
        }

        /**
         * Call only when hasGotSubMenus(index) is true; otherwise get returns null and reading its
         * length throws. The initial capacity is only a size hint.
         */
        public List<MenuPageFragment> getSubMenuFragments(int index) {

            List<MenuPageFragment> _frags = new ArrayList<>(subMenuFragments.size());

            for (int i = 0; i < subMenuFragments.get(index).length; i++) {
                _frags.add(i, subMenuFragments.get(index)[i]);
            }

            return _frags;
        }

        /**
         * Has the same precondition as getSubMenuFragments. It returns a new list on each call, so
         * callers may change it without touching the adapter.
         */
        public List<MenuItem> getSubMenuItems(int index) {

            List<MenuItem> _items = new ArrayList<>(subMenuItems.size());

            for (int i = 0; i < subMenuItems.get(index).length; i++) {
                _items.add(i, subMenuItems.get(index)[i]);
            }

            return _items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the outer menuItems, while sub-items come from App settings, so the
            // two sources must agree on the order of right-side items.
            return menuItems[menuItemIndex].rightMenu[position].title;
        }

        /**
         * Inflates the custom tab layout and fills its text with the page title; setTabsLineColors
         * installs it on each tab.
         */
        View getTabView(Context context, int index) {
            View view = LayoutInflater.from(context).inflate(R.layout.tab_title, null);
            ((TextView) view.findViewById(R.id.tab_title_text)).setText(getPageTitle(index));
            return view;
        }
    }

    /**
     * Entry 2 is the starting entry when the floating home button is on, otherwise entry 0. For
     * example, with the button on and entry 2 holding three right items, three pages are built and
     * the top bar is shown. With none, the entry itself becomes the only page and the top bar is
     * hidden.
     */
    void setupTopWithFab() {
        int indexInBottomMenu = getResources().getBoolean(R.bool.has_fab_home_button) ? 2 : 0;
        List<Fragment> menuFragments = new ArrayList<>();
        for (int i = 0; i < menuItems[indexInBottomMenu].rightMenu.length; i++) {
            menuFragments.add(MenuPageFragment.getInstance(menuItems[indexInBottomMenu].rightMenu[i]));
        }
        if (menuFragments.size() > 0) {
            viewPagerAdapter = new PagerAdapter(getChildFragmentManager(), menuFragments, indexInBottomMenu);
            viewPager.setAdapter(viewPagerAdapter);
            topMenu.setVisibility(View.VISIBLE);
        } else {
            viewPagerAdapterWithOneItem = new PagerAdapterWithOneItem(getChildFragmentManager(), MenuPageFragment.getInstance(menuItems[indexInBottomMenu]));
            viewPager.setAdapter(viewPagerAdapterWithOneItem);
            topMenu.setVisibility(View.GONE);
        }
        // Runs for both adapters, so the tab layout is re-linked and the floating button re-tinted
        // whichever one was installed.
        setupTabs(indexInBottomMenu);
    }

    /**
     * Links the top tab layout to the pager so its tabs follow the adapter's pages, then tints the
     * floating button with the entry's color.
     */
    void setupTabs(int index) {
        if (tabLayoutTop != null) {
            tabLayoutTop.setupWithViewPager(viewPager);
            try {
                // Falls back to the resource color when there is no array, fewer than two entries,
                // or no color on the entry. Once length is at least 2, the first two checks are
                // always true.
                if ((menuItems != null)
                        && (menuItems.length != 0)
                        && (menuItems.length >= 2)
                        && (menuItems[index].color != null)) {
                    // parseColor accepts forms such as "#FF5722"; a malformed string throws
                    // IllegalArgumentException, which the catch below logs, and the button keeps
                    // its previous tint.
                    int iColor = Color.parseColor(menuItems[index].color);
                    fab.setBackgroundTintList(ColorStateList.valueOf(iColor));
                    fab.setBackgroundColor(iColor);
                } else {
                    fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_button_color)));
                    fab.setBackgroundColor(getResources().getColor(R.color.fab_button_color));
                }
            } catch (Exception e) {
                Log.d("TAG", "Exception while configure tab " + e.toString());
            }
            setTabsLineColors();
        }
    }

    /**
     * Adds one bottom item per entry and uses its position as the item id, so ids 0–4 match both
     * the menuItems indices and the cases in bottomNavigationItemSelected.
     */
    void setupBottom() {

        bottomNavigationView.setOnNavigationItemSelectedListener(this::bottomNavigationItemSelected);
        int i = 0;
        for (MenuItem menuItem : menuItems) {
            if (i < 5) {
                if (menuItem.icon != null) {
                    // The icon field is a drawable resource name resolved at runtime. Entries
                    // without one get the default home icon.
                    int id = requireActivity().getResources().getIdentifier(menuItem.icon, "drawable",
                            getActivity().getPackageName());
                    bottomNavigationView.getMenu().add(0, i, 0, menuItem.title).setIcon(id);
                } else {
                    bottomNavigationView.getMenu().add(0, i, 0, menuItem.title).setIcon(R.drawable.ic_home);
                }
                if (getResources().getBoolean(R.bool.has_fab_home_button) && i == 2) {
                    boolean hasTitle = App.isBoom93();
                    // The slot under the floating button gets an empty label, except on Boom93
                    // builds, which keep the entry title.
                    bottomNavigationView.getMenu().getItem(2).setTitle(hasTitle ? menuItem.title : "");
                }

                // The listener is set again on each pass, and only the last assignment remains.
                // All of them are the same, and they read menuItems and the adapters when clicked.
                fab.setOnClickListener(view -> {

                    // On Boom93 the button only toggles playback. The icon is set from the state
                    // before the toggle, so playing shows play and paused shows pause, and the
                    // menu is left unchanged.
                    if (App.isBoom93()) {
                        if (((HomeActivity) getActivity()).getIsPlaying())
                            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
                        else
                            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_icon));

                        ((HomeActivity) getActivity()).startStopPlaying();
                        return;
                    }

                    if (App.isDan()) {
                        ((HomeActivity) requireActivity()).showDanIcons();
                        if (isWeatherShown)
                            hideWeather();
                        if (isZodiacShown)
                            hideZodiac();
                    }
                    // Steps back in the current page's history before the adapter holding it is
                    // replaced.
                    backIfCan();
                    List<Fragment> menuFragments = new ArrayList<>();
                    // Rebuilds entry 2's pages the same way setupTopWithFab does when the floating
                    // home button is on.
                    for (int y = 0; y < menuItems[2].rightMenu.length; y++) {
                        menuFragments.add(MenuPageFragment.getInstance(menuItems[2].rightMenu[y]));
                    }
                    if (menuFragments.size() > 0) {
                        viewPagerAdapter = new PagerAdapter(getChildFragmentManager(), menuFragments, 2);
                        viewPager.setAdapter(viewPagerAdapter);
                        topMenu.setVisibility(View.VISIBLE);
                        setupTabs(2);
                    } else {
                        viewPagerAdapterWithOneItem = new PagerAdapterWithOneItem(getChildFragmentManager(), MenuPageFragment.getInstance(menuItems[2]));
                        viewPager.setAdapter(viewPagerAdapterWithOneItem);
                        topMenu.setVisibility(View.GONE);
                    }
                    // Uses page 2 of the tabbed adapter, or the single page.
                    currentFrag = menuFragments.size() > 0 ? viewPagerAdapter.getItem(2) : (MenuPageFragment) viewPagerAdapterWithOneItem.getItem(0);
                    // Keeps the slot under the floating button unchecked after each tap.
                    bottomNavigationView.getMenu().getItem(2).setCheckable(false).setChecked(false);
                });
            }
            i++;
        }

        if (hasMore) {
            // By now i equals menuItems.length, which is 4 after the split, so the "more" slot
            // gets id 4. That is the id choseBottomMenuItem checks.
            bottomNavigationView.getMenu().add(0, i, 0, requireContext().getString(R.string.more)).setIcon(getContext().getResources().getDrawable(R.drawable.ic_more));
        }

        if(App.isHKS() || App.isCorkCity())
            bottomNavigationView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_UNLABELED);
    }

    /**
     * Replaces the pager's adapter with one built for the chosen entry: the "more" list for id 4
     * when items were split, a single page when the entry has no right items, or one page per
     * right item.
     */
    private void choseBottomMenuItem(int indexInBottomMenu) {
        if (indexInBottomMenu == 4 && hasMore) {
            topMenu.setVisibility(View.GONE);
            MoreFragment moreFragment = MoreFragment.getInstance(menuItemsMore);
            viewPagerAdapterWithOneItem = new PagerAdapterWithOneItem(getChildFragmentManager(), moreFragment);
            viewPager.setAdapter(viewPagerAdapterWithOneItem);
        } else {
            if (menuItems[indexInBottomMenu].rightMenu.length == 0) {
                topMenu.setVisibility(View.GONE);
                MenuPageFragment menuPageFragment = MenuPageFragment.getInstance(menuItems[indexInBottomMenu]);
                viewPagerAdapterWithOneItem = new PagerAdapterWithOneItem(getChildFragmentManager(), menuPageFragment);
                viewPager.setAdapter(viewPagerAdapterWithOneItem);
            } else {
                List<Fragment> menuFragments = new ArrayList<>();
                for (int y = 0; y < menuItems[indexInBottomMenu].rightMenu.length; y++) {
                    menuFragments.add(MenuPageFragment.getInstance(menuItems[indexInBottomMenu].rightMenu[y]));
                }
                viewPagerAdapter = new PagerAdapter(getChildFragmentManager(), menuFragments, indexInBottomMenu);
                viewPager.setAdapter(viewPagerAdapter);
                topMenu.setVisibility(View.VISIBLE);
                // Passes 0 rather than indexInBottomMenu, so the button color and tab line color
                // come from entry 0 whichever entry was chosen.
                setupTabs(0);
            }
        }
    }

    /**
     * Only shows the web view. The pager is hidden later by onPageFinished in the WebViewClient
     * from initElements.
     */
    private void loadUrlIntoWebView(String url) {
        rightIconsWebView.setVisibility(View.VISIBLE);
        rightIconsWebView.loadUrl(url);
    }

    public void showZodiac() {
        loadUrlIntoWebView(getResources().getString(R.string.zodiac_url));
        isZodiacShown = true;
        isWeatherShown = false;
    }

    public void hideZodiac() {
        rightIconsWebView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        isZodiacShown = false;
        isWeatherShown = false;
    }

    public void showWeather() {
        // Shows the spinner before loading begins; onPageStarted shows it again, and
        // onPageFinished hides it.
        progressBar.setVisibility(View.VISIBLE);
        loadUrlIntoWebView(getResources().getString(R.string.weather_url));
        isWeatherShown = true;
        isZodiacShown = false;
    }

    public void hideWeather() {
        // Undoes both overlay effects: the web view is hidden, and the pager that onPageFinished
        // hid is shown again.
        rightIconsWebView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        isWeatherShown = false;
        isZodiacShown = false;
    }

    /**
     * Always returns false, so the bar never marks the item itself. Each case checks its own slot
     * with setChecked, and case 2 with the floating home button leaves the check state unchanged.
     */
    boolean bottomNavigationItemSelected(@NonNull android.view.MenuItem item) {


        final int menuIndex = item.getItemId();

        if(App.isTripFoumi()){

            ((HomeActivity)requireActivity()).updateThemeByMenuId(menuIndex);

            // On TripFoumi, id 1 selects the celebrities color, id 2 the sport color, and any
            // other id the default. The result tints the bottom bar and, from API 21, the status
            // bar.
            int colorId = R.color.bottom_nav_color;
            if(menuIndex == 1) colorId = R.color.toolbar_tripfoumi_celebrities;
            if(menuIndex == 2) colorId = R.color.toolbar_tripfoumi_sport;

            bottomAppBar.setBackgroundTint(ContextCompat.getColorStateList(getContext(),colorId));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                window.setStatusBarColor(ContextCompat.getColor(getActivity(),colorId));
            }
        }

        // When the pager's current page number equals the tapped id, the current page's web view
        // is scrolled to the top. The check needs currentFrag to be set, which only the
        // floating-button click does.
        if (viewPager.getCurrentItem() == menuIndex) {
            if (currentFrag != null) {
                if(currentFrag.onWebView.getValue() != null)
                    currentFrag.onWebView.getValue().scrollTo(0, 0);
            }
        }

        switch (menuIndex) {
            case 0:
                backIfCan();
                choseBottomMenuItem(menuIndex);
                if (App.isDan())
                    ((HomeActivity)requireActivity()).showDanIcons();
                bottomNavigationView.getMenu().getItem(0).setCheckable(true);
                bottomNavigationView.getMenu().getItem(0).setChecked(true);
                break;
            case 1:
                backIfCan();
                choseBottomMenuItem(menuIndex);
                if (App.isDan())
                    ((HomeActivity)requireActivity()).showDanIcons();
                bottomNavigationView.getMenu().getItem(1).setChecked(true);
                break;
            case 2:
                if (getResources().getBoolean(R.bool.has_fab_home_button)) {
                    // With the floating home button, slot 2 is handled by the button's click
                    // listener, so tapping the slot directly changes nothing.
                    return false;
                } else {
                    backIfCan();
                    choseBottomMenuItem(menuIndex);
                    bottomNavigationView.getMenu().getItem(2).setChecked(true);
                }
                break;
            case 3:
                backIfCan();
                choseBottomMenuItem(menuIndex);
                if (App.isDan())
                    ((HomeActivity) requireActivity()).showDanIcons();
                bottomNavigationView.getMenu().getItem(3).setChecked(true);
                break;
            case 4:
                backIfCan();
                choseBottomMenuItem(menuIndex);
                if (App.isDan())
                    ((HomeActivity) requireActivity()).showDanIcons();
                bottomNavigationView.getMenu().getItem(4).setChecked(true);
                break;
            default:
                break;
        }
        // On Dan builds any open weather or zodiac overlay is closed after a bottom tap, so the
        // rebuilt pager is visible.
        if (App.isDan()) {
            if (isWeatherShown)
                hideWeather();
            if (isZodiacShown)
                hideZodiac();
        }

        return false;
    }

    /**
     * Does nothing until currentFrag is set, and that only happens after a floating-button click.
     */
    private void backIfCan() {
        if (currentFrag != null && currentFrag.canGoback())
            currentFrag.getBack();
    }

    private void setTabIndicatorColor(int index) {

        try {
            // Uses the first right item's line color; an entry without right items throws here,
            // and the catch below logs it.
            String line_color = menuItems[index].rightMenu[0].line_color;
            // An empty or missing color leaves the indicator at its current color.
            if ((tabLayoutTop != null) && !TextUtils.isEmpty(line_color))
                tabLayoutTop.setSelectedTabIndicatorColor(Color.parseColor(line_color));
        } catch (Exception e) {
            Log.e("TAG", "Exception setTabIndicatorColor " + e.toString());
        }
    }

    /**
     * Colors the tab indicator, then puts the custom title view on each tab that has none yet.
     */
    private void setTabsLineColors() {
        if (tabLayoutTop == null)
            return;

        try {
            setTabIndicatorColor(0);

            for (int i = 0; i < tabLayoutTop.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayoutTop.getTabAt(i);
                //do not assign title if tab was already created
                if ((tab != null) && (tab.getTag() == null)) {
                    // Always uses the tabbed adapter for titles, even when the single-page adapter
                    // is installed. Any exception ends the loop and is logged.
                    View customView = viewPagerAdapter.getTabView(getContext(), i);
                    tab.setCustomView(customView);
                    // The tag marks a tab as already customised, so running again over the same
                    // tabs skips it.
                    tab.setTag(i); // -> mark so we don't reset
                }
            }
        } catch (Exception e) {
            Log.e("MenuPagesFragment", e.toString());
        }
    }


    /**
     * Inner class, so it can reach the fragment's fab and activity directly. "pause" and
     * phone-state changes show the play icon, "play" re-attaches the activity's audio listener and
     * shows the pause icon, and "stop" stops the stream service.
     */
    public class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            try {


                // Broadcasts without an action are ignored, and so is the connectivity action,
                // which matches no branch below.
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                if (intent.getAction().equals("pause")) {
                    fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
                } else if (intent.getAction().equals("play")) {
                    ((HomeActivity) getActivity()).setupAudioListener();
                    fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_icon));

                } else if (intent.getAction().equals("stop")) {
                    getActivity().stopService(new Intent(getActivity(), MyStreamService.class));
                } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
                }

            } catch (Exception e) {
                // Failures are logged, including ones thrown when a broadcast arrives while the
                // fragment is detached from its activity.
                Log.e("TAG", "Exception at receive " + e.toString());
            }
        }
    }

    /**
     * Public so outside code can set the floating button's icon from the activity's current
     * playback state; pause while playing, play otherwise.
     */
    public void setupFabButton() {
        if (((HomeActivity) getActivity()).getIsPlaying())
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_icon));
        else
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
    }

}
