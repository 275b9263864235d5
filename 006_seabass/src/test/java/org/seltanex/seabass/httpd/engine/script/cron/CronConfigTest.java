package org.seltanex.seabass.httpd.engine.script.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.util.atomic.AtomicLONG;

/**
 * cron.conf as CronConfig reads it, and the next execution time of each CronBean (at any time of day).
 */
public class CronConfigTest {
	private static final long MIN = 60000L, DAY = 24L * 60L * MIN;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Lines with no condition, a "(n)" weekday, a word for a number or five fields are dropped; the others are
	// due at the first minute after now that matches the minute, hour, date, month and weekday they name.
	@Test
	public void nextExecutionTimes() throws Exception {
		// Near a minute's end, now and t could fall in different minutes and move every expected
		// time. Waiting 3 s carries the test past that boundary.
		if (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
			Thread.sleep(3000);
		}
		Calendar now = Calendar.getInstance(), tomorrow = (Calendar) now.clone(), soon = (Calendar) now.clone();
		tomorrow.add(Calendar.DATE, 1);
		soon.add(Calendar.MINUTE, 1);
		Calendar later = (Calendar) now.clone();
		later.set(Calendar.DATE, 1);
		later.add(Calendar.MONTH, 2);
		File f = tmp.newFile("cron.conf");
		// DAY_OF_WEEK - 1 maps Calendar's Sunday = 1 to 0, and MONTH + 1 turns Calendar's 0-based
		// month into 1 to 12.
		Files.write(f.toPath(), ("[cron-tab]\ncron = * * * * * None\ncron = * * * * (1) Week\ncron = x * * * * Word\n"
				+ "cron = 0 3 * * *\ncron = (5) * * * * Every\ncron = 30 * * * * Hourly\ncron = * 3 * * * Daily\n"
				+ "cron = * * * * " + (now.get(Calendar.DAY_OF_WEEK) - 1) + " Weekly\ncron = 0 12 "
				+ tomorrow.get(Calendar.DATE) + " " + (tomorrow.get(Calendar.MONTH) + 1) + " * Tomorrow\ncron = "
				+ soon.get(Calendar.MINUTE) + " " + soon.get(Calendar.HOUR_OF_DAY) + " * * * Soon\ncron = 0 * * * "
				+ (tomorrow.get(Calendar.DAY_OF_WEEK) - 1) + " WeekHourly\ncron = 10 * 1 " + (later.get(Calendar.MONTH) + 1)
				+ " * Monthly\n")
				.getBytes(StandardCharsets.UTF_8));
		CronConfig config = new CronConfig();
		config.open(f.getPath());
		long t = System.currentTimeMillis();
		// schedulePoll hands out beans in due order, so the names are expected in time order.
		// "(5)" lands 4 to 5 minutes ahead.
		next(config, "Every", t, 4 * MIN, 5 * MIN);
		assertEquals(30, next(config, "Hourly", t, 0, 60 * MIN).get(Calendar.MINUTE));
		assertEquals("03:00", hm(next(config, "Daily", t, 0, DAY + MIN)));
		Calendar c = next(config, "Weekly", t, 6 * DAY, 7 * DAY);
		assertEquals("00:00", hm(c));
		assertEquals(now.get(Calendar.DAY_OF_WEEK), c.get(Calendar.DAY_OF_WEEK));
		c = next(config, "Tomorrow", t, 0, 2 * DAY);
		assertEquals("12:00", hm(c));
		assertEquals(tomorrow.get(Calendar.DATE), c.get(Calendar.DATE));
		// The coming minute is the next run, not the same minute an hour or a day later.
		next(config, "Soon", t, 0, MIN);
		// An hourly rule on another day starts at that day's first hour.
		c = next(config, "WeekHourly", t, 0, DAY);
		assertEquals("00:00", hm(c));
		assertEquals(tomorrow.get(Calendar.DATE), c.get(Calendar.DATE));
		c = next(config, "Monthly", t, 0, 92 * DAY);
		assertEquals("00:10", hm(c));
		// month * 100 + date compares both at once, e.g. month index 2 and date 1 give 201.
		assertEquals(later.get(Calendar.MONTH) * 100 + 1, c.get(Calendar.MONTH) * 100 + c.get(Calendar.DATE));
		// Every valid line has now been polled, so nothing is left.
		assertNull(config.schedulePoll());
		config.close();
	}

	// The timer thread's destroy waits for the running jobs, which leave as they end, and the loop's own clear
	// does not pull config away meanwhile.
	@Test(timeout = 60000)
	public void timerThreadWaitsForRunningJobs() throws Exception {
		CronTiemrThread timer = new CronTiemrThread();
		Field f = CronTiemrThread.class.getDeclaredField("config");
		f.setAccessible(true);
		CronConfig config = (CronConfig) f.get(timer);
		// 1000 beans make removal slow enough that destroy returns early unless it really waits
		// for the last one.
		CronBean[] beans = new CronBean[1000];
		for (int i = 0; i < beans.length; i++) {
			beans[i] = new CronBean(0L, i);
			beans[i].setThread(new ExecutionCronThread(config, beans[i]));
			config.addExecution(beans[i]);
		}
		new Thread(() -> {
			try {
				// The delay lets destroy start waiting while every job is still running.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			// The jobs end one after another.
			for (CronBean b : beans) {
				b.setThread(null);
				config.removeExecution(b);
			}
		}).start();
		timer.destroy();
		assertFalse(beans[beans.length - 1].isThread());
	}

	// The next bean: its script, not due yet, next execution time in (t + min, t + max].
	private static Calendar next(CronConfig config, String script, long t, long min, long max) throws Exception {
		CronBean b = config.schedulePoll();
		assertEquals(script, b.getScript());
		assertFalse(script, b.isExecution());
		Field f = CronBean.class.getDeclaredField("nextExecutionTime");
		f.setAccessible(true);
		long next = ((AtomicLONG) f.get(b)).get();
		// The failure message shows the next time in readable form.
		assertTrue(script + " " + CronBean.getNextExecutionTime(next), next - t > min && next - t <= max);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(next);
		return c;
	}

	private static String hm(Calendar c) {
		return String.format("%tH:%<tM", c);
	}
}
