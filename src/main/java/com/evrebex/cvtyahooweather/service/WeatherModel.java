/*
 * Groups one parsed feed into its location, atmosphere, current condition and list of forecast
 * days. Each part is held by reference behind a plain getter and setter.
 */
package com.evrebex.cvtyahooweather.service;

import java.util.ArrayList;

/**
 * One parsed forecast feed: where, the air, the current condition and the coming days.
 */
public class WeatherModel {
	private Location location;
	private Atmosphere atmosphere;
	private Condition condition;
	private ArrayList<Forecast> forecastList;

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Atmosphere getAtmosphere() {
		return atmosphere;
	}

	public void setAtmosphere(Atmosphere atmosphere) {
		this.atmosphere = atmosphere;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	/**
	 * Returns the stored list itself, so a change a caller makes to it shows in this model; it is
	 * null until set.
	 */
	public ArrayList<Forecast> getForecastList() {
		return forecastList;
	}

	public void setForecastList(ArrayList<Forecast> forecastList) {
		this.forecastList = forecastList;
	}
}
