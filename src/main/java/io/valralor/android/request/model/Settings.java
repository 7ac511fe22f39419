/*
 * Holds app settings as Gson reads them: options, languages, weather data and CSS for web views.
 * getOfflineModeSettings builds a fixed offline instance chosen by App's build flags, each with
 * exactly one language, one left menu item and empty top menus and topics. The language helpers
 * mark, find and list languages in array order. The weather helpers pull an image URL and a
 * temperature, returning an empty string or 0 instead of throwing.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import io.valralor.android.App;

import java.io.Serializable;
import java.util.StringTokenizer;

@SuppressWarnings("unused")
public class Settings implements Serializable
{
	public Options   options;
	/**
	 * Every language helper reads this array without a null check, so it must be set before they
	 * are called.
	 */
	public Language[] languages;
	public weather weather;

	/**
	 * Gson fills this field from the JSON key webview_css.
	 */
	@SerializedName("webview_css")
	public String webViewCss;

	/**
	 * Checks the App flags in the order written and returns the first matching builder's result,
	 * so if several flags were true the earlier one wins. Returns null when none match, so callers
	 * must handle that.
	 */
	public static Settings getOfflineModeSettings(){
		if(App.isPodcast()) {
			return podcastOfflineModeSettings();
		}
		if(App.isHanzaMedia()){
			return hanzaMediaOfflineModeSettings();
		}
		if(App.isBanatSoft()) {
			return banatSoftOfflineModeSettings();
		}
		if(App.isVecer()) {
			return vecerOfflineModeSettings();
		}
		if(App.isGeopoetika()) {
			return geopoetikaOfflineModeSettings();
		}
		return null;
	}

	/**
	 * Sets each language's default flag to whether its code matches and clears it on all the
	 * others. A code that matches nothing leaves no language marked default.
	 */
	public void selectLanguage(String code)
	{
		for (Language lang : languages)
		{
			lang.setDefault(lang.isCode(code));
		}
	}

	/**
	 * A single language is returned even if it is not marked default. Otherwise the first one
	 * marked default wins, and null comes back when none is marked or the array is empty.
	 */
	public Language getSelectedLanguage()
	{
		if (languages.length == 1)
			return languages[0];

		for (Language lang : languages)
		{
			if (lang.isDefault())
				return lang;
		}

		return null;
	}

	/**
	 * Names keep the order of languages, so position i in this list refers to languages[i].
	 */
	public String[] getLanguageList()
	{
		String[] out = new String[languages.length];

		for (int a = 0; a < languages.length; a++)
			out[a] = languages[a].name;

		return out;
	}
	/**
	 * If the stored image value starts with <img, it is split on single quotes and the first piece
	 * containing https is returned. Any other value is returned unchanged.
	 */
	public String getWeather(){
		try{
			if(weather != null) {
				if(weather.getImageWeather().startsWith("<img")){
					// For <img src='X'> the tokens are "<img src=", X and ">", so X is returned
					// when it contains https. If no token does, the loop ends and the method falls
					// through to the empty string.
					StringTokenizer imgWeather =  new StringTokenizer(weather.getImageWeather(), "'");
					do {
						String temp = imgWeather.nextToken();
						if(temp.contains("https")){
							return temp;
						}
					} while (imgWeather.hasMoreTokens());
				} else {
					return weather.getImageWeather();
				}
			}
		}
		catch (Exception ex){
			// A null image string fails in startsWith and ends up here, so callers get an empty
			// string rather than an exception.
			return "";
		}
        return "";
    }
	/**
	 * Returns 0 when there is no weather object or reading the temperature throws.
	 */
	public Integer getTemprature(){
		try{
			if(weather != null) {
				return weather.getTemperature();
			}
		}
		catch (Exception ex){
			return 0;
		}
		return 0;
	}

	/**
	 * Slovenian offline settings with a single my_issues menu item. URL loading, article zoom and
	 * search are on, and the CSS sets the fonts.
	 */
	private static Settings vecerOfflineModeSettings(){
		Settings settings = new Settings();
		settings.languages = new Language[1];
		settings.languages[0] = new Language();
		settings.languages[0].setCode("sl");
		settings.languages[0].id = 1;
		settings.languages[0].name = "Slovenia";
		// Must run after setCode, because it matches on the code just set; it marks the only
		// language as default.
		settings.selectLanguage(settings.languages[0].getCode());
		settings.languages[0].leftMenus = new MenuItem[1];
		settings.languages[0].leftMenus[0] = new MenuItem();
		settings.languages[0].leftMenus[0].id = 60;
		settings.languages[0].leftMenus[0].title = "Moje vsebine";
		settings.languages[0].leftMenus[0].sort = 3;
		settings.languages[0].leftMenus[0].type = MenuType.my_issues;
		settings.languages[0].leftMenus[0].url =null;
		settings.languages[0].leftMenus[0].icon =  "ic_download";
		// Nested arrays are set to empty rather than null, so loops over them run zero times.
		settings.languages[0].leftMenus[0].rightMenu = new MenuItem[0];
		settings.languages[0].topMenus = new MenuItem[0];
		settings.languages[0].topics =  new Topic[0];
		settings.options =  new Options();
		settings.options.disableComments = false;
		settings.options.loadArticleFromUrl = true;
		settings.options.multilanguage = false;
		settings.options.showArticleZoom = true;
		settings.options.showSearchButton = true;
		settings.options.showSelectAllTopics = false;
		settings.options.has_bottom = false;
		settings.webViewCss =
				"body {\r\n" +
						"            font-family: 'totislab', serif !important;\r\n" +
						"        }\r\n" +
						"        .title,\r\n" +
						"        .block-header-text{\r\n" +
						"            font-family: 'totisans', serif !important;\r\n" +
						"        }";
		return settings;
	}

	/**
	 * Croatian offline settings with every optional feature flag off, no menu icon and no web view
	 * CSS.
	 */
	private static Settings hanzaMediaOfflineModeSettings(){
		Settings settings = new Settings();
		settings.languages = new Language[1];
		settings.languages[0] = new Language();
		settings.languages[0].setCode("hr");
		settings.languages[0].id = 1;
		settings.languages[0].name = "Croatian";
		settings.selectLanguage(settings.languages[0].getCode());
		settings.languages[0].leftMenus = new MenuItem[1];
		settings.languages[0].leftMenus[0] = new MenuItem();
		settings.languages[0].leftMenus[0].id = 14;
		settings.languages[0].leftMenus[0].title = "Moja izdanja";
		settings.languages[0].leftMenus[0].sort = 11;
		settings.languages[0].leftMenus[0].type = MenuType.my_issues;
		settings.languages[0].leftMenus[0].url =null;
		settings.languages[0].leftMenus[0].icon =  null;
		settings.languages[0].leftMenus[0].rightMenu = new MenuItem[0];
		settings.languages[0].topMenus = new MenuItem[0];
		settings.languages[0].topics =  new Topic[0];
		settings.options =  new Options();
		settings.options.disableComments = false;
		settings.options.loadArticleFromUrl = false;
		settings.options.multilanguage = false;
		settings.options.showArticleZoom = false;
		settings.options.showSearchButton = false;
		settings.options.showSelectAllTopics = false;
		settings.options.has_bottom = false;
		settings.webViewCss = null;
		return settings;
	}
	/**
	 * Romanian offline settings. The language id is 2 and the menu item's type is my_content
	 * rather than my_issues.
	 */
	private static Settings banatSoftOfflineModeSettings(){
		Settings settings = new Settings();
		settings.languages = new Language[1];
		settings.languages[0] = new Language();
		settings.languages[0].setCode("ro");
		settings.languages[0].id = 2;
		settings.languages[0].name = "Romania";
		settings.selectLanguage(settings.languages[0].getCode());
		settings.languages[0].leftMenus = new MenuItem[1];
		settings.languages[0].leftMenus[0] = new MenuItem();
		settings.languages[0].leftMenus[0].id = 8;
		settings.languages[0].leftMenus[0].title = "Conținutul meu";
		settings.languages[0].leftMenus[0].sort = 7;
		settings.languages[0].leftMenus[0].type = MenuType.my_content;
		settings.languages[0].leftMenus[0].url =null;
		settings.languages[0].leftMenus[0].icon =  "ic_download";
		settings.languages[0].leftMenus[0].rightMenu = new MenuItem[0];
		settings.languages[0].topMenus = new MenuItem[0];
		settings.languages[0].topics =  new Topic[0];
		settings.options =  new Options();
		settings.options.disableComments = false;
		settings.options.loadArticleFromUrl = false;
		settings.options.multilanguage = false;
		settings.options.showArticleZoom = false;
		settings.options.showSearchButton = false;
		settings.options.showSelectAllTopics = false;
		settings.options.has_bottom = false;
		settings.webViewCss = null;
		return settings;
	}

	/**
	 * Serbian offline settings whose menu item has type podcasts. Its CSS hides the cookie notice,
	 * the site footer and a theme header block.
	 */
	private static Settings podcastOfflineModeSettings(){
		Settings settings = new Settings();
		settings.languages = new Language[1];
		settings.languages[0] = new Language();
		settings.languages[0].setCode("sr");
		settings.languages[0].id = 1;
		settings.languages[0].name = "Serbian";
		settings.selectLanguage(settings.languages[0].getCode());
		settings.languages[0].leftMenus = new MenuItem[1];
		settings.languages[0].leftMenus[0] = new MenuItem();
		settings.languages[0].leftMenus[0].id = 46;
		settings.languages[0].leftMenus[0].title = "Offline";
		settings.languages[0].leftMenus[0].sort = 4;
		settings.languages[0].leftMenus[0].type = MenuType.podcasts;
		settings.languages[0].leftMenus[0].url =null;
		settings.languages[0].leftMenus[0].icon =  "ic_download";
		settings.languages[0].leftMenus[0].rightMenu = new MenuItem[0];
		settings.languages[0].topMenus = new MenuItem[0];
		settings.languages[0].topics =  new Topic[0];
		settings.options =  new Options();
		settings.options.disableComments = false;
		settings.options.loadArticleFromUrl = false;
		settings.options.multilanguage = false;
		settings.options.showArticleZoom = false;
		settings.options.showSearchButton = false;
		settings.options.showSelectAllTopics = false;
		settings.options.has_bottom = false;
		settings.webViewCss =
			"div#cookie-notice {\r\n" +
				"display: none;\r\n" +
				"}\r\n" +
				"footer#site-footer {\r\n" +
				"display: none;\r\n" +
				"}\r\n" +
				"div#secondline-themes-header-position {\r\n" +
				"    display: none;\r\n" +
				"}";
		return settings;
	}

	/**
	 * Serbian offline settings that reuse the podcast builder's menu id, title, sort and icon. The
	 * menu type is my_issues instead, and the CSS is an empty string.
	 */
	private static Settings geopoetikaOfflineModeSettings(){
		Settings settings = new Settings();
		settings.languages = new Language[1];
		settings.languages[0] = new Language();
		settings.languages[0].setCode("sr");
		settings.languages[0].id = 1;
		settings.languages[0].name = "Serbian";
		settings.selectLanguage(settings.languages[0].getCode());
		settings.languages[0].leftMenus = new MenuItem[1];
		settings.languages[0].leftMenus[0] = new MenuItem();
		settings.languages[0].leftMenus[0].id = 46;
		settings.languages[0].leftMenus[0].title = "Offline";
		settings.languages[0].leftMenus[0].sort = 4;
		settings.languages[0].leftMenus[0].type = MenuType.my_issues;
		settings.languages[0].leftMenus[0].url =null;
		settings.languages[0].leftMenus[0].icon =  "ic_download";
		settings.languages[0].leftMenus[0].rightMenu = new MenuItem[0];
		settings.languages[0].topMenus = new MenuItem[0];
		settings.languages[0].topics =  new Topic[0];
		settings.options =  new Options();
		settings.options.disableComments = false;
		settings.options.loadArticleFromUrl = false;
		settings.options.multilanguage = false;
		settings.options.showArticleZoom = false;
		settings.options.showSearchButton = false;
		settings.options.showSelectAllTopics = false;
		settings.options.has_bottom = false;
		settings.webViewCss = "";
		return settings;
	}
}
