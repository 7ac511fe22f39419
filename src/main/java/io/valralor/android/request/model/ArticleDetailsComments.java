/*
 * Comment count, zero until Gson sets it from the reply.
 */
package io.valralor.android.request.model;

public class ArticleDetailsComments {
	public int count = 0;
}
