/*
 * Cart-add reply carrying the base message and a triggerCart string.
 */
package io.valralor.android.request.model;

public class AddToCartResponse extends BaseResponse {
	public String triggerCart;
}
