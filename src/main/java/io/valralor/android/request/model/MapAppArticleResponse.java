/*
 * Article lookup reply wrapping one Result with article fields, category, galleries and featured
 * image URLs in several sizes.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MapAppArticleResponse extends BaseResponse {
	public boolean success;
	public Result result;

	/**
	 * JSON keys such as external_id and category_id map onto camel-case fields through
	 * SerializedName.
	 */
	public class Result {
		public String type;
		public String url;
		public int id;
		public String title;
		public String intro;
		public String subtitle;
		public String slug;
		public String user_unique;
		public String date;
		public String updated;
		public String value;
		@SerializedName("featured_image")
		public FeaturedImage featuredImage;
		@SerializedName("external_id")
		public String externalId;
		@SerializedName("external_url")
		public String externalUrl;
		@SerializedName("article_type")
		public String article_type;
		public ArrayList<Gallery> galleries;
		@SerializedName("allow_comments")
		public boolean allowComments;
		@SerializedName("category_id")
		public int categoryId;
		@SerializedName("category_name")
		public String categoryName;
		@SerializedName("comments_url")
		public String commentsUrl;
	}

	/**
	 * One image URL per size; hyphenated keys such as thumb-mini need SerializedName because they
	 * are not valid Java names.
	 */
	public class FeaturedImage {
		@SerializedName("extra-large")
		public String extraLarge;
		public String large;
		public String thumb;
		public String medium;
		public String original;
		public String small;
		@SerializedName("thumb-mini")
		public String thumbMini;
		@SerializedName("thumb-small")
		public String thumbSmall;
		@SerializedName("thumb-square")
		public String thumbSquare;
	}
}
