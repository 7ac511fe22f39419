/*
 * Shows menu pages in a ViewPager2 that is driven by a BottomNavigationView, one navigation entry
 * per page, with an optional trailing "more" entry. onCreate reads the items and, when there are
 * too many for the bar (or always in the map app), splits them into pages and overflow.
 * setupBottom then picks one of two adapters and fills the navigation menu with item ids equal to
 * page positions. Selection runs both ways: a tap sets the pager's current item, and the pager
 * callback checks the matching entry, updates the right-menu action and records currentFrag. The
 * adapters keep the fragments they create in SparseArrays so that positions map back to fragments.
 */
package io.valralor.android.controllers.menu;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.MoreFragment;
import io.valralor.android.controllers.saved.SavedArticlesFragment;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.request.model.MenuType;
import io.valralor.android.ui.MWWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuPagesWithBottomFragment extends BaseFragment
        implements BottomNavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MenuPagesWithBottomFra";

    /**
     * Stores the pages under the "menus" key, which onCreate reads back.
     */
    public static MenuPagesWithBottomFragment getInstance(MenuItem[] menuPages) {
        MenuPagesWithBottomFragment frag = new MenuPagesWithBottomFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("menus", menuPages);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * After onCreate this holds only the pages shown directly. After a split it holds
     * maxItemsCount - 1 entries.
     */
    private MenuItem[] menuItems;
    /**
     * Overflow items passed to the more page. It stays null when there is no split, including the
     * map-app case where hasMore is set without a split.
     */
    private MenuItem[] menuItemsMore;
    private ViewPager2 viewPager;
    private BottomNavigationView bottomNavigation;
    private android.view.MenuItem rightMenuItem;
    private PagerAdapter viewPagerAdapter;
    private PagerAdapterWithMore pagerAdapterWithMore;

    public MenuPageFragment currentFrag;
    /**
     * Chooses PagerAdapterWithMore, the selection handler for it and the extra navigation entry.
     */
    private boolean hasMore = false;

    /**
     * Replaced in onCreate by the bottom_navigation_max_items_count resource.
     */
    private int maxItemsCount = 5;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxItemsCount = getResources().getInteger(R.integer.bottom_navigation_max_items_count);
        setHasOptionsMenu(true);
        Object menus = getArguments().getSerializable("menus");
        if (menus instanceof MenuItem[]) {
            menuItems = (MenuItem[]) menus;

            // With maximum 5 and 8 items, the first 4 stay as pages and items 4 to 7 go to the
            // more page. The more entry then takes the fifth slot. The map app always has that
            // entry, so it splits from maxItemsCount items on.
            if (menuItems.length > (App.isMapApp() ? maxItemsCount - 1 : maxItemsCount)) {
                hasMore = true;
                List<MenuItem> tempList = new ArrayList<>(Arrays.asList(menuItems).subList(0, maxItemsCount - 1));
                List<MenuItem> tempListMore = new ArrayList<>(Arrays.asList(menuItems).subList(maxItemsCount - 1, menuItems.length));
                menuItemsMore = tempListMore.toArray(new MenuItem[0]);
                menuItems = tempList.toArray(new MenuItem[0]);
            }
            // the map app always shows the more item
            else if (App.isMapApp()) {
                hasMore = true;
            }
        } else if (menus instanceof Object[]) {
            // This branch never sets hasMore and never splits, so every item becomes its own page.
            ArrayList<MenuItem> menuItemsArr = new ArrayList<MenuItem>();
            for (Object obj : ((Object[]) menus)) {
                if (obj instanceof MenuItem)
                    menuItemsArr.add((MenuItem) obj);
            }
            menuItems = menuItemsArr.toArray(new MenuItem[0]);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_pages_with_bottom, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.page_container);
        // Keeps up to two pages on each side of the current one created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Routes to the handler for the active adapter. Only one of viewPagerAdapter and
                // pagerAdapterWithMore is set, depending on hasMore.
                if (hasMore) {
                    hasBottomMorePageSelected(position);
                } else {
                    hasBottomPageSelected(position);
                }

                // Runs after the selection handlers so it observes the fragment they just set.
                // currentFrag is null until a content page has been selected.
                if (App.canSwipeBetweenCategories() && currentFrag != null) {
                    currentFrag.onWebView.observe(MenuPagesWithBottomFragment.this, new Observer<MWWebView>() {
                        @Override
                        public void onChanged(MWWebView mwWebView) {
                            //might be null
                            if (mwWebView != null)
                                mwWebView.isScrolling.observe(MenuPagesWithBottomFragment.this, new Observer<Boolean>() {
                                    @Override
                                    public void onChanged(Boolean aBoolean) {
                                        viewPager.setUserInputEnabled(!aBoolean);
                                    }
                                });
                        }
                    });
                }
            }
        });
        // User swiping is off unless category swiping is allowed. Navigation taps still change
        // pages, because setCurrentItem is not blocked by this setting.
        viewPager.setUserInputEnabled(App.canSwipeBetweenCategories());

        bottomNavigation = view.findViewById(R.id.bottom_navigation);
        // Taken from the app settings; setupBottom forces unlabeled entries for two apps.
        bottomNavigation.setLabelVisibilityMode(App.INSTANCE.settings.options.show_labels_in_bottom ? BottomNavigationView.LABEL_VISIBILITY_LABELED : BottomNavigationView.LABEL_VISIBILITY_UNLABELED);

        setupBottom();
    }

    private void setupBottom() {
        if (hasMore) {
            // The adapter is chosen once here, to match hasMore as decided in onCreate.
            viewPager.setAdapter(pagerAdapterWithMore = new PagerAdapterWithMore(this));
        } else {
            viewPager.setAdapter(viewPagerAdapter = new PagerAdapter(this));
        }
        this.bottomNavigation.setOnNavigationItemSelectedListener(this);
        {
            int i = 0;
            // Each item's menu id is its page position, so onNavigationItemSelected can pass
            // item.getItemId() straight to setCurrentItem. After a split, menuItems has
            // maxItemsCount - 1 entries and every one passes the i <= maxItemsCount check. For
            // example, with a maximum of 5 and 8 items the pages get ids 0 to 3 and the more entry
            // gets id 4.
            for (MenuItem menuPage : menuItems) {
                if (i <= maxItemsCount) {
                    if (menuPage.icon != null) {
                        // Looks up the drawable by its name at runtime; getIdentifier returns 0
                        // when no drawable has that name.
                        int icon = getActivity().getResources().getIdentifier(menuPage.icon, "drawable", getActivity().getPackageName());
                        bottomNavigation
                                .getMenu()
                                .add(0, i, 0, menuPage.title)
                                .setIcon(icon);
                    } else {
                        bottomNavigation
                                .getMenu()
                                .add(0, i, 0, menuPage.title)
                                .setIcon(R.drawable.ic_home);
                    }
                }
                i++;
            }
            // After the loop i equals menuItems.length, which is the last position in
            // PagerAdapterWithMore, so the more entry's id again matches its page.
            if (hasMore)
                bottomNavigation
                        .getMenu()
                        .add(0, i, 0, getContext().getString(getMoreTextResId()))
                        .setIcon(ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.ic_more
                        ));
        }
        if (App.isHKS() || App.isCorkCity())
            bottomNavigation.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_UNLABELED);
    }

    private int getMoreTextResId() {
        // The map app labels its extra entry with the theme string instead of more.
        return App.isMapApp() ? R.string.theme : R.string.more;
    }

    /**
     * Used when there is no more page. The entry at position is checked first, so the bar follows
     * swipes as well as taps. If the fragment is not created yet, the method returns early and
     * leaves the right menu and currentFrag as they were.
     */
    private void hasBottomPageSelected(int position) {
        bottomNavigation.getMenu().getItem(position).setChecked(true);
        if (viewPagerAdapter.getFragment(position) == null)
            return;

        MenuItem[] subMenus = menuItems[position].rightMenu;
        if (rightMenuItem != null) {
            rightMenuItem.setVisible((subMenus != null && subMenus.length > 0));
            if (getActivity() != null)
                ((HomeActivity) getActivity()).getDrawerLayout().showRightMenu(subMenus);
        }
        MenuPageFragment fragment = viewPagerAdapter.getFragment(position);
        if (fragment != null)
            setCurrentFrag(fragment);
    }

    /**
     * Used when there is a more page. After a split, position maxItemsCount - 1 is the more slot,
     * and any position past menuItems hides the right menu. Example for the map app with 3 items
     * and a maximum of 5: the more page is at position 3, which differs from 4, and 3 > 3 fails,
     * so the right menu is hidden. Unlike the other handler, this one updates the drawer only when
     * the page has sub-menus.
     */
    private void hasBottomMorePageSelected(int position) {
        if (rightMenuItem != null) {
            if (position != maxItemsCount - 1) {
                if (menuItems.length > 0 && menuItems.length > position) {
                    MenuItem[] subMenus = menuItems[position].rightMenu;
                    if (subMenus != null && subMenus.length > 0) {
                        rightMenuItem.setVisible(true);
                        if (getActivity() != null)
                            ((HomeActivity) getActivity()).getDrawerLayout().showRightMenu(subMenus);
                    } else {
                        rightMenuItem.setVisible(false);
                    }
                } else
                    rightMenuItem.setVisible(false);
            } else {
                rightMenuItem.setVisible(false);
            }
        }
        bottomNavigation.getMenu().getItem(position).setChecked(true);
        // May be a MoreFragment or a SavedArticlesFragment. Only a MenuPageFragment becomes
        // currentFrag, so while those pages show, currentFrag keeps the previous page.
        Fragment fragment = pagerAdapterWithMore.getFragment(position);
        if (fragment instanceof MenuPageFragment) {
            setCurrentFrag(fragment);
        }
    }

    /**
     * Casts, so callers must pass a MenuPageFragment. The page is told it was selected, and if
     * category swiping is allowed, pager input is turned off while its web view reports scrolling.
     */
    private void setCurrentFrag(Fragment fragment) {
        currentFrag = (MenuPageFragment) fragment;

        currentFrag.onSelected();
        if (App.canSwipeBetweenCategories()) {
            currentFrag.onWebView.observe(MenuPagesWithBottomFragment.this, new Observer<MWWebView>() {
                @Override
                public void onChanged(MWWebView mwWebView) {
                    //might be null
                    if (mwWebView != null)
                        mwWebView.isScrolling.observe(MenuPagesWithBottomFragment.this, new Observer<Boolean>() {
                            @Override
                            public void onChanged(Boolean aBoolean) {
                                viewPager.setUserInputEnabled(!aBoolean);
                            }
                        });
                }
            });
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull android.view.MenuItem item) {

        // Ids are page positions, and every id added in setupBottom, including the more entry,
        // passes the check below.
        int pagePosition = item.getItemId();
        if (pagePosition <= maxItemsCount) {

            // Tapping the entry that is already shown scrolls its web view back to the top.
            if (viewPager.getCurrentItem() == pagePosition && currentFrag != null && currentFrag.onWebView.getValue() != null) {
                currentFrag.onWebView.getValue().scrollTo(0, 0);
            }
            // Runs on currentFrag, which is the page being left, or the same page when its entry
            // is tapped again.
            backIfCan();
            viewPager.setCurrentItem(pagePosition);
        }
        // Returning true lets the tapped entry show as selected.
        return true;
    }

    /**
     * Asks the current page to go back one step if it can; it does nothing before any content page
     * has been selected.
     */
    private void backIfCan() {
        if (currentFrag == null)
            return;

        if (currentFrag.canGoback()) {
            currentFrag.getBack();
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getActivity() instanceof HomeActivity) {
            // Captured only under HomeActivity, because both selection handlers cast the activity
            // to HomeActivity when they update the drawer.
            rightMenuItem = menu.findItem(R.id.action_right_menu);
        }
    }

    /**
     * The last position is always the more page. Earlier positions are menu pages, or a
     * saved-articles page for the map app's my_content items.
     */
    class PagerAdapterWithMore extends FragmentStateAdapter {
        private final SparseArray<Fragment> pageReferenceMap = new SparseArray<>();

        public PagerAdapterWithMore(@NonNull Fragment fragment) {
            super(fragment);
        }

        Fragment getFragment(int position) {
            return pageReferenceMap.get(position);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Checked first so the last slot is always the more page, even where its position
            // would also pass the next check, as with 3 map-app items and a maximum of 5.
            if (position == getItemCount() - 1) {
                MoreFragment fragment = (MoreFragment) getFragment(position);
                if (fragment == null) {
                    fragment = MoreFragment.getInstance(menuItemsMore);
                }
                pageReferenceMap.put(position, fragment);
                return fragment;
            }

            // In both more cases menuItems has at most maxItemsCount - 1 entries, so every
            // position before the last one passes this check.
            if (position <= maxItemsCount - 1 && menuItems.length > 0) {
                MenuItem menuItem = menuItems[position];
                Fragment fragment;
                if (App.isMapApp() && menuItem.type == MenuType.my_content) {
                    fragment = getFragment(position);
                    if (fragment == null) {
                        fragment = new SavedArticlesFragment();
                    }
                } else {
                    MenuPageFragment menuPageFragment = (MenuPageFragment) getFragment(position);
                    if (menuPageFragment == null) {
                        menuPageFragment = MenuPageFragment.getInstance(menuItem);
                    }
                    fragment = menuPageFragment;
                }
                // Stored so hasBottomMorePageSelected can map the position back to this fragment.
                pageReferenceMap.put(position, fragment);
                return fragment;
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // The extra slot is the more page.
            return menuItems.length + 1;
        }
    }

    /**
     * Used when there is no more page. It creates one MenuPageFragment per item and keeps it in
     * pageReferenceMap for hasBottomPageSelected.
     */
    class PagerAdapter extends FragmentStateAdapter {
        private SparseArray<MenuPageFragment> pageReferenceMap = new SparseArray<>();

        public PagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        private MenuPageFragment getFragment(int position) {
            return pageReferenceMap.get(position);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            MenuPageFragment fragment = getFragment(position);
            if (fragment == null) {
                fragment = MenuPageFragment.getInstance(menuItems[position]);
                this.pageReferenceMap.put(position, fragment);
            }

            // Set on every createFragment call. When a page asks for a menu id, the pager switches
            // to the first item with that id after a 10 ms post, and it does nothing if no item
            // matches.
            fragment.setOnMenuPageSelectedListener(new MenuPageFragment.OnMenuPageSelectedListener() {
                @Override
                public void onMenuPageSelectedListener(int menuId) {
                    for (int i = 0; i < menuItems.length; i++) {
                        if (menuItems[i].id == menuId) {
                            int finalI = i;
                            viewPager.postDelayed(() -> viewPager.setCurrentItem(finalI), 10);
                            break;
                        }
                    }
                }
            });
            return fragment;
        }

        @Override
        public int getItemCount() {
            return menuItems.length;
        }
    }

}
