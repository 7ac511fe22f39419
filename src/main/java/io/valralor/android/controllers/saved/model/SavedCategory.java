/*
 * Plain holder for a saved category's strings. The factory takes its arguments in the order id,
 * type, url, image, title, which is not the order the fields are declared in.
 */
package io.valralor.android.controllers.saved.model;

public class SavedCategory {
	public String
			id,
			title,
			image,
			type,
			url;

	public static SavedCategory createInstance(String id, String type, String url, String image, String title)
	{
		SavedCategory savedCategory = new SavedCategory();
		savedCategory.id = id;
		savedCategory.url = url;
		savedCategory.type = type;
		savedCategory.image = image;
		savedCategory.title = title;

		return savedCategory;
	}
}
