/*
 * Shows a list of podcasts in a RecyclerView and starts PlayerActivity with the tapped one. The
 * list comes from podcasts() and is read again and wrapped in a new adapter on every resume, while
 * a separate empty view is shown when it has no items. Subclasses change only podcasts() to pick
 * which podcasts appear, as SavedPodcastListFragment does.
 */
package io.appworks.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.appworks.player.model.Podcast;
import io.valralor.android.R;

import java.util.List;

/**
 * Lists the played podcasts, newest first; a tap plays one again.
 */
public class HistoryPodcastListFragment extends Fragment {

    /**
     * Looked up in onViewCreated, which runs before onResume, so onResume can use both views.
     */
    private RecyclerView listView;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_podcast_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.podcast_list);
        // A RecyclerView lays out no rows until it has a layout manager.
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        emptyView = view.findViewById(R.id.podcast_empty);
    }

    /** Reloaded on every resume, so a podcast played meanwhile shows on return from the player. */
    @Override
    public void onResume() {
        super.onResume();
        List<Podcast> podcasts = podcasts();
        // An empty list still gets an adapter below, with zero rows, so the empty view is the only
        // thing shown.
        emptyView.setVisibility(podcasts.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter replaces the old one, so rows from the previous visit are dropped.
        listView.setAdapter(new PodcastAdapter(podcasts));
    }

    /**
     * PodcastStore.add puts each played podcast at index 0, so this list starts with the most
     * recently played one.
     */
    protected List<Podcast> podcasts() {
        return PodcastStore.played(requireContext());
    }

    /**
     * Inner class so the click handler can use the fragment's getContext, requireContext and
     * startActivity.
     */
    class PodcastAdapter extends RecyclerView.Adapter<PodcastViewHolder> {
        List<Podcast> podcasts;

        PodcastAdapter(List<Podcast> podcasts) {
            this.podcasts = podcasts;
        }

        @Override
        public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PodcastViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_podcast, parent, false));
        }

        @Override
        public void onBindViewHolder(PodcastViewHolder holder, int position) {
            Podcast podcast = podcasts.get(position);
            holder.title.setText(podcast.title);
            holder.category.setText(podcast.category);
            // Set again on every bind because holders are recycled; the lambda captures the
            // podcast at this position, not the holder.
            holder.itemView.setOnClickListener(view -> {
                Intent intent = new Intent(getContext(), PlayerActivity.class);
                // The API base that PodcastStore.add stored last, or null if none was ever stored;
                // the player passes it back to PodcastStore.add.
                intent.putExtra("base", PodcastStore.base(requireContext()));
                intent.putExtra("BUNDLE_PODCAST", podcast);
                // A PlayerActivity already in the task is brought forward and gets this podcast
                // through onNewIntent instead of a second screen opening.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return podcasts.size();
        }
    }

    /**
     * Looks up the two text views once per row view, so binding does not search the layout again.
     */
    static class PodcastViewHolder extends RecyclerView.ViewHolder {
        TextView title, category;

        PodcastViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.podcast_title);
            category = itemView.findViewById(R.id.podcast_category);
        }
    }
}
