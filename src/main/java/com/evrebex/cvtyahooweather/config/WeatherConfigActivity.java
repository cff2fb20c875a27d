/*
 * Configuration screen for a weather home-screen widget, where the user picks a country, a city
 * and a temperature unit, which are then saved to the "weather" shared preferences. onCreate
 * requires a connection, parses the country list from a language-specific XML resource into
 * countryNameArray and restores the saved choices. It then starts InitCountryTask, whose result
 * posts INIT_COUNTRY_ITEM to mHandler; the handler fills both combo boxes and cityCodeArray.
 * Picking a country rebuilds the city list through loadcity, and connectivity broadcasts post the
 * same message again. Save shows a progress bar on the tiny widgets, writes the preferences and
 * returns the widget id with RESULT_OK.
 */
package com.evrebex.cvtyahooweather.config;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.evrebex.cvtyahooweather.R;
import com.evrebex.cvtyahooweather.WeatherTinyWidgetProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the click listener for both radio buttons and both buttons; its uncaughtException
 * method finishes the activity whenever it is invoked.
 */
public class WeatherConfigActivity extends Activity implements View.OnClickListener,Thread.UncaughtExceptionHandler {
    /**
     * Gates the single language log line in onCreate.
     */
    private static boolean DEBUG = false;
    private static String TAG = "WeatherConfigActivity";
    /**
     * Set from the default locale in onCreate; loadcountry and loadcity read it to choose the
     * resource file, so it must be set before either of them runs.
     */
    public static Locale locale = null;
    public static boolean isManualInputCity = true;

    protected static final int REFRESH_UI = 1110;
    /**
     * The only message code mHandler acts on; InitCountryTask and the network receiver post it.
     */
    protected static final int INIT_COUNTRY_ITEM = 1111;

    private RadioButton mRadioTempC = null;
    private RadioButton mRadioTempF = null;
    private SharedPreferences mPrefs = null;
    /**
     * Starts empty, so the handler shows the timeout toast until InitCountryTask points this at
     * countryNameArray.
     */
    private String[] mCountriesStrArray = new String[]{};
    private EditComboBox mCityComboBox = null;
    private EditComboBox mCountryComboBox = null;
    /**
     * Either "centigrade" or "Fahrenheit"; the radio buttons set it and it is saved under
     * "tempunit".
     */
    private String mCurrentTempUnit;
    /**
     * Read from the launching intent and sent back in the OK result; it stays INVALID_APPWIDGET_ID
     * when the extra is absent.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Position in countryNameArray: restored from "countryindex", replaced by dropdown clicks and
     * saved on Save.
     */
    private int mCountryIndex;
    /**
     * Saved city position, applied only when the handler fills the city box; Save stores the box's
     * current index instead.
     */
    private int mCityIndex;
    private Button mBtnSave;
    private Button mBtnCancle;
    private AppWidgetManager mAppWidgetManager;


    private static final String COUNTRY_REGION_TAG = "CountryRegion";
    private static final String CITY_TAG = "City";

    ArrayList<HashMap<String, String>> mListStr;

