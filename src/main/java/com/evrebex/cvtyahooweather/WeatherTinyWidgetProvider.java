/*
 * Does the same update hand-off as the large widget, but for the small widget: the ids come from
 * the system or, when absent, from every placed instance of this provider, and are passed to the
 * network service, which does the real work.
 */
package com.evrebex.cvtyahooweather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.evrebex.cvtyahooweather.service.WeatherNetworkService;

public class WeatherTinyWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "WeatherTinyWidgetProvider";
	private static final boolean DEBUG = false;

	@Override
	public void onUpdate(Context context, AppWidgetManager mngr,
			int[] appWidgetIds) {
		// All the widget Id to update
		if (appWidgetIds == null) {
			// The fallback covers only this provider's instances, so the large widgets are not
			// refreshed by this call.
			appWidgetIds = mngr.getAppWidgetIds(new ComponentName(context,
					WeatherTinyWidgetProvider.class));
		}

		// Pass control to the service
		Intent intent = new Intent(context, WeatherNetworkService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

}
