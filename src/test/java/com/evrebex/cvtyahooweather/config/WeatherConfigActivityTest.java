/*
 * Drives WeatherConfigActivity through Host: configure opens it for widget 1 with its lists
 * filled, pick chooses rows as a finger would, and Save or Cancel ends it. The tests check what
 * the screen preselects from saved indexes and the unit, what Save writes to prefs and returns,
 * and how the widget then looks. Prefs seeded before configure decide the preselection.
 */
package com.evrebex.cvtyahooweather.config;

import static com.evrebex.cvtyahooweather.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.evrebex.cvtyahooweather.R;
import com.evrebex.cvtyahooweather.WeatherTinyWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherConfigActivityTest {

	@Test
	public void savedPlaceIsPreselectedAndSaveStoresTheNewChoiceWhichTheServiceShows() throws Exception {
		// Country index 2 is Germany and its city index 1 is Munich; the Fahrenheit unit
		// preselects the F radio button.
		prefs().edit().putInt("countryindex", 2).putInt("cityindex", 1).putString("tempunit", "Fahrenheit").commit();
		// The server and a drawn tiny widget come first, so Save can be followed through to the
		// redrawn widget.
		StandInServer.start();
		tinyWidget();
		WeatherConfigActivity activity = configure(WeatherConfigActivity.class, 1);
		EditComboBox country = activity.findViewById(R.id.country_combobox);
		EditComboBox city = activity.findViewById(R.id.city_combobox);
		assertEquals("Germany", country.getText());
		assertEquals("Munich", city.getText());
		assertTrue(activity.<android.widget.RadioButton>findViewById(R.id.conf_tempF).isChecked());

		// A new country resets the city box to that country's first city, Paris.
		pick(country, 1);
		assertEquals("France", country.getText());
		assertEquals("Paris", city.getText());
		pick(city, 1);
		assertEquals("Lyon", city.getText());
		activity.findViewById(R.id.conf_tempC).performClick();
		activity.findViewById(R.id.btnSave).performClick();

		// Save stores both names, Lyon's code 609125, the unit as centigrade rather than Celsius,
		// and both row indexes, 1 and 1.
		assertEquals("France Lyon 609125 centigrade 1 1", prefs().getString("country", null) + " "
				+ prefs().getString("city", null) + " " + prefs().getString("citycode", null) + " "
				+ prefs().getString("tempunit", null) + " " + prefs().getInt("countryindex", -1) + " "
				+ prefs().getInt("cityindex", -1));
		// The result is OK with the widget id attached, and the screen finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
		// Settling lets the service pick up the saved place and redraw widget 1.
		settle();
		assertEquals("Lyon", text(widgets().getViewFor(1), R.id.widget_city));
		assertEquals("Sunny", text(widgets().getViewFor(1), R.id.widget_weather));
	}

	@Test
	public void aCountryWithNoCitiesShowsEmptyAndAConnectivityChangeRefills() {
		WeatherConfigActivity activity = configure(WeatherConfigActivity.class, 1);
		EditComboBox country = activity.findViewById(R.id.country_combobox);
		EditComboBox city = activity.findViewById(R.id.city_combobox);
		// With no saved indexes, China is preselected.
		assertEquals("China", country.getText());
		// Row 6 is Vatican City, which has no cities, so the city box shows the empty string
		// resource.
		pick(country, 6);
		assertEquals(activity.getString(R.string.empty), city.getText());
		activity.findViewById(R.id.btnSave).performClick();
		// Save stores the city as Empty and an empty code, which is why the expected string ends
		// in a space.
		assertEquals("Vatican City Empty ", prefs().getString("country", null) + " "
				+ prefs().getString("city", null) + " " + prefs().getString("citycode", null));

		// A connectivity broadcast makes the screen refill its lists, and the chosen country stays
		// selected.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertEquals("Vatican City", country.getText());
	}

	@Test
	public void aSavedCountryWithOneCityShowsThatCityAndSavesItsCode() {
		// Country 3 has one city, so the saved city index 1 is out of range: the screen shows
		// Luxembourg, and Save writes code 979721 and index 0.
		prefs().edit().putInt("countryindex", 3).putInt("cityindex", 1).commit();
		WeatherConfigActivity activity = configure(WeatherConfigActivity.class, 1);
		assertEquals("Luxembourg", activity.<EditComboBox>findViewById(R.id.city_combobox).getText());
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals("Luxembourg 979721 0", prefs().getString("city", null) + " "
				+ prefs().getString("citycode", null) + " " + prefs().getInt("cityindex", -1));
	}

	@Test
	public void cancelReturnsCanceled() {
		WeatherConfigActivity activity = configure(WeatherConfigActivity.class, 1);
		// Cancel ends with RESULT_CANCELED and finishes the screen.
		activity.findViewById(R.id.btnCancle).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineItSaysSoAndFinishes() {
		// Offline before opening, the screen toasts network_disconnect and finishes.
		offline();
		WeatherConfigActivity activity = configure(WeatherConfigActivity.class, 1);
		assertEquals(activity.getString(R.string.network_disconnect), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleReadsTheChineseListAndSaveShowsProgressOnTheWidget() {
		// Only bound, with no update or service run, so the view read after Save is the one Save
		// itself drew, with the progress bar showing.
		bind(1, WeatherTinyWidgetProvider.class);
		WeatherConfigActivity activity = configure(WeatherConfigActivity.class, 1);
		assertEquals("中国", activity.<EditComboBox>findViewById(R.id.country_combobox).getText());
		assertEquals("北京", activity.<EditComboBox>findViewById(R.id.city_combobox).getText());
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals("12686916", prefs().getString("citycode", null));
		assertEquals(View.VISIBLE, widgets().getViewFor(1).findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void theArrowOpensAndClosesTheListAndAnEmptiedFieldGetsItsTextBack() {
		EditComboBox city = configure(WeatherConfigActivity.class, 1).findViewById(R.id.city_combobox);
		// Each press of the arrow toggles the popup.
		city.getButton().performClick();
		assertTrue(city.getAutoCompleteTextView().isPopupShowing());
		city.getButton().performClick();
		assertFalse(city.getAutoCompleteTextView().isPopupShowing());

		// Emptying the field and then opening and closing the list brings back the selected city,
		// Beijing.
		city.setText("");
		city.getButton().performClick();
		city.getButton().performClick();
		assertEquals("Beijing", city.getText());
	}
}
