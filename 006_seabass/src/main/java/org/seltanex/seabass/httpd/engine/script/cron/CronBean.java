package org.seltanex.seabass.httpd.engine.script.cron;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.JDate;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * Cron用Bean.
 */
public class CronBean {
	// ログ.
	private static final Log LOG = LogFactory.getLog(CronBean.class);

	// 登録されたconfig id.
	private long configId = 0L;

	// cronid..
	private long cronId = 0L;

	// 分.
	private int minute = -1;

	// 分(+マイナス指定).
	private int minuteTm = -1;

	// 時.
	private int hour = -1;

	// 時(+マイナス指定).
	private int hourTm = -1;

	// 日.
	private int date = -1;

	// 日(+マイナス指定).
	private int dateTm = -1;

	// 月.
	private int month = -1;

	// 曜日.
	private int week = -1;

	// script名.
	private String script = null;

	// 次回実行時間.
	private final AtomicLONG nextExecutionTime = new AtomicLONG(-1L);

	// 現時点での実行スレッド.
	private final AtomicOBJECT<ExecutionCronThread> thread = new AtomicOBJECT<ExecutionCronThread>(null);

	/**
	 * コンストラクタ.
	 */
	private CronBean() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param configId
	 *            設定idを設定します.
	 * @param cronId
	 *            cronidを設定します.
	 */
	public CronBean(long configId, long cronId) {
		this.configId = configId;
		this.cronId = cronId;
		nextExecutionTime.set(-1L);
	}

	/**
	 * 日を取得.
	 *
	 * @return
	 */
	public int getDate() {
		return date;
	}

	/**
	 * 日を設定.
	 *
	 * @param date
	 */
	public void setDate(int date) {
		this.date = date;
	}

	/**
	 * 現在日からの加算日を取得.
	 *
	 * -1の場合は無効です.
	 *
	 * @return
	 */
	public int getDateTm() {
		return dateTm;
	}

	/**
	 * 現在日からの加算日を設定.
	 *
	 * -1の場合は無効です.
	 *
	 * @param dateTm
	 */
	public void setDateTm(int dateTm) {
		this.dateTm = dateTm;
	}

	/**
	 * 時を取得.
	 *
	 * @return
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * 時を設定.
	 *
	 * @param hour
	 */
	public void setHour(int hour) {
		this.hour = hour;
	}

	/**
	 * 現在時刻からの加算時刻を取得.
	 *
	 * -1の場合は無効です.
	 *
	 * @return
	 */
	public int getHourTm() {
		return hourTm;
	}

	/**
	 * 現在時刻からの加算時刻を設定.
	 *
	 * -1の場合は無効です.
	 *
	 * @param hourTm
	 */
	public void setHourTm(int hourTm) {
		this.hourTm = hourTm;
	}

	/**
	 * 分を取得.
	 *
	 * @return
	 */
	public int getMinute() {
		return minute;
	}

	/**
	 * 分を設定.
	 *
	 * @param minute
	 */
	public void setMinute(int minute) {
		this.minute = minute;
	}

	/**
	 * 現在時刻からの加算分を取得.
	 *
	 * -1の場合は無効です.
	 *
	 * @return
	 */
	public int getMinuteTm() {
		return minuteTm;
	}

	/**
	 * 現在時刻からの加算分を設定.
	 *
	 * -1の場合は無効です.
	 *
	 * @param minuteTm
	 */
	public void setMinuteTm(int minuteTm) {
		this.minuteTm = minuteTm;
	}

	/**
	 * 月を取得.
	 *
	 * @return
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * 月を設定.
	 *
	 * @param month
	 */
	public void setMonth(int month) {
		this.month = month;
	}

	/**
	 * scriptを取得.
	 *
	 * @return
	 */
	public String getScript() {
		return script;
	}

	/**
	 * scriptを設定.
	 *
	 * @param script
	 */
	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * 曜日を取得.
	 *
	 * @return
	 */
	public int getWeek() {
		return week;
	}

	/**
	 * 曜日を設定.
	 *
	 * @param week
	 */
	public void setWeek(int week) {
		this.week = week;
	}

