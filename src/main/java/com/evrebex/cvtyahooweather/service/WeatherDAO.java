/*
 * Holds one WeatherModel created at construction and exposes its location, atmosphere, current
 * condition and forecast list through delegating getters; subclasses reach the model through the
 * protected field.
 */
package com.evrebex.cvtyahooweather.service;

import java.util.ArrayList;

public class WeatherDAO {
	protected WeatherModel weatherModel;
	
	public WeatherDAO(){
		weatherModel = new WeatherModel();
	}
	
	public Location getLocation(){
		return weatherModel.getLocation();
	}
	
	public Atmosphere getAtmosphere(){
		return weatherModel.getAtmosphere();
	}
	
	public Condition getCondition(){
		return weatherModel.getCondition();
	}
	
	public ArrayList<Forecast> getForecastList(){
		return weatherModel.getForecastList();
	}
}
