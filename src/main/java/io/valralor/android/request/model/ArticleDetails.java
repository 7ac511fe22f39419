/*
 * Article data Gson fills from the API, with snake-case JSON keys mapped to fields. Two articles
 * are equal when their ids match, and commenting is allowed when the flag is true or a comments
 * URL exists.
 */
package io.valralor.android.request.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ArticleDetails {
	public String type;
	public String title;
	public String html;
	public String url;
	public int id;
	@SerializedName("allow_comments")
	public Boolean canComment;
	@SerializedName("comments_url")
	public String commentUrl;
	@SerializedName("external_id")
	public long externalArticleId;
	@SerializedName("article_type")
	public String articleType;
	@SerializedName("external_url")
	public String externalUrl;
	@SerializedName("featured_image")
	public FeatureImage featuredImage;
	@SerializedName("galleries")
	public ArrayList<Gallery> galleries;

	@Override
	public boolean equals(Object o) {
		if (o instanceof ArticleDetails) {
			return ((ArticleDetails) o).id == id;
		}
		return false;
	}

	public boolean canComment() {
		// A missing flag is stored back as false, so this call changes the field.
		if (canComment == null) canComment = false;
		// For example, a false flag with commentUrl set still returns true.
		return canComment || !TextUtils.isEmpty(commentUrl);
	}

	/**
	 * Holds only the original image URL from featured_image.
	 */
	public class FeatureImage {
		public String original;
	}
}
