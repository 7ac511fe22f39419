/*
 * Language entry from the API, carrying its menus and topics. The JSON default flag arrives as an
 * integer and is exposed as a boolean. getCode maps the codes me and meC to sr and cu, and
 * getCountry gives ME for both of them and an empty string otherwise.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Language implements Serializable {
	public int id;
	public String code;
	public String name;
	@SerializedName("default")
	private int isDefault;

	public Boolean isDefault() {
		// Only 1 counts as true; 0, 2 or a missing key all give false.
		return isDefault == 1;
	}

	public void setDefault(boolean val) {
		isDefault = val ? 1 : 0;
	}

	@SerializedName("left_menu")
	public MenuItem[] leftMenus;

	public MenuItem[] leftMenus() {
		return leftMenus;
	}

	@SerializedName("header_menu")
	public MenuItem[] headerMenu;

	public MenuItem[] headerMenu() {
		return headerMenu;
	}

	public String getCode() {
		if (code.equalsIgnoreCase("me")) return "sr";
		if (code.equalsIgnoreCase("meC")) return "cu";
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isCode(String langCode) {
		// Matches either the raw code or the mapped one, so a language with code me matches both
		// me and sr.
		if (code.equalsIgnoreCase(langCode)) return true;
		return getCode().equalsIgnoreCase(langCode);
	}

	public String getCountry() {
		if (code.equalsIgnoreCase("me")) {
			return "ME";
		}
		if (code.equalsIgnoreCase("meC")) return "ME";
		return "";
	}

	@SerializedName("top_menu")
	public MenuItem[] topMenus;
	public Topic[] topics;
}
