/*
 * Fetches country and city lists as XML over HTTP and turns them into string arrays. The
 * constructor builds one HTTP client with fixed timeouts and loads the country list at once, so
 * getCountryNameArray, getCountryCodeArray, getCountryCode and getCountryName only see data from
 * that single request; if it throws, both arrays stay null. Each city lookup sends a new request
 * and parses the name tags into an array, and for the code US it returns a fixed, sorted list
 * instead. The response and entity fields are shared and overwritten by every request.
 */
package com.evrebex.cvtyahooweather.service;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocationDaoGoogleImpl implements LocationDAO{
	/**
	 * The %s placeholders are filled by String.format: the language code here, and the country
	 * code then the language code in CITY_URL.
	 */
	private static final String COUNTRY_URL = "http://www.google.com/ig/countries?output=xml&hl=%s";
	private static final String CITY_URL = "http://www.google.com/ig/cities?output=xml&country=%s&hl=%s";
	
	/**
	 * Both parsers read the data attribute of name tags; the country parser also reads iso_code
	 * tags, whose data attribute gives the code paired with the name before it.
	 */
	private static final String COUNTRY_NAME_TAG = "name";
	private static final String COUNTRY_ISO_CODE_TAG = "iso_code";
	
	/**
	 * Underscore-joined names left out of the country list. parseCountryResponse tests each name
	 * with indexOf on this whole string, so a name found anywhere inside it, including as part of
	 * a longer entry, is dropped along with its code. An empty name always matches, since indexOf
	 * of an empty string is 0.
	 */
	private static final String FILTER_COUNTRY_NAMES = "_"+
	"Czech Republic_"+
	"Azerbaijan_"+
	"Belarus_"+
	"Kyrgyzstan_"+
	"Kazakhstan_"+
	"Moldova_"+
	"Tajikistan_"+
	"Uzbekistan_"+
	"Angola_"+
	"Benin_"+
	"Botswana_"+
	"Burundi_"+
	"Central African Republic_"+
	"Chad_"+
	"Congo_"+
	"Ethiopia_"+
	"DRC_"+
	"Djibouti_"+
	"Gabon_"+
	"Cote d'Ivoire_"+
	"Gambia_"+
	"Turkmenistan_"+
	"Ghana_"+
	"Kenya_"+
	"Lesotho_"+
	"Madagascar_"+
	"Malawi_"+
	"Mali_"+
	"Mauritius_"+
	"Mozambique_"+
	"Namibia_"+
	"Nigeria_"+
	"Rwanda_"+
	"Sao Tome and Principe_"+
	"Uganda_"+
	"Zambia_"+
	"Togo_"+
	"Tanzania_"+
	"Sierra Leone_"+
	"Seychelles_"+
	"Zimbabwe_"+
	"Burkina Faso_"+
	"Senegal_"+
	"Cameroon_"+
	
	"Andorra_"+
	"Afghanistan_"+
	"Antigua and Barbuda_"+
	"Anguilla_"+
	"American Samoa_"+

	"Bosnia and Herzegovina_"+
	"Bangladesh_"+
	"Bahrain_"+
	"Brunei_"+
	"Bahamas, The_"+
	
	"Belize_"+
	"Cook Islands_"+
	"Cuba_"+
	"Dominica_"+
	"Federated States of Micronesia_"+
	"Georgia_"+
	"Gibraltar_"+
	"Greenland_"+
	"Guadeloupe_"+
	"Fiji_"+
	"Guyana_"+
	"Haiti_"+
	"Iraq_"+
	"Jamaica_"+
	"Cambodia_"+
	"Kiribati_"+
	"Luxembourg_"+
	"Libya_"+
	"Montenegro_"+
	"Macedonia_"+
	"Mongolia_"+
	"Montserrat_"+
	"Malta_"+
	"Maldives_"+
	"Sri Lanka_"+
	"Liechtenstein_"+
	"Laos_"+
	"Kuwait_"+
	"Norfolk Island_"+
	"Nicaragua_"+
	"Nepal_"+
	"Nauru_"+
	"Pitcairn Islands_"+
	"Niue_"+
	"Gaza Strip_"+
	"Qatar_"+
	"Solomon Islands_"+
	"St. Helena_"+
	"San Marino_"+
	"Tokelau_"+
	"Tonga_"+
	"Trinidad and Tobago_"+
	"Timor-Leste_"+
	"St. Vincent and the Grenadines_"+
	"British Virgin Islands_"+
	"Virgin Islands_"+
	"Vanuatu_"+
	"Samoa";
	
	/**
	 * Used in place of parsed results when the country code is US; both city getters sort it in
	 * place and return this static instance, so every caller receives the same array.
	 */
	private static final String[] USA_CITY_NAME = new String[]{
		"Birmingham",
		"Anchorage",
		"Phoenix",
		"Little Rock",
		"Los Angeles",
		"Denver",
		"Bridgeport",
		"Wilmington",
		"Jacksonville",
		"Atlanta",
		"Honolulu",
		"Boise",
		"Chicago",
		"Indianapolis",
		"Des Moines",
		"Wichita",
		"Louisville",
		"New Orleans",
		"Portland",
		"Baltimore",
		"Boston",
		"Detroit",
		"Minneapolis",
		"Jackson",
		"Kansas City",
		"Billings",
		"Omaha",
		"Las Vegas",
		"Manchester",
		"Newark",
		"Albuquerque",
		"New York",
		"Charlotte",
		"Fargo",
		"Columbus",
		"Oklahoma City",
		"Philadelphia",
		"San Juan",
		"Providence",
		"Columbia",
		"Sioux Falls",
		"Memphis",
		"Houston",
		"Salt Lake City",
		"Burlington",
		"Virginia Beach",
		"Seattle",
		"Charleston",
		"Milwaukee",
		"Cheyenne",
		"Montgomery",
		"Fairbanks",
		"Tucson",
		"Fort Smith",
		"San Diego",
		"Colorado Springs",
		"New Haven",
		"Dover",
		"Miami",
		"Augusta",
		"Hilo",
		"Nampa",
		"Aurora",
		"Fort Wayne",
		"Cedar Rapids",
		"Overland Park",
		"Lexington",
		"Baton Rouge",
		"Lewiston",
		"Rockville",
		"Worcester",
		"Grand Rapids",
		"Saint Paul",
		"Gulfport",
		"Saint Louis",
		"Missoula",
		"Lincoln",
		"Henderson",
		"Nashua",
		"Jersey City",
		"Las Cruces",
		"Buffalo",
		"Raleigh",
		"Bismarck",
		"Cleveland",
		"Tulsa",
		"Salem",
		"Pittsburgh",
		"Bayamon",
		"Warwick",
		"Rapid City",
		"Nashville",
		"San Antonio",
		"West Valley City",
		"Essex",
		"Norfolk",
		"Spokane",
		"Huntington",
		"Madison",
		"Casper",
		"Washington"};
	/**
	 * Both are set once by the constructor and stay null if the country request or parse throws.
	 */
	private String[] countryNameArray;
	private String[] countryCodeArray;
	private String languageCode;
	/**
	 * Charset used to decode every response body, chosen once from the language code.
	 */
	private String streamCode;
	
	/**
	 * One client serves the constructor and all city requests; response and entity hold only the
	 * latest request's results.
	 */
	private DefaultHttpClient client;
	private HttpResponse response;
	private HttpEntity entity;
	
	/**
	 * languageCode must be non-null, since startsWith is called on it. Example: "zh-CN" decodes
	 * responses as GB2312 and "en" as UTF-8. Exceptions from the request or parse are printed and
	 * swallowed, so the object is still built, possibly with null arrays.
	 */
	public LocationDaoGoogleImpl(String languageCode){
		this.languageCode = languageCode;
		if(languageCode.startsWith("zh")){
			streamCode = "GB2312";
		}else{
			streamCode = "UTF-8";
		}
		
		// Milliseconds: 5 seconds to open the connection, 8 seconds of socket inactivity while
		// reading.
		int timeoutConnection = 5000;
		int timeoutSocket = 8000;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		client = new DefaultHttpClient(httpParameters);	
		String countryUrl = String.format(COUNTRY_URL, languageCode);
		HttpPost request = new HttpPost(countryUrl);
		try {
			response = client.execute(request);
			entity = response.getEntity();
			InputStreamReader responseReader = new InputStreamReader(entity.getContent(), 
																		streamCode);
			parseCountryResponse(responseReader);
			responseReader.close();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
	public String[] getCountryNameArray() {
		return countryNameArray;
	}

	public String[] getCountryCodeArray() {
		return countryCodeArray;
	}

	/**
	 * Maps the name to a code through the loaded country arrays, then fetches that country's
	 * cities. A name not in the list gives a null code, which String.format writes into the URL as
	 * the text null. A caught exception ends in the one-element array holding an empty string,
	 * while a response with no name tags gives null from parseCityResponse.
	 */
	public String[] getCityNameArrayByCountryName(String countryName) {
		String countryCode = getCountryCode(countryName);
		String cityUrl = String.format(CITY_URL, countryCode, languageCode);			
		try {
			HttpPost request = new HttpPost(cityUrl);
			response = client.execute(request);
			entity = response.getEntity();
			InputStreamReader cityResponseReader = new InputStreamReader(entity.getContent(), 
																					streamCode);
			
			// The request above is still made for the US, but its response is only closed, which
			// releases the client's one connection, and not parsed.
			if("US".equals(countryCode)){
				cityResponseReader.close();
				Arrays.sort(USA_CITY_NAME);
				return USA_CITY_NAME;
			}
			
			return parseCityResponse(cityResponseReader);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
			
			return new String[]{""};
	}
	
	/**
	 * Same request and US handling as getCityNameArrayByCountryName, but it takes the code
	 * directly, so it does not depend on the country list having loaded.
	 */
	public String[] getCityNameArrayByCountryCode(String countryCode) {
		String cityUrl = String.format(CITY_URL, countryCode, languageCode);			
		try {
			HttpPost request = new HttpPost(cityUrl);
			response = client.execute(request);
			entity = response.getEntity();
			InputStreamReader cityResponseReader = new InputStreamReader(entity.getContent(), 
																					streamCode);
			
			if(countryCode.equals("US")){
				cityResponseReader.close();
				Arrays.sort(USA_CITY_NAME);
				return USA_CITY_NAME;
			}
			else{
				return parseCityResponse(cityResponseReader);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		return new String[]{""};
	}
	
	/**
	 * Walks the XML events once, appending each kept name and code to its buffer followed by a |.
	 * isCacheCode links a name to the next iso_code tag: it is set when a name passes the filter
	 * and cleared after any iso_code, so a filtered country's code is skipped, and names and codes
	 * stay in step as long as each name tag comes before its iso_code tag.
	 */
	private void parseCountryResponse(InputStreamReader responseReader) 
													throws XmlPullParserException, IOException{
		StringBuffer sb = new StringBuffer();
		StringBuffer sbCode = new StringBuffer();
		boolean isCacheCode = false;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(responseReader);
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG) {
				String tagName = xpp.getName();
				if(COUNTRY_NAME_TAG.equals(tagName)) {
					String cacheStr = xpp.getAttributeValue(null, "data");
					String strLable = toUnicode(cacheStr);
					if(FILTER_COUNTRY_NAMES.indexOf(strLable) < 0){
						sb.append(strLable);
						sb.append("|");
						isCacheCode = true;
					}else{
						isCacheCode = false;
					}
					
				} else if(COUNTRY_ISO_CODE_TAG.equals(tagName)) {
					String tempStr = xpp.getAttributeValue(null, "data");
					if(isCacheCode){
						sbCode.append(tempStr);
						sbCode.append("|");
					}
					isCacheCode = false;
				}	
			} 
			eventType = xpp.next();
		}
		// Example: the buffer "France|Spain|" splits to {"France", "Spain"}, because split drops
		// the trailing empty string. With nothing appended, indexOf returns -1 and the fallback is
		// used.
		if(sb.indexOf("|")>0){
			countryNameArray = sb.toString().split("\\|");
		}else{
			countryNameArray = new String[]{""};
		}

		if(sbCode.indexOf("|")>0){
			countryCodeArray = sbCode.toString().split("\\|");		
		} else{
			// The code fallback is {"US"} rather than an empty string, so an empty country result
			// still carries one code.
			countryCodeArray = new String[]{"US"};
		}
	}
	
	/**
	 * Collects the data attribute of every name tag with no filtering, and closes the reader
	 * itself before returning.
	 */
	private String[] parseCityResponse(InputStreamReader responseReader) 
													throws XmlPullParserException, IOException{
		StringBuffer sb = new StringBuffer();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(responseReader);
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG) {
				String tagName = xpp.getName();
				if(COUNTRY_NAME_TAG.equals(tagName)) {
					String cacheStr = xpp.getAttributeValue(null, "data");
					String strLable = toUnicode(cacheStr);
					sb.append(strLable);
					sb.append("|");
					
				}
			} 
			eventType = xpp.next();
		}
		responseReader.close();
		
		String[] cityNameArray;
		// Returns null rather than an empty array when no name tags were found.
		if(sb.indexOf("|")>0){
			cityNameArray = sb.toString().split("\\|");
		}else{
			cityNameArray = null;
		}
		return cityNameArray;
	}
	/**
	 * Linear search. Returns null when the name is absent or the country list never loaded.
	 */
	public String getCountryCode(String countryName){
		String result = null;
		for(int i = 0, length = countryNameArray == null ? 0 : countryNameArray.length; 
				i < length; i++){
			// countryName must be non-null, since equals is called on it; if a name repeats, the
			// first match wins.
			if(countryName.equals(countryNameArray[i])){
				result = countryCodeArray[i];
				break;
			}
		}
		return result;
	}
	
	/**
	 * Reverse of getCountryCode. Returns null when the code is absent or the list never loaded.
	 */
	public String getCountryName(String countryCode){
		String result = null;
		for(int i = 0, length = countryCodeArray == null ? 0 : countryCodeArray.length; 
				i < length; i++){
			// countryCode must be non-null; the first matching code wins.
			if(countryCode.equals(countryCodeArray[i])){
				result = countryNameArray[i];
				break;
			}
		}
		return result;
	}
	
	// Replaces undecodable characters (U+FFFD) with 'o'
	private String toUnicode(String cacheStr) {
		String result = "";
		for(int i=0; i<cacheStr.length(); i++){
			char chr = cacheStr.charAt(i);
			// Only the exact value U+FFFD matches.
			if(chr == '\uFFFD'){
				result = result + 'o';
			}else{
				result = result + chr;
			}
		}
		return result;
	}	
}
