/*
 * Plain holder for a saved issue's strings. A static factory stores each argument as given, with
 * no validation.
 */
package io.valralor.android.controllers.saved.model;

public class SavedIssue {
	public String
			id,
			title,
			issueId,
			issueTitle,
			imageUrl;

	public static SavedIssue createInstance(String id, String title, String issueId, String issueTitle, String imageUrl)
	{
		SavedIssue saved = new SavedIssue();
		saved.id = id;
		saved.title = title;
		saved.issueId = issueId;
		saved.issueTitle = issueTitle;
		saved.imageUrl = imageUrl;

		return saved;
	}
}
