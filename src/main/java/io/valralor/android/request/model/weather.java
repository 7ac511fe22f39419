package io.valralor.android.request.model;

import java.io.Serializable;

/**
 * Weather shown in the toolbar; the image is a URL or an img tag holding one.
 */
public class weather implements Serializable {
	private String imageWeather;
	private Integer temperature;

	public String getImageWeather() {
		return imageWeather;
	}

	public Integer getTemperature() {
		return temperature;
	}
}
