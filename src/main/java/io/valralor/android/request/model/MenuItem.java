/*
 * Menu entry with nested sub and right menus, whose icon resolves to a drawable.
 */
package io.valralor.android.request.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.valralor.android.R;

import java.io.Serializable;

public class MenuItem implements Serializable {
	public int id;
	public String icon;
	public String title;
	public String color;
	public String line_color;
	public String url;
	@SerializedName("is_sub_menu")
	public int isSubMenuItem;
	@SerializedName("sub_menus")
	public MenuItem[] subMenu;
	@SerializedName("right_menu")
	public MenuItem[] rightMenu;
	public MenuType type;
	@SerializedName("sort_order")
	public int sort;

	/**
	 * Fixed types map to built-in drawables first; otherwise the icon name is looked up among the
	 * app's drawables, where getIdentifier gives 0 when nothing matches. Null comes back only when
	 * no fixed type applies and icon is empty, e.g. type url with icon ic_home resolves ic_home by
	 * name.
	 */
	public Integer getIconResId(Context context) {
		// A null type skips the switch, because switching on a null enum throws.
		if (type != null) {
			switch (type) {
				case user:
					return R.drawable.ic_user;
				case privacy:
				case about:
					return R.drawable.ic_info;
				case settings:
					return R.drawable.ic_settings;
				case home:
					return R.drawable.ic_home;
				case my_content:
					return R.drawable.ic_saved_content;
				case my_issues:
					return R.drawable.ic_saved_content;
			}
		}
		if (!TextUtils.isEmpty(icon)) {
			return context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
		}
		return null;
	}
}
