/*
 * Forwards widget update requests to a background service: the provider works out which widget
 * instances to refresh and starts the network service with their ids, leaving the fetching and
 * view building to that service.
 */
package com.evrebex.cvtyahooweather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evrebex.cvtyahooweather.service.WeatherNetworkService;

public class WeatherLargeWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		Log.i("WeatherLargeWidgetprovider", "onUpdate is -------------> in");

		// All the widget Id to update
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(context,
							WeatherLargeWidgetProvider.class));
		}

		// Pass control to the service
		Intent intent = new Intent(context, WeatherNetworkService.class);
		// The service reads this array to know which widget instances to redraw; a null argument
		// has already been replaced with every id registered for this provider.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
}
