/*
 * Hosts two RecyclerView drawers: a left menu built from the selected language's leftMenus and a
 * right menu filled through showRightMenu. Items chosen in either drawer are passed to a single
 * DrawerItemSelectedListener. onAttachedToWindow builds the left list and runs again whenever an
 * item is expanded or collapsed: the arrow in a left item and a right item with a sub-menu both
 * change the shared expanded list and call it. The outer class and LeftMenuAdapterDrawer share
 * currentPosition, an index into the flattened left list, and calledFirst, which makes the first
 * bound left item report itself once. A left id requested before the adapter exists is held in
 * initCurrentLeftMenuId and applied at the end of the next attach.
 */
package io.valralor.android.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.request.model.MenuType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerLayout extends androidx.drawerlayout.widget.DrawerLayout {

    String TAG="DrawerLayout";
    RecyclerView leftDrawer;
    RecyclerView rightDrawer;
    private ActionBar actionBar;
    DrawerItemSelectedListener listener;
    /**
     * Index in the current left adapter's itemList of the last item reported to the listener, or
     * -1 when none is reported. itemSelected compares against it to skip repeats, and a rebuild
     * moves it to the item's new index.
     */
    private int currentPosition = -1;
    /**
     * Stays false until an item is selected or a rebuild is triggered. While it is false, the
     * first left onBindViewHolder reports the item it binds and closes both drawers.
     */
    private boolean calledFirst = false;

    /**
     * Items whose sub-menus are shown in the left list, matched with equals. flattenMenuItems
     * inserts the sub-menu after every matching entry, so an item added twice has its sub-menu
     * inserted twice.
     */
    private ArrayList<MenuItem> expanded = new ArrayList<>();
    /**
     * Kept so the next rebuild can remove this toggle before adding a new one. Without that, each
     * expand or collapse would leave one more toggle listening to the drawer.
     */
    private ActionBarDrawerToggle actionBarDrawerToggle;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This runs again after every expand or collapse, so it rebuilds the left adapter, keeping its
     * selection, and replaces the drawer toggle listener each time it is called.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow");

        if (isInEditMode()) {
            return;
        }
        // Both drawers must be children with these ids, because they are used below without null
        // checks.
        leftDrawer = findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);

        leftDrawer.setLayoutManager(new LinearLayoutManager(getContext()));
        rightDrawer.setLayoutManager(new LinearLayoutManager(getContext()));

        // The right drawer starts locked shut; showRightMenu unlocks it only when there are items
        // to show. A rebuild keeps the right menu as it is.
        if (rightDrawer.getAdapter() == null) {
            setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, rightDrawer);
        }

        // The menus are read from the settings on every attach, so a rebuild also picks up a
        // change of language.
        MenuItem[] menuItems = App.INSTANCE.settings.getSelectedLanguage().leftMenus();
        menuItems = flattenMenuItems(menuItems);
        LeftMenuAdapterDrawer oldLeftAdapter = (LeftMenuAdapterDrawer) leftDrawer.getAdapter();
        leftDrawer.setAdapter(new LeftMenuAdapterDrawer(menuItems));
        if (oldLeftAdapter != null) {
            // A rebuild keeps the highlighted item and moves the current position to its new place.
            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).selectedItem = oldLeftAdapter.selectedItem;
            // Example: old list [A,B,C,D] with currentPosition 3 (D); after B expands with [b1,b2]
            // the list is [A,B,b1,b2,C,D] and indexOf returns 5. A collapsed sub-item is no longer
            // in the list, so indexOf returns -1 and the position is cleared.
            currentPosition = currentPosition == -1 ? -1 : Arrays.asList(menuItems).indexOf(oldLeftAdapter.itemList[currentPosition]);
        }
        if (rightDrawer.getAdapter() == null) {
            rightDrawer.setAdapter(new RightMenuAdapterDrawer());
        }

        // The context must be an AppCompatActivity, both for this cast and for the Activity cast
        // that the toggle needs.
        actionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
        if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        if (actionBarDrawerToggle != null) {
            removeDrawerListener(actionBarDrawerToggle);
        }
        actionBarDrawerToggle = new ActionBarDrawerToggle(
                (Activity) getContext(),
                this,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        // Set the drawer toggle as the DrawerListener
        addDrawerListener(actionBarDrawerToggle);
        // Aligns the toggle icon with whether the drawer is already open when the new toggle
        // replaces the old one.
        actionBarDrawerToggle.syncState();
        System.out.println("initCurrentLeftMenuId: "+initCurrentLeftMenuId);
        // A pending id is selected only once. Resetting it to -1 keeps later rebuilds from
        // selecting it again.
        if(initCurrentLeftMenuId!=-1){
            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).selectItemWithMenuId(initCurrentLeftMenuId);
            initCurrentLeftMenuId = -1;
        }
    }

    /**
     * Flattens the menu list, inserting the sub-menus of expanded items right after their parent.
     */
    private MenuItem[] flattenMenuItems(MenuItem[] menuItems) {
        /**
         * Here by condition we check if there are subMenus deep enough in the menu Tree
         */
        if (getResources().getBoolean(R.bool.has_got_3rd_level_sub_categories_left)) {
            // Only the top-level input array is scanned, so sub-items inserted here are never
            // expanded in turn. Example: input [A,B] with B expanded and B.subMenu [b1,b2] gives
            // [A,B,b1,b2]. When the resource flag is false the input is returned unchanged and
            // expanded has no effect.
            List<MenuItem> temp = new ArrayList<>();
            for (int i = 0, l = menuItems.length; i < l; i++) {
                MenuItem childMenuItem = menuItems[i];
                temp.add(childMenuItem);
                for (int index = 0; index < expanded.size(); index++) {
                    if (expanded.get(index).equals(childMenuItem)) {
                        if (expanded.get(index).subMenu != null) {
                            if (expanded.get(index).subMenu.length > 0) {
                                temp.addAll(Arrays.asList(expanded.get(index).subMenu));
                            }
                        }
                    }
                }
            }

            menuItems = new MenuItem[temp.size()];

            for (int i = 0; i < temp.size(); i++) {
                menuItems[i] = temp.get(i);
                Log.d(TAG, "onAttachedToWindow: menuItem[" + i + "]= " + menuItems[i].title);
            }
        }
        return menuItems;
    }


    /**
     * Needs onAttachedToWindow to have run, since both drawer fields are assigned there.
     */
    public boolean isDrawerOpen() {
        return isDrawerOpen(leftDrawer) || isDrawerOpen(rightDrawer);
    }

    /**
     * False before attach, before the left adapter exists, or while no position is selected.
     */
    public boolean isLeftHomeSelected() {
        return leftDrawer != null && leftDrawer.getAdapter() != null && ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).isSelectedItemMenuType(MenuType.home);
    }

    /**
     * Does nothing before attach. It reports the first home-type item in flattened order, unless
     * that item is already current.
     */
    public void leftHomeSelect() {
        if (leftDrawer != null && leftDrawer.getAdapter() != null) {
            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).selectItemWithMenuType(MenuType.home);
        }
    }


    /**
     * While the right drawer is open this call closes only the right drawer and leaves the left
     * one unchanged. Otherwise it toggles the left drawer.
     */
    public void openLeft() {
        if (!isDrawerOpen(rightDrawer)) {
            if (isDrawerOpen(leftDrawer)) {
                // close it
                closeDrawer(leftDrawer);
            } else {
                // open it
                openDrawer(leftDrawer);

            }
        }
        closeDrawer(rightDrawer);
    }


    public void openRight() {
        // Scrolls back to the top before opening so the menu always starts at its first item.
        // Opening the right drawer also closes the left one.
        rightDrawer.smoothScrollToPosition(0);
        if (isDrawerOpen(rightDrawer)) {
            // close it
            closeDrawer(rightDrawer);
        } else {
            // open it
            openDrawer(rightDrawer);
        }
        closeDrawer(leftDrawer);
    }


    /**
     * Requires a prior attach, which assigns rightDrawer. A null or empty array locks the drawer
     * shut and is still passed on; the adapter then counts 0 items for it.
     */
    public void showRightMenu(MenuItem[] menus) {

        setDrawerLockMode((menus != null && menus.length > 0) ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED, rightDrawer);

        if (rightDrawer.getAdapter() != null) {
            ((RightMenuAdapterDrawer) rightDrawer.getAdapter()).items(menus);
        }
    }

    /**
     * Changes only the highlight, on the UI thread. It does not touch currentPosition or call the
     * listener.
     */
    public void selectedLeftItem(final MenuItem selectedItem) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).setSelectedItem(selectedItem);
            }
        });

    }

    /**
     * Left menu id waiting to be selected at the next attach; -1 means none is waiting.
     */
    private int initCurrentLeftMenuId = -1;

    /**
     * Selects at once when the left adapter exists, otherwise defers to onAttachedToWindow.
     */
    public void selectedLeftItemById(int id) {
        if(leftDrawer!=null&& leftDrawer.getAdapter()!=null) {
            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).selectItemWithMenuId(id);
        }else {
            initCurrentLeftMenuId = id;
        }
    }

    /**
     * The fields stay null when the inflated layout lacks those views. subcategoriesArrow is
     * non-null only for a layout that contains the arrow, and onBindViewHolder changes its click
     * handling on that.
     */
    class LeftDrawerItemViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView iconView;
        ImageView subcategoriesArrow;
        ExpandableListView subcategories;

        /**
         * This is the default non subMenu ViewHolder
         */
        LeftDrawerItemViewHolder(View itemView) {
            super(itemView);
            subcategoriesArrow = itemView.findViewById(R.id.drawer_item_subcategories_arrow);
            iconView = itemView.findViewById(R.id.drawer_icon);
            textView = itemView.findViewById(R.id.drawer_text);
        }


        /**
         * This is the ViewHolder enabled for 1st level sub-menu
         */
        LeftDrawerItemViewHolder(View itemView, MenuItem[] subCategories) {
            // Fills the item's ExpandableListView with one group for each given category and makes
            // it visible. Its listeners only show toasts.
            super(itemView);
            subcategories = itemView.findViewById(R.id.drawer_item_subcategories);
            subcategories.setVisibility(View.VISIBLE);
            ExpandableListAdapterWithWholeMainAndSubCategories adapter = new ExpandableListAdapterWithWholeMainAndSubCategories(subCategories);
            subcategories.setAdapter(adapter);
            subcategories.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                Toast.makeText(getContext(),
                        "child pos = " + childPosition + ", group = " + groupPosition + ", id = " + id,
                        Toast.LENGTH_SHORT).show();
                return false;
            });

            subcategories.setOnGroupExpandListener(groupPosition -> {
                Toast.makeText(getContext(), "Expanded!", Toast.LENGTH_SHORT).show();
            });
            subcategories.setOnGroupCollapseListener(groupPosition -> {
                Toast.makeText(getContext(), "Collapsed!", Toast.LENGTH_SHORT).show();
            });
        }


        /**
         * This is the ViewHolder enabled for more than 1 level sub-menu
         */
        LeftDrawerItemViewHolder(View itemView, MenuItem menuItem, MenuItem[] subCategories) {
            // Shows one group, menuItem, whose children are subCategories. Expanding the group
            // logs the child titles.
            super(itemView);
            subcategories = itemView.findViewById(R.id.drawer_item_subcategories);
            subcategories.setVisibility(View.VISIBLE);
            for (int i = 0; i < subCategories.length; i++) {
                Log.d(TAG, "LeftDrawerItemViewHolder: subcategory[" + i + "] = " + subCategories[i].title);
            }

            ExpandableListAdapter adapter = new ExpandableListAdapter(menuItem, subCategories);
            subcategories.setAdapter(adapter);
            subcategories.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                Toast.makeText(getContext(),
                        "child pos = " + childPosition + ", group = " + groupPosition + ", id = " + id,
                        Toast.LENGTH_SHORT).show();
                return false;
            });
            subcategories.setOnGroupExpandListener(groupPosition -> {
                Toast.makeText(getContext(), "Expanded!", Toast.LENGTH_SHORT).show();
                String[] subCatTitles = ((ExpandableListAdapter) subcategories.getExpandableListAdapter()).getSubcategoryTitles();
                for (int i = 0; i < subCatTitles.length; i++) {
                    Log.d(TAG, "LeftDrawerItemViewHolder: subcategory = " + subCatTitles[i]);
                }
            });

            subcategories.setOnGroupCollapseListener(groupPosition -> {
                Toast.makeText(getContext(), "Collapsed!", Toast.LENGTH_SHORT).show();
            });
        }

    }

    class RightDrawerItemViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        RightDrawerItemViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.drawer_text);
        }
    }

    /**
     * Adapter for the flattened left list, where a RecyclerView position is the same as an index
     * in itemList.
     */
    class LeftMenuAdapterDrawer extends RecyclerView.Adapter<LeftDrawerItemViewHolder> {
        private static final int TYPE_REGULAR_LEFT_ITEM = 0;
        private static final int TYPE_LEFT_ITEM_WITH_SUBCATEGORIES = 1;
        private static final int TYPE_SUBCATEGORY = 2;

        private final MenuItem[] itemList;
        /**
         * Item drawn as highlighted, compared by reference in onBindViewHolder. It is set only
         * through setSelectedItem and carried across rebuilds by onAttachedToWindow.
         */
        private MenuItem selectedItem;


        LeftMenuAdapterDrawer(MenuItem[] itemList) {
            this.itemList = itemList;
        }

        @Override
        public LeftDrawerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            /**
             * Here by condition we check if there are subMenus more than 1 level deep in the menu Tree
             */
            if(getResources().getBoolean(R.bool.has_got_3rd_level_sub_categories_left)){

                switch (viewType) {
                    case TYPE_REGULAR_LEFT_ITEM:
                        View itemLayoutSimple = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false);
                        return new LeftDrawerItemViewHolder(itemLayoutSimple);
                    case TYPE_LEFT_ITEM_WITH_SUBCATEGORIES:
                        View itemLayoutWithArrow = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_with_arrow, parent, false);
                        Log.d(TAG, "onCreateViewHolder: index = " + leftDrawer.getChildCount());
                        return new LeftDrawerItemViewHolder(itemLayoutWithArrow);
                    case TYPE_SUBCATEGORY:
                        View itemLayoutWithMargin = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_with_start_margin, parent, false);
                        return new LeftDrawerItemViewHolder(itemLayoutWithMargin);
                }

            }else{
                /**
                 * This is left menu view which has no appearance of sub-menu
                 */
                View itemLayoutSimple = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false);
                return new LeftDrawerItemViewHolder(itemLayoutSimple);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(LeftDrawerItemViewHolder holder, int position) {

            final MenuItem item = itemList[position];

            // Guards against layouts that lack the text or icon view.
            if (holder == null || holder.textView == null || holder.iconView == null) {
                return;
            }

            holder.textView.setText(item.title);
            // If the icon cannot be resolved it is made INVISIBLE rather than GONE, so the text
            // keeps its alignment.
            try {
                holder.iconView.setImageResource(item.getIconResId(getContext()));
                holder.iconView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                holder.iconView.setVisibility(View.INVISIBLE);
            }

            if(holder.subcategoriesArrow!=null){
                if(holder.subcategoriesArrow!=null){
                    // Resets to the drop-down arrow first, because a recycled holder may still
                    // show the up arrow of another item.
                    holder.subcategoriesArrow.setImageResource(R.drawable.ic_arrow_drop_down);
                    for(int index = 0; index<expanded.size(); index++){
                        if(expanded.get(index).equals(item)){
                            holder.subcategoriesArrow.setImageResource(R.drawable.ic_arrow_drop_up);
                        }
                    }
                }


                // Toggles membership in expanded: an item already present is removed, otherwise it
                // is added only if it has a non-empty subMenu. The list is then rebuilt. Setting
                // calledFirst before the new adapter binds stops the first bind from reporting an
                // item.
                holder.subcategoriesArrow.setOnClickListener(view -> {
                    for(int index = 0; index<expanded.size(); index++){
                        if(expanded.get(index).equals(item)){
                            expanded.remove(item);
                            onAttachedToWindow();
                            calledFirst = true;
                            return;
                        }
                    }
                    if(item.subMenu!=null){
                        if(item.subMenu.length>0){
                            expanded.add(item);
                            onAttachedToWindow();
                            calledFirst = true;
                        }
                    }
                });
            }

            // Rows with an arrow ignore text clicks, so a parent with a sub-menu can only be
            // expanded, not selected. The adapter position is read at click time; it is -1 for a
            // detached holder, which itemSelected ignores.
            holder.textView.setOnClickListener(view -> {
                if(holder.subcategoriesArrow==null){
                    itemSelected(holder.getAdapterPosition());
                    closeDrawer(leftDrawer);
                    closeDrawer(rightDrawer);
                }
            });

            // Reports whichever item is bound first after creation, one time only, and closes the
            // drawers.
            if(!calledFirst) {
                calledFirst = true;
                itemSelected(holder.getAdapterPosition());
                closeDrawer(leftDrawer);
                closeDrawer(rightDrawer);
            }

           holder.itemView.setSelected(selectedItem == item );
        }

        /**
         * Example: with currentPosition 2, itemSelected(2) does nothing and itemSelected(4) stores
         * 4 and calls the listener with itemList[4]. Position 0 is reported again whenever
         * App.isHanzaMedia() is true. It never changes the highlight.
         */
        public void itemSelected(int position) {
            // only call if selected item has changed
            if(position==-1){
                return;
            }
            if (position != currentPosition || (position==0&&App.isHanzaMedia())) {
                currentPosition = position;
                final MenuItem item = itemList[position];
                if (listener != null) {
                    listener.onDrawerLeftItemSelected(item, position);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return itemList[position].id;
        }

        @Override
        public int getItemCount() {
            return itemList.length;
        }

        /**
         * The sub-item check comes first, so a sub-item that has its own sub-menu still uses the
         * indented layout, without an arrow.
         */
        @Override
        public int getItemViewType(int position) {
            if(itemList[position].isSubMenuItem>0){
                return TYPE_SUBCATEGORY;
            }
            return (itemList[position].subMenu!=null&&itemList[position].subMenu.length>0) ?  TYPE_LEFT_ITEM_WITH_SUBCATEGORIES : TYPE_REGULAR_LEFT_ITEM;
        }

        boolean isSelectedItemMenuType(MenuType type) {
            // Positions refer to the flattened list; a rebuild moves currentPosition with its item.
            return itemList.length != 0 && currentPosition != -1 && itemList[currentPosition].type == type;
        }

        /**
         * Picks the first item of that type in flattened order. If no item matches, nothing
         * happens.
         */
        void selectItemWithMenuType(MenuType type) {
            for (int i = 0; i < itemList.length; i++) {
                if (itemList[i].type == type) {
                    itemSelected(i);
                    break;
                }
            }
        }

        /**
         * Setting calledFirst stops the first bind from reporting a different item. If no id
         * matches, neither the selection nor calledFirst changes.
         */
        void selectItemWithMenuId(int menuId){
            for(int i = 0; i<itemList.length; i++){
                if(itemList[i].id==menuId){
                    calledFirst = true;
                    itemSelected(i);
                    break;
                }
            }
        }

        public void setSelectedItem(MenuItem selectedItem) {
            this.selectedItem = selectedItem;
            // RecyclerView throws if notified during a layout pass. In that case the highlight is
            // redrawn only at the next bind.
            if (!leftDrawer.isComputingLayout()) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Groups are the given items and each group's children are that item's subMenu, stored by
     * group index.
     */
    class ExpandableListAdapterWithWholeMainAndSubCategories extends BaseExpandableListAdapter{

        private final MenuItem[] categories;
        private final SparseArray<MenuItem[]> subCategories = new SparseArray<>();

        public ExpandableListAdapterWithWholeMainAndSubCategories(MenuItem[] menuItems) {
            this.categories = menuItems;
            for(int i = 0; i<menuItems.length;i++){
                subCategories.put(i, menuItems[i].subMenu);
            }
        }

        @Override
        public int getGroupCount() {
            return categories.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return subCategories.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return categories[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return subCategories.get(groupPosition)[childPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String title = ((MenuItem) getGroup(groupPosition)).title;
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.drawer_item, null);
            }
            TextView item = convertView.findViewById(R.id.drawer_text);
            item.setText(title);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String title;
            // Indices outside the stored arrays get a fixed placeholder title instead of throwing.
            if(groupPosition<subCategories.size()){
                if(childPosition<subCategories.get(groupPosition).length){
                    title = subCategories.get(groupPosition)[childPosition].title;
                }else{
                    title = "KIKS";
                }
            }else{
                title = "KIKS";
            }
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.drawer_item, null);
            }
            TextView item = convertView.findViewById(R.id.drawer_text);
            item.setText(title);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Exactly one group, the given category, whose children are the given array in order.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        private final MenuItem category;
        private final MenuItem[] subcategories;

        public ExpandableListAdapter(MenuItem menuItem, MenuItem[] menuItems) {
            this.category = menuItem;
            this.subcategories = menuItems;
        }

        public String[] getSubcategoryTitles() {
            String[] strings = new String[subcategories.length];
            for (int i = 0; i < subcategories.length; i++) {
                strings[i] = subcategories[i].title;
            }
            return strings;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return subcategories.length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return category;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return subcategories[childPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            // There is only one group, so its id is always 0.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String title = ((MenuItem) getGroup(groupPosition)).title;
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.drawer_item, null);
            }
            TextView item = convertView.findViewById(R.id.drawer_text);
            item.setText(title);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String title = ((MenuItem) getChild(groupPosition, childPosition)).title;
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.drawer_item, null);
            }
            TextView item = convertView.findViewById(R.id.drawer_text);
            item.setText(title);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * itemList stays null until items is called, and getItemCount counts it as 0 until then.
     */
    class RightMenuAdapterDrawer extends RecyclerView.Adapter<RightDrawerItemViewHolder> {

        private MenuItem[] itemList;

        /**
         * Keeps the given array, not a copy, and redraws the whole list.
         */
        public void items(MenuItem[] menus) {
            this.itemList = menus;
            notifyDataSetChanged();
        }

        @Override
        public RightDrawerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_right_item, parent, false);
            return new RightDrawerItemViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(RightDrawerItemViewHolder holder, int position) {
            final MenuItem item = itemList[position];
            holder.textView.setText(item.title);
            // An item with a sub-menu is added to expanded, with no duplicate check, and the left
            // list is rebuilt while the drawers stay open. Any other item is reported to the
            // listener and both drawers close.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item.subMenu!=null && item.subMenu.length>0){
                        expanded.add(item);
                        onAttachedToWindow();
                    }else{
                        if (listener != null) {
                            listener.onDrawerRightItemSelected(item);
                        }
                        closeDrawer(leftDrawer);
                        closeDrawer(rightDrawer);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return itemList == null ? 0 : itemList.length;
        }
    }

    /**
     * Only one listener is held; a new one replaces the old. Each call site checks for null, so
     * null stops callbacks.
     */
    public void setDrawerItemSelectedListener(DrawerItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface DrawerItemSelectedListener {
        /**
         * position is an index in the flattened left list, which includes inserted sub-items.
         */
        void onDrawerLeftItemSelected(MenuItem item, int position);

        void onDrawerRightItemSelected(MenuItem item);
    }

    /**
     * Stores the position directly, so a later itemSelected for the same position is not reported.
     * runOnUiThread runs the block at once on the UI thread and posts it otherwise.
     */
    public void selectedLeftItemWithPosition(MenuItem menuItem, int position) {

        ((Activity) getContext()).runOnUiThread(()->{
            currentPosition = position;
            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).setSelectedItem(menuItem);
        });
    }
}
