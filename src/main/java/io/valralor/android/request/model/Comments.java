/*
 * Comment list reply with a title, where each comment carries text, votes and dates, and its
 * answers nest as further comments, forming a tree.
 */
package io.valralor.android.request.model;

import java.util.ArrayList;

public class Comments extends BaseResponse {
	public String title;
	public ArrayList<Comment> comments;

	public class Comment {
		public int id;
		public int article_id;
		public String content;
		public String subject;
		public String publish_date;
		public int status;
		public String user_name;
		public String parent_comment_id;
		public String updated_at;
		public int dislikes;
		public int likes;
		public boolean isExpanded = false;

		/**
		 * Answers nest recursively; a comment with no answers may leave this null.
		 */
		public ArrayList<Comment> answers;
	}
}
