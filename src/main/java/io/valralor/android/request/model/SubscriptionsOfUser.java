/*
 * Response carrying a success flag and an HTML string.
 */
package io.valralor.android.request.model;

public class SubscriptionsOfUser extends BaseResponse {
  public boolean success;
  public String html;
}
