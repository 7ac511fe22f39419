/*
 * Serializable reply with related article ids under result and a nullable success flag.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RelatedArticlesResponse implements Serializable {
	@SerializedName("success")
	public Boolean success;
	@SerializedName("result")
	public int[] result;
}
