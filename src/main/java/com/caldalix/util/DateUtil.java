/*
 * Converts between Date, Calendar and text for the rest of the program. It formats dates through
 * shared static SimpleDateFormat fields, finds boundary dates such as the start or end of a day,
 * month or Monday-based week, and measures the gap between two dates in years, months, days,
 * hours, minutes or working days. Every method that touches a shared formatter is static
 * synchronized, so those calls take turns on the DateUtil class lock; SimpleDateFormat keeps
 * mutable state and cannot be shared across threads unguarded. Each Calendar helper starts from a
 * fresh Calendar.getInstance(), so any field it does not reset keeps the current time of day. The
 * week helpers chain: getWeeksByYear asks getWeekNumByYear for a count, and that count comes from
 * probing week 53 with getYearWeekFirstDay.
 */
package com.caldalix.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateUtil {
	/**
	 * Compact yyyyMMdd formatter shared by getStrToDate, addDate2, the year-week helpers and
	 * getCurDateStrYYYYMMDD; because it is shared, every caller must hold the class lock.
	 */
	private static SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
	
	public static final String REVISION = "$Revision: 1.2 $";
   
    private static SimpleDateFormat formatter_MMddhhmmss = new SimpleDateFormat("MMddHHmmss");
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat formatter_yyyymmddhhmm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat formatter_yyyymmddhhmmss = new SimpleDateFormat("yyyyMMddHHmmss");
    private static SimpleDateFormat formatter_yyyymmddhhmmss_all = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat formatter_yyyymmddHHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat formatter_yyyymmdd = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * hh is the 12-hour clock with no AM/PM field, so 15:30 prints as 03:30; the same holds for
     * formatter_hhmm and formatter_ddhh.
     */
    private static SimpleDateFormat formatter_mmddhhmm = new SimpleDateFormat("MM-dd hh:mm");
    private static SimpleDateFormat formatter_hhmm = new SimpleDateFormat("hh:mm");
    private static SimpleDateFormat formatter_HHmm = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat formatter_HHmmss = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat formatter_ddhh = new SimpleDateFormat("dd日hh时");
    private static SimpleDateFormat  formatter_yyyy = new SimpleDateFormat("yyyy"); 
    private static SimpleDateFormat  formatter_mm = new SimpleDateFormat("MM"); 
    private static SimpleDateFormat  formatter_mmdd = new  SimpleDateFormat("MM-dd");
    private static SimpleDateFormat  formatter_MMdd = new  SimpleDateFormat("MMdd");
    private static SimpleDateFormat  formatter_yyMMdd = new  SimpleDateFormat("yyMMdd");
    
    private static SimpleDateFormat formatterForFlash = new SimpleDateFormat("yyyy,m,d");

    private DateUtil() {
	
    }

    public static Date getCurDate() {
		Calendar ca = Calendar.getInstance();
		return ca.getTime();
	}
    
    public static Timestamp getCurTimstamp() {
		Calendar ca = Calendar.getInstance();
		return new Timestamp(ca.getTime().getTime());
	}
    
    //获取当前月份
    public static String getCurrentMonth(){
    	
		// Calendar.MONTH is zero-based (January is 0), so one is added to give a month number from
		// 1 to 12.
		Calendar ca = Calendar.getInstance();
		return String.valueOf(ca.get(Calendar.MONTH)+1);
    }
    //获取上个月月份
    public static String getLasttMonth(){
    	
		// Calendar.add rolls the year as well, so in January this returns "12".
		Calendar ca = Calendar.getInstance();
		ca.add(Calendar.MONTH, -1);
		return String.valueOf(ca.get(Calendar.MONTH)+1);
    }
    //获取下个月月份
    public static String getNextMonth(){
    	
		Calendar ca = Calendar.getInstance();
		ca.add(Calendar.MONTH, 1);
		return String.valueOf(ca.get(Calendar.MONTH)+1);
    }
   
    /**
     * Gives the month after the one in date, as 1 to 12; a December date yields 1.
     */
    public static int getNextMonth(Date date) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
		ca.add(Calendar.MONTH, 1);
		return Integer.parseInt(String.valueOf(ca.get(Calendar.MONTH)+1));
	}
    
   
    //当前日期：MM-dd
    public static synchronized String parseDateToMmDd(Date date) {
	// When Utility.isEmpty reports the date as empty, the result is an empty string rather than an
	// exception; the other format methods follow the same pattern.
	String str = "";
	if (!Utility.isEmpty(date))
	    str = formatter_mmdd.format(date);
	return str;
    }
    
    /**
     * 当前日期：yyMMdd
     * @param date
     * @return
     */
    public static synchronized String parseDateToyyMMdd(Date date) {
	String str = "";
	if (!Utility.isEmpty(date))
	    str = formatter_yyMMdd.format(date);
	return str;
    }
    
    /**
     * 当前日期：MMdd
     * @param date
     * @return
     */
    public static synchronized String parseDateToMMdd(Date date) {
	String str = "";
	if (!Utility.isEmpty(date))
	    str = formatter_MMdd.format(date);
	return str;
    }
    
    
    

    //获取一个极端的过去点
    
    public static Date getPreviousDate() {
		// Used as a far-past sentinel; only year, month and day are set, so the hour, minute and
		// second come from the current clock.
		Calendar ca = Calendar.getInstance();
		ca.set(1900, 1, 1);
		return ca.getTime();
	}
    
    /**
     * Builds day 1 of the month given by nian and yue, with yue from 1 to 12. The time of day
     * stays at the current clock.
     */
    public static Date parseStringtoDateStr(int nian,int yue) {
    	
		Calendar ca = Calendar.getInstance();
		ca.set(nian, yue-1, 1);
		return ca.getTime();
	}
    
    public static Date parseStringtoDateEnd(int nian,int yue) {
    	
		Calendar ca = Calendar.getInstance();
		ca.set(nian, yue-1, 1);
		// getActualMaximum respects month length and leap years, so (2024, 2) gives February 29,
		// 2024.
		ca.set(Calendar.DATE, ca.getActualMaximum(Calendar.DATE));
		return ca.getTime();
	}
    
    
    
    
    //获取一个极端的将来点
    
    public static Date getFutureDate() {
		// Far-future sentinel counterpart of getPreviousDate; the time of day again comes from the
		// current clock.
		Calendar ca = Calendar.getInstance();
		ca.set(2099, 1, 1);
		return ca.getTime();
	}

    //按yyyy-MM-dd格式输出当前日期
    public static synchronized String getCurDateStr() {
		return DateUtil.formatter.format(Calendar.getInstance().getTime());
	}

    /**
	 * 获取日期格式(yyyy-MM-dd)
	 * @param date
	 * @return
	 */
	public static synchronized String parseDateToString(Date date) {
	// Formats as yyyy-MM-dd, the same pattern as getDate_yyyymmdd, but through the separate
	// formatter field.
	String str = "";
	if (!Utility.isEmpty(date))
	    str = formatter.format(date);
	return str;
    }
	
	public static synchronized String getDate_yyyymmddhhmm(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_yyyymmddhhmm.format(date);
		return str;
	}
	
	public static synchronized String getDate_yyyymmddhhmmss(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_yyyymmddhhmmss.format(date);
		return str;
	}
	
	public static synchronized String getDate_yyyymmddhhmmss_all(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_yyyymmddhhmmss_all.format(date);
		return str;
	}
	
	public static synchronized String getDate_yyyymmddHHmm(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_yyyymmddHHmm.format(date);
		return str;
	}

	public static synchronized String getDate_HHmm(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
			str = formatter_HHmm.format(date);
		return str;
	}
	
	public static synchronized String getDate_HHmmss(Date date) {
	    String str = "";
	    if (!Utility.isEmpty(date))
		str = formatter_HHmmss.format(date);
	    return str;
	}

	
	/**
	 * Returns null when the text does not match yyyy-MM-dd HH:mm; the exception is only printed,
	 * so callers must check for null.
	 */
	public static synchronized Date getDate_yyyymmddhhmm(String strDate) {
		Date date = null;
		try {
			date = formatter_yyyymmddhhmm.parse(strDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static synchronized Date getDate_yyyymmddHHmm(String strDate) {
		Date date = null;
		try {
			date =formatter_yyyymmddHHmm.parse(strDate);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static synchronized String getDate_yyyymmdd(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_yyyymmdd.format(date);
		return str;
	}
	
	public static synchronized String getDate_mmddhhmm(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_mmddhhmm.format(date);
		return str;
	}
	
	public static synchronized String getDate_hhmm(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_hhmm.format(date);
		return str;
	}

	public static synchronized String getDate_ddhh(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_ddhh.format(date);
		return str;
	}

	public static synchronized String getDate_yyyy(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_yyyy.format(date);
		return str;
	}
	
	/**
	 * Builds the text by hand from Calendar fields rather than from a formatter. MONTH is
	 * zero-based, so 2024-03-05 gives "2024,2,5". Day and month are not zero-padded.
	 */
	public static String getDateStringForFlash(Date date) {
		String str = "";
		Calendar ca = Calendar.getInstance();
		if (!Utility.isEmpty(date))
			ca.setTime(date);
		if (!Utility.isEmpty(date))
		str = str + String.valueOf(ca.get(Calendar.YEAR))+","+String.valueOf(ca.get(Calendar.MONTH))+","+String.valueOf(ca.get(Calendar.DAY_OF_MONTH));
		return str;
	}
	

	public static synchronized String getDate_mm(Date date) {
		String str = "";
		if (!Utility.isEmpty(date))
		str = formatter_mm.format(date);
		return str;
	}
	
	
	/**
	 * Truncates to midnight at the start of the given day in the default time zone; getDateEnd
	 * gives the matching end bound.
	 */
	public static Date getDateStart(Date dateStart) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(dateStart);
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MILLISECOND, 0);
		Date date = ca.getTime();
		return date;
	}
	
	/**
	 * 获得设置了时间的日期
	 * @param dateStart 要设置时间的日期
	 * @param xs 时
	 * @param fz 分
	 */
	public static Date getDateandTime(Date dateStart,int xs,int fz) {
		// Only hour and minute are replaced; seconds and milliseconds are carried over from
		// dateStart.
		Calendar ca = Calendar.getInstance();
		ca.setTime(dateStart);
		ca.set(Calendar.HOUR_OF_DAY, xs);
		ca.set(Calendar.MINUTE, fz);
		Date date = ca.getTime();
		return date;
	}
	
	public static Date getDateEnd(Date dateEnd) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(dateEnd);
		// Setting DATE past the month length relies on the lenient Calendar to roll over, so
		// January 31 becomes February 1 at 00:00. The result is the start of the next day, an
		// exclusive upper bound.
		ca.set(Calendar.DATE,ca.get(Calendar.DATE)+1);
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MILLISECOND, 0);
		Date date = ca.getTime();
		return date;
	}

	public static int getHours(Date date) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
		return ca.get(Calendar.HOUR_OF_DAY);
	}
	
	public static int getMinutes(Date date) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
		return ca.get(Calendar.MINUTE);
	}
	
	public static String getCurrentDate(Date date) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
		return String.valueOf(ca.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * 返回maxDate-minDate的"年"
	 * @param minDate 需要比较的时间1
	 * @param maxDate 需要比较的时间2
	 */
	public static String calendarYearPlus(Date minDate, Date maxDate) throws Exception{
		
		// All calendar*Plus methods measure maxDate minus minDate through dateSubtraction, so the
		// result is negative when maxDate is earlier.
		Calendar ca1 = Calendar.getInstance();
		ca1.setTime(minDate);
		Calendar ca2 = Calendar.getInstance();
		ca2.setTime(maxDate);
		// 24*60*60*1000 is 86,400,000 milliseconds per day. The day count is then divided by a
		// flat 365, with no adjustment for leap years.
		BigDecimal days = MathUtil.divide(new BigDecimal(dateSubtraction(ca1, ca2)),new BigDecimal(24*60*60*1000),2);
		
		BigDecimal years = MathUtil.divide(days, new BigDecimal(365));
		
		return String.valueOf(years);
	}
	
	
	/**
	 * 返回maxDate-minDate的"月"
	 * @param minDate 需要比较的时间1
	 * @param maxDate 需要比较的时间2
	 */
	public static String calendarMonthPlus(Date minDate, Date maxDate) throws Exception{
		
		
		 Calendar ca1 = Calendar.getInstance();
		 ca1.setTime(minDate);
		 Calendar ca2 = Calendar.getInstance();
		 ca2.setTime(maxDate);
		 BigDecimal days = MathUtil.divide(new BigDecimal(dateSubtraction(ca1, ca2)),new BigDecimal(24*60*60*1000),2);
		
		 // Months are approximated as a flat 30 days, so 45 days reports as 1.5 months if the
		 // division is exact.
		 BigDecimal months = MathUtil.divide(days, new BigDecimal(30));
		return String.valueOf(months);
	}
	
	
	/**
	 * 返回maxDate-minDate的"天"(四舍五入取整)
	 * @param minDate 需要比较的时间1
	 * @param maxDate 需要比较的时间2
	 */
	public static String calendarDayPlus(Date minDate, Date maxDate) throws Exception{
	 Calendar ca1 = Calendar.getInstance();
	 ca1.setTime(minDate);
	 Calendar ca2 = Calendar.getInstance();
	 ca2.setTime(maxDate);
	 // The quotient is rounded half up to a whole number, so a 36-hour gap (1.5 days) becomes "2"
	 // and a 35-hour gap becomes "1".
	 BigDecimal days = MathUtil.divide(new BigDecimal(dateSubtraction(ca1, ca2)),new BigDecimal(24*60*60*1000),30);
	return String.valueOf(days.setScale(0,BigDecimal.ROUND_HALF_UP));
	}
	
	/**
	 * 返回maxDate-minDate的"小时"
	 * @param minDate 需要比较的时间1
	 * @param maxDate 需要比较的时间2
	 */
	public static String calendarHourPlus(Date minDate, Date maxDate) throws Exception{
	 Calendar ca1 = Calendar.getInstance();
	 ca1.setTime(minDate);
	 Calendar ca2 = Calendar.getInstance();
	 ca2.setTime(maxDate);
	 // Converts to days first and then multiplies by 24, so the hour count can carry a fraction,
	 // for example 1.5 for 90 minutes.
	 BigDecimal days = MathUtil.divide(new BigDecimal(dateSubtraction(ca1, ca2)),new BigDecimal(24*60*60*1000),50);
	 BigDecimal hours = MathUtil.multiply(days, new BigDecimal(24));
	 return String.valueOf(hours);

	}
	
	/**
	 * 返回maxDate-minDate的"分钟"
	 * @param minDate 需要比较的时间1
	 * @param maxDate 需要比较的时间2
	 */
	public static String calendarMinutePlus(Date minDate, Date maxDate) throws Exception{
	
		long l = maxDate.getTime() - minDate.getTime();             
		// Long division truncates toward zero: 90,000 ms gives "1", and -90,000 ms gives "-1".
		long mins = l / (1000 * 60);		
		return String.valueOf(mins);

	}

	
	
	
	/*
	 * 返回两者相差的时间(毫秒)
	 */
	protected static long dateSubtraction(Calendar minDate, Calendar maxDate) {
		// Compares absolute instants, so the time zones set on the two calendars do not affect the
		// result.
		return maxDate.getTime().getTime() - minDate.getTime().getTime();
	}
	
	
	/*
	 * 获得当前日期所在月月尾的日期
	 */
	public static Date getCurrentLastDate(Date date) {
	    
		// ca1 and ca2 start at now; only year, month and date are overwritten, so the result keeps
		// the current time of day.
		Calendar ca = Calendar.getInstance();
		Calendar ca1 = Calendar.getInstance();
		Calendar ca2 = Calendar.getInstance();
		ca.setTime(date);

		ca1.set(Calendar.YEAR, ca.get(Calendar.YEAR));
		// Month plus one can be 12 for a December date; the lenient calendar turns that into
		// January of the next year.
		ca1.set(Calendar.MONTH, ca.get(Calendar.MONTH)+1);
		ca1.set(Calendar.DATE, 1);

		long dat=ca1.getTimeInMillis();
		// Subtracting 86,400,000 ms from the first day of the next month lands on the last day of
		// this month. For a February 2024 date: March 1, 2024 minus one day gives February 29,
		// 2024.
		long currentTime=dat-86400000L;
		ca2.setTimeInMillis(currentTime);
		return ca2.getTime();
	}

	
	/*
	 * 增加毫秒
	 */
	public static Date getAddssDate(Date date,long millis) {
		// A null date falls back to the current moment, so the result is now plus millis.
		Calendar ca = Calendar.getInstance();
		Calendar ca1 = Calendar.getInstance();
		if (date != null)
			ca.setTime(date);
		
		long dat=ca.getTimeInMillis();
		long currentTime=dat+millis;
		 ca1.setTimeInMillis(currentTime);
		 return ca1.getTime();
	}
	

	/**
	 * 将string 转换成为 date型
	 * @param year
	 * @param month
	 * @param date
	 * @return
	 */
	public static Date PerserStringtoDate(String year,String month, String date) {
		// month is the human month number from 1 to 12 and is shifted to zero-based. The time of
		// day stays at the current clock. Integer.parseInt throws NumberFormatException for
		// non-numeric text.
		Calendar ca = Calendar.getInstance();
		ca.set(Calendar.YEAR, Integer.parseInt(year));
		ca.set(Calendar.MONTH, Integer.parseInt(month)-1 );
		ca.set(Calendar.DATE, Integer.parseInt(date));
		Date d= ca.getTime();
		return d;
	}
	
	
	/**
	 * Only year, month and date are set on a fresh calendar, so the first of the month carries the
	 * current time of day.
	 */
	public static Date getCurrentFistDate(Date date) {
	    
		  Calendar ca= Calendar.getInstance();
		  Calendar ca1= Calendar.getInstance();
		  ca.setTime(date);

		  ca1.set(Calendar.YEAR, ca.get(Calendar.YEAR));
		  ca1.set(Calendar.MONTH, ca.get(Calendar.MONTH));
		  ca1.set(Calendar.DATE, 1);

		  return ca1.getTime();
		 }
		 
		 
	/**
	 * Adds n months and then steps back one day, giving the last day of an n-month span. January
	 * 15 plus 1 gives February 14. For January 31, add clamps to February 28 or 29, and the result
	 * is the day before that.
	 */
	public static Date getAddMonthDate(Date date,int n) {
	    
		  Calendar ca= Calendar.getInstance();
		  ca.setTime(date);
		  ca.add(ca.MONTH, n); 
		  ca.add(ca.DATE, -1);
		  return ca.getTime();
		 }  
	
	
	/**
	 * 两个日期之间相距的工作日天数(不计周六、周日)
	 * @param from
	 * @param to
	 * @return
	 */
	public static int getDateNum(Date from, Date to) {
		// Works on the absolute gap, so the argument order does not matter. The weekend scan
		// starts from whichever date is earlier.
		long time;
		if (from.getTime() > to.getTime()) {
			time = from.getTime() - to.getTime();
		} else {
			time = to.getTime() - from.getTime();
		}
		// Truncates to whole 24-hour days, so partial days are dropped.
		int dateNum = (int) (time / 1000L / 60L / 60L / 24L);
		int weekNum = dateNum / 7;
		int resNum = dateNum % 7;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(from.getTime() > to.getTime() ? to : from);
		int num = 0;
		// Each full week holds exactly two weekend days. Only the leftover days (fewer than 7) are
		// walked one at a time from the earlier date, counting each Saturday or Sunday.
		for (int i = 0; i < resNum; i++) {
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				num++;
			}
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				num++;
			}
			calendar.add(Calendar.DATE, 1);
		}
		// Example: from a Monday to the Wednesday of the next week is 9 days, which is 1 full week
		// plus 2 leftover days (Monday and Tuesday, no weekend). The result is 9 - 2 - 0 = 7.
		dateNum = dateNum - dateNum / 7 * 2 - num;
		return dateNum;
	}
	
	/**
	 * 两个时间相差距离x天的日期
	 * @param fromdate 日期
	 * @param to 正负天数
	 * @return 相差x天的日期，天数不是数字时为null
	 */
	public static Date dateAdd(Date fromdate,String to) {
			// A non-integer offset is printed and makes the method return null, not fromdate.
			int strTo = 0;
		   try {
		    strTo = Integer.parseInt(to);
		   } catch (Exception e) {
		    System.out.println("日期标识转换出错! : " + "\n" + ":::" + to + "不能转为数字型");
		    e.printStackTrace();
		    return null;
		   }
		   Calendar intDate = Calendar.getInstance();
		   intDate.setTime(fromdate);
		   intDate.add(Calendar.DATE, strTo);
		   Date date = intDate.getTime();
		   return date;
	}

	/**
	 * field is a Calendar field constant such as Calendar.MONTH, and to may be negative; add
	 * carries overflow into higher fields.
	 */
	public static Date dateAdd(Date fromdate,int to,int field)
	{
			Calendar intDate = Calendar.getInstance();
			intDate.setTime(fromdate);
			intDate.add(field, to);
			return intDate.getTime();
	}
	

		/**
	  *获得时间中的日
	  * @param date
	  * @return
	  */
		public static int getDateOfDate(Date date) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
		return ca.get(Calendar.DATE);
		}
		
		
		  /**
		   * Parses yyyyMMdd text. On a ParseException it prints the trace and returns null.
		   */
		  public static synchronized Date getStrToDate(String strDate) {
		        Date outDate = null;
		        try {
		            outDate = simpleFormat.parse(strDate);
		        } catch (ParseException e) {
		            e.printStackTrace();
		        }
		        return outDate;
		    }
		  
		  /**
		   * Shifts a yyyyMMdd string by a number of days: "20240228" plus 2 gives "20240301".
		   * Returns an empty string when the input does not parse.
		   */
		  public static synchronized String addDate2(String date, int day)  {
		        Date d = getStrToDate(date);
		        if (Utility.isEmpty(d))
		        	return "";
		        Calendar c = Calendar.getInstance();
		        c.setTime(d);
		        c.add(Calendar.DATE, day);
		        return simpleFormat.format(c.getTime());
		    }
		  
		  /**
		   * Returns the Monday and Sunday of week weeknum in year, and prints the inputs and
		   * results to standard output.
		   */
		  public static Date[] getStartEnd(int year,int weeknum){
			  System.out.println(" ----------  ------ year is "+year+"  weeknum is "+weeknum);
			  Calendar calendar = Calendar.getInstance();
			  calendar.set(2009,1,1);
			  calendar.setFirstDayOfWeek(Calendar.MONDAY);
			  calendar.set(Calendar.YEAR, year);
			  // 强制重新计算日历字段
			  calendar.getTime();
			  calendar.set(Calendar.WEEK_OF_YEAR, weeknum);
			  int nw = calendar.get(Calendar.DAY_OF_WEEK);
			 // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and (nw+5)%7 is the number of days
			 // back to Monday: Monday (2) goes back 0, Saturday (7) goes back 5, Sunday (1) goes
			 // back 6.
			 calendar.add(Calendar.DAY_OF_MONTH,-((nw+5)%7));
			 Date start = calendar.getTime();
			  calendar.add(Calendar.DAY_OF_MONTH, 6);
			  Date end = calendar.getTime();
			  System.out.println("start date is :"+DateUtil.getDate_yyyymmddhhmm(start)+" ---  "+DateUtil.getDate_yyyymmddhhmm(end));
			  Date[] darr = {start,end};
			 return  darr;
		  }
		  
		  
		  
		  /**
			 * 获取指定某年份的所有周，其中每周为一个String数组包括开始日期和结束日期(yyyyMMdd)
			 * 
			 * @param year
			 *            int 年度
			 * @return List<String []>
			 */
			public static List<String []> getWeeksByYear(int year) {
				// Years outside 1900 to 9999 are rejected with a NullPointerException that carries
				// the message. The same check guards each year-week method.
				if (year < 1900 || year > 9999) {
					throw new NullPointerException("年度必须大于等于1900年小于等于9999年");
				}
				// 获取当前年份有多少周
				int weeks = getWeekNumByYear(year);
				List<String []> result = new ArrayList<String []>(weeks);
				
				for (int i = 1; i <= weeks; i++) {
					String [] tempWeek = new String[2];
					tempWeek[0] = getYearWeekFirstDay(year, i);
					tempWeek[1] = getYearWeekEndDay(year, i);
					result.add(tempWeek);
				}
				return result;
			}
			/**
			 * 获取某年有多少周
			 * 
			 * @param year
			 *            年
			 * @return int
			 */
			public static int getWeekNumByYear(int year) {
				if (year < 1900 || year > 9999) {
					throw new NullPointerException("年度必须大于等于1900年小于等于9999年");
				}
				int result = 52;
				// The year has 53 weeks only when the Monday of week 53 still falls within that
				// year. Otherwise week 53 has rolled into January of the next year, and the count
				// is 52.
				String date = getYearWeekFirstDay(year, 53);
				if (date.substring(0, 4).equals(year + "")) {
					result = 53;
				}
				return result;
				
			}
			
			/**
			 * 取得指定年周的第一天日期(每周从周一开始)
			 * 
			 * @param yearNum
			 *            年度
			 * @param weekNum
			 *            周度
			 * @return String 周的第一天的日期(yyyyMMdd)
			 */
			public static synchronized String getYearWeekFirstDay(int yearNum, int weekNum) {
				if (yearNum < 1900 || yearNum > 9999) {
					throw new NullPointerException("年度必须大于等于1900年小于等于9999年");
				}
				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				// Requiring 7 minimal days means week 1 is the first Monday-to-Sunday week that
				// lies wholly inside the year. Days before that first Monday belong to the last
				// week of the previous year.
				cal.setMinimalDaysInFirstWeek(7);
				cal.set(Calendar.YEAR, yearNum);
				cal.set(Calendar.WEEK_OF_YEAR, weekNum);
				
				return simpleFormat.format(cal.getTime());
			}
			
			/**
			 * 取得指定年周的最后一天日期(每周从周一开始)
			 * 
			 * @param yearNum
			 *            年度
			 * @param weekNum
			 *            周度
			 * @return String 周的最后一天的日期(yyyyMMdd)
			 */
			public static synchronized String getYearWeekEndDay(int yearNum, int weekNum) {
				if (yearNum < 1900 || yearNum > 9999) {
					throw new NullPointerException("年度必须大于等于1900年小于等于9999年");
				}
				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				// Same week numbering as getYearWeekFirstDay, but resolved to Sunday, which is the
				// last day of a week that starts on Monday.
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				cal.setMinimalDaysInFirstWeek(7);
				cal.set(Calendar.YEAR, yearNum);
				
				cal.set(Calendar.WEEK_OF_YEAR, weekNum);
				return simpleFormat.format(cal.getTime());
			}

    public static synchronized String getCurDateStrMMddhhmmss() {
        return DateUtil.formatter_MMddhhmmss.format(Calendar.getInstance().getTime());
    }
    
    public static synchronized String getCurDateStrYYYYMMDD(){
    	return simpleFormat.format(Calendar.getInstance().getTime());
    }
    
    public static synchronized String getCurDateStrALL(){
    	return DateUtil.formatter_yyyymmddhhmmss_all.format(Calendar.getInstance().getTime());
    }
      
    
    /**
     * Console checks of behaviour that other code relies on. compareTo on yyyyMMdd strings orders
     * them like dates (-1, 0, 1 here), non-lenient parsing of valid text succeeds, and
     * parseInt("a2") throws NumberFormatException, which is caught and printed.
     */
    public static void main(String[] argv) throws Exception {
    	Date dt = null;
    	try{
    		System.out.println("1----------"+"20100101".compareTo("20100102"));
    		System.out.println("2----------"+"20100101".compareTo("20100101"));
    		System.out.println("3----------"+"20100101".compareTo("20091231"));
    	    
    	}catch(Exception e){e.printStackTrace();}
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    try
	{
    	// With lenient off, out-of-range fields such as month 13 raise ParseException instead of
    	// rolling into the next year.
    	format.setLenient(false);
        format.parse("2010-12-02");
        System.out.println("ssss:");
	} catch (ParseException e)
	{
		e.printStackTrace();
	}
	try
	{
		format = new SimpleDateFormat("HH:mm:ss");
    	format.setLenient(false);
        format.parse("09:19:15");
        System.out.println("4444444444444444:");
	} catch (ParseException e)
	{
		e.printStackTrace();
	}
	try{
		Integer.parseInt("a2");
	}
	catch (NumberFormatException e)
	{
		e.printStackTrace();
	}
}
    

	
	
    
}
