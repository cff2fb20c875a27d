/*
 * Carries one forecast day as strings with no conversion. Condition and day can only be set, while
 * the high and low temperatures can also be read back.
 */
package com.evrebex.cvtyahooweather.service;

/**
 * One day of the forecast, temperatures in Celsius.
 */
public class Forecast {
	private String condition;
	private String day;
	private String highTemperature;
	private String lowTemperature;

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getHighTemperature() {
		return highTemperature;
	}

	public void setHighTemperature(String highTemperature) {
		this.highTemperature = highTemperature;
	}

	public String getLowTemperature() {
		return lowTemperature;
	}

	public void setLowTemperature(String lowTemperature) {
		this.lowTemperature = lowTemperature;
	}
}