    /**
     * Walks the locale's world-city XML and records the Name and Code attributes of every start
     * tag ending in CountryRegion, in document order. It publishes the list as countryData and the
     * names as countryNameArray, so index i of each refers to the same country. If a parse error
     * happens before the array is built, countryNameArray keeps its previous value.
     */
    private void loadcountry(){
        XmlResourceParser xrp;
        HashMap<String, String> map;
        ArrayList<HashMap<String, String>> countrys = new ArrayList<HashMap<String, String>>();
        countryData = countrys;
        try {
            countrys.clear();
            // Any locale string containing "zh", such as zh_CN or zh_TW, selects the Chinese file;
            // every other locale selects the English one.
            if (locale.toString().contains("zh")) {
                xrp = this.getResources().getXml(R.xml.world_city_cn);
            }else{
                xrp = this.getResources().getXml(R.xml.world_city_en);
            }

            // Only START_TAG events are examined; text and end-tag events pass through the loop.
            while(xrp.next() != XmlResourceParser.END_DOCUMENT){
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    String tagname = xrp.getName();
                    if (tagname == null){
                        Log.i("333333-->","error!!!");
                    }
                    else{
                        if (tagname.endsWith(COUNTRY_REGION_TAG)) {
                            String name = xrp.getAttributeValue(null, "Name");
                            String code = xrp.getAttributeValue(null, "Code");
                            map = new HashMap<String, String>();
                            map.put("countryName",name);
                            map.put("countryCode",code);
                            countrys.add(map);
                        }
                    }
                }
            }

            // For example, a file with three CountryRegion elements yields a three-entry name
            // array whose order matches the country dropdown.
            int count = countrys.size();
            countryNameArray = new String[count];
            for (int i = 0; i < count; i++) {
                countryNameArray[i] = countrys.get(i).get("countryName");
            }
            xrp.close();

        }
        catch (XmlPullParserException xppe) {
            Log.w("11", "Got exception parsing favorites.", xppe);
        }
        catch (IOException ioe) {
            Log.w("22", "Got exception parsing favorites.", ioe);
        }
        catch (RuntimeException rte) {
            Log.w("33", "Got exception parsing favorites.", rte);
        }
    }

    /**
     * Returns the Name and Code pairs of the City tags that follow the CountryRegion whose Name
     * exactly equals countryname. The list is empty when no country matches. When a parse or
     * runtime exception occurs, the cities collected so far are returned.
     */
    private ArrayList<HashMap<String, String>>  loadcity(String countryname){
        XmlResourceParser xrp;
        ArrayList<HashMap<String, String>> citys = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        try {
            citys.clear();
            if(locale.toString().contains("zh")){
                xrp = this.getResources().getXml(R.xml.world_city_cn);
            }else{
                xrp = this.getResources().getXml(R.xml.world_city_en);
            }

            while(xrp.next() != XmlResourceParser.END_DOCUMENT){
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    // Unlike loadcountry, this check compares the whole tag name, not its ending.
                    if(xrp.getName().equals(COUNTRY_REGION_TAG)) {
                        String name = xrp.getAttributeValue(null, "Name");
                        // Matching works because the caller's name comes from the same locale file
                        // that this method reads.
                        if(countryname.equals(name)){
                            while(xrp.next() != XmlResourceParser.END_DOCUMENT){
                                // the next CountryRegion tag ends this country's cities
                                if(xrp.getName().equals(COUNTRY_REGION_TAG)){
                                    xrp.close();
                                    return citys;
                                }
                                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                                    String tagname = xrp.getName();
                                    if (tagname == null){
                                        Log.i("333333-->","error!!!=");
                                    } else{
                                        if (tagname.endsWith(CITY_TAG)) {
                                            String cityname = xrp.getAttributeValue(null, "Name");
                                            String citycode = xrp.getAttributeValue(null, "Code");
                                            map = new HashMap<String, String>();
                                            map.put("cityName",cityname);
                                            map.put("cityCode",citycode);
                                            citys.add(map);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached when the matched country is the last one in the file, or when no country
            // matched.
            xrp.close();
        }
        catch (XmlPullParserException xppe) {
            Log.w("11", "Got exception parsing favorites.", xppe);
        }
        catch (IOException ioe) {
            Log.w("22", "Got exception parsing favorites.", ioe);
        }
        catch (RuntimeException rte) {
            Log.w("33", "Got exception parsing favorites.", rte);
        }
        return citys;
    }

    ArrayList<HashMap<String, String>> countryData = null;
    /**
     * Country names in file order; mCountryIndex and the country dropdown positions index into it.
     */
    String[] countryNameArray = null;
    /**
     * City codes for the country currently shown, kept parallel to the city box entries; both
     * onCountryItemChange and the handler rebuild it.
     */
    String[] cityCodeArray = null;

    /**
     * Stores the picked position and reloads cities from the text the box now shows, then moves
     * focus to the box's button.
     */
    AdapterView.OnItemClickListener mOnCountryItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            mCountryIndex = index;
            onCountryItemChange(mCountryComboBox.getText());
            mCountryComboBox.getButton().requestFocus();
        }
    };

    /**
     * When online, rebuilds the city names and cityCodeArray for the named country and resets the
     * city box to the first entry. When offline, it clears the city hint and makes the box neither
     * focusable nor clickable, and cityCodeArray keeps the previous country's codes.
     */
    private void onCountryItemChange(String countryName){
        if(isNetWorkOK(this)){
            ArrayList<HashMap<String, String>> cityData = loadcity(countryName);
            int citycount = cityData.size();
            String[] cityNameArray = null;
            // With no cities the list holds one placeholder with an empty code, so index 0 below is
            // always valid.
            if (citycount == 0) {
                cityNameArray = new String[] {
                        getString(R.string.empty)
                };
                cityCodeArray = new String[] { "" };
            } else {
                cityNameArray = new String[citycount];
                cityCodeArray = new String[citycount];
                for (int k = 0; k < citycount; k++) {
                    cityNameArray[k] = cityData.get(k).get("cityName");
                    cityCodeArray[k] = cityData.get(k).get("cityCode");
                }
            }
            ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(this,R.layout.autocompletetextview, cityNameArray);
            // Resetting the index to 0 keeps the box position aligned with the new cityCodeArray
            // for Save.
            mCityComboBox.setCurIndex(0);
            mCityComboBox.setText(cityNameArray[0]);
            mCityComboBox.setAdapter(adapterCity);
        }else{
            mCityComboBox.getAutoCompleteTextView().setHint("");
            mCityComboBox.setFocusable(false);
            mCityComboBox.setClickable(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any finish before Save therefore reports cancellation to the widget host.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Network access on this thread is only logged, while a leaked SQLite or closeable object
        // kills the process.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build());

        // Offline, the activity finishes before a layout is set, so none of the setup below runs.
        if (!isNetWorkOK(WeatherConfigActivity.this)) {
            Toast.makeText(WeatherConfigActivity.this, R.string.network_disconnect,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.widget_configure);
            mAppWidgetManager = AppWidgetManager.getInstance(this);
            locale = Locale.getDefault();
            // Parses the country list synchronously on the main thread, after locale has been set.
            loadcountry();
            if(DEBUG) Log.i(TAG,"onCreate IN current language = " + locale.getLanguage());
            mPrefs = this.getSharedPreferences("weather", Context.MODE_WORLD_READABLE);
            // On first run the defaults are centigrade, country 0 and city 0.
            mCurrentTempUnit = mPrefs.getString("tempunit", "centigrade");
            mCountryIndex = mPrefs.getInt("countryindex", 0);
            mCityIndex = mPrefs.getInt("cityindex", 0);

            mCountryComboBox = findViewById(R.id.country_combobox);
            mCityComboBox = findViewById(R.id.city_combobox);

            mRadioTempC = findViewById(R.id.conf_tempC);
            mRadioTempF = findViewById(R.id.conf_tempF);

            mBtnSave = findViewById(R.id.btnSave);
            mBtnCancle = findViewById(R.id.btnCancle);

            mBtnSave.setOnClickListener(this);
            mBtnCancle.setOnClickListener(this);
            mRadioTempC.setOnClickListener(this);
            mRadioTempF.setOnClickListener(this);

            mCountryComboBox.getAutoCompleteTextView().setOnItemClickListener(mOnCountryItemClickListener);

            if (mCurrentTempUnit.equals("centigrade")) {
                mRadioTempC.setChecked(true);
            } else {
                mRadioTempF.setChecked(true);
            }

            // Both boxes are non-editable, so values can only come from the dropdown lists.
            mCountryComboBox.setEditable(false);
            mCountryComboBox.setCursorVisible(false);
            mCountryComboBox.setDropDownHeight(230);

            mCityComboBox.setCursorVisible(false);
            mCityComboBox.setEditable(false);
            mCityComboBox.setDropDownHeight(185);

            // The null argument only satisfies the varargs signature; the task ignores its
            // parameters.
            new InitCountryTask().execute((Void) null);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        // Registered on every resume and unregistered in onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mNetworkReceiver, filter);
        super.onResume();
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for instance after the early finish in onCreate; the exception is ignored.
        try {
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
        }
        mNetworkReceiver = null;
        super.onStop();
    }

    /**
     * When Wi-Fi state or connectivity changes and a connection exists, reposts INIT_COUNTRY_ITEM
     * so both boxes are refilled with the saved positions.
     */
    BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        private void updateNetworkStatus() {
            try {
                if (isNetWorkOK(WeatherConfigActivity.this)) {
                    mHandler.sendEmptyMessage(INIT_COUNTRY_ITEM);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")
                    || action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
                updateNetworkStatus();
        }
    };

    /**
     * Created during construction on the main thread, so its messages run there and can touch the
     * views.
     */
    Handler mHandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case INIT_COUNTRY_ITEM:
                    // At least two countries are required; a one-country list or the initial empty
                    // array leads to the timeout toast.
                    if (mCountriesStrArray.length > 1) {
                        // Both arrays are checked in case their lengths differ; for example, a
                        // saved index of 250 with 200 countries falls back to 0.
                        if (mCountryIndex < 0 || mCountryIndex >= mCountriesStrArray.length
                                || mCountryIndex >= countryNameArray.length) {
                            mCountryIndex = 0;
                        }
                        ArrayAdapter<String> adapterCountry = new ArrayAdapter<String>(WeatherConfigActivity.this,R.layout.autocompletetextview, mCountriesStrArray);

                        mCountryComboBox.setText(mCountriesStrArray[mCountryIndex]);
                        mCountryComboBox.setAdapter(adapterCountry);

                        // Cities are looked up by name from countryNameArray, the same array the
                        // country adapter displays.
                        ArrayList<HashMap<String, String>> cityData = loadcity(countryNameArray[mCountryIndex]);
                        int citycount = cityData.size();
                        String[] cityNameArray = null;
                        if (citycount == 0) {
                            cityNameArray = new String[] {
                                    getString(R.string.empty)
                            };
                            cityCodeArray = new String[] { "" };
                        } else {
                            cityNameArray = new String[citycount];
                            cityCodeArray = new String[citycount];
                            for (int k = 0; k < citycount; k++) {
                                cityNameArray[k] = cityData.get(k).get("cityName");
                                cityCodeArray[k] = cityData.get(k).get("cityCode");
                            }
                        }
                        ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(WeatherConfigActivity.this,R.layout.autocompletetextview, cityNameArray);
                        // The list holds at least one city or the placeholder, so a country with one
                        // city or none is shown too and the box always matches cityCodeArray.
                        if(cityNameArray.length > 0){
                            // For example, a saved city index of 5 with a new list of 3 cities
                            // falls back to 0.
                            if (mCityIndex < 0 || mCityIndex >= cityNameArray.length) {
                                mCityIndex = 0;
                            }
                            mCityComboBox.setCurIndex(mCityIndex);
                            mCityComboBox.setText(cityNameArray[mCityIndex]);
                            mCityComboBox.setAdapter(adapterCity);
                        }else{
                            Toast.makeText(WeatherConfigActivity.this, "Time out, please try again!", Toast.LENGTH_LONG).show();
                        }

                    }else{
                        Toast.makeText(WeatherConfigActivity.this, "Time out, please try again!", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.conf_tempC:
                mCurrentTempUnit = "centigrade";
                break;
            case R.id.conf_tempF:
                mCurrentTempUnit = "Fahrenheit";
                break;
            case R.id.btnSave:
                try {
                    // Any exception from showing the progress bars or saving is printed, and the
                    // activity then stays open.
                    setProgressBarVisible();
                    preEnterDetailForecast();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnCancle:
                // Cancel reports RESULT_CANCELED again and closes without saving.
                this.setResult(RESULT_CANCELED);
                finish();

                break;
        }

    }

    /**
     * Writes country, unit, city, city code and both indices to preferences, then returns the
     * widget id with RESULT_OK and finishes.
     */
    private void preEnterDetailForecast() {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Removes the literal substrings ",Hong Kong" and "Russia, CIS and Baltics" from the shown
        // text; for example, "China,Hong Kong" is saved as "China".
        String currentCountry = mCountryComboBox.getText()
                .replace(",Hong Kong", "")
                .replace("Russia, CIS and Baltics", "");
        int cityIndex = mCityComboBox.getCurIndex();
        String currentCity = mCityComboBox.getText();
        // cityIndex comes from the city box and indexes cityCodeArray, so cityCodeArray must be
        // the code list built for the country shown in the box. A country with no cities saves
        // an empty code.
        String currentCityCode = cityCodeArray[cityIndex];
        editor.putString("country", currentCountry);
        editor.putString("tempunit", mCurrentTempUnit)
                .putString("city", currentCity)
                .putString("citycode", currentCityCode);
        editor.putInt("countryindex", mCountryIndex);
        editor.putInt("cityindex", cityIndex);
        // commit writes synchronously, so the values are stored before the result goes back to the
        // host.
        editor.commit();
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                mAppWidgetId);
        this.setResult(RESULT_OK, resultValue);
        finish();
    }

    @SuppressWarnings("deprecation")
    private boolean isNetWorkOK(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean flag = false;
        if (connectivityManager != null) {
            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
            if (networkinfo != null) {
                flag = networkinfo.isConnected();
            }
        }
        return flag;
    }

    /**
     * onPreExecute finds the progress bar and settings layout, doInBackground checks connectivity
     * off the main thread, and onPostExecute reveals the form or reports the disconnection.
     */
    class InitCountryTask extends
            AsyncTask<Void, Void, Integer> {
        ProgressBar pb = null;
        LinearLayout layout = null;
        @Override
        protected void onPreExecute() {
            pb = findViewById(R.id.pb);

            layout = findViewById(R.id.layout_setting);

        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer flag = null;

            if (isNetWorkOK(WeatherConfigActivity.this)) {
                // Shares the same array object rather than a copy, so both fields refer to the
                // parsed names.
                mCountriesStrArray = countryNameArray;

                // Any non-null result counts as success in onPostExecute.
                flag = 1;
            } else {
                flag = null;
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result != null) {
                pb.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                // The 10 ms delay lets the newly visible layout settle before the handler fills
                // the boxes.
                mHandler.sendEmptyMessageDelayed(INIT_COUNTRY_ITEM,10);
            } else {
                // When offline, only the progress bar is hidden, and the settings layout keeps its
                // current visibility.
                pb.setVisibility(View.GONE);
                Toast.makeText(WeatherConfigActivity.this, R.string.network_disconnect,
                        Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.i(TAG,"ok ,this is a  uncaughtException, so finish it !");
        // Ends the screen instead of leaving it in a broken state.
        this.finish();
    }

    /**
     * For each placed instance of WeatherTinyWidgetProvider, pushes views built from
     * weather_large_widget with progress_bar visible. When no such widget exists, nothing is
     * updated.
     */
    private void setProgressBarVisible(){
        int[] tinyAppWidgetIds = mAppWidgetManager
                .getAppWidgetIds(new ComponentName(this,
                        WeatherTinyWidgetProvider.class));

        for (int widgetId : tinyAppWidgetIds) {
            RemoteViews updateViews = new RemoteViews(getPackageName(),
                    R.layout.weather_large_widget);

            updateViews.setViewVisibility(R.id.progress_bar, View.VISIBLE);
            if (updateViews != null) {
                mAppWidgetManager.updateAppWidget(widgetId, updateViews);
            }
        }
    }


}
