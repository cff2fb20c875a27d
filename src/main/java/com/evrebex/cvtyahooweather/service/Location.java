/*
 * Holds the city name of the feed's place, which can only be set.
 */
package com.evrebex.cvtyahooweather.service;

/**
 * The place a forecast feed is for.
 */
public class Location {
	private String city;

	public void setCity(String city) {
		this.city = city;
	}
}
