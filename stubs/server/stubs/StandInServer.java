/*
 * Stand-in for the web services the app calls, which are gone: the forecast feed
 * (weather.yahooapis.com/forecastrss) and the country and city lists (www.google.com/ig/countries
 * and /ig/cities). stubs/hosts points both host names at 127.0.0.1, where this listens on port 80.
 * Forecasts come from stubs/forecasts.txt, countries and cities from the app's own
 * res/xml/world_city_en.xml and world_city_cn.xml.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	private static final Pattern COUNTRY = Pattern.compile("<CountryRegion Name=\"([^\"]*)\" Code=\"([^\"]*)\"");
	private static final Pattern CITY = Pattern.compile("<City Name=\"([^\"]*)\"");
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/forecastrss", exchange -> reply(exchange, forecast(query(exchange).get("w")), "UTF-8"));
		server.createContext("/ig/countries", exchange -> places(exchange, null));
		server.createContext("/ig/cities", exchange -> places(exchange, query(exchange).get("country")));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * The feed for a woeid; one that forecasts.txt lacks gets a feed with no condition and no
	 * forecast, and a line with no condition text gets no condition.
	 */
	private static String forecast(String woeid) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel>\n");
		for (String line : Files.readAllLines(Paths.get("stubs/forecasts.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals(woeid)) {
				// Only location, humidity, condition and forecasts are written, while the real
				// Yahoo feed also held a title, units, wind and astronomy elements, and its
				// location also carried region and country.
				xml.append("<yweather:location city=\"").append(f[1]).append("\"/>\n");
				xml.append("<yweather:atmosphere humidity=\"").append(f[2]).append("\"/>\n<item>\n");
				if (!f[4].isEmpty()) {
					xml.append("<yweather:condition text=\"").append(f[4]).append("\" code=\"").append(f[3])
							.append("\" temp=\"").append(f[5]).append("\"/>\n");
				}
				for (int i = 6; i < f.length; i++) {
					String[] day = f[i].split(",");
					// The real feed's forecast elements also carry date and code attributes; these
					// carry only day, low, high and text.
					xml.append("<yweather:forecast day=\"").append(day[0]).append("\" low=\"").append(day[1])
							.append("\" high=\"").append(day[2]).append("\" text=\"").append(day[3]).append("\"/>\n");
				}
				xml.append("</item>\n");
			}
		}
		return xml.append("</channel></rss>\n").toString();
	}

	/**
	 * With country null, every country's name and ISO code; else the names of that country's
	 * cities, empty for a country it doesn't hold. A "zh" language gets the Chinese list in GB2312.
	 */
	private static void places(HttpExchange exchange, String country) throws IOException {
		String language = query(exchange).get("hl");
		boolean chinese = language != null && language.startsWith("zh");
		String list = new String(Files.readAllBytes(Paths.get("src/main/res/xml/world_city_"
				+ (chinese ? "cn" : "en") + ".xml")), StandardCharsets.UTF_8);
		String encoding = chinese ? "GB2312" : "UTF-8";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<xml_api_reply version=\"1\">");
		Matcher countries = COUNTRY.matcher(list);
		while (countries.find()) {
			if (country == null) {
				xml.append("<country><name data=\"").append(countries.group(1)).append("\"/><iso_code data=\"")
						.append(countries.group(2)).append("\"/></country>\n");
			} else if (countries.group(2).equals(country)) {
				int end = list.indexOf("CountryRegion", countries.end());
				Matcher cities = CITY.matcher(list.substring(countries.end(), end < 0 ? countries.end() : end));
				while (cities.find()) {
					xml.append("<city><name data=\"").append(cities.group(1)).append("\"/></city>\n");
				}
			}
		}
		reply(exchange, xml.append("</xml_api_reply>\n").toString(), encoding);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}

	private static void reply(HttpExchange exchange, String body, String encoding) throws IOException {
		byte[] bytes = body.getBytes(encoding);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=" + encoding);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
