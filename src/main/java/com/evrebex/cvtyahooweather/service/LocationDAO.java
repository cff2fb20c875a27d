/*
 * Declares lookups for country names, country codes, and city names by country name or code.
 */
package com.evrebex.cvtyahooweather.service;

public interface LocationDAO {
	public String[] getCountryNameArray();
	public String[] getCountryCodeArray();
	public String[] getCityNameArrayByCountryName(String country);
	public String[] getCityNameArrayByCountryCode(String country);
}
