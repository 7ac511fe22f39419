/*
 * Lists saved issue records from DBSavedIssues, each row showing a cover and title, or a single
 * empty-state row when none exist. Tapping a row turns the record into an IssueResponse.Issue and
 * asks HomeActivity to download and show it. The delete button removes the record by ID and its
 * local file, then re-reads the whole list and redraws. savedIssues is loaded once in
 * onViewCreated and replaced after each delete.
 */
package io.valralor.android.controllers.saved;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.base.EmptyViewHolder;
import io.valralor.android.controllers.issues.model.IssueResponse;
import io.valralor.android.controllers.saved.model.SavedIssue;

import java.io.File;
import java.util.List;

public class SavedIssuesFragment extends BaseFragment {

    private List<SavedIssue> savedIssues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saved_issue_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView listView = view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        int margin = getResources().getDimensionPixelSize(R.dimen.activity_margin);
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only rows after the first get a top gap, so spacing appears between rows.
                outRect.top = parent.getChildAdapterPosition(view) == 0 ? 0 : margin;
            }
        });
        listView.setHasFixedSize(true);

        // The adapter reads this field directly, so it is loaded before the adapter is set.
        savedIssues = DBSavedIssues.getInstance(getActivity()).getAll();
        listView.setAdapter(new SavedAdapter());
    }

    class SavedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final static int TYPE_ITEM = 1;
        private final static int TYPE_EMPTY = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_ITEM: {
                    return new SavedItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_issue_fragment_item, parent, false));
                }
                case TYPE_EMPTY: {
                    return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout._empty_list_item, parent, false));
                }
                default:
                    return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // All positions share one type, chosen only by whether the list is empty.
            return !savedIssues.isEmpty() ? TYPE_ITEM : TYPE_EMPTY;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SavedItemViewHolder){
                // Item holders exist only for a non-empty list, so position indexes straight into
                // savedIssues.
                SavedIssue issue = savedIssues.get(position);

                SavedItemViewHolder s = (SavedItemViewHolder) holder;
                s.showIssue(issue);

                // Built once per bind; the open and delete handlers both use it.
                final IssueResponse.Issue downloadIssue = IssueResponse.Issue.from(issue);
                holder.itemView.setOnClickListener(view -> ((HomeActivity) getActivity()).downloadAndShowBook(downloadIssue));
                s.deleteBtn.setOnClickListener(view -> {
                    DBSavedIssues.getInstance(getActivity()).deleteByID(downloadIssue.id);
                    new File(downloadIssue.localPath).delete();
                    // The list is queried again instead of removing one entry; after the last
                    // delete the count drops to the single empty row.
                    savedIssues = DBSavedIssues.getInstance(getActivity()).getAll();
                    notifyDataSetChanged();
                });
            }
            else if (holder instanceof EmptyViewHolder)
                ((EmptyViewHolder) holder).emptyText(R.string.saved_issues_list_empty);
        }

        @Override
        public int getItemCount() {
            // An empty list still yields one row, for the empty-state message.
            return savedIssues.isEmpty() ? 1 : savedIssues.size();
        }


    }

    static class SavedItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView textView;
        /**
         * Exposed so the adapter can attach the delete handler while binding.
         */
        private final View deleteBtn;

        SavedItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
            deleteBtn = itemView.findViewById(R.id.saved_item_btn_delete);
        }

        void showIssue(SavedIssue item) {
            textView.setText(item.title);

            Glide.with(imageView.getContext())
                    .load(item.imageUrl)
                    .placeholder(R.drawable.empty_image_placeholder)
                    .into(imageView);
        }
    }

}
