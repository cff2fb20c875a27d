/*
 * Tests the woeid and city-code XML helpers of WeatherDAOYahooImpl against a local JDK HttpServer
 * that answers each path with a fixed body. The server is started before the class and stopped
 * after it.
 */
package com.evrebex.cvtyahooweather.service;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherDAOYahooImplTest {
	private static HttpServer server;

	/** Each path answers with the text after it. */
	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[][] answers = {
				{"/woeid", "<query><results><place>\n<woeid>2459115</woeid></place><place><woeid>12</woeid></place></results></query>"},
				{"/none", "<query><results/><woeid>1</woeid></query>"},
				{"/nowoeid", "<query><results><place>Atlantis</place></results></query>"},
				{"/code", "<places><place>USNY0996_c</place><place>UKXX0085_c</place></places>"},
				{"/nocode", "<places><place>Atlantis</place></places>"}};
		for (String[] answer : answers) {
			// Each handler sends its body as UTF-8 bytes with their exact length.
			server.createContext(answer[0], exchange -> {
				byte[] body = answer[1].getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void woeidIsTheFirstOneFoundOrEmpty() {
		WeatherDAOYahooImpl dao = new WeatherDAOYahooImpl(RuntimeEnvironment.getApplication(), "");
		// The woeid is the first one inside results, even after a newline; a woeid outside
		// results, or none at all, gives an empty string.
		assertEquals("2459115", dao.getWoeidFromUrl(url("/woeid")));
		assertEquals("", dao.getWoeidFromUrl(url("/none")));
		assertEquals("", dao.getWoeidFromUrl(url("/nowoeid")));
	}

	@Test
	public void cityCodeIsTheTextBeforeTheFirstUnderscore() {
		WeatherDAOYahooImpl dao = new WeatherDAOYahooImpl(RuntimeEnvironment.getApplication(), "");
		// The code is the first place's text up to its first underscore; no underscore or no place
		// gives an empty string.
		assertEquals("USNY0996", dao.getCityCodeFromUrl(url("/code")));
		assertEquals("", dao.getCityCodeFromUrl(url("/nocode")));
		assertEquals("", dao.getCityCodeFromUrl(url("/none")));
	}
}
