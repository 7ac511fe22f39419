/*
 * Menu target shaped like CategoryDetails: type, URL, related ids and a swipe flag.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

public class MenuDetails {
	public MenuType type;
	public String url;
	@SerializedName("related_articles")
	public int[] relatedArticles;
	@SerializedName("article_swipe")
	public Boolean canSwipe;
}
