/*
 * Scan reply: success, target type and URL, first related image, related ids and swipe flag;
 * primitives read false when missing.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

public class QRScannerResponse extends BaseResponse {

	@SerializedName("success")
	public boolean success;
	@SerializedName("type")
	public MenuType type;
	@SerializedName("url")
	public String url;
	@SerializedName("first_related_article_image")
	public String featuredImage;
	@SerializedName("related_articles")
	public int[] relatedArticles;
	@SerializedName("article_swipe")
	public boolean articleSwipe;

}
