package com.evrebex.cvtyahooweather.service;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocationDaoGoogleImplTest {
	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Test
	public void countriesAndCitiesComeBackAlignedWithoutTheFilteredOnes() {
		LocationDaoGoogleImpl dao = new LocationDaoGoogleImpl("en");
		// Names and codes line up by index. Luxembourg is absent from both, so its code lookup is
		// null, and Vatican City has no cities, so its city lookup is null.
		assertArrayEquals(new String[] {"China", "France", "Germany", "United Kingdom", "United States", "Vatican City"},
				dao.getCountryNameArray());
		assertArrayEquals(new String[] {"CN", "FR", "DE", "GB", "US", "VA"}, dao.getCountryCodeArray());
		assertEquals("DE", dao.getCountryCode("Germany"));
		assertEquals("United Kingdom", dao.getCountryName("GB"));
		assertNull(dao.getCountryCode("Luxembourg"));

		assertArrayEquals(new String[] {"Paris", "Lyon"}, dao.getCityNameArrayByCountryName("France"));
		assertArrayEquals(new String[] {"Berlin", "Munich"}, dao.getCityNameArrayByCountryCode("DE"));
		assertNull(dao.getCityNameArrayByCountryCode("VA"));

		// The United States list arrives sorted, starts with Albuquerque and has 101 names; DE is
		// asked again afterwards to show that earlier lookups leave later ones unchanged.
		String[] us = dao.getCityNameArrayByCountryName("United States");
		String[] sorted = us.clone();
		Arrays.sort(sorted);
		assertArrayEquals(sorted, us);
		assertEquals("Albuquerque", us[0]);
		assertEquals(101, us.length);
		assertArrayEquals(new String[] {"Berlin", "Munich"}, dao.getCityNameArrayByCountryCode("DE"));
	}

	@Test
	public void chineseArrivesIntactThroughGb2312() {
		// zh-CN text has to be decoded through GB2312 into these exact characters.
		LocationDaoGoogleImpl dao = new LocationDaoGoogleImpl("zh-CN");
		assertEquals("中国", dao.getCountryNameArray()[0]);
		assertArrayEquals(new String[] {"北京", "上海"}, dao.getCityNameArrayByCountryCode("CN"));
	}

	@Test
	public void withTheServiceUnreachableTheArraysStayNull() throws Exception {
		// Stopped before construction, so the DAO gets no data: arrays and name or code lookups
		// are null, while city lookups return a single empty string. finally restarts the server
		// for the other tests.
		StandInServer.stop();
		try {
			LocationDaoGoogleImpl dao = new LocationDaoGoogleImpl("en");
			assertNull(dao.getCountryNameArray());
			assertNull(dao.getCountryCodeArray());
			assertArrayEquals(new String[] {""}, dao.getCityNameArrayByCountryCode("DE"));
			assertNull(dao.getCountryCode("Germany"));
			assertNull(dao.getCountryName("DE"));
			assertArrayEquals(new String[] {""}, dao.getCityNameArrayByCountryName("Germany"));
		} finally {
			StandInServer.start();
		}
	}
}
