package io.valralor.android.controllers.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;
import io.valralor.android.request.model.MenuItem;

/**
 * Opens one right-drawer, header-menu or "more" item in its own screen: the item's page, or one
 * page per entry of its right menu (as the bottom-and-top home shows a bottom item).
 */
public class MenuActivity extends BaseActivity {

    private static final String ARG_MENU = "ARG_MENU";

    public static void start(Context context, MenuItem menuItem) {
        Intent starter = new Intent(context, MenuActivity.class);
        starter.putExtra(ARG_MENU, menuItem);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);

        MenuItem menuItem = (MenuItem) getIntent().getSerializableExtra(ARG_MENU);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(menuItem.title);

        if (savedInstanceState == null) {
            MenuItem[] pages = menuItem.rightMenu != null && menuItem.rightMenu.length > 0 ?
                    menuItem.rightMenu : new MenuItem[]{menuItem};
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MenuPagesFragment.getInstance(pages)).commit();
        }
    }
}
