/*
 * Downloads a weather RSS feed for a given WOEID when the object is constructed, and fills the
 * inherited weatherModel with the current condition, humidity, city and a forecast list. The
 * constructor builds the URL, sends the request through the system proxy if there is one, and
 * hands a 200 response body to parseResponse, which walks the XML with a pull parser. After
 * parsing, the first forecast's high and low are widened to include the current temperature, and
 * its text is replaced by the current condition text. Two other public methods fetch any URL's
 * body as one string and cut a WOEID or a city code out of it by plain string search.
 */
package com.evrebex.cvtyahooweather.service;

import android.content.Context;
import android.net.Proxy;
import android.net.http.AndroidHttpClient;
import android.util.Log;
import android.util.TimeFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WeatherDAOYahooImpl extends WeatherDAO {
	private static final String ATMOSPHERE_TAG = "yweather:atmosphere";
	private static final String CONDITION_TAG = "yweather:condition";
	private static final String FORECAST_TAG = "yweather:forecast";
	private static final String LOCATION_TAG = "yweather:location";
	private static final String USERAGENT = "Mozilla/5.0 (Linux; U; Android 4.2.2; en-us; Xoom Build/HMJ25) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Safari/534.13";
	/**
	 * The %s takes the WOEID; any spaces in the formatted result are then escaped as %20.
	 */
	private static final String WEATHER_URL = "http://weather.yahooapis.com/forecastrss?w=%s&u=c";
	private final Context mContext;

	public WeatherDAOYahooImpl(Context context, String woeid) {
		mContext = context;
	    // An empty WOEID skips the request, so weatherModel is left as it was; a null woeid throws
	    // a NullPointerException here.
	    if (woeid.equals("")) {
			Log.i("WeatherDAOYahooImpl", "failed to find woeid");
	    } else {
			String url = String.format(WEATHER_URL, woeid).replace(" ", "%20");
			AndroidHttpClient client = null;
			HttpGet request = null;
			try {
				client = AndroidHttpClient.newInstance(USERAGENT);
	
				// The system's proxy for this URL, if any; NO_PROXY has no address.
				InetSocketAddress proxyAddress = (InetSocketAddress) Proxy.getProxy(mContext, url).address();
				// With an address, the proxy is set as the client's default route; without one,
				// the client connects directly.
				HttpHost proxy = proxyAddress == null ? null : new HttpHost(proxyAddress.getHostName(), proxyAddress.getPort());
				if (proxy != null) {
					ConnRouteParams.setDefaultProxy(client.getParams(), proxy);
				}
				request = new HttpGet(url);
				// Redirects are enabled before execute, so a 3xx reply is followed rather than
				// handled as the final response.
				HttpClientParams
				.setRedirecting(client.getParams(), true);
				HttpResponse response = client.execute(request);
	
				// Only a 200 body is parsed; any other status leaves the model untouched, and the
				// client is still closed in finally.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream content = entity.getContent();
						if (content != null) {
							InputStreamReader reader = new InputStreamReader(
									content);
							parseResponse(reader);
						}
					}
				}
	
			} catch (Exception e) {
				// Any failure, including runtime exceptions thrown out of parseResponse, aborts
				// the request so its connection is released; the exception is then dropped.
				if (request != null) {
					request.abort();
				}
			} finally {
				// This runs in finally, so the client is closed on success, on a non-200 status
				// and on failure.
				if (client != null) {
					client.close();
				}
			}
	    }
  }

	/**
	 * Handles only START_TAG events for the four yweather tags and reads their attributes; all
	 * other tags are skipped. Forecasts are added in document order, so index 0 is the feed's
	 * first forecast.
	 */
	private void parseResponse(InputStreamReader inputStreamReader) {

		// If no condition tag arrives, this stays 0 and today's range is left as forecast.
		int curTem = 0;

		ArrayList<Forecast> forecastList = new ArrayList<Forecast>();
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inputStreamReader);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					if (CONDITION_TAG.equals(tagName)) {
						// CONDITION
						Condition condition = new Condition();
						condition.setText(parser.getAttributeValue(null, "text"));
						// parseInt throws NumberFormatException on a missing or non-numeric temp;
						// that exception is not caught here and passes up to the constructor's
						// catch.
						curTem = Integer.parseInt(parser.getAttributeValue(null, "temp"));
						condition.setTemperature(curTem + "");
						condition.setCode(parser.getAttributeValue(null, "code"));
						weatherModel.setCondition(condition);
					} else if (ATMOSPHERE_TAG.equals(tagName)) {
						// ATMOSPHERE                           
						Atmosphere atmosphere = new Atmosphere();
						atmosphere.setHumidity(parser.getAttributeValue(null, "humidity"));
						weatherModel.setAtmosphere(atmosphere);
					} else if (FORECAST_TAG.equals(tagName)) {
						// FORECAST
						Forecast forecast = new Forecast();
						forecast.setCondition(parser.getAttributeValue(null, "text"));
						forecast.setDay(parser.getAttributeValue(null, "day"));
						forecast.setHighTemperature(parser.getAttributeValue(null, "high"));
						forecast.setLowTemperature(parser.getAttributeValue(null, "low"));
						forecastList.add(forecast);
					} else if (LOCATION_TAG.equals(tagName)) {
						Location location = new Location();
						location.setCity(parser.getAttributeValue(null, "city"));
						weatherModel.setLocation(location);
					}

				}
				// next() moves to the following event, so the loop sees every tag once and ends at
				// END_DOCUMENT.
				eventType = parser.next();
			}

			// Widen today's forecast range so it includes the current temperature
			Forecast forecast0 = forecastList.get(0);
			
			int high = Integer.parseInt(forecast0.getHighTemperature());
			int low = Integer.parseInt(forecast0.getLowTemperature());
			if (weatherModel.getCondition() != null) {
				// For example, with high 20, low 12 and a current 23, the range becomes 23 to 12;
				// with a current 10, it becomes 20 to 10.
				high = (curTem > high) ? curTem : high;
				low = (curTem < low) ? curTem : low;
			}

			forecastList.get(0).setHighTemperature(high+"");
			forecastList.get(0).setLowTemperature(low+"");

			// This is null when no condition tag was seen; today's forecast text then stays.
			Condition con = weatherModel.getCondition();
			if (con != null) {
				forecastList.get(0).setCondition(con.getText());
			}
			// The model's list is only set after parsing and widening succeed, so an I/O or parser
			// exception leaves the earlier list in place.
			weatherModel.setForecastList(forecastList);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (TimeFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the URL with its own DefaultHttpClient and joins the body lines without separators.
	 * Returns the text of the first woeid element, or "" when the body has <results/>, has no
	 * woeid, or the request failed.
	 */
	public String getWoeidFromUrl(String url) {
		String content = ""; 
		HttpGet httpRequest = new HttpGet(url); 
		HttpClient httpclient = new DefaultHttpClient(); 
		BufferedReader br = null;
	    try { 
	            HttpResponse response = httpclient.execute(httpRequest); 
	            HttpEntity entity = response.getEntity(); 
	            br=new BufferedReader(new InputStreamReader(entity.getContent())); 
	            String line = null; 
	            while ( (line =br.readLine()) !=null ){ 
	                        content += line; 
	            } 
	    } catch (ClientProtocolException e) { 
	            e.printStackTrace(); 
	    } catch (IOException e) { 
	            e.printStackTrace(); 
	    } finally { 
	            if (br != null) {
	                    try { 
	                            br.close(); 
	                    } catch (IOException e) { 
	                            e.printStackTrace(); 
	                    } 
	            }
	            // Each lookup has its own client, so its connections go with it.
	            httpclient.getConnectionManager().shutdown();
	    } 
	    String woeid = "";
	    if (content.contains("<results/>")) { 
	    } else if (content.indexOf("<woeid>") != -1) {
		    int index = content.indexOf("<woeid>");
		    int endIndex = content.indexOf("</woeid>");
		    // The offset 7 is the length of "<woeid>"; for example, "<woeid>2151330</woeid>" gives
		    // "2151330".
		    woeid = content.substring(index + 7, endIndex);
	    }
	    return woeid;
	} 
		
	/**
	 * Fetches the body in the same way as getWoeidFromUrl. Returns "" for <results/>, for a body
	 * without an underscore, or when the request failed.
	 */
	public String getCityCodeFromUrl(String url) {
		String content = ""; 
		HttpGet httpRequest = new HttpGet(url); 
		HttpClient httpclient = new DefaultHttpClient(); 
		BufferedReader br = null;
		
	    try { 
	            HttpResponse response = httpclient.execute(httpRequest); 
	            HttpEntity entity = response.getEntity(); 
	            br=new BufferedReader(new InputStreamReader(entity.getContent())); 
	            String line = null; 
	            while ( (line =br.readLine()) !=null ){ 
	                        content += line; 
	            } 
	    } catch (ClientProtocolException e) { 
	            e.printStackTrace(); 
	    } catch (IOException e) { 
	            e.printStackTrace(); 
	    } finally { 
	            if (br != null) {
	                    try { 
	                            br.close(); 
	                    } catch (IOException e) { 
	                            e.printStackTrace(); 
	                    } 
	            }
	            // Each lookup has its own client, so its connections go with it.
	            httpclient.getConnectionManager().shutdown();
	    } 
	    
	    String citycode="";
	    
	    if (content.contains("<results/>")) { 
	    } else {
		    // The city code is the text between the last '>' and the first '_'
		    int index=content.indexOf("_");
		    if (index == -1) {
			    return citycode;
		    }
		    // For example, "<s>ABCD0001_x</s>" is cut to "<s>ABCD0001"; the last '>' is at index
		    // 2, so "ABCD0001" is returned. If there is no '>', lastIndexOf gives -1 and the whole
		    // prefix is returned.
		    content=content.substring(0, index);
		    index=content.lastIndexOf(">");
		    citycode=content.substring(index+1,content.length());
	    }
	    return citycode;
	}
}
