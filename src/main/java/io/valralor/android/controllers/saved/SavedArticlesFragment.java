/*
 * Shows the saved articles from DBSavedArticles in a list and opens a tapped one in
 * ArticlesActivity, passing every saved article id as the related set. The fragment is subscribed
 * to the app event bus from onCreate to onDestroy; an EventSavedArticlesChanged only sets
 * refreshList, and the list is rebuilt on the next onResume rather than at once. Each onStart
 * reports the screen as MyContent to three analytics helpers.
 */
package io.valralor.android.controllers.saved;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.bus_events.EventSavedArticlesChanged;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.controllers.base.EmptyViewHolder;
import io.valralor.android.controllers.saved.model.SavedArticle;
import io.valralor.android.utils.AudienceAnalytics;
import io.valralor.android.utils.DotMetricsAnalytics;
import io.valralor.android.utils.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class SavedArticlesFragment extends BaseFragment {
    private static final String TAG = "SavedFragment";

    private View rootView;
    private RecyclerView listView;

    private boolean refreshList = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saved_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        initElements();

        // The cast requires the host to be HomeActivity; any other host throws ClassCastException
        // here.
        HomeActivity homeActivity = (HomeActivity) requireActivity();
        homeActivity.hideCartIcon();

        listView = rootView.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        final int padding = getResources().getDimensionPixelSize(R.dimen.activity_margin);
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {

                        @Override
                                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                                // The first row gets no top offset and every later row gets the
                                // activity margin, which spaces the rows without a gap above the
                                // list.
                                outRect.top = parent.getChildAdapterPosition(view) == 0 ? 0 : padding;
                            }

        });
        listView.setHasFixedSize(true);

                loadItems();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when a saved-articles change arrived while the fragment was away; otherwise
        // the existing adapter is kept.
        if (refreshList) {
            loadItems();
        }
    }

    private void loadItems() {
        // Cleared here so the next onResume does not reload again unless another change event
        // arrives.
        refreshList = false;

                List<SavedArticle> posts = DBSavedArticles.getInstance(getActivity()).getAll();
        // A new adapter is built on every load instead of updating the old one, so the list always
        // shows a fresh database read.
        SavedAdapter adapter = new SavedAdapter(posts);
        listView.setAdapter(adapter);
    }

    private void initElements() {
    }

    /**
     * Builds an int array of all saved article ids in the order getAll returns them; for example,
     * ids "12" and "7" give {12, 7}. Integer.parseInt throws NumberFormatException on any id that
     * is not a plain integer, and that exception reaches the caller.
     */
    private int[] getRelatedArticlesFromDatabase() {
        List<Integer> allIDs = new ArrayList<Integer>();

        for ( SavedArticle sa : DBSavedArticles.getInstance(getActivity()).getAll()) {
            allIDs.add(Integer.parseInt(sa.id));
        }

        int[] related = new int[allIDs.size()];
        for (int ix = 0; ix < allIDs.size(); ix++) {
            related[ix] = allIDs.get(ix);
        }

        return related;
    }


    class SavedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<SavedArticle> allSaved;

        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_ITEM = 1;

        SavedAdapter(List<SavedArticle> allSaved) {
            this.allSaved = allSaved;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_EMPTY:
                    return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).
                            inflate(R.layout._empty_list_item, parent, false));
                case TYPE_ITEM:
                    return new SavedItemViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.saved_article_fragment_item, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SavedItemViewHolder) {
                // The listener below captures this article, so each bind replaces the row's
                // previous listener with one for its current article.
                SavedArticle article = allSaved.get(position);
                ((SavedItemViewHolder) holder).showArticle(allSaved.get(position));
                holder.itemView.setOnClickListener(view -> {
                    // Podcast builds do not open articles from this list.
                    if ( App.isPodcast() ) return;

                    try {
                        // The database is read again at tap time, so the related ids match what is
                        // saved now rather than what was loaded into the adapter.
                        int[] relatedIDs = getRelatedArticlesFromDatabase();
                        ArticlesActivity.start(getActivity(), Integer.parseInt(article.id), relatedIDs);
                    } catch ( NumberFormatException ex ) {
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                });
            } else if (holder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) holder).emptyText(R.string.saved_articles_list_empty);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // When the list is empty every position reports the empty type, and getItemCount then
            // gives exactly one such row.
            return !allSaved.isEmpty() ? TYPE_ITEM : TYPE_EMPTY;
        }

        @Override
        public int getItemCount() {
            return allSaved.isEmpty() ? 1 : allSaved.size();
        }
    }

    class SavedItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView;

        SavedItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
        }

        void showArticle(SavedArticle article) {
            textView.setText(article.title);
            // Only Vecer builds switch the title to the roboto_slab_family font; if loading it
            // fails, the stack trace is printed and the default font stays.
            if (App.isVecer()) {
                try {
                    Typeface typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_slab_family);
                    textView.setTypeface(typeface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Glide.with(imageView.getContext())
                    .load(article.image)
                    .placeholder(R.drawable.empty_image_placeholder)
                    .into(imageView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so change events still arrive while the
        // fragment is stopped and onResume can act on them.
        App.BUS.register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseAnalytics.sendScreen(getActivity(), "MyContent");
        DotMetricsAnalytics.send(getActivity(), "MyContent");
        AudienceAnalytics.send(getActivity(), "MyContent");
    }

    @Override
    public void onDestroy() {
        App.BUS.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void handleSavedArticlesChanged(EventSavedArticlesChanged event) {
        // Only marks the list stale; the reload happens in onResume.
        this.refreshList = true;
    }
}
