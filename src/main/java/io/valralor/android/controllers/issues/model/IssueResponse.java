package io.valralor.android.controllers.issues.model;

import io.valralor.android.controllers.saved.model.SavedIssue;
import io.valralor.android.request.model.BaseResponse;

import java.io.Serializable;
import java.util.List;

/**
 * One issue and its pages, as getIssue returns them.
 */
public class IssueResponse extends BaseResponse {
	public Issue issue;
	public List<Page> pages;

	public static class Issue implements Serializable {
		public String id;
		public String name;
		public String pdf_url;
		public String cover;
		public boolean ebook;
		/**
		 * Path of the downloaded file; set only for issues read back from DBSavedIssues.
		 */
		public String localPath;

		/**
		 * Reverses the e-book save in HomeActivity, which stores name as title, the file path
		 * as issueId, pdf_url as issueTitle and cover as imageUrl.
		 */
		public static Issue from(SavedIssue saved) {
			Issue issue = new Issue();
			issue.id = saved.id;
			issue.name = saved.title;
			issue.localPath = saved.issueId;
			issue.pdf_url = saved.issueTitle;
			issue.cover = saved.imageUrl;
			return issue;
		}
	}

	public static class Page implements Serializable {
		public String id;
		public Media media;
	}

	public static class Media implements Serializable {
		public String png;
		public String svg;
		public String html;
		public String thumb;
	}
}
