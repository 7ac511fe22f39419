/*
 * App options from the API, mostly nullable flags read from snake-case keys. Two flags fall back
 * when their key is absent: category swiping uses a boolean resource, and the top bar uses a set
 * of App checks.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import io.valralor.android.App;
import io.valralor.android.R;

import java.io.Serializable;

public class Options implements Serializable {
	@SerializedName("load_article_from_url")
	public Boolean loadArticleFromUrl;
	@SerializedName("swipe_between_categories")
	private Boolean swipe_between_categories;
	@SerializedName("disable_comments")
	public Boolean disableComments;
	@SerializedName("multilanguage")
	public Boolean multilanguage;
	@SerializedName("show_search_button")
	public Boolean showSearchButton;
	@SerializedName("show_article_zoom")
	public Boolean showArticleZoom;
	/**
	 * Initializers apply because Gson builds this class through its no-arg constructor; a key
	 * present in the reply replaces the value.
	 */
	@SerializedName("show_select_all_topics")
	public Boolean showSelectAllTopics = false;

	@SerializedName("has_bottom")
	public Boolean has_bottom = false;
	/**
	 * Null by default, so hasTop can tell a missing key apart from false.
	 */
	@SerializedName("has_top")
	public Boolean has_top = null;

	@SerializedName("show_title_bar")
	public Boolean show_title_bar = false;
	@SerializedName("show_bottom_bar")
	public Boolean show_bottom_bar = false;

	@SerializedName("show_labels_in_bottom")
	public Boolean show_labels_in_bottom = false;
	@SerializedName("show_labels_in_title")
	public Boolean show_labels_in_title = false;

	public boolean canSwipeBetweenCategories() {
		// For example, with no swipe_between_categories key the resource value decides.
		if (swipe_between_categories == null)
			return App.INSTANCE.getResources().getBoolean(R.bool.can_swipe_bottom_category);
		return swipe_between_categories;
	}

	public boolean hasTop() {
		if (has_top == null)
			return App.isDan() || App.isGhana() || App.isBoom93() || App.isTripFoumi() || App.isFonet() || App.isOslobodjenje();
		return has_top;
	}

}
