/*
 * A topic that also carries its parent's id from JSON parent_id.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

public class Subtopic extends Topic
{
	@SerializedName("parent_id")
	public int parentId;
}
