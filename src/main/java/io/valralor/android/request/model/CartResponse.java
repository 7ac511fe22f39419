/*
 * Cart reply adding a success flag and HTML to the message.
 */
package io.valralor.android.request.model;

public class CartResponse extends BaseResponse {
	public boolean success;
	public String html;
}