	/**
	 * 次の実行時間を生成.
	 */
	protected void newNextExecutionTime() {
		// 既に次回実行時間が設定済みの場合は処理しない.
		if (nextExecutionTime.get() > -1L) {
			// A value above -1 means a pending time; isExecution resets it to -1 after firing, so
			// the next call recomputes from the current clock.
			return;
		}

		// 秒で切り捨て.
		JDate d = new JDate((System.currentTimeMillis() / 1000L) * 1000L);

		// 切り捨て.
		d.setSeconds(0);
		// The first whole minute after now: a job that has just run at 10:15 runs at 10:16 at the
		// earliest.
		final long start = d.getTime() + 60000L;

		// 前回ループからの切り替え.
		boolean befFlag = false;

		// 分計算.
		if (minuteTm > -1) {
			// Relative minutes are added to the current minute, e.g. minuteTm 5 at 10:16:30 gives
			// 10:21; befFlag marks that a lower field already moved the time.
			d.setMinutes(d.getMinutes() + minuteTm);
			befFlag = true;
		} else if (minute > -1) {
			// If the target minute has been reached or passed this hour, the run moves to the next
			// hour, e.g. minute 10 at 10:16 gives 11:10, and minute 17 at 10:16:30 gives 10:17.
			if (d.getMinutes() >= minute) {
				d.setHours(d.getHours() + 1);
				d.setMinutes(minute);
			} else {
				d.setMinutes(minute);
			}
			befFlag = true;
		} else {
			// With no minute rule the run falls on minute 0 of the chosen hour.
			d.setMinutes(0);
		}

		// 時計算.
		if (hourTm > -1) {
			d.setHours(d.getHours() + hourTm);
			befFlag = true;
		} else if (hour > -1) {
			// The target hour counts as this day unless the time set in it is before start.
			if (d.getHours() > hour || (d.getHours() == hour && d.getTime() < start)) {
				d.setDate(d.getDate() + 1);
				d.setHours(hour);
			} else {
				d.setHours(hour);
			}
			befFlag = true;
		} else if (!befFlag) {
			// With no hour and no minute rule the time drops to hour 0, so a date-only or
			// week-only rule fires at midnight.
			d.setHours(0);
		}

		// The weekday, date and month rules below only move the day.
		final long sameDay = d.getTime();
		// 曜日指定がある場合は、ここで判別して終わり.
		if (week > -1) {
			// week is compared to JDate getDay, stepping one day at a time until the weekday
			// matches; a value no getDay returns would never end this loop.
			if (d.getDay() != week) {
				while (d.getDay() != week) {
					d.setDate(d.getDate() + 1);
				}
			} else if (d.getTime() < start) { // Today's time has passed.
				d.setDate(d.getDate() + 1);
				while (d.getDay() != week) {
					d.setDate(d.getDate() + 1);
				}
			}
		} else {
			// 日計算.
			boolean dateFlag = false;
			if (dateTm > -1) {
				d.setDate(d.getDate() + dateTm);
				befFlag = true;
				dateFlag = true;
			} else if (date > -1) {
				// Same rule as for hours.
				if (d.getDate() > date || (d.getDate() == date && d.getTime() < start)) {
					d.setDate(1);
					d.setMonth(d.getMonth() + 1);
					d.setDate(date);
				} else {
					d.setDate(date);
				}
				// A day missing in the month rolls into the next month, which has that day.
				if (date > 0 && d.getDate() != date) {
					d.setDate(date);
				}
				befFlag = true;
				dateFlag = true;
			}

			// 月計算.
			if (month > -1) {
				if (dateFlag == false) {
					// With no date rule a month-only schedule runs on day 1 of that month.
					d.setDate(1);
				}
				// month is 1 to 12 while JDate months start at 0, hence the +1 and -1.
				if (d.getMonth() + 1 > month) {
					d.setYear(d.getYear() + 1);
					d.setMonth(month - 1);
				} else if (d.getMonth() + 1 == month && d.getTime() < start) {
					d.setYear(d.getYear() + 1);
					d.setMonth(month - 1);
				} else {
					d.setMonth(month - 1);
				}
			}
		}

		// A weekday, date or month rule that moved the run to a later day starts at that day's
		// first hour when no hour rule is set.
		if (hour == -1 && hourTm == -1 && dateTm == -1 && d.getTime() != sameDay) {
			d.setHours(0);
		}

		// 設定したCronの次回実行時間をログ表示.
		long time = d.getTime();
		LOG.info("## cron [" + script + "] 次回実行予定時間:" + getNextExecutionTime(time));

		// 次の実行時間をセット.
		nextExecutionTime.set(time);
	}

	/**
	 * Formats as yyyy/MM/dd HH:mm:ss with two-digit zero padding; -1 or below means no time set
	 * yet.
	 */
	protected static final String getNextExecutionTime(long time) {
		if (time <= -1L) {
			return "未定";
		}
		JDate d = new JDate(time);
		return new StringBuilder().append(d.getFullYear()).append("/")
				.append("00".substring(String.valueOf(d.getMonth() + 1).length())).append(d.getMonth() + 1)
				.append("/").append("00".substring(String.valueOf(d.getDate()).length())).append(d.getDate()).append(" ")
				.append("00".substring(String.valueOf(d.getHours()).length())).append(d.getHours()).append(":")
				.append("00".substring(String.valueOf(d.getMinutes()).length())).append(d.getMinutes()).append(":")
				.append("00".substring(String.valueOf(d.getSeconds()).length())).append(d.getSeconds()).toString();
	}

	/**
	 * cronの実行可否.
	 *
	 * @return
	 */
	public boolean isExecution() {
		// 次回タイマーの取得.
		this.newNextExecutionTime();
		// タイマー時間の判別.
		if (nextExecutionTime.get() <= System.currentTimeMillis()) {
			// 実行可能であれば、次回タイマーを無効にして返す.
			nextExecutionTime.set(-1L);
			return true;
		}
		// 実行不可の場合.
		return false;
	}

	/**
	 * 文字列化.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("minute=").append(minute).append(",").append("minuteTm=").append(minuteTm)
				.append(",").append("hour=").append(hour).append(",").append("hourTm=").append(hourTm).append(",")
				.append("date=").append(date).append(",").append("dateTm=").append(dateTm).append(",").append("month=")
				.append(month).append(",").append("week=").append(week).append(",").append("script=").append(script)
				.toString();
	}

	/**
	 * configIdを取得.
	 *
	 * @return
	 */
	public long getConfigId() {
		return this.configId;
	}

	/**
	 * cronIdを取得.
	 *
	 * @return
	 */
	public long getCronId() {
		return this.cronId;
	}

	/**
	 * 同一判別.
	 *
	 * @param o
	 * @return
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			if (o instanceof CronBean) {
				CronBean b = (CronBean) o;
				// Equality uses cronId alone; configId and schedule fields are ignored, and
				// hashCode is not overridden.
				if (b.getCronId() == this.cronId) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * スレッド設定.
	 *
	 * @param t
	 */
	protected void setThread(ExecutionCronThread t) {
		// A non-null thread marks a running execution; ExecutionCronThread sets it back to null
		// when done.
		thread.set(t);
	}

	/**
	 * スレッドが生成されている場合.
	 *
	 * @return
	 */
	protected boolean isThread() {
		if (this.thread.get() != null) {
			return true;
		}
		return false;
	}

}
