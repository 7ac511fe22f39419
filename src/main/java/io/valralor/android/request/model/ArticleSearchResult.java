/*
 * Search outcome: found stays false unless set; articleId holds the match.
 */
package io.valralor.android.request.model;

public class ArticleSearchResult {
	public boolean found = false;
	public int articleId;
}
