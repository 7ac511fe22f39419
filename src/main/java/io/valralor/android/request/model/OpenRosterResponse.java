/*
 * Roster reply with nullable success and HTML, and no message field.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

public class OpenRosterResponse {
	@SerializedName("success")
	public Boolean success;
	@SerializedName("html")
	public String html;
}
