/*
 * Pins WeatherUtil's rules: temperature conversion, the pattern order that maps condition text to
 * strings and icons, condition codes read in Chinese, and the daytime window read from the
 * simulated clock.
 */
package com.evrebex.cvtyahooweather.service;

import static org.junit.Assert.*;

import android.os.SystemClock;

import com.evrebex.cvtyahooweather.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilTest {
	@Test
	public void temperaturesConvertBothWaysTruncating() {
		// The scaled part is truncated toward zero before 32 is added: 21 gives 37.8 → 37 + 32 =
		// 69, and -2 gives -3.6 → -3 + 32 = 29 rather than 28. Fahrenheit 70 gives 38 × 5/9 = 21.1
		// → 21.
		assertEquals(69, (int) WeatherUtil.changeTempCtoF(21, true));
		assertEquals(21, (int) WeatherUtil.changeTempCtoF(70, false));
		assertEquals(29, (int) WeatherUtil.changeTempCtoF(-2, true));
	}

	@Test
	public void theEarliestMatchingPatternNamesTheConditionAndItsIcon() {
		// Thunderstorms hits the storm pattern before the thunder one; text that matches nothing
		// falls back to the generic weather entry, and null falls back to sunny.
		assertEquals(R.string.weather_storm, WeatherUtil.getForecastString("Thunderstorms", true));
		assertEquals(R.string.weather_thumber_storm, WeatherUtil.getForecastString("Isolated Thunder", true));
		assertEquals(R.string.weather_rain, WeatherUtil.getForecastString("Scattered Showers", false));
		assertEquals(R.string.weather_sunny, WeatherUtil.getForecastString(null, false));
		assertEquals(R.string.weather, WeatherUtil.getForecastString("Tornado", true));
		// Partly Cloudy reads as Mostly Sunny.
		assertEquals("Mostly Sunny", RuntimeEnvironment.getApplication().getString(
				WeatherUtil.getForecastString("Partly Cloudy", false)));

		// Night icons use the _n variants, except for null, which still gives the day sunny icon.
		assertEquals(R.drawable.weather_chancesnow, WeatherUtil.getForecastImage("Snow and Sleet", true));
		assertEquals(R.drawable.weather_mostlysunny, WeatherUtil.getForecastImage("Partly Cloudy", true));
		assertEquals(R.drawable.weather_mostlysunny_n, WeatherUtil.getForecastImage("Partly Cloudy", false));
		assertEquals(R.drawable.weather_mostlycloudy_n, WeatherUtil.getForecastImage("Mostly Cloudy", false));
		assertEquals(R.string.weather_mostlycloudy, WeatherUtil.getForecastString("Mostly Cloudy", true));
		assertEquals(R.drawable.weather_sunny_n, WeatherUtil.getForecastImage("Clear", false));
		assertEquals(R.drawable.weather_sunny, WeatherUtil.getForecastImage(null, false));
		assertEquals(R.drawable.weather, WeatherUtil.getForecastImage("Tornado", true));
	}

	@Test
	@Config(qualifiers = "zh")
	public void conditionCodesReadTheChineseNames() {
		// Under zh, codes 32 and 47 read their Chinese names.
		assertEquals("晴", WeatherUtil.getConditionByCode(RuntimeEnvironment.getApplication(), 32));
		assertEquals("局部雷阵雨", WeatherUtil.getConditionByCode(RuntimeEnvironment.getApplication(), 47));
	}

	@Test
	public void daytimeRunsFromEightThroughTwenty() {
		// Each hour is checked at minute 59: 8:59 and 20:59 are day, while 7:59 and 21:59 are
		// night, so the window covers hours 8 through 20.
		Calendar clock = Calendar.getInstance();
		for (int hour : new int[] {7, 8, 20, 21}) {
			clock.set(2026, Calendar.JUNE, 1, hour, 59);
			SystemClock.setCurrentTimeMillis(clock.getTimeInMillis());
			assertEquals("hour " + hour, hour == 8 || hour == 20, WeatherUtil.isDaytime());
		}
	}
}
