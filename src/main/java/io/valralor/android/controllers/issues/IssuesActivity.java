/*
 * Presents an issue's pages in a ViewPager, one IssueFragment per page, beside a right-hand drawer
 * listing page thumbnails. The issue arrives as a serializable intent extra. onCreate builds the
 * views and calls setData only when that extra is present; setData attaches both adapters and
 * restores the last page viewed. showInfo reacts to every page change: it updates the action bar,
 * saves the page index per issue id through Global, and moves the drawer highlight through
 * selectedItemPosition, which the drawer adapter reads while binding. The download action records
 * the issue and starts one ImageDownloader task per page.
 */
package io.valralor.android.controllers.issues;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;
import io.valralor.android.controllers.issues.model.IssueResponse;
import io.valralor.android.controllers.saved.DBSavedIssuesMainPages;
import io.valralor.android.utils.DownloadFile;
import io.valralor.android.utils.Global;
import io.valralor.android.utils.ImageDownloader;

public class IssuesActivity extends BaseActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Because the field is final, it is assigned in the instance initializer below from the
     * application-wide default preferences, so it is usable before onCreate runs.
     */
    private final SharedPreferences sharedPreferences;
    private static final String TAG = IssuesActivity.class.getSimpleName();
    private static final String ARG_ISSUE   = "issue";
    /**
     * Becomes true when a download starts and is written to preferences under the "all issues are
     * downloaded" key; while it is true, a permitted download request only shows a toast.
     */
    private boolean downloadInProgress = false;
    private ViewPagerAdapter viewPagerAdapter;
    private RecyclerView rightDrawer;
    ViewPager viewPager;
    IssueResponse issueResponse;

    /**
     * Index of the page highlighted in the drawer; showInfo updates it and onBindViewHolder
     * compares each row against it.
     */
    int selectedItemPosition = 0;
    DrawerLayout drawerLayout;
    RightMenuAdapterDrawer rightMenuAdapterDrawer;

    {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
    }

    public static void start(Context context,  IssueResponse issue)
    {
        Intent intent = new Intent(context, IssuesActivity.class);
        intent.putExtra(ARG_ISSUE, issue);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // A fresh activity holds false here, so the stored flag starts out false each time this
        // screen is created.
        sharedPreferences.edit().putBoolean("all issues are downloaded",downloadInProgress).apply();

        setContentView(R.layout.issues_activity);

        viewPager = findViewById(R.id.page_container);
        drawerLayout = findViewById(R.id.issues_drawer);

        // Initializes the Universal Image Loader singleton with a default configuration built from
        // this activity.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The issue stays null when the activity is launched without extras; then no adapters are
        // attached below and the pager stays empty.
        if(getIntent().getExtras() != null)
            issueResponse = (IssueResponse) getIntent().getSerializableExtra(ARG_ISSUE);

        rightDrawer = findViewById(R.id.right_drawer);
        rightDrawer.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
        rightDrawer.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Keeps three pages on each side of the current one alive; pages further away are
        // destroyed and leave the adapter's cache in destroyItem.
        viewPager.setOffscreenPageLimit(3);
        rightMenuAdapterDrawer = new RightMenuAdapterDrawer();

        if (issueResponse != null) {
            viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), issueResponse);
            setData();
        }
    }

    /**
     * Requires issueResponse and viewPagerAdapter to be set; registering this activity as the
     * listener sends every later page change to showInfo.
     */
    private void setData()
    {
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(this);
        rightDrawer.setAdapter(rightMenuAdapterDrawer);

        if (issueResponse != null && issueResponse.issue != null) {
            // Reads the position that showInfo saved under the issue id; -1 is treated as no saved
            // page. If a reader left an issue on index 4 (title "5/N"), reopening it moves the
            // pager back to index 4.
            int position = Global.GetInt(this, issueResponse.issue.id);
            if (position == -1) {
                showInfo(0);
            } else {
                viewPager.setCurrentItem(position, true);
                showInfo(position);
            }
        } else
            showInfo(0);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        showInfo(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * The title shows the one-based page over the total, so index 2 of 12 pages gives "3/12". The
     * index is saved under the issue id so setData can restore it.
     */
    private void showInfo(int index)
    {
        logo.setVisibility(View.GONE);

        if (issueResponse != null && issueResponse.pages != null) {
            getSupportActionBar().setTitle((index + 1) + "/" + issueResponse.pages.size());
            getSupportActionBar().setSubtitle(issueResponse.issue.name);
            Global.SaveInt(this, issueResponse.issue.id, index);
        }
        // The old row is refreshed before selectedItemPosition changes and the new row after it,
        // so the old row redraws with the plain background and the new one with the highlight.
        rightMenuAdapterDrawer.notifyItemChanged(selectedItemPosition);
        selectedItemPosition = index;
        rightMenuAdapterDrawer.notifyItemChanged(index);
        LinearLayoutManager layoutManager = (LinearLayoutManager)rightDrawer.getLayoutManager();
        // Scrolls the drawer so the current page's row sits at its top.
        layoutManager.scrollToPositionWithOffset(index,0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.issues_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_download:
            {
                // If permission is missing, the helper asks for it and this tap does nothing more;
                // a later tap checks again.
                if (isStoragePermissionGranted()) {

                    // A download already running in this activity, or an issue already found by id
                    // in DBSavedIssuesMainPages, blocks a new download and shows a toast instead.
                    if (downloadInProgress)
                        Toast.makeText(this, getResources().getString(R.string.issue_download_is_in_progress), Toast.LENGTH_SHORT)
                                .show();
                    else if (DBSavedIssuesMainPages.getInstance(this).getByID(issueResponse.issue.id) != null)
                        Toast.makeText(this, getResources().getString(R.string.issue_is_already_saved), Toast.LENGTH_SHORT)
                                .show();
                    else {

                        downloadInProgress = true;
                        Toast.makeText(this, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT)
                                .show();
                        // The downloaded-count preference is reset to 0 before any page task
                        // starts.
                        sharedPreferences.edit().putInt("number of currently downloaded issues",0)
                                .putBoolean("all issues are downloaded",downloadInProgress).apply();

                        // Needs at least one page, because the first page's PNG is saved as the
                        // issue thumbnail.
                        int numberOfPages = issueResponse.pages.size();
                        String issue_id = issueResponse.issue.id;
                        String thumb = issueResponse.pages.get(0).media.png;

                        String main_page_name = issueResponse.issue.name;
                        // The issue is saved to DBSavedIssuesMainPages before the page tasks
                        // start; the check above looks up that same store by id.
                        downloadMainPage(issue_id, main_page_name,thumb);

                        // Starts one ImageDownloader task per page. Each task gets the page count,
                        // the page's PNG URL, the page id, a file name made by adding the page id
                        // to a fixed prefix, and the issue id and name.
                        for (int pagenumber = 0; pagenumber < numberOfPages; pagenumber++) {
                            IssueResponse.Page page = issueResponse.pages.get(pagenumber);

                            Log.d(TAG, "p.media.svg="+page.media.svg);

                            String format = "oslobodjenje_" + page.id;
                            new ImageDownloader(getBaseContext(), numberOfPages).execute(
                                    page.media.png,
                                    page.id,
                                    format,
                                    issue_id, main_page_name, issue_id);
                        }
                    }
                }
                return true;
            }
            case R.id.action_dropdown:
                // Toggles the drawer on the end side: it opens when closed and closes when open.
                if (!drawerLayout.isDrawerOpen(GravityCompat.END)) {

                    drawerLayout.openDrawer(GravityCompat.END);

                } else {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Below API 23 it returns true without asking. On API 23 and up it checks
     * WRITE_EXTERNAL_STORAGE at run time; if that is denied, it requests it with request code 1,
     * shows the permission-denied toast and returns false.
     */
    private boolean isStoragePermissionGranted()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                // The caller is the menu handler on the UI thread, so runOnUiThread runs the toast
                // at once.
                runOnUiThread(() -> Toast.makeText(this, getResources().getString(R.string.error_permission_denied), Toast.LENGTH_SHORT)
                        .show());

                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }

    }

    private void downloadMainPage(String issue_id, String main_page_name, String png)
    {
        // Stores the issue id, name and thumbnail URL in DBSavedIssuesMainPages, together with the
        // fixed value 2.
        DBSavedIssuesMainPages.getInstance(this).save(issue_id, 2, main_page_name, png);
    }

    /**
     * Supplies the IssueFragment pages. It keeps its own reference to the issue passed in, and on
     * API 28 and later it caches created fragments by position in pageReferenceMap.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter
    {
        private IssueResponse issueResponse;
        private SparseArray<IssueFragment> pageReferenceMap = new SparseArray<>();

        ViewPagerAdapter(FragmentManager fm, IssueResponse issueResponse)
        {
            super(fm);
            this.issueResponse = issueResponse;
        }

        @Override
        public Fragment getItem(int position)
        {
            // A cached fragment for this position is returned as it is. Otherwise a new one is
            // built from the page's HTML when present, or else from an image URL.
            IssueFragment fragment = getFragment(position);
            if(fragment == null)  {
                // Before API 28 the PNG URL is used and nothing is cached, so each call builds a
                // new fragment. From API 28 the SVG URL is used and the fragment is stored.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    String data = issueResponse.pages.get(position).media.html;
                    fragment = (data != null) ? IssueFragment.newInstanceHtml(data) : IssueFragment.newInstanceUrl(issueResponse.pages.get(position).media.png);

                } else {
                    String data = issueResponse.pages.get(position).media.html;
                    if (data != null) {
                        fragment = IssueFragment.newInstanceHtml(data);
                    } else {
                        fragment = IssueFragment.newInstanceUrl(issueResponse.pages.get(position).media.svg);
                    }
                    pageReferenceMap.put(position, fragment);
                }
            }
            return fragment;
        }



        /**
         * SparseArray.get returns null for an absent key, and getItem treats that as a cache miss.
         */
        private IssueFragment getFragment(int key) {
            return pageReferenceMap.get(key);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry limits the cache to pages the pager still holds, so a page that
            // scrolls back into range gets a fresh fragment.
            pageReferenceMap.remove(position);
        }

        @Override
        public int getCount()
        {
            // A missing issue or page list gives zero pages.
            return (issueResponse != null && issueResponse.pages != null) ? issueResponse.pages.size() : 0;
        }

    }

    /**
     * Builds the drawer list of page thumbnails. It reads the activity's issueResponse and
     * selectedItemPosition directly, and setData attaches it only once the issue is known.
     */
    class RightMenuAdapterDrawer extends RecyclerView.Adapter <IssuesActivity.RightDrawerItemViewHolder>{

        @Override
        public IssuesActivity.RightDrawerItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new IssuesActivity.RightDrawerItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.drawer_right_item_issues, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(IssuesActivity.RightDrawerItemViewHolder holder, final int position) {
            Log.d("TAG", "Thumb URL at holder: "+issueResponse.pages.get(position).media.thumb);
            // Rows are labeled one-based, matching the action bar title.
            holder.textView.setText(String.valueOf(position + 1));
            Glide.with(getApplicationContext())
                    .load(issueResponse.pages.get(position).media.thumb)
                    .into(holder.imageView);

                int selectedColor =Color.parseColor("#a2f2b8");
                int offColor =Color.parseColor("#FFFFFF");

                // Only the row at selectedItemPosition gets the highlight color, and every other
                // row is set back to the plain color, because a recycled view may still carry an
                // old background.
                if(position==selectedItemPosition){

                    holder.relativeLayout.setBackgroundColor(selectedColor);

                }else{

                    holder.relativeLayout.setBackgroundColor(offColor);

                }
                // The listener captures this bind's position. Selecting that page fires
                // onPageSelected, which runs showInfo, and then the drawer closes.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(position);
                        drawerLayout.closeDrawer(GravityCompat.END);
                    }
                });

        }

        @Override
        public int getItemCount() {
            // A null page list gives an empty drawer.
            return issueResponse.pages == null ? 0 : issueResponse.pages.size();
        }
    }

    /**
     * Holds a row's page number, thumbnail and the container whose background marks the selected
     * page.
     */
    class RightDrawerItemViewHolder extends RecyclerView.ViewHolder
    {
        TextView textView;
        AppCompatImageView imageView;
        RelativeLayout relativeLayout ;

        RightDrawerItemViewHolder(View v)
        {
            super(v);
            textView = v.findViewById(R.id.issue_number);
            imageView = v.findViewById(R.id.thumb_image);
            relativeLayout = v.findViewById(R.id.issue_parent);
        }
    }
    /**
     * Runs a DownloadFile task with the URL and the format as its two string parameters.
     */
    public void download(String url, String format){

        new DownloadFile().execute(new String[]{url, format});
    }

}
