/*
 * Plain holder for the strings of one saved article. The static factory copies each argument,
 * unchecked and nulls included, into the public field of the same name.
 */
package io.valralor.android.controllers.saved.model;

public class SavedArticle {
	public String
			id,
			title,
			image,
			url,
			externalUrl,
			categoryId;

	public static SavedArticle createInstance(String id, String title, String image, String url, String externalUrl, String categoryId)
	{
		SavedArticle article = new SavedArticle();
		article.id = id;
		article.title = title;
		article.image = image;
		article.url = url;
		article.externalUrl = externalUrl;
		article.categoryId = categoryId;

		return article;
	}
}
