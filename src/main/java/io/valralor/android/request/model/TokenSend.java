/*
 * Request body holding a single token string.
 */
package io.valralor.android.request.model;

@SuppressWarnings("unused")
public class TokenSend
{
	public String token;
}
