/*
 * Menu and target kinds; Gson matches JSON strings to these names, and an unknown string gives
 * null.
 */
package io.valralor.android.request.model;

public enum MenuType {
	url,
	html,
	home,
	settings,
	about,
	my_content,
	user,
	privacy,
	podcasts,
	podcast_history,
	qr_scanner,
	vip,
	my_issues,
	my_categories,
	subscriptions_of_user;
}
