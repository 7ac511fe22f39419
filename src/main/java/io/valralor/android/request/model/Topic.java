/*
 * Gson model of a topic with optional nested subtopics and an enabled flag that starts false.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Topic implements Serializable
{
	public int id;
	public String name;
	public String topic;
	public String featured_image;

	@SerializedName("sub_topics")
	public Subtopic[] subTopics;

	public boolean isEnabled = false;

	/**
	 * True only when subTopics is non-null and non-empty.
	 */
	public boolean hasSubtopics()
	{
		return subTopics != null && subTopics.length != 0;
	}
}
