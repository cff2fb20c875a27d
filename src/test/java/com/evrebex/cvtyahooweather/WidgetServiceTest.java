package com.evrebex.cvtyahooweather;

import static com.evrebex.cvtyahooweather.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.evrebex.cvtyahooweather.config.WeatherConfigActivity;
import com.evrebex.cvtyahooweather.service.WeatherUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
	/**
	 * Started once for the whole class and never stopped here.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Test
	public void tinyWidgetShowsTheWeatherAndOpensTheConfigureScreen() {
		// With no prefs the widget shows London, and the fields below come from its feed.
		View view = tinyWidget();
		assertEquals("London", text(view, R.id.widget_city));
		assertEquals("Mostly Cloudy", text(view, R.id.widget_weather));
		// Joins eight views: current 12, unit, low 8, unit, separator, high 14, unit; the expected
		// string shows that Celsius uses ' - ' as the separator.
		assertEquals("12 °C 8 °C - 14 °C", text(view, R.id.widget_current_temp) + " " + text(view, R.id.widget_temp_unit)
				+ " " + text(view, R.id.widget_low_temp) + " " + text(view, R.id.widget_low_temp_unit)
				+ text(view, R.id.widget_temp_seperate) + text(view, R.id.widget_high_temp) + " "
				+ text(view, R.id.widget_high_temp_unit));
		ImageView icon = view.findViewById(R.id.widget_icon);
		// The expected icon uses the same day-or-night test at run time, so the assertion holds at
		// any hour.
		assertEquals(WeatherUtil.getForecastImage("Mostly Cloudy", WeatherUtil.isDaytime()),
				shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, view.findViewById(R.id.progress_bar).getVisibility());
		// The date line is today in yyyy-MM-dd; the weekday line only has to be non-empty.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(view, R.id.widget_data));
		assertFalse(text(view, R.id.widget_week).isEmpty());

		// A click on the frame has to start WeatherConfigActivity carrying the widget's id, 1.
		view.findViewById(R.id.widget_frame).performClick();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(WeatherConfigActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void fahrenheitConvertsEveryTemperature() {
		// Only the unit key is seeded, so the widget converts the Celsius feed: 12 × 9/5 = 21.6
		// truncates to 21, plus 32 gives 53; 8 gives 14 + 32 = 46; 14 gives 25 + 32 = 57. The
		// separator becomes '/'.
		prefs().edit().putString("tempunit", "Fahrenheit").commit();
		View view = tinyWidget();
		assertEquals("53 °F 46 °F/57 °F", text(view, R.id.widget_current_temp) + " " + text(view, R.id.widget_temp_unit)
				+ " " + text(view, R.id.widget_low_temp) + " " + text(view, R.id.widget_low_temp_unit)
				+ text(view, R.id.widget_temp_seperate) + text(view, R.id.widget_high_temp) + " "
				+ text(view, R.id.widget_high_temp_unit));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleMovesToBeijingAndNamesTheConditionByCode() {
		// Under zh the default place becomes Beijing, the condition is named by its code in
		// Chinese, and the city code written to prefs is 12686916.
		View view = tinyWidget();
		assertEquals("北京", text(view, R.id.widget_city));
		assertEquals("晴", text(view, R.id.widget_weather));
		assertEquals("12686916", prefs().getString("citycode", null));
	}

	@Test
	public void anUnknownPlaceLeavesTheWeatherUnsetAndAMissingConditionLeavesTheRangeAsForecast() {
		// Atlantis with code 1 has no weather: the city still shows, condition, current and high
		// stay empty, and the spinner is hidden.
		prefs().edit().putString("city", "Atlantis").putString("citycode", "1").commit();
		View view = tinyWidget();
		assertEquals("Atlantis", text(view, R.id.widget_city));
		assertEquals("", text(view, R.id.widget_weather) + text(view, R.id.widget_current_temp)
				+ text(view, R.id.widget_high_temp));
		assertEquals(View.GONE, view.findViewById(R.id.progress_bar).getVisibility());

		// Committing a new city and code and then settling is enough to refetch, with no new
		// update broadcast.
		prefs().edit().putString("city", "Moscow").putString("citycode", "2122265").commit();
		settle();
		view = widgets().getViewFor(1);
		// Moscow's feed has no current condition, so current prints empty: 'Moscow' + '' + ' -8' +
		// ' -2'.
		assertEquals("Moscow -8 -2", text(view, R.id.widget_city) + text(view, R.id.widget_current_temp) + " "
				+ text(view, R.id.widget_low_temp) + " " + text(view, R.id.widget_high_temp));
	}

	@Test
	public void eachTinyWidgetOpensTheConfigureScreenForItsOwnId() {
		// Id 2 is bound but never updated; only the bindweather broadcast gets it drawn, and each
		// frame's click has to carry its own id.
		bind(2, WeatherTinyWidgetProvider.class);
		tinyWidget();
		app().sendBroadcast(new Intent("com.evrebex.cvtyahooweather.bindweather"));
		settle();
		for (int id : new int[] {1, 2}) {
			widgets().getViewFor(id).findViewById(R.id.widget_frame).performClick();
			assertEquals(id, shadowOf(app()).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}
	}

	@Test
	public void largeWidgetHandsItsOwnIdsToTheServiceWhichLeavesItAlone() {
		bind(2, WeatherLargeWidgetProvider.class);
		// peek leaves the intent queued, so startService can still take it.
		update(WeatherLargeWidgetProvider.class, 2);
		assertArrayEquals(new int[] {2}, shadowOf(app()).peekNextStartedService()
				.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		startService();
		settle();
		// The service leaves the large widget undrawn, so it has no view.
		assertNull(widgets().getViewFor(2));

		// Called with null ids, the provider still queues a start carrying id 2, the bound large
		// widget.
		new WeatherLargeWidgetProvider().onUpdate(app(), AppWidgetManager.getInstance(app()), null);
		assertArrayEquals(new int[] {2}, shadowOf(app()).getNextStartedService()
				.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void clockRedrawsWithoutTheNetworkInEitherHourFormat() {
		// Offline, a redraw on the tick can only come from local time, not from a fetch.
		tinyWidget();
		offline();
		// notifyChange tells content observers that the 12/24 setting changed before the tick
		// arrives.
		Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
		app().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		settle();
		View view = widgets().getViewFor(1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(view, R.id.widget_data));
		// 24-hour mode needs two-digit HH:mm and an empty unit; 12-hour mode below allows a
		// one-digit hour and needs AM or PM.
		assertTrue(text(view, R.id.widget_time).matches("\\d\\d:\\d\\d"));
		assertEquals("", text(view, R.id.time_unit));

		Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "12");
		app().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		// This time the time-zone change, not a tick, triggers the redraw.
		app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		settle();
		view = widgets().getViewFor(1);
		assertTrue(text(view, R.id.widget_time).matches("\\d{1,2}:\\d\\d"));
		assertTrue(text(view, R.id.time_unit).matches("AM|PM"));
	}

	@Test
	public void cityChangesAndBroadcastsRefetchButOtherKeysDoNot() {
		tinyWidget();
		// A citycode change alone leaves the shown weather as it was; the bindweather broadcast
		// then fetches for the new code, 615702, which reads Partly Cloudy.
		prefs().edit().putString("citycode", "615702").commit();
		settle();
		assertEquals("Mostly Cloudy", text(widgets().getViewFor(1), R.id.widget_weather));
		app().sendBroadcast(new Intent("com.evrebex.cvtyahooweather.bindweather"));
		settle();
		assertEquals("Partly Cloudy", text(widgets().getViewFor(1), R.id.widget_weather));

		// Changing the city together with its code refetches at once and shows Lyon's Sunny.
		prefs().edit().putString("city", "Lyon").putString("citycode", "609125").commit();
		settle();
		assertEquals("Lyon", text(widgets().getViewFor(1), R.id.widget_city));
		assertEquals("Sunny", text(widgets().getViewFor(1), R.id.widget_weather));
	}

	@Test
	public void aLocaleChangeRewritesThePlaceOnceToThatLanguagesCity() {
		tinyWidget();
		Locale before = Locale.getDefault();
		// The default locale is process-wide, so finally restores it for later tests.
		try {
			Locale.setDefault(Locale.GERMANY);
			// The locale broadcast rewrites country, city and code to that language's place:
			// Germany, Berlin, 638242.
			app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
			settle();
			assertEquals("Germany Berlin 638242", prefs().getString("country", null) + " "
					+ prefs().getString("city", null) + " " + prefs().getString("citycode", null));
			assertEquals("Berlin", text(widgets().getViewFor(1), R.id.widget_city));

			// A later choice of the user's survives, so the rewrite happened once and does not
			// force Berlin back.
			prefs().edit().putString("city", "Munich").putString("citycode", "676757").commit();
			settle();
			assertEquals("Munich", text(widgets().getViewFor(1), R.id.widget_city));
			assertEquals("Munich", prefs().getString("city", null));
		} finally {
			Locale.setDefault(before);
		}
	}
}
