/*
 * Shows saved issues as a list of front pages and, when one is tapped, opens all its pages in a
 * swipeable pager with a side drawer of page thumbnails. loadItems reads the front pages from
 * DBSavedIssuesMainPages into allSaved and hands them to SavedAdapter. Tapping a cover stores the
 * issue title in selectedIndexTitle and runs showWholeIssue on a new thread. That thread loads
 * page IDs, image URLs and thumbnails from DBSavedIssues and ImageSaver, builds both adapters and
 * passes control to the UI thread through initWholeIssuesUI. Each page change goes through
 * showInfo, which updates the toolbar and drawer highlight and stores the last viewed page under
 * the issue title with Global.SaveInt.
 */
package io.valralor.android.controllers.saved;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.google.android.material.appbar.AppBarLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.base.EmptyViewHolder;
import io.valralor.android.controllers.saved.model.SavedIssue;
import io.valralor.android.controllers.saved.model.SavedIssueMainPage;
import io.valralor.android.utils.AudienceAnalytics;
import io.valralor.android.utils.DotMetricsAnalytics;
import io.valralor.android.utils.FirebaseAnalytics;
import io.valralor.android.utils.Global;
import io.valralor.android.utils.ImageSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SavedIssueMainPageFragment extends BaseFragment {


    private static final String TAG = "SavedIssuesFragment";

    /**
     * Front pages read from the database; loadItems replaces the whole list, and list positions
     * from SavedAdapter index straight into it.
     */
    private List<SavedIssueMainPage> allSaved = new ArrayList<>();

    DrawerLayout drawerLayout;
    RecyclerView listView;
    RecyclerView rightDrawer;
    View progressBar;
    private ViewPagerFragmentAdapter viewPagerFragmentAdapter;
    RightDropdownMenuAdapter rightDropdownMenuAdapter;
    ViewPager viewPager;
    View rootView;

    /**
     * Page index highlighted in the right drawer; showWholeIssue resets it to 0 and showInfo moves
     * it, and RightDropdownMenuAdapter compares each row against it while binding.
     */
    int selectedItemPosition;
    /**
     * Read by onPrepareOptionsMenu; change it only through showDropdownIcon or hideDropdownIcon so
     * the menu is rebuilt.
     */
    boolean showDropdownIcon = false;
    /**
     * onResume reloads the list only while this is true; loadItems clears it.
     */
    private boolean refreshList = false;
    /**
     * Page IDs of the open issue; its size is the page count shown in the toolbar title.
     */
    List<String> currentIssueIDs = new ArrayList<>();
    /**
     * First saved page record of the open issue; showInfo uses its issueTitle as the toolbar
     * subtitle.
     */
    SavedIssue currentIssue;
    final SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
    /**
     * Title of the tapped issue, also used as the preference key for its last viewed page: opening
     * issue "A" and swiping to its third page stores 2 under "A".
     */
    String selectedIndexTitle = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saved_issue_main_page_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // rootView must be set before initElements, which looks up the progress bar and drawers in
        // it; ViewPagerFragmentAdapter later reads its width and height.
        rootView = view;
        initElements();
        listView = view.findViewById(R.id.list);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        int margin = getResources().getDimensionPixelSize(R.dimen.activity_margin);
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The first row gets no top gap and every later row gets activity_margin, so space
                // appears only between rows.
                outRect.top = parent.getChildAdapterPosition(view) == 0 ? 0 : margin;
            }
        });
        listView.setHasFixedSize(true);

        // Needs listView from the lines above, since loadItems sets its adapter.
        loadItems();
    }

    /**
     * Runs for each pager page selection and once when the pager is set up, so the toolbar, drawer
     * and saved page index always follow the visible page.
     */
    void showInfo(int position) {

        // Fills currentIssue only while it is still null, treating position as an index into
        // allSaved; showWholeIssue normally sets it before this runs.
        if(currentIssue == null && position < allSaved.size()) {
            currentIssue = DBSavedIssues.getInstance(getActivity()).getFirst(allSaved.get(position).id);
        }

        HomeActivity homeActivity = (HomeActivity) getActivity();

        homeActivity.logo.setVisibility(View.GONE);
        // One-based page counter, e.g. position 2 of an issue with 12 page IDs shows "3/12".
        homeActivity.toolbar.setTitle((position + 1) + "/" + currentIssueIDs.size());
        int previousPosition = selectedItemPosition;
        selectedItemPosition = position;
        // Both the old and the new row are rebound, so the highlight moves instead of appearing on
        // two rows.
        rightDropdownMenuAdapter.notifyItemChanged(previousPosition);
        rightDropdownMenuAdapter.notifyItemChanged(position);
        ((LinearLayoutManager) rightDrawer.getLayoutManager()).scrollToPositionWithOffset(position, 0);

        if (currentIssue != null) {
            homeActivity.toolbar.setSubtitle(currentIssue.issueTitle);
        } else {
            // Falls back to the tapped issue's title when no first page record was found.
            homeActivity.toolbar.setSubtitle(selectedIndexTitle);
        }

        // The last viewed page is stored only while the list has issues; the key is the title, so
        // issues with the same title share one stored page.
        if(allSaved == null || allSaved.size() == 0) {
            //do nothing;
        } else {
            Log.e("TAG", "selectedIndexTitle " + selectedIndexTitle);
            Global.SaveInt(requireContext(), selectedIndexTitle, position);
        }
    }

    private void setDrawerLayoutMargins() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing the AppBarLayout scroll flags keeps the toolbar from scrolling away while pages
        // are shown.
        p.setScrollFlags(0);
        toolbar.setLayoutParams(p);
    }

    // Initialization of elements
    private void initElements() {

        // In podcast mode the progress bar and drawers stay null; showWholeIssue returns early in
        // that mode too.
        if (App.isPodcast()) {
            return;
        }

        progressBar = rootView.findViewById(R.id.saved_issues_progress_bar);
        drawerLayout = rootView.findViewById(R.id.saved_issues_drawer);

        // Defining drawer
        rightDrawer = rootView.findViewById(R.id.saved_issues_right_drawer);
        rightDrawer.addItemDecoration(new DividerItemDecoration(FacebookSdk.getApplicationContext(), DividerItemDecoration.VERTICAL));
        rightDrawer.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    // Delete issues and images

    void deleteIssues(int position) {
        // Called on a background thread from the delete button; id and title are read first
        // because the rows and files are removed by id and the saved page key uses the title.
        String id = allSaved.get(position).id;
        String title = allSaved.get(position).title;
        DBSavedIssues.getInstance(getContext()).deleteByIssueID(id);
        DBSavedIssuesMainPages.getInstance(getContext()).deleteByID(id);

        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), File.separator + ".issuearchive" + File.separator + id);

        // Deleting a directory only succeeds once it is empty, so the attempt after each removed
        // file takes the folder away only after its last file is gone.
        if (storageDir.exists()) {
            File[] children = storageDir.listFiles();
            for (File child : children) {
                if(child.delete()) {
                    storageDir.delete();
                }
            }
        }


        // View and toast work must run on the UI thread, and only while the fragment is still
        // attached to a HomeActivity.
        if (getActivity() instanceof HomeActivity) {
            requireActivity().runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                loadItems();
                Toast.makeText(getContext(), getResources().getString(R.string.issue_successfully_deleted), Toast.LENGTH_SHORT).show();
                // Writes -1 under the title, which initViewPager reads as no stored page, so a
                // re-saved issue with that title opens at page 0.
                Global.SaveInt(requireContext(), title, - 1);
            });
        }
    }

    /**
     * Runs on a background thread started by SavedAdapter; it only reads data and builds adapters,
     * and leaves all view changes to initWholeIssuesUI on the UI thread.
     */
    void showWholeIssue(int position) {

        if (App.isPodcast()) {
            return;
        }

        SavedIssueMainPage item = allSaved.get(position);
        currentIssueIDs = DBSavedIssues.getInstance(getActivity()).getAllIssueIDs(item.id);
        currentIssue = DBSavedIssues.getInstance(getActivity()).getFirst(item.id);

        List<Bitmap> bitmaps = new ArrayList<>();
        List<String> issuesBitmapUris = DBSavedIssues.getInstance(getActivity()).getAllImageUrls(item.id);
        ImageSaver.getInstance(getActivity());

        // Page thumbnails for the right drawer
        for (int i = 0; i < currentIssueIDs.size(); i++) {
            // One small thumbnail per page ID, kept in the same order as currentIssueIDs so drawer
            // row i matches pager page i.
            Bitmap bitmap = ImageSaver.getSmallImageFromId(currentIssueIDs.get(i), item.id);
            bitmaps.add(i, bitmap);
        }

        // Each newly opened issue starts with the first thumbnail highlighted.
        selectedItemPosition = 0;
        // The adapters are made for each issue opened; the UI thread sets them on the views.
        rightDropdownMenuAdapter = new RightDropdownMenuAdapter(bitmaps, getActivity());
        viewPagerFragmentAdapter = new ViewPagerFragmentAdapter(getChildFragmentManager(), issuesBitmapUris);

        // Views may only be touched on the UI thread, so setup is posted there once the adapters
        // exist.
        requireActivity().runOnUiThread(this::initWholeIssuesUI);
    }

    private void initWholeIssuesUI() {
        rightDrawer.setAdapter(rightDropdownMenuAdapter);
        // initViewPager calls showInfo, which notifies rightDropdownMenuAdapter and scrolls
        // rightDrawer, so the drawer adapter must be set first.
        initViewPager();
        drawerLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        setDrawerLayoutMargins();
        showDropdownIcon();
        progressBar.setVisibility(View.GONE);
        ActionBar actionBar = ((HomeActivity)requireActivity()).getSupportActionBar();
        // Shows a back arrow as the home indicator while an issue is open.
        Objects.requireNonNull(actionBar).setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
    }

    void initViewPager() {
        viewPager = rootView.findViewById(R.id.saved_issues_view_pager);
        viewPager.setAdapter(viewPagerFragmentAdapter);
        // Clearing old listeners stops a second opened issue from leaving a listener that would
        // call showInfo twice per page change.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.e("TAG", "OnPageSelected Position " + position + "");
                showInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Restore the last viewed page of the issue
        if(allSaved == null || allSaved.size() == 0) {
            // With no listed issues there is no stored page to restore, so the first page is
            // shown.
            showInfo(0);
        } else {
            // Global.GetInt returns the page stored by showInfo, or -1 when deleteIssues reset it.
            // showInfo is also called directly, so the toolbar and drawer update even when the
            // stored page is the one already shown.
            if (Global.GetInt(requireContext(), selectedIndexTitle) != -1) {
                int savedIndex = Global.GetInt(requireContext(), selectedIndexTitle);
                Log.e("TAG", "Saved Index " + savedIndex + "");
                viewPager.setCurrentItem(savedIndex, true);
                showInfo(savedIndex);
            } else {
                showInfo(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshList) {
            // The list is reloaded only when refreshList asks for it.
            loadItems();
        }
    }

    public boolean isIssueShown() {
        // True only after initWholeIssuesUI has made the pager visible.
        return viewPager != null && viewPager.getVisibility() == View.VISIBLE;
    }

    private void loadItems() {
        refreshList = false;
        Log.d(TAG, "loadItems: " + DBSavedIssues.getInstance(getActivity()).toString());
        allSaved = DBSavedIssuesMainPages.getInstance(getActivity()).getAll();
        // A new SavedAdapter wraps the new list each time, so rows always show the current
        // database contents.
        listView.setAdapter(new SavedAdapter(allSaved));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered on App.BUS for the fragment's lifetime; onDestroy unregisters it.
        App.BUS.register(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The drawer toggle shows only while an issue is open, and the cart item is always hidden
        // on this screen.
        menu.findItem(R.id.dropdown_icon).setVisible(showDropdownIcon);
        menu.findItem(R.id.action_right_cart).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.dropdown_icon) {
            // Toggles the right-edge drawer; the item is still passed to the superclass
            // afterwards.
            if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.openDrawer(Gravity.END);
            } else {
                drawerLayout.closeDrawer(Gravity.END);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    void showDropdownIcon() {
        showDropdownIcon = true;
        // invalidateOptionsMenu makes the activity call onPrepareOptionsMenu again, which applies
        // the new flag.
        requireActivity().invalidateOptionsMenu();
    }

    void hideDropdownIcon() {
        showDropdownIcon = false;
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same screen name goes to all three analytics services each time the fragment starts.
        FirebaseAnalytics.sendScreen(getActivity(), "MyIssues");
        DotMetricsAnalytics.send(getActivity(), "MyIssues");
        AudienceAnalytics.send(getActivity(), "MyIssues");
    }

    @Override
    public void onDestroy() {
        App.BUS.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the drawer toggle so it does not stay in the activity's menu after this view is
        // gone.
        hideDropdownIcon();
    }

    /**
     * Holds the list it was created with, which hides the fragment's field of the same name. An
     * empty list yields a single empty-state row.
     */
    class SavedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final static int TYPE_ITEM = 1;
        private final static int TYPE_EMPTY = 0;
        List<SavedIssueMainPage> allSaved;

        SavedAdapter(List<SavedIssueMainPage> allSaved) {
            this.allSaved = allSaved;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_ITEM: {
                    // When the preference "all issues are downloaded" is true, rows use
                    // StillBeingDownloadedItemViewHolder and get no click handlers; otherwise they
                    // get open and delete handlers.
                    if (sharedPreference.getBoolean("all issues are downloaded", false)) {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_issue_fragment_item, parent, false);
                        return new StillBeingDownloadedItemViewHolder(view);
                    } else {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_issue_fragment_item, parent, false);
                        final View root = view.getRootView();
                        view.getRootView().findViewById(R.id.image).setOnClickListener((View view1) -> {
                            // The position is looked up when the click happens, not when the row
                            // is created, so it matches the row's current place in the list.
                            final int issuePosition = listView.getChildAdapterPosition(view);
                            progressBar.setVisibility(View.VISIBLE);
                            // Set before the thread starts so showInfo and initViewPager use this
                            // issue's key.
                            selectedIndexTitle = allSaved.get(issuePosition).title;

                            try {
                                // Loading pages and thumbnails runs off the UI thread; the
                                // progress bar stays visible until initWholeIssuesUI hides it.
                                new Thread(() -> showWholeIssue(issuePosition)).start();
                            }catch (Exception e) {e.printStackTrace();}
                        });

                        ImageButton imageButton = root.findViewById(R.id.saved_item_btn_delete);
                        imageButton.setVisibility(View.VISIBLE);
                        imageButton.setOnClickListener(view1 -> {
                            final int issuePosition = listView.getChildAdapterPosition(view);
                            // Deletion runs on a background thread
                            new Thread(() -> deleteIssues(issuePosition)).start();
                            // deleteIssues hides the progress bar again on the UI thread when it
                            // finishes.
                            progressBar.setVisibility(View.VISIBLE);
                        });

                        return new SavedItemViewHolder(view);
                    }
                }

                case TYPE_EMPTY: {
                    return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout._empty_list_item, parent, false));
                }
                default:
                    // getItemViewType only returns TYPE_ITEM or TYPE_EMPTY.
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SavedItemViewHolder){
                ((SavedItemViewHolder) holder).showIssue(allSaved.get(position));
            }
            else if (holder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) holder).emptyText(R.string.saved_issues_list_empty);
            }
            else if (holder instanceof StillBeingDownloadedItemViewHolder) {
                ((StillBeingDownloadedItemViewHolder) holder).showIssue();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every position has the same type, chosen only by whether the list is empty.
            return !allSaved.isEmpty() ? TYPE_ITEM : TYPE_EMPTY;
        }

        @Override
        public int getItemCount() {
            // An empty list still yields one row, the empty-state message.
            return allSaved.isEmpty() ? 1 : allSaved.size();
        }

    }

    class SavedItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView textView;
        private final TextView textDate;

        SavedItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
            textDate = itemView.findViewById(R.id.date);
        }

        /**
         * Sets the title, hides it in Vecer builds, and loads the cover with Glide, showing a
         * placeholder until it arrives.
         */
        void showIssue(SavedIssueMainPage item) {
            textView.setText(item.title);

            if (App.isVecer()) {
                textView.setVisibility(View.GONE);
            }

            Glide.with(imageView.getContext())
                    .load(item.image)
                    .placeholder(R.drawable.empty_image_placeholder)
                    .into(imageView);
        }
    }

    class StillBeingDownloadedItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView;

        StillBeingDownloadedItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
        }

        void showIssue() {
            // Shows a fixed message and the placeholder image, not the issue's own data.
            textView.setText(getResources().getString(R.string.issue_is_still_downloading));

            Glide.with(imageView.getContext())
                    .load(R.drawable.empty_image_placeholder)
                    .placeholder(R.drawable.empty_image_placeholder)
                    .into(imageView);
        }
    }

    // Page adapter for the ViewPager
    class ViewPagerFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * One page fragment is made up front for each image URL, in the same order, and getItem
         * returns those same instances.
         */
        private final List<Fragment> fragments;
        private final List<String> imageUrls;

        public ViewPagerFragmentAdapter(FragmentManager fm, List<String> imageUrls) {
            super(fm);
            this.fragments = new ArrayList<>();
            this.imageUrls = new ArrayList<>();
            for (String path : imageUrls) {
                this.imageUrls.add(path);
                // Each page gets its image path, the fixed numbers 2776 and 4134, and the root
                // view's width and height at the time the adapter is built.
                fragments.add(new IssueSavedPageFragment(path, 2776, 4134, rootView.getWidth(), rootView.getHeight()));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }
    }

    // Right drawer adapter
    class RightDropdownMenuAdapter extends RecyclerView.Adapter<RightDropdownMenuItemViewHolder> {

        private Context context;
        /**
         * Thumbnails in page order; the row count equals the number of page IDs read in
         * showWholeIssue.
         */
        private final Bitmap[] bitmaps;

        public RightDropdownMenuAdapter(List<Bitmap> bitmaps, Context context) {
            this.bitmaps = new Bitmap[bitmaps.size()];
            for (int i = 0; i < bitmaps.size(); i++) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                this.bitmaps[i] = bitmaps.get(i);
            }
            this.context = context;
        }

        @Override
        public RightDropdownMenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RightDropdownMenuItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_right_item_issues, parent, false));
        }

        @Override
        public void onBindViewHolder(RightDropdownMenuItemViewHolder holder, int position) {
            // Rows are labelled with one-based page numbers.
            holder.textView.setText(String.valueOf(position + 1));
            Glide.with(FacebookSdk.getApplicationContext())
                    .load(bitmaps[position])
                    .into(holder.imageView);
            // Highlights the thumbnail of the current page; showInfo calls notifyItemChanged for
            // the previous and the new position.
            if (position == selectedItemPosition) {
                holder.relativeLayout.setBackgroundColor(Color.parseColor("#a2f2b8"));
            } else {
                holder.relativeLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            // Moving the pager fires onPageSelected, which calls showInfo to update the toolbar
            // and highlight before the drawer closes.
            holder.itemView.setOnClickListener(v -> {
                viewPager.setCurrentItem(position);
                drawerLayout.closeDrawer(Gravity.END);
            });
        }

        @Override
        public int getItemCount() {
            return bitmaps.length;
        }
    }
}
