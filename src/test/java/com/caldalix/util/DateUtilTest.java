/*
 * Checks DateUtil's formatting, month arithmetic, day and week boundaries, and its handling of bad
 * or null input, all in the default time zone. Every expected date comes from at, so expected and
 * actual values are read in the same zone.
 */
package com.caldalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The date rules that the gateways, the bank requests and the logs rest on.
 */
public class DateUtilTest {

	/**
	 * Millisecond precision lets the getDateStart and getDateEnd checks compare milliseconds too;
	 * a new SimpleDateFormat per call shares no state between threads.
	 */
	private static Date at(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text);
	}

	@Test
	public void threadsFormattingAtOnceEachGetTheirOwnDate() throws Exception {
		final AtomicInteger wrong = new AtomicInteger();
		final Date[] dates = { at("2026-01-02 03:04:05.000"), at("2027-11-22 13:14:15.000") };
		final String[] texts = { "2026-01-02 03:04:05", "2027-11-22 13:14:15" };
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final int n = t;
			threads[t] = new Thread(new Runnable() {
				public void run() {
					// Running 20000 calls in each thread makes overlapping calls likely, so a
					// formatter shared across threads would show up as one thread's date in the
					// other's text.
					for (int i = 0; i < 20000; i++) {
						if (!texts[n].equals(DateUtil.getDate_yyyymmddhhmmss_all(dates[n]))) {
							wrong.incrementAndGet();
						}
					}
				}
			});
			threads[t].start();
		}
		// Both joins must finish before the assertion, or mismatches still being counted would be
		// missed.
		threads[0].join();
		threads[1].join();
		assertEquals(0, wrong.get());
	}

	@Test
	public void monthsAndTimesAreTheCalendarOnes() throws Exception {
		// Reads the live calendar so the test holds on any run date; Calendar months start at 0,
		// hence +1.
		Calendar now = Calendar.getInstance();
		assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), DateUtil.getCurrentMonth());
		now.add(Calendar.MONTH, -1);
		assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), DateUtil.getLasttMonth());
		// One month back plus two lands on next month.
		now.add(Calendar.MONTH, 2);
		assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), DateUtil.getNextMonth());
		// December rolls over to month 1.
		assertEquals(1, DateUtil.getNextMonth(at("2026-12-11 00:00:00.000")));
		// an afternoon time keeps its hour
		assertEquals("20261211140000", DateUtil.getDate_yyyymmddhhmmss(at("2026-12-11 14:00:00.000")));
		// 2026 is not a leap year, so February ends on the 28th.
		assertEquals("2026-02-28", DateUtil.parseDateToString(DateUtil.parseStringtoDateEnd(2026, 2)));
		assertEquals("2026-04-30", DateUtil.parseDateToString(DateUtil.parseStringtoDateEnd(2026, 4)));
	}

	@Test
	public void dayAndWeekBoundaries() throws Exception {
		Date date = at("2026-12-11 15:16:17.189");
		assertEquals(at("2026-12-11 00:00:00.000"), DateUtil.getDateStart(date));
		assertEquals(at("2026-12-12 00:00:00.000"), DateUtil.getDateEnd(date));
		// Monday 7th to Thursday 10th: three working days, whichever comes first
		assertEquals(3, DateUtil.getDateNum(at("2026-12-07 09:00:00.000"), at("2026-12-10 09:00:00.000")));
		assertEquals(3, DateUtil.getDateNum(at("2026-12-10 09:00:00.000"), at("2026-12-07 09:00:00.000")));
		Date[] week = DateUtil.getStartEnd(2026, 50);
		assertEquals("2026-12-07 2026-12-13", DateUtil.parseDateToString(week[0]) + " " + DateUtil.parseDateToString(week[1]));
	}

	@Test
	public void badOrMissingDatesGiveNothing() {
		assertNull(DateUtil.getDate_yyyymmddhhmm("not a date"));
		assertNull(DateUtil.getDate_yyyymmddHHmm("not a date"));
		// Null gives an empty string rather than null.
		assertEquals("", DateUtil.getDateStringForFlash(null));
	}
}
