/*
 * Carries the current condition's text, temperature and weather code as plain strings. Each field
 * has a getter and a setter, with no checks and no conversion.
 */
package com.evrebex.cvtyahooweather.service;

/**
 * The current condition: its text, its temperature in Celsius and its weather code.
 */
public class Condition {
	private String text;
	private String temperature;
	private String code;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
