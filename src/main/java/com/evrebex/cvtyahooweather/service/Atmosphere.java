/*
 * Holds the feed's humidity text, and it can only be set.
 */
package com.evrebex.cvtyahooweather.service;

/**
 * The feed's atmosphere values.
 */
public class Atmosphere {
	private String humidity;

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}
}
