/*
 * Category target: menu type, URL, related article ids and a nullable swipe flag, read from JSON
 * keys.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

public class CategoryDetails {
	public MenuType type;
	public String url;
	@SerializedName("related_articles")
	public int[] relatedArticles;
	@SerializedName("article_swipe")
	public Boolean canSwipe;
}
