/*
 * Static helpers that stand in for the launcher and the system around the widgets, shared by the
 * start run and the tests. Each step idles the loopers it touches, so a caller can go bind,
 * update, startService, settle in that order and then read what a widget shows; tinyWidget bundles
 * that sequence. Every helper acts on the single Robolectric application, so prefs, bound widgets
 * and queued service intents carry over between calls within one test.
 */
package com.evrebex.cvtyahooweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrebex.cvtyahooweather.config.EditComboBox;
import com.evrebex.cvtyahooweather.service.WeatherNetworkService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The home screen's part, for tests and the start: binds widgets, delivers updates, runs the service. */
public class Host {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's prefs file, "weather". */
	public static SharedPreferences prefs() {
		// The tests seed and read settings only through this file, so its name has to match the
		// one the app uses.
		return app().getSharedPreferences("weather", Context.MODE_PRIVATE);
	}

	/** Takes the device off the network. */
	public static void offline() {
		// A null active network is how the shadow reports no connectivity.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	public static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	public static void bind(int id, Class<?> provider) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app(), provider);
		// Registering both the installed provider and the bound id lets getAppWidgetInfo and the
		// provider's id queries see the widget.
		widgets().addInstalledProvider(info);
		widgets().addBoundWidget(id, info);
	}

	/** Sends APPWIDGET_UPDATE to the provider, as the home screen does. */
	public static void update(Class<?> provider, int... ids) {
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		// The broadcast stays queued until the main looper idles. Idling delivers it, so by return
		// the provider's onUpdate has run and any service start it asked for is queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's part: creates and starts the service that a provider asked for. */
	public static ServiceController<WeatherNetworkService> startService() {
		// Takes and removes the next queued start, then creates the service and starts it with
		// start id 1; call it only after an update has queued a start.
		Intent intent = shadowOf(app()).getNextStartedService();
		return Robolectric.buildService(WeatherNetworkService.class, intent).create().startCommand(0, 1);
	}

	/** Runs the service's worker and the main looper until neither has work left. */
	public static void settle() {
		// Work on one looper can post to the other, so four alternating rounds drain chains up to
		// that depth. The worker is found among the live threads by its HandlerThread name,
		// weather_service.
		for (int i = 0; i < 4; i++) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof HandlerThread && thread.getName().equals("weather_service")) {
					shadowOf(((HandlerThread) thread).getLooper()).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Tiny widget 1, updated by the home screen and drawn by the service it started. */
	public static View tinyWidget() {
		bind(1, WeatherTinyWidgetProvider.class);
		update(WeatherTinyWidgetProvider.class, 1);
		startService();
		settle();
		return widgets().getViewFor(1);
	}

	/** Opens a configure screen for the widget, then lets InitCountryTask fill its boxes. */
	public static <T extends Activity> T configure(Class<T> screen, int widgetId) {
		// AsyncTasks then run inline on the calling thread, so InitCountryTask's background work
		// is done within setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		T activity = Robolectric.buildActivity(screen,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		// Ten milliseconds of simulated time then run the main-looper work the task posted,
		// including short delays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return activity;
	}

	/** Opens the box's list with its arrow and picks the row, as a finger does. */
	public static void pick(EditComboBox box, int row) {
		// The arrow opens the popup, so the latest popup is that list. The row's view comes from
		// the list's own adapter, and the row number doubles as the item id.
		box.getButton().performClick();
		ListView list = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws ClassCastException when the id is not a TextView, and NullPointerException when the
	 * id is absent.
	 */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
