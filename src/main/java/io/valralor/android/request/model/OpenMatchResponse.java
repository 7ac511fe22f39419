/*
 * Match reply: base message, a nullable success flag and an HTML string.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

public class OpenMatchResponse extends BaseResponse {
	@SerializedName("success")
	public Boolean success;
	@SerializedName("html")
	public String html;
}
