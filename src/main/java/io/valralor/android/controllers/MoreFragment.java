/*
 * Shows a vertical list of menu items handed over as fragment arguments, with one placeholder row
 * when there are none. getInstance puts the array into a Bundle under "menus", and onCreate reads
 * it back into menuItems. onViewCreated sets up the RecyclerView with a divider and then calls
 * loadItems, which wraps menuItems in a MoreAdapter. The adapter picks the empty or item layout by
 * position, and each item row opens MenuActivity when tapped. onResume logs the page to analytics
 * every time the fragment comes back to the foreground.
 */
package io.valralor.android.controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.valralor.android.R;
import io.valralor.android.controllers.menu.MenuActivity;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.utils.FirebaseAnalytics;

import java.util.Objects;

public class MoreFragment extends BaseFragment {

    private static final String TAG = "MoreFragment";
    private RecyclerView recyclerView;
    /**
     * Stays null when the fragment was created without arguments; MoreAdapter treats null the same
     * as an empty array.
     */
    private MenuItem[] menuItems;

    public static MoreFragment getInstance(MenuItem[] menuItems) {
        MoreFragment fragment = new MoreFragment();
        Bundle bundle = new Bundle();
        // The key "menus" must match the one read in onCreate, or menuItems stays null and only
        // the empty row shows.
        bundle.putSerializable("menus", menuItems);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            menuItems = (MenuItem[]) getArguments().getSerializable("menus");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first one, so each return to this page is logged
        // again.
        FirebaseAnalytics.logHomePageCategory(getContext(), getString(R.string.more));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.more_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        // The list size is fixed once the adapter is set, so the RecyclerView can skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        if (getContext() != null) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                    DividerItemDecoration.VERTICAL);

            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.divider_list_line);
            // Fails with a NullPointerException if the divider drawable cannot be loaded, rather
            // than adding a divider with no drawable.
            Objects.requireNonNull(drawable);
            dividerItemDecoration.setDrawable(drawable);

            recyclerView.addItemDecoration(dividerItemDecoration);
        }

        loadItems();
    }

    private void loadItems() {
        // Must run after the layout manager is set in onViewCreated; the adapter gets the same
        // array the fragment read in onCreate.
        recyclerView.setAdapter(new MoreAdapter(menuItems));
    }

    /**
     * Inner (non-static) class so its click handler can call the fragment's getContext.
     */
    class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_ITEM = 1;
        private MenuItem[] menuItems;

        MoreAdapter(MenuItem[] items) {
            this.menuItems = items;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type comes from getItemViewType: TYPE_EMPTY gets the placeholder layout and
            // TYPE_ITEM gets a normal row.
            if (viewType == TYPE_EMPTY) {
                return new MoreEmptyHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.more_frament_item_empty, parent, false));
            } else if (viewType == TYPE_ITEM) {
                return new MoreItemHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.more_frament_item, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Only item rows are bound; the empty holder shows its layout unchanged.
            if (holder instanceof MoreItemHolder) {
                MenuItem more = menuItems[position];
                ((MoreItemHolder) holder).showMore(more);

                if (getContext() != null) {
                    // The lambda captures this row's MenuItem, so a tap opens MenuActivity for the
                    // item bound at this position.
                    holder.itemView.setOnClickListener(v -> MenuActivity.start(getContext(), more));
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With null or empty data, getItemCount reports one row, so position 0 is the
            // placeholder; with 3 items all positions 0 to 2 are TYPE_ITEM.
            if (position == 0 && (menuItems == null || menuItems.length == 0)) {
                return TYPE_EMPTY;
            }
            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // Never returns 0: null or empty data gives 1 (the placeholder row), and otherwise the
            // array length, e.g. 3 for three items.
            return menuItems != null && menuItems.length > 0 ? menuItems.length : 1;
        }
    }

    /**
     * Inner class because showMore needs the fragment's getContext and getResources to look up
     * icons by name.
     */
    class MoreItemHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView textView;

        MoreItemHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
        }

        void showMore(MenuItem menu) {
            // The title is set before the icon lookup, so it shows even if resolving the icon
            // throws.
            textView.setText(menu.title);

            try {

                //noinspection ConstantConditions
                if (getContext() != null && getContext().getPackageName() != null) {
                    // Turns the icon name from the menu data into a drawable id in the app's own
                    // package; Resources.getIdentifier returns 0 when no drawable has that name.
                    int resId = getResources().getIdentifier(menu.icon,
                            "drawable", getContext().getPackageName());

                    imageView.setImageResource(resId);
                }

            } catch (Exception e) {
                // Any failure while resolving or setting the icon is only printed, so one bad icon
                // name does not break binding of the row.
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the placeholder row, which needs no binding and no fragment access, so it can be
     * static.
     */
    static class MoreEmptyHolder extends RecyclerView.ViewHolder {
        public MoreEmptyHolder(View itemView) {
            super(itemView);
        }
    }
}
