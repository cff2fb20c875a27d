package com.evrebex.cvtyahooweather;

import static com.evrebex.cvtyahooweather.Host.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrebex.cvtyahooweather.config.EditComboBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StandInServer;

/**
 * The start: Robolectric does the home screen's part. It binds a tiny and a large widget, delivers
 * their updates, starts the service they ask for, opens the configure screen that the widget info
 * names, picks -Dcountry, -Dcity and -Dunit (Celsius or Fahrenheit) there, presses Save and prints
 * what the screen listed and what each widget shows. -Dlanguage=zh reads the Chinese lists.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
	@Test
	public void run() throws Exception {
		// An empty language leaves the default qualifiers and the JVM locale untouched; a set one
		// switches resource lookup and Locale.getDefault together, so the screen reads the
		// matching lists and strings.
		String language = System.getProperty("language", "");
		if (!language.isEmpty()) {
			RuntimeEnvironment.setQualifiers(language);
			Locale.setDefault(new Locale(language));
		}
		// Seeds the simulated clock with real wall time, so the widget's date, clock and
		// day-or-night icon match the moment of the run.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Started before any widget work so that the service's fetches find it answering.
		StandInServer.start();
		bind(1, WeatherTinyWidgetProvider.class);
		bind(2, WeatherLargeWidgetProvider.class);
		update(WeatherTinyWidgetProvider.class, 1);
		update(WeatherLargeWidgetProvider.class, 2);
		// startService takes the first queued start, the tiny widget's; the loop hands every later
		// start, such as the large widget's, to the same service instance as further start
		// commands.
		ServiceController<?> service = startService();
		for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
			service.withIntent(next).startCommand(0, 2);
		}
		settle();

		// Reads the tiny provider's appwidget-provider metadata, as the launcher would, to learn
		// which activity configures it.
		XmlResourceParser info = app().getPackageManager()
				.getReceiverInfo(new ComponentName(app(), WeatherTinyWidgetProvider.class), PackageManager.GET_META_DATA)
				.loadXmlMetaData(app().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips to the first start tag, the root element that carries the configure attribute.
		while (info.next() != XmlResourceParser.START_TAG) {
		}
		String screen = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
		// Opened for widget 1, the tiny one; configure returns only after the country and city
		// boxes are filled.
		Activity activity = configure(Class.forName(screen).asSubclass(Activity.class), 1);
		EditComboBox country = activity.findViewById(R.id.country_combobox);
		EditComboBox city = activity.findViewById(R.id.city_combobox);
		// Country goes first because a new country replaces the city list, so the city name is
		// checked against the refreshed list.
		choose(country, System.getProperty("country", ""), "country");
		choose(city, System.getProperty("city", ""), "city");
		System.out.println("Countries listed: " + items(country));
		System.out.println("Cities listed: " + items(city));
		String unit = System.getProperty("unit", "");
		// matches needs the whole string, so only the empty string, Celsius or Fahrenheit pass; an
		// empty unit keeps the radio button the screen preselected.
		assertTrue("Unit " + unit + " is not Celsius or Fahrenheit", unit.matches("|Celsius|Fahrenheit"));
		if (!unit.isEmpty()) {
			activity.findViewById(unit.equals("Celsius") ? R.id.conf_tempC : R.id.conf_tempF).performClick();
		}
		// Save and then settle, so the service sees the saved choice and redraws the widgets
		// before they are printed.
		activity.findViewById(R.id.btnSave).performClick();
		settle();
		// A missing result intent prints none; an intent without the widget id extra prints -1.
		System.out.println("Screen result: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED")
				+ " for widget " + (shadowOf(activity).getResultIntent() == null ? "none"
				: shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)));
		// getViewFor yields null for a widget that was never drawn, so that case is printed
		// instead of walked.
		for (int id : new int[] {1, 2}) {
			System.out.println("Widget " + id + " (" + AppWidgetManager.getInstance(app()).getAppWidgetInfo(id)
					.provider.getShortClassName() + "):");
			View view = widgets().getViewFor(id);
			System.out.println(view == null ? "  nothing drawn" : show(view, new StringBuilder()));
		}
	}

	/** Picks the listed name through the box's own list; an empty name keeps what the screen preselected. */
	private static void choose(EditComboBox box, String name, String what) {
		// Listing first lets the failure message show every available name; the row passed to pick
		// is the name's position in the box's adapter.
		List<String> listed = items(box);
		assertTrue("The screen doesn't list the " + what + " " + name + "; it lists " + listed,
				name.isEmpty() || listed.contains(name));
		if (!name.isEmpty()) {
			pick(box, listed.indexOf(name));
		}
	}

	private static List<String> items(EditComboBox box) {
		List<String> items = new ArrayList<>();
		Adapter adapter = box.getAutoCompleteTextView().getAdapter();
		// A box with no adapter yet gives an empty list instead of failing; each item is read
		// through toString.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i).toString());
		}
		return items;
	}

	/** Every TextView's text and the icon's drawable, by view id. */
	private static StringBuilder show(View view, StringBuilder out) {
		// Depth-first over the tree, children in layout order; only TextViews and ImageViews that
		// have a drawable are printed, and a view without an id prints with an empty name.
		String name = view.getId() == View.NO_ID ? "" : app().getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView) {
			out.append("  ").append(name).append(" = ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// Robolectric records the resource a drawable was built from; an id of zero or less
			// prints a question mark instead of a resource name.
			int drawable = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			out.append("  ").append(name).append(" = drawable/")
					.append(drawable > 0 ? app().getResources().getResourceEntryName(drawable) : "?").append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
