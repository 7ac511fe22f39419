/*
 * Shows a list of menu items as swipeable pages in a ViewPager, one MenuPageFragment per item,
 * created on demand by the inner adapter from the array passed in the arguments. onCreate reads
 * that array. onViewCreated wires the pager and adapter, then setupTop either binds a TabLayout to
 * the pager (custom tab views, indicator colors, a one-time tutorial) or hides the tab container.
 * Page changes go through onPageSelected, which updates the right-menu action and drawer, notifies
 * the selected page and recolors the tabs. The adapter keeps live pages in a SparseArray so the
 * other methods can reach a page by its position.
 */
package io.valralor.android.controllers.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.ui.CustomViewPager;
import io.valralor.android.ui.MWWebView;

import java.util.ArrayList;
import java.util.Objects;

import me.toptas.fancyshowcase.FancyShowCaseView;

public class MenuPagesFragment extends BaseFragment
        implements ViewPager.OnPageChangeListener
{

    /**
     * Stores the items under the "menus" key, which onCreate reads back, so the two keys must
     * match.
     */
    public static MenuPagesFragment getInstance(MenuItem[] items) {
        MenuPagesFragment frag = new MenuPagesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("menus", items);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * One page per entry; the adapter reads it for the page count, the titles and the page
     * fragments.
     */
    MenuItem[] menuItems;
    /**
     * Last selected position; onPageScrollStateChanged uses it to pick the background image.
     */
    private int currentPagePosition = 0;

    CustomViewPager viewPager;
    /**
     * Captured in onPrepareOptionsMenu and null until then, so before the menu is prepared
     * onPageSelected skips the right-menu update.
     */
    private android.view.MenuItem rightMenuItem;
    private ViewGroup tabLayout;

    private PagerAdapter viewPagerAdapter;
    /**
     * Page last reported as selected; backIfCan acts on it.
     */
    public MenuPageFragment fragmentToSelect;
    private ImageView bgImageView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onPrepareOptionsMenu is not called and rightMenuItem is never captured.
        setHasOptionsMenu(true);
        Object menus = getArguments().getSerializable("menus");
        // The stored value may come back as a plain Object[]. In that case only the MenuItem
        // elements are kept, so [item, null, item] becomes a two-entry array.
        if (menus instanceof MenuItem[])
            menuItems = (MenuItem[]) menus;
        else if (menus instanceof Object[]) {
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
        return inflater.inflate(R.layout.home_pages_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bgImageView = view.findViewById(R.id.iv_bg_img);
        viewPager = view.findViewById(R.id.page_container);
        viewPager.addOnPageChangeListener(this);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        viewPagerAdapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);

        tabLayout = view.findViewById(R.id.tabs);

        // Runs after setAdapter because setupWithViewPager builds its tabs from the adapter's
        // count and titles.
        setupTop();
    }

    /**
     * Tabs are used when the host is HomeActivity, or MenuActivity in the Dan or map app.
     * Otherwise the tab container is hidden and the pages are reached only by swiping.
     */
    private void setupTop() {
        //only for tab style
        if ((getActivity() instanceof HomeActivity)
                || (getActivity() instanceof MenuActivity && (App.isDan() || App.isMapApp()))
        ) {
            if (tabLayout instanceof TabLayout) {
                ((TabLayout) tabLayout).setupWithViewPager(viewPager);
                setTabsLineColors();
                if (getResources().getBoolean(R.bool.show_tutorials)) {
                    setupTutorial();
                }
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Colors the indicator for the first item, then replaces each tab's default view with the
     * tab_title layout. Tag 1 marks a tab that is already customized, so repeated calls do not
     * inflate it again. Any exception, such as Color.parseColor rejecting a malformed color
     * string, is logged instead of thrown.
     */
    private void setTabsLineColors() {
        if (tabLayout == null)
            return;
        try {
            // Uses position 0 because the first page is the one selected at setup; onPageSelected
            // recolors the tabs for later selections.
            setTabIndicatorColor(0);

            for (int i = 0; i < ((TabLayout) tabLayout).getTabCount(); i++) {
                TabLayout.Tab tab = ((TabLayout) this.tabLayout).getTabAt(i);
                if (tab != null && (tab.getTag() == null)) {
                    tab.setCustomView(
                            viewPagerAdapter.getTabView(
                                    getContext(),
                                    i
                            )
                    );
                    tab.setTag(1);
                }
            }
        } catch (Exception ex) {
            Log.e("MenuPagesFragment", ex.toString());
        }
    }

    private void setupTutorial() {
        // Takes the tab strip as the TabLayout's first child and focuses on that strip's second
        // child, which is the second tab. With a single tab, getChildAt(1) returns null and no
        // tutorial is shown.
        View tabIndicator = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        if (tabIndicator != null) {
            new FancyShowCaseView.Builder(getActivity())
                    .focusOn(tabIndicator)
                    .showOnce("com.downloadertut1")
                    .customView(R.layout.tuto_sample, view -> {
                        ((TextView) getActivity().findViewById(R.id.textTutorial)).setText(R.string.swipe);
                    })
                    .title("Focus on View")
                    .build()
                    .show();
        }
    }

    /**
     * Reads the colors of the page at position; a non-empty line_color sets the indicator. In the
     * Tocka app a non-empty color also recolors HomeActivity's toolbar and highlights the selected
     * tab. Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    private void setTabIndicatorColor(int position) {
        if (tabLayout instanceof TabLayout) {
            String line_color = menuItems[position].line_color;
            if (!TextUtils.isEmpty(line_color))
                ((TabLayout) tabLayout).setSelectedTabIndicatorColor(Color.parseColor(line_color));


            String color = menuItems[position].color;
            // set toolbar color and selected tab background color
            if (App.isTocka() && !TextUtils.isEmpty(color)) {
                if (getActivity() instanceof HomeActivity)
                    ((HomeActivity) getActivity()).updateToolbarColor(color);

                // All tabs are reset to tabColor first so that the previously selected tab loses
                // its highlight before the new tab is painted.
                for (final View view : tabLayout.getTouchables()) {
                    view.setBackgroundColor(getResources().getColor(R.color.tabColor));
                }
                TabLayout.Tab selectedTab = (((TabLayout) tabLayout).getTabAt(position));
                Objects.requireNonNull(selectedTab).view.setBackgroundColor(Color.parseColor(color));
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Stored before the early return, so the background chosen in onPageScrollStateChanged
        // follows the selection even when the page fragment does not exist yet.
        currentPagePosition = position;
        // When the page fragment is not created yet, nothing else is updated, including the tab
        // colors.
        if (viewPagerAdapter.getFragment(currentPagePosition) == null)
            return;
        if (menuItems != null && menuItems[position] != null) {
            MenuItem[] subMenus = menuItems[position].rightMenu;
            if (rightMenuItem != null) {
                rightMenuItem.setVisible((subMenus != null && subMenus.length > 0));
                // rightMenuItem is assigned only when the host is HomeActivity, and the cast below
                // relies on that.
                if (getActivity() != null)
                    ((HomeActivity) getActivity()).getDrawerLayout().showRightMenu(subMenus);
            }
        }


        // The page is notified first; then, if category swiping is allowed, paging is turned off
        // while the page's web view reports scrolling and turned back on when it stops. Each
        // selection adds a fresh pair of observers, owned by this fragment.
        fragmentToSelect = viewPagerAdapter.getFragment(position);
        if (fragmentToSelect != null) {
            fragmentToSelect.onSelected();
            if (App.canSwipeBetweenCategories()) {
                fragmentToSelect.onWebView.observe(MenuPagesFragment.this, new Observer<MWWebView>() {
                    @Override
                    public void onChanged(MWWebView mwWebView) {
                        //might be null
                        if (mwWebView != null)
                            mwWebView.isScrolling.observe(MenuPagesFragment.this, new Observer<Boolean>() {
                                @Override
                                public void onChanged(Boolean aBoolean) {
                                    viewPager.setPagingEnabled(!aBoolean);
                                }
                            });
                    }
                });
            }
        }
        setTabIndicatorColor(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the Krik app shows page backgrounds. Any scroll-state change picks one from the
        // last selected position: positions 0 and 6 share img_1, positions 1 to 5 map to img_2
        // through img_6, and any other position keeps the current image.
        if (App.isKrik()) {
            bgImageView.setVisibility(View.VISIBLE);
            switch (currentPagePosition) {
                case 0:
                case 6:
                    bgImageView.setImageResource(R.drawable.img_1);
                    break;
                case 1:
                    bgImageView.setImageResource(R.drawable.img_2);
                    break;
                case 2:
                    bgImageView.setImageResource(R.drawable.img_3);
                    break;
                case 3:
                    bgImageView.setImageResource(R.drawable.img_4);
                    break;
                case 4:
                    bgImageView.setImageResource(R.drawable.img_5);
                    break;
                case 5:
                    bgImageView.setImageResource(R.drawable.img_6);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getActivity() instanceof HomeActivity) {
            // Captured only under HomeActivity, because onPageSelected casts the activity to
            // HomeActivity when it updates the drawer.
            rightMenuItem = menu.findItem(R.id.action_right_menu);
        }
    }

    /**
     * Asks the selected page to go back one step if it can; it does nothing when no page has been
     * selected yet.
     */
    private void backIfCan() {
        if (fragmentToSelect == null)
            return;

        if (fragmentToSelect.canGoback()) {
            fragmentToSelect.getBack();
        }
    }


    /**
     * The base adapter creates pages when they are needed and destroys pages that go off-screen.
     * pageReferenceMap mirrors which pages are alive, so getFragment returns null for a page that
     * is destroyed or not yet created.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        private final SparseArray<MenuPageFragment> pageReferenceMap = new SparseArray<>();

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * Ensures that getItem makes the onPageSelected(0) call only once.
         */
        private boolean firstPageSelected = false;

        @NonNull
        @Override
        public Fragment getItem(int position) {
            MenuPageFragment fragment = getFragment(position);
            if (fragment == null) {
                fragment = MenuPageFragment.getInstance(menuItems[position]);
                pageReferenceMap.put(position, fragment);
            }
            // The listener is set on every getItem call, including for a reused fragment. When a
            // page asks for a menu id, the pager switches to the first item with that id, and it
            // does nothing if no item matches. Posting with a 10 ms delay runs the switch in a
            // later message-queue pass, outside the page's own callback.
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
            // The first page gets its selection handling when the adapter creates it. By then it
            // is already in pageReferenceMap, so getFragment(0) inside onPageSelected finds it.
            if (position == 0 && !firstPageSelected) {
                firstPageSelected = true;
                onPageSelected(0);
            }
            return fragment;
        }

        MenuPageFragment getFragment(int position){
            return pageReferenceMap.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map limited to live pages, so getFragment cannot hand out a destroyed
            // fragment.
            pageReferenceMap.remove(position);

        }

        @Override
        public int getCount() {
            return menuItems.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // The default result is POSITION_UNCHANGED, so notifyDataSetChanged keeps the existing
            // pages in place.
            return super.getItemPosition(object);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return menuItems[position].title;
        }

        View getTabView(Context context, int position) {
            // Inflated without a parent because the tab adopts it as its custom view; its text is
            // the same page title the tab would show by default.
            View customView = LayoutInflater.from(context).inflate(R.layout.tab_title, null);
            TextView title = customView.findViewById(R.id.tab_title_text);
            title.setText(getPageTitle(position));

            return customView;
        }
    }
}
