/*
 * Keeps the tiny weather widgets up to date by fetching the current conditions and a forecast for
 * the saved city, drawing them with the date and time into RemoteViews, and pushing the views to
 * each widget. Refresh work is posted to one static background thread. It is triggered by a start
 * intent carrying widget ids, by connectivity, wifi, locale and custom update broadcasts, by
 * changes to the "city" or "tempunit" preferences, and by time broadcasts, which redraw only the
 * clock. The weather part of a render is filled only while a network is connected. The paths share
 * the calendar, the time format kept current by a settings observer, the locale, and the "weather"
 * preferences, which rendering itself may rewrite to match the device language.
 */
package com.evrebex.cvtyahooweather.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evrebex.cvtyahooweather.R;
import com.evrebex.cvtyahooweather.WeatherTinyWidgetProvider;
import com.evrebex.cvtyahooweather.config.WeatherConfigActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A started service that is not meant to be bound. It is also a preference listener, so any write
 * to the "weather" file, including its own writes, can start a refresh.
 */
public class WeatherNetworkService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "WeatherNetworkService";
	private static final boolean DEBUG = false;

	/**
	 * A custom broadcast that asks for a weather refresh. It takes the same path as the
	 * connectivity broadcasts, so nothing happens while offline.
	 */
	private static final String UPDATE_ACTION = "com.evrebex.cvtyahooweather.bindweather";
	/**
	 * 12-hour output such as "3:07 PM" holds a space, which buildTinyUpdate splits into the time
	 * and its am/pm label.
	 */
	private static final String FORMAT_12_HOUR = "h:mm aa";
	private static final String FORMAT_24_HOUR = "kk:mm";
	// Thread work
	private static final HandlerThread sWorkerThread = new HandlerThread(
			"weather_service");
	/**
	 * Created in the static initializer after the thread starts, so the thread's looper exists.
	 * All work posted here runs one job at a time, off the main thread, where the network fetches
	 * happen.
	 */
	private static final Handler sWorker;

	static {
		// Start the worker thread
		Log.i(TAG, "weather_service thread run");
		sWorkerThread.start();
		sWorker = new Handler(sWorkerThread.getLooper());
	}

	// asbis city name and code
	private static final String ASBIS_CITY_NAME[][] = { { "ru", "Russia, CIS and Baltics",
			"Moscow", "2122265" },
			{ "uk", "Ukraine", "Kyiv", "924938" }, { "pl", "Poland", "Warsaw",
					"523920" }, { "sr", "Serbia", "Belgrade", "532697" }, { "sl",
					"Slovenia", "Ljubljana", "530634" }, { "sk", "Slovakia",
					"Bratislava", "818717" }, { "hr", "Croatia", "Zagreb", "851128" }, { "bg",
							"Bulgaria", "Sofiya", "20070061" }, { "ar", "United Arab Emirates",
									"Dubai", "1940345" }, { "pt", "Portugal", "Lisbon", "2346573" }, { "en",
									"United Kingdom", "London", "44418" },
									{ "de", "Germany", "Berlin", "638242" }, { "es", "Spain", "Madrid", "766273" }, { "fr", "France",
												"Paris", "615702" }, { "el", "Greece", "Athens", "946738" }, { "hu", "Hungary",
														"Budapest", "804365" }, { "it", "Italy", "Rome", "721943" }, { "lt",
																"Lithuania", "Vilnius", "479616" }, { "lv", "Latvia", "Riga", "854823" }, { "nl",
																		"Netherlands", "Amsterdam", "727232" }, { "ro", "Romania", "Bucharest", "2346624" }, { "tr",
																				"Turkey", "Ankara", "2343732" }, { "et", "Estonia", "Tallinn", "845743" }, { "sv",
																						"Sweden", "Stockholm", "2347067" }, { "da", "Denmark", "Copenhagen", "554890" }, { "no",
																								"Norway", "Oslo", "862592" }, { "fi", "Finland", "Helsinki", "565346" }, { "zh", "中国", "北京", "12686916" } };

	/**
	 * Row i belongs with ASBIS_CITY_NAME row i. Column 0 equals the row position, and columns 1
	 * and 2 are saved as the "countryindex" and "cityindex" preferences.
	 */
	private static final int ASBIS_CITY_INDEX[][] = { // {index, country index,
														// city index }
			{ 0, 140, 48 }, // 0
			{ 1, 170, 18 }, { 2, 136, 0 }, { 3, 163, 0 }, { 4, 168, 9 },
			{ 5, 167, 0 }, { 6, 148, 0 }, { 7, 133, 26 }, { 8, 2, 2 }, // 8
			{ 9, 160, 0 }, { 10, 175, 39 }, { 11, 139, 4 }, // 11
			{ 12, 171, 37 }, { 13, 141, 4 }, { 14, 172, 11 }, { 15, 173, 4 },
			{ 16, 174, 36 }, { 17, 150, 0 }, { 18, 149, 0 }, { 19, 215, 2 },
			{ 20, 153, 9 }, { 21, 169, 15 }, { 22, 128, 2 }, { 23, 161, 10 },
			{ 24, 138, 5 }, { 25, 159, 2 }, { 26, 144, 5 }, { 27, 0, 0 } }; // 27

	private static final int CHINA_INDEX = 22;

	private AppWidgetManager mAppWidgetManager;
	private SharedPreferences mPrefs;
	/**
	 * Also serves as the lock around date formatting. TimeChangedReceiver replaces it with a fresh
	 * instance.
	 */
	private Calendar mCalendar;
	/**
	 * A snapshot of the default locale, matched against the table language codes and the "zh"
	 * check. It is refreshed only in onCreate and on a locale broadcast.
	 */
	private Locale mLocale;
	/**
	 * Written by setFormat on the main thread and read by renders on the worker thread.
	 */
	private String mFormat;
	private FormatChangeObserver mFormatChangeObserver;
	private TimeChangedReceiver mTimeReceiver;

	private boolean get24HourMode() {
		return DateFormat.is24HourFormat(this);
	}

	private void setFormat() {
		if (get24HourMode()) {
			mFormat = FORMAT_24_HOUR;
		} else {
			mFormat = FORMAT_12_HOUR;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mLocale = Locale.getDefault();

		mCalendar = Calendar.getInstance();
		mAppWidgetManager = AppWidgetManager.getInstance(this);
		// Writes from any component to this private file reach onSharedPreferenceChanged through
		// the listener registered next.
		mPrefs = getSharedPreferences("weather", Context.MODE_PRIVATE);
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		// 注册事件接收器
		mTimeReceiver = new TimeChangedReceiver();
		IntentFilter filter = new IntentFilter();
		// Time tick arrives once a minute and is delivered only to receivers registered in code,
		// so it is registered here.
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, filter);

		IntentFilter netfilter = new IntentFilter();
		netfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		netfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// Locale change goes to the network receiver, so mLocale is refreshed before the
		// re-render.
		netfilter.addAction(Intent.ACTION_LOCALE_CHANGED);

		netfilter.addAction(UPDATE_ACTION);
		registerReceiver(mNetworkReceiver, netfilter);

		setFormat();
		mFormatChangeObserver = new FormatChangeObserver();
		// Descendants are included, so any change under system settings, the 12/24-hour switch
		// among them, reruns setFormat.
		getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, mFormatChangeObserver);

	}

	/**
	 * Only an intent whose extras hold a non-empty EXTRA_APPWIDGET_IDS array does anything.
	 * Connectivity is checked when the job runs on the worker, not when it is posted.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				final int[] appWidgetIds = bundle
						.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (appWidgetIds != null && appWidgetIds.length > 0) {
					Runnable run = new Runnable() {
						public void run() {
							if (isNetWorkOK()) {
								updateWidgetWeather(appWidgetIds);
							}
						}
					};
					sWorker.post(run);
				}
			}
		}
	}

	/**
	 * Undoes each registration made in onCreate so the receivers and observer don't outlive the
	 * service.
	 */
	public void onDestroy() {
		super.onDestroy();
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);

		if (mTimeReceiver != null) {
			unregisterReceiver(mTimeReceiver);
		}

		if (mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);
		}
		if (mFormatChangeObserver != null) {
			getContentResolver().unregisterContentObserver(
					mFormatChangeObserver);
		}
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Ids with no provider info, or whose provider is not WeatherTinyWidgetProvider, are skipped.
	 * The rest get a full render, weather included.
	 */
	private void updateWidgetWeather(final int[] appWidgetIds) {
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			for (int appWidgetId : appWidgetIds) {
				AppWidgetProviderInfo info = mAppWidgetManager
						.getAppWidgetInfo(appWidgetId);
				if (info != null) {
					String providerName = info.provider.getClassName();
					RemoteViews updateViews = null;
					if (providerName.equals(WeatherTinyWidgetProvider.class
							.getName())) {
						updateViews = buildTinyUpdate(appWidgetId, false);
					}
					if (updateViews != null) {
						mAppWidgetManager.updateAppWidget(appWidgetId, updateViews);
					}
				}
			}
		}

	}

	/**
	 * Same loop as updateWidgetWeather but passes true, so buildTinyUpdate skips the preference
	 * reads and the fetch and sets only the date, time and click intent.
	 */
	private void updateWidgetDateTime(final int[] appWidgetIds) {
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			for (int appWidgetId : appWidgetIds) {
				AppWidgetProviderInfo info = mAppWidgetManager
						.getAppWidgetInfo(appWidgetId);
				if (info != null) {
					String providerName = info.provider.getClassName();
					RemoteViews updateViews = null;
					if (providerName.equals(WeatherTinyWidgetProvider.class
							.getName())) {
						updateViews = buildTinyUpdate(appWidgetId, true);
					}

					if (updateViews != null) {
						mAppWidgetManager.updateAppWidget(appWidgetId, updateViews);
					}
				}
			}
		}

	}

	/**
	 * Starts from a new RemoteViews of the large layout on every call. The weather section is
	 * added only for a full render while connected, but the date, time and click target are always
	 * set.
	 */
	private RemoteViews buildTinyUpdate(int widgetid, boolean justUpdateTime) {
		RemoteViews weatherview = new RemoteViews(getPackageName(),
				R.layout.weather_large_widget);

		if (!justUpdateTime && isNetWorkOK()) {

			weatherview.setViewVisibility(R.id.progress_bar, View.VISIBLE);

			// City and code are read before the language loop below. If that loop rewrites them,
			// this render still shows the old city, and the preference write posts another refresh
			// that shows the new one.
			String city = mPrefs.getString("city", "London");
			String cityCode = mPrefs.getString("citycode", "44418");
			String tempUnit = mPrefs.getString("tempunit", "centigrade");
			WeatherDAO weatherDao = new WeatherDAOYahooImpl(this, cityCode);

			String language = mPrefs.getString("language", "en");
			Log.i(TAG, " [wyf]lang=" + language);

			// Rows of ASBIS_CITY_NAME and ASBIS_CITY_INDEX are paired by position, so both tables
			// must keep the same rows in the same order.
			for (int i = 0; i < ASBIS_CITY_NAME.length; i++) {
				Log.i(TAG, " [wyf]ASBIS_CITY_NAME[i][0]=" + ASBIS_CITY_NAME[i][0]);
				// Language codes in the table are unique, so at most one row matches. With device
				// language "de" and a saved "en", row 11 writes Germany, Berlin, 638242, "de", 139
				// and 4. Once the saved language matches, nothing is rewritten, so a city the user
				// picks later stays.
				if (mLocale.getLanguage().equals(ASBIS_CITY_NAME[i][0])) {
					if (!language.equals(ASBIS_CITY_NAME[i][0])) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("country", ASBIS_CITY_NAME[i][1]);
						editor.putString("city", ASBIS_CITY_NAME[i][2]);
						editor.putString("citycode", ASBIS_CITY_NAME[i][3]);
						editor.putString("language", ASBIS_CITY_NAME[i][0]);
						editor.putInt("countryindex", ASBIS_CITY_INDEX[i][1]);
						// commit writes synchronously on the worker thread. The changed "city" key
						// fires the listener, which posts the follow-up refresh.
						editor.putInt("cityindex", ASBIS_CITY_INDEX[i][2]).commit();
					}
				}
			}

			weatherview.setTextViewText(R.id.widget_city, city);

			if (weatherDao.getCondition() != null) {

				// Parses the condition code as an int. For a locale string containing "zh", such
				// as "zh_CN", codes below 48 take localized text from WeatherUtil, and every other
				// case shows the feed's own text.
				int code = Integer.parseInt(weatherDao.getCondition().getCode());
				if (mLocale.toString().contains("zh") && code < 48) {
					String condition = WeatherUtil.getConditionByCode(this, code);
					weatherview.setTextViewText(R.id.widget_weather, condition);
				} else {
					weatherview.setTextViewText(R.id.widget_weather, weatherDao
							.getCondition().getText());
				}
				// The icon always comes from the feed's condition text plus the day or night flag,
				// whatever the display language.
				int imgId = WeatherUtil.getForecastImage(weatherDao
						.getCondition().getText(), WeatherUtil.isDaytime());
				weatherview.setImageViewResource(R.id.widget_icon, imgId);

			}

			ArrayList<Forecast> forecastList = weatherDao.getForecastList();
			if (forecastList != null) {
				Forecast forecast = forecastList.get(0);
				// Only the first forecast entry supplies high and low. Values are parsed as whole
				// Celsius degrees, and Fahrenheit mode converts all three temperatures through
				// changeTempCtoF. The current temperature needs the condition, which a feed may lack.
				Integer lowtemp = Integer.parseInt(forecast.getLowTemperature());
				Integer hightemp = Integer
						.parseInt(forecast.getHighTemperature());

				// Any tempunit other than "centigrade" takes the Fahrenheit branch. The separator
				// also differs, " - " here and "/" there.
				if (tempUnit.equals("centigrade")) {
					weatherview.setTextViewText(R.id.widget_temp_seperate, " - ");
					weatherview.setTextViewText(R.id.widget_temp_unit,
							getResources().getText(R.string.symbolC));
					weatherview.setTextViewText(R.id.widget_high_temp_unit,
							getResources().getText(R.string.symbolC));
					weatherview.setTextViewText(R.id.widget_low_temp_unit,
							getResources().getText(R.string.symbolC));
					weatherview.setTextViewText(R.id.widget_high_temp, hightemp.toString());
					weatherview.setTextViewText(R.id.widget_low_temp, lowtemp.toString());
					if (weatherDao.getCondition() != null) {
						// Shown as the raw string from the feed, with no parsing.
						weatherview.setTextViewText(R.id.widget_current_temp, weatherDao.getCondition().getTemperature());
					}
				} else {
					weatherview.setTextViewText(R.id.widget_temp_seperate, "/");
					weatherview.setTextViewText(R.id.widget_temp_unit,
							getResources().getText(R.string.symbolF));
					weatherview.setTextViewText(R.id.widget_high_temp_unit,
							getResources().getText(R.string.symbolF));
					weatherview.setTextViewText(R.id.widget_low_temp_unit,
							getResources().getText(R.string.symbolF));

					weatherview.setTextViewText(R.id.widget_high_temp, WeatherUtil.changeTempCtoF(hightemp, true).toString());
					weatherview.setTextViewText(R.id.widget_low_temp, WeatherUtil.changeTempCtoF(lowtemp, true).toString());
					if (weatherDao.getCondition() != null) {
						weatherview.setTextViewText(R.id.widget_current_temp, WeatherUtil.changeTempCtoF(Integer.parseInt(weatherDao.getCondition().getTemperature()), true).toString());
					}
				}
			}
			// Both visibility calls go into the same RemoteViews and are applied in order, so the
			// bar ends hidden once the update is applied.
			weatherview.setViewVisibility(R.id.progress_bar, View.GONE);
		}

		// Formatting holds the calendar's lock, the same lock TimeChangedReceiver takes when it
		// swaps in a new Calendar.
		synchronized (mCalendar) {
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			CharSequence datetime = DateFormat.format("yyyy-MM-dd E", mCalendar);// 获得原始的数据格式字符
			CharSequence ampmtime = DateFormat.format(mFormat, mCalendar);// 获得12/24时间（浮动）

			// Splitting on the space gives the numeric date in slot 0 and the short weekday name
			// in slot 1.
			String[] dateStringArray = datetime.toString().split(" ");
			String[] timeStringArray = ampmtime.toString().split(" ");

			weatherview.setTextViewText(R.id.widget_data, dateStringArray[0]);// 日期
			weatherview.setTextViewText(R.id.widget_week, dateStringArray[1]);// 周

			// 12-hour text splits into "3:07" and "PM". 24-hour text is shown whole with a blank
			// unit.
			if (mFormat.equals(FORMAT_12_HOUR)) {
				weatherview.setTextViewText(R.id.widget_time,
						timeStringArray[0]);
				weatherview.setTextViewText(R.id.time_unit,
						timeStringArray[1]);
			} else {
				weatherview.setTextViewText(R.id.widget_time, ampmtime);
				weatherview.setTextViewText(R.id.time_unit, "");
			}
		}

		Intent overIntent = new Intent(this, WeatherConfigActivity.class);
		// Tells the config activity which widget it was opened from.
		overIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid);
		// 注意跳转类型
		// The widget id is the request code, so each widget keeps its own intent and its extra.
		PendingIntent pIntent = PendingIntent.getActivity(
				this, widgetid, overIntent, 0);
		weatherview.setOnClickPendingIntent(R.id.widget_frame, pIntent);

		return weatherview;

	}

	/**
	 * Created as a field initializer, so it already exists when onCreate registers it and when
	 * onDestroy unregisters it.
	 */
	BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		// Checks the network before posting, and buildTinyUpdate checks again on the worker. Any
		// exception here is printed rather than thrown out of the receiver.
		private void updateNetworkStatus() {
			try {
				if (isNetWorkOK()) {
					final int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(
							WeatherNetworkService.this, WeatherTinyWidgetProvider.class));
					if (appWidgetIds != null && appWidgetIds.length > 0) {
						Runnable run = new Runnable() {
							public void run() {
								updateWidgetWeather(appWidgetIds);
							}
						};
						sWorker.post(run);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
					|| action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
					|| action.equals(UPDATE_ACTION)) {
				updateNetworkStatus();
			} else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {

				// The new locale is read first so that the refresh's table lookup and "zh" check
				// use the new language.
				mLocale = Locale.getDefault();
				updateNetworkStatus();
			}

		}
	};

	/**
	 * Returns true only when an active network exists and reports itself connected.
	 */
	private boolean isNetWorkOK() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return true;
			}
		}
		return false;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		final int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(
				WeatherNetworkService.this, WeatherTinyWidgetProvider.class));

		// Only these two keys start a refresh. "city" is among the keys that buildTinyUpdate's
		// language rewrite writes.
		if ((key.equals("city") || key.equals("tempunit"))) {
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				Runnable run = new Runnable() {
					public void run() {
						updateWidgetWeather(appWidgetIds);
					}
				};
				sWorker.post(run);
			}
		}
	}

	/**
	 * Replaces the calendar with a fresh instance, so it picks up a new time zone, then posts a
	 * clock-only redraw for every tiny widget.
	 */
	private class TimeChangedReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			synchronized (mCalendar) {
				mCalendar = Calendar.getInstance();
			}
			final int[] appWidgetIds = mAppWidgetManager
					.getAppWidgetIds(new ComponentName(context,
							WeatherTinyWidgetProvider.class));
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				Runnable run = new Runnable() {
					public void run() {
						updateWidgetDateTime(appWidgetIds);
					}
				};
				sWorker.post(run);
			}
		}
	}

	private class FormatChangeObserver extends ContentObserver {
		public FormatChangeObserver() {
			// The Handler binds to the looper of the thread that builds the observer, the main
			// thread during onCreate, so onChange runs there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			setFormat();
		}
	}

}
