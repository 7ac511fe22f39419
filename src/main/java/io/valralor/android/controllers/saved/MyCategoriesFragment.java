/*
 * Lists saved categories from DBSavedCategories and, when one is tapped, loads that category's URL
 * into a web view that then takes the list's place. The list, the web view and a progress bar
 * share one screen: a tap shows the progress bar, and the page-finished callback shows the web
 * view and hides the list container and the progress bar. The fragment's allSaved field and the
 * adapter hold the same list, so an adapter position indexes straight into allSaved.
 */
package io.valralor.android.controllers.saved;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.base.EmptyViewHolder;
import io.valralor.android.controllers.saved.model.SavedCategory;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.utils.JSInterfaceBase;

import java.util.ArrayList;
import java.util.List;

public class MyCategoriesFragment extends BaseFragment {
    private static final String TAG = "SavedIssuesFragment";

    View rootView;
    RecyclerView listView;
    LinearLayout llCategories;
    MWWebView webView;
    View progressBar;

    private boolean refreshList = false;
    private List<SavedCategory> allSaved = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

        rootView = view;

        // initElements must run first because loadItems sets an adapter on the list view it looks
        // up.
        initElements();
        loadItems();
    }

    private void loadItems() {
        refreshList = false;
        // This line only logs the issues helper instance; the list itself comes from the
        // categories database on the next line.
        Log.d(TAG, "loadItems: " + DBSavedIssues.getInstance(getActivity()).toString());
        List<SavedCategory> categories = DBSavedCategories.getInstance(getActivity()).getAll();
        // Kept so that showAllArticlesFromCategory can map a tapped position back to its category.
        allSaved = categories;
        SavedCategoriesAdapter adapter = new SavedCategoriesAdapter(categories);
        listView.setAdapter(adapter);
    }

    private void initElements() {
        listView = rootView.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        final int padding = getResources().getDimensionPixelSize(R.dimen.activity_margin);
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // Every row except the first gets the margin above it, which spaces the rows
                // without a gap at the top of the list.
                outRect.top = parent.getChildAdapterPosition(view) == 0 ? 0 : padding;
            }

        });
        listView.setHasFixedSize(true);
        progressBar = rootView.findViewById(R.id.my_categories_progress_bar);
        llCategories = rootView.findViewById(R.id.ll_my_categories_fragment);

        webView = rootView.findViewById(R.id.my_categories_webView);
        // Pages in the web view can call into JSInterfaceBase under the JavaScript name WAI.
        webView.addJavascriptInterface(new JSInterfaceBase(getActivity(), webView) {
        }, "WAI");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.d(TAG, "onPageFinished");

                super.onPageFinished(webView, url);

                // Because the swap happens only here, the list stays on screen until the category
                // page has finished loading.
                MyCategoriesFragment.this.webView.setVisibility(View.VISIBLE);
                llCategories.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

            }
        });
    }

    void showAllArticlesFromCategory(int index)
    {
        // Podcast builds ignore taps and hide the progress bar shown by the click listener.
        if ( App.isPodcast() ) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        // index is an adapter position; an empty list has only the placeholder row, which gets no
        // click listener, so this line is reached only for a real category.
        SavedCategory category = allSaved.get(index);

        webView.loadUrl(category.url);

    }

    /**
     * Shows one row per saved category, or a single placeholder row with the empty-list text when
     * there are none, as chosen by getItemViewType and getItemCount.
     */
    class SavedCategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<SavedCategory> allSaved;

        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_ITEM = 1;

        SavedCategoriesAdapter(List<SavedCategory> allSaved) {
            this.allSaved = allSaved;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_EMPTY:
                    return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).
                            inflate(R.layout._empty_list_item, parent, false));
                case TYPE_ITEM:
                    final View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.saved_article_fragment_item, parent, false);
                    itemView.setOnClickListener(v -> {
                        // The position is looked up when the tap happens rather than when the row
                        // is bound, so it follows rows that have moved; NO_POSITION is ignored.
                        int position = listView.getChildAdapterPosition(itemView);
                        if (position == RecyclerView.NO_POSITION) return;
                        progressBar.setVisibility(View.VISIBLE);
                        showAllArticlesFromCategory(position);
                    });
                    return new SavedItemViewHolder(itemView);

            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SavedItemViewHolder) {
                ((SavedItemViewHolder) holder).showCategory(allSaved.get(position));
            } else if (holder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) holder).emptyText(R.string.saved_articles_list_empty);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every position has the same type: item rows when the list has entries, the single
            // empty row otherwise.
            return !allSaved.isEmpty() ? TYPE_ITEM : TYPE_EMPTY;
        }

        @Override
        public int getItemCount() {
            // For example, 0 categories give 1 row (the placeholder) and 3 categories give 3 rows.
            return allSaved.isEmpty() ? 1 : allSaved.size();
        }
    }

    class SavedItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final ImageView imageView;

        SavedItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
        }

        void showCategory(SavedCategory category) {
            textView.setText(category.title);
            // Glide loads the image asynchronously and shows the placeholder drawable until it
            // arrives.
            Glide.with(imageView.getContext())
                    .load(category.image)
                    .placeholder(R.drawable.empty_image_placeholder)
                    .into(imageView);

        }
    }
}
