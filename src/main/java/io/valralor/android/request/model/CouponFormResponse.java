/*
 * Coupon reply: the base message plus an HTML string.
 */
package io.valralor.android.request.model;

public class CouponFormResponse extends BaseResponse {
	public String html;
}
