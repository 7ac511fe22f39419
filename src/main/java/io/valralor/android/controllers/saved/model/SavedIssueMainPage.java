/*
 * Plain holder for an issue main page's id, title and image, filled by a static factory.
 */
package io.valralor.android.controllers.saved.model;

public class SavedIssueMainPage {
	public String
			id,
			title,
			image;

	public static SavedIssueMainPage createInstance(String id, String title, String image)
	{
		SavedIssueMainPage saved = new SavedIssueMainPage();
		saved.id = id;
		saved.title = title;
		saved.image = image;

		return saved;
	}
}
