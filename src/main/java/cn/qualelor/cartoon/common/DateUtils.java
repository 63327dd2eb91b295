/*
 * Static helpers that convert between epoch values, Date objects and formatted strings, and that
 * build display labels relative to the current time. Each call creates its own SimpleDateFormat
 * with the default locale and time zone, so no formatter is shared between calls or threads. The
 * label builders parse a string in the given pattern, which defaults to yyyy-MM-dd HH:mm:ss. They
 * then compare the year, month and day-of-month fields of that date and of now to pick an output
 * pattern or a relative text, and on a parse failure they print the exception and return null.
 */
package cn.qualelor.cartoon.common;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {


	/**
	 * Used when a caller gives no format; because formatUnixSeconds writes with it,
	 * formatRelativeSeconds and formatShortSeconds can feed that output straight back into the
	 * parsers with a null format.
	 */
	private static String DEFAULT_FORMAT =  "yyyy-MM-dd HH:mm:ss";

	/**
	 * Treats dateStr as whole seconds since the epoch, so "1700000000" becomes 1700000000000 ms
	 * before formatting; an empty or null dateStr returns null, and non-numeric text throws
	 * NumberFormatException.
	 */
	public static String formatUnixSeconds(String dateStr, String format){
		if(TextUtils.isEmpty(format)){
			format = DEFAULT_FORMAT;
		}
		String date = null;
		if(!TextUtils.isEmpty(dateStr)){
			Long dateL = Long.parseLong(dateStr)*1000;
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			date = sdf.format(new Date(dateL));
		}
		return date;
	}

	/**
	 * 毫秒转年月日
	 * @param time
	 * @param format
	 * @return
	 */
	public static String formatTime(long time, String format) {
		String dateStr = null;
		try {
			// Any exception from the round trip, including one from a bad pattern, is printed and
			// null is returned.
			Date date = roundTripDate(time,format);
			dateStr = formatDate(date,format);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateStr;
	}

	/**
	 * Formats the instant and parses the text back, so the result is cut down to the precision of
	 * format; with "HH:mm", for example, seconds and milliseconds are lost.
	 */
	public static Date roundTripDate(long time, String format) throws ParseException {
		Date date = new Date(time);
		String dateStr = formatDate(date,format);
		return parseDate(dateStr,format);
	}

	public static Date parseDate(String date, String format) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.parse(date);
	}

	public static String formatDate(Date date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	/**
	 * 格式化为相对时间，如3分钟前等
	 * @param second
	 * @return
	 */
	public static String formatRelativeSeconds(long second) {
		// The seconds are turned into default-pattern text so that formatRelative, given a null
		// format, parses them back with the same pattern.
		String formatUnixSeconds = formatUnixSeconds(second+"", null);
		return formatRelative(formatUnixSeconds,null);
	}

	public static String formatShortSeconds(long second) {
		String formatUnixSeconds = formatUnixSeconds(second + "", null);
		return formatShortDate(formatUnixSeconds, null);
	}

	public static String formatRelative(String dateStr, String format) {
		if(TextUtils.isEmpty(format)){
			format = DEFAULT_FORMAT;
		}

		DateFormat dataFormat = new SimpleDateFormat(format);

		String returnDay = null;
		try {

			Date getData = dataFormat.parse(dateStr);
			Date todayData = new Date(System.currentTimeMillis());

			String day1 = DateUtils.formatDateWith(getData, "dd");
			String day2 = DateUtils.formatDateWith(todayData, "dd");

			// diff is the elapsed seconds from the date to now; hours and minutes are taken modulo
			// a day and an hour, so 26 hours elapsed (93600 s) gives hours = 7200 / 3600 = 2.
			long diff = (todayData.getTime() - getData.getTime()) / 1000;

			// days compares only the day-of-month numbers, not elapsed time, so a date on the 9th
			// seen just after midnight on the 10th gives 1.
			long days = Integer.parseInt(day2) - Integer.parseInt(day1);
			long hours = (diff % (60 * 60 * 24)) / 3600;
			long minutes = (diff % 3600) / 60;
			long second = (diff % 60) / 60;

			String year1 = DateUtils.formatDateWith(todayData, "yyyy");
			String year2 = DateUtils.formatDateWith(getData, "yyyy");
			// Checks run from coarse to fine: another year shows yyyy-MM-dd, another month shows
			// MM-dd HH:mm, and relative labels are used only within the same month.
			if (Integer.parseInt(year1) != Integer.parseInt(year2)) {
				returnDay = DateUtils.formatDateWith(getData, "yyyy-MM-dd");
			} else {
				String month1 = DateUtils.formatDateWith(todayData, "MM");
				String month2 = DateUtils.formatDateWith(getData, "MM");
				if (Integer.parseInt(month1) != Integer.parseInt(month2)) {
					returnDay = DateUtils.formatDateWith(getData, "MM-dd HH:mm");
				} else {
					// On the same day, whole hours are shown if there is at least one, otherwise
					// whole minutes if there is at least one, otherwise the just-now text; 90
					// minutes gives hours = 1, and 59 seconds gives minutes = 0 and the just-now
					// text.
					if (days == 0) {
						if (hours > 0) {
							returnDay = hours+"小时前" ;
						} else {
							if (minutes > 0) {
								returnDay = minutes+"分钟前" ;
							}else{
								returnDay = "刚刚" ;
							}
						}
					} else {
						returnDay = null;
						if(Integer.parseInt(day2)!=Integer.parseInt(day1)){
							// A days value of 1 gives the yesterday prefix plus HH:mm and 2 gives
							// the day-before-yesterday prefix. Any other value, including a
							// negative one for a later day of the month, falls back to MM-dd
							// HH:mm.
							if(days>0&&days<2){
								returnDay = "昨天"+DateUtils.formatDateWith(getData, "HH:mm") ;
							}else if(days>1&&days<3){
								returnDay = "前天"+DateUtils.formatDateWith(getData, "HH:mm") ;
							}else { 
								returnDay = DateUtils.formatDateWith(getData, "MM-dd HH:mm") ;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnDay;
	}


	/**
	 * 格式化为短日期，如 MM-dd HH:mm
	 * @param dateStr
	 * @param format
	 * @return
	 */
	public static String formatShortDate(String dateStr, String format) {

		if (TextUtils.isEmpty(format)) {
			format = DEFAULT_FORMAT;
		}

		DateFormat dataFormat = new SimpleDateFormat(format);

		String returnDay = null;
		try {

			Date getData = dataFormat.parse(dateStr);
			Date todayData = new Date(System.currentTimeMillis());

			String day1 = DateUtils.formatDateWith(getData, "dd");
			String day2 = DateUtils.formatDateWith(todayData, "dd");


			long diff = (todayData.getTime() - getData.getTime()) / 1000;

			long days = Integer.parseInt(day2) - Integer.parseInt(day1);
			long hours = (diff % (60 * 60 * 24)) / 3600;
			long minutes = (diff % 3600) / 60;
			long second = (diff % 60) / 60;
			String year1 = DateUtils.formatDateWith(todayData, "yyyy");
			String year2 = DateUtils.formatDateWith(getData, "yyyy");
			// The year alone picks the pattern: another year gets yyyy-MM-dd HH:mm, the current
			// year gets MM-dd HH:mm.
			if (Integer.parseInt(year1) != Integer.parseInt(year2)) {
				returnDay = DateUtils.formatDateWith(getData, "yyyy-MM-dd HH:mm");
			} else {
				returnDay = DateUtils.formatDateWith(getData, "MM-dd HH:mm");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnDay;
	}


	/**
	 * 格式化为剩余过期时间，如3天后过期等
	 * @param second
	 * @return
	 */
	public static String formatRemainingTime(long second) {


		String reaminingTime = "";


		try {
			// Picks the largest unit that has at least one whole unit and rounds to the nearest
			// value. For example, 129600 s is 1.5 days and prints 2 days, 5400 s is 1.5 hours and
			// prints 2 hours, and below an hour 20 s rounds to 0 minutes.
			if( (second/60.0)/60.0/24.0 >= 1){
				reaminingTime = Math.round((second/60.0)/60.0/24.0)+"天后过期" ;
			}else if((second/60.0)/60.0 >= 1){
				reaminingTime = Math.round((second/60.0)/60.0)+"小时后过期" ;
			}else{
				reaminingTime = Math.round(second/60.0)+"分钟后过期" ;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return reaminingTime;
	}

	public static String formatSmartDate(String dateStr, String format) {
		String returnDay = null;

		if (TextUtils.isEmpty(format)) {
			format = DEFAULT_FORMAT;
		}

		DateFormat dataFormat = new SimpleDateFormat(format);

		try {
			Date getData = dataFormat.parse(dateStr);
			Date todayData = new Date(System.currentTimeMillis());

			String day1 = DateUtils.formatDateWith(getData, "dd");
			String day2 = DateUtils.formatDateWith(todayData, "dd");

			long diff = (todayData.getTime() - getData.getTime()) / 1000;

			long days = Integer.parseInt(day2) - Integer.parseInt(day1);
			@SuppressWarnings("unused")
			long hours = (diff % (60 * 60 * 24)) / 3600;
			@SuppressWarnings("unused")
			long minutes = (diff % 3600) / 60;
			@SuppressWarnings("unused")
			long second = (diff % 60) / 60;

				// days is 0 whenever the day-of-month numbers match, whatever the month or year,
				// and then only HH:mm is shown.
				if(days == 0) {
				returnDay = DateUtils.formatDateWith(getData, "HH:mm");
				} else {
					//如果说是今年的，去拼出月的
					String year1 = DateUtils.formatDateWith(todayData, "yyyy");
					String year2 = DateUtils.formatDateWith(getData, "yyyy");
					// Another year gives yyyy-MM-dd; another month, or another day in the same
					// month, gives MM-dd.
					if (Integer.parseInt(year1) != Integer.parseInt(year2)) {
						returnDay = DateUtils.formatDateWith(getData, "yyyy-MM-dd");
					} else {
						//如果年内的，去拼出月日
						String month1 = DateUtils.formatDateWith(todayData, "MM");
						String month2 = DateUtils.formatDateWith(getData, "MM");

						if (Integer.parseInt(month1) != Integer.parseInt(month2)) {
							returnDay = DateUtils.formatDateWith(getData, "MM-dd");
						} else {
							if (Integer.parseInt(day2) != Integer.parseInt(day1)) {
								returnDay = DateUtils.formatDateWith(getData, "MM-dd");
							}
						}
					}
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnDay;
	}


	/**
	 * 毫秒转年月日
	 * @param time
	 * @param format
	 * @return
	 */
	public static String formatLong(Long time, String format) {
		String dateStr = null;

		// Only null falls back to the default pattern, while an empty string goes to
		// SimpleDateFormat as is; a null time throws NullPointerException when it is unboxed.
		if (format == null) {
			format = DEFAULT_FORMAT;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date = new Date(time);
		dateStr = sdf.format(date);

		return dateStr;
	}

	/**
	 * 转换为秒级时间戳
	 * @param dateStr
	 * @return
	 */
	public static String toUnixSeconds(Date dateStr,String format) throws Exception{
		// Formatting and reparsing with a second-precision pattern drops the milliseconds, and
		// dividing by 1000 then gives whole epoch seconds as text.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = sdf.parse(sdf.format(dateStr)) ;
		return date.getTime()/1000+"";
	}



	/**
	 * 获取当前日期 指定格式
	 * @param format
	 * @return
	 */
	public static String formatNow(String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return  sdf.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * 获取当前时间戳 Date
	 * @return
	 */
	public static Date now(){
		return new Date(System.currentTimeMillis());
	}

	/**
	 * Date类型 转成字符串
	 * @param date
	 * @param format
	 * @return
	 */
	public static String formatDateWith(Date date, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return  sdf.format(date);
	}

	/**
	 * 获取当前时间戳 指定格式
	 * @param format
	 * @return
	 */
	public static String formatNowWith(Date date, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return  sdf.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * 转成日期时间戳对象
	 * @param date
	 * @param format
	 * @return
	 */
	public static Date parseDateObject(String date, String format) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// For a SimpleDateFormat, parseObject yields a Date, so the cast holds; text it cannot
		// parse throws ParseException.
		return (Date) sdf.parseObject(date);
	}

	/**
	 * 毫秒转成Date
	 * @param time
	 * @return
	 * @throws ParseException
	 */
	public static Date toDate(long time) throws ParseException {
		return new Date(time);
	}
	
	
	
	/**
	 * 返回两个日期相差天数
	 * @param startDate
	 * @param endDate
	 * @return long 返回天数
	 */
	public static long daysBetween(String startDate, String endDate) throws Exception{
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		Date mydate = null;
		long day = 0;
		try
		{
			 date=myFormatter.parse(startDate);
			 mydate=myFormatter.parse(endDate);
			 long startDay = date.getTime();
			 long endDay = mydate.getTime();
			 // The argument order does not matter, because the absolute difference in ms is
			 // divided by 86400000 and truncated, so 47 hours apart gives 1. An unparsable date is
			 // printed and 0 is returned.
			 day=startDay<endDay?(endDay-startDay)/(1000*60*60*24):(startDay-endDay)/(1000*60*60*24);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return day;
	}
	
	/**
	 * 返回两个日期相差分钟
	 * @param startDate
	 * @param endDate
	 * @return String
	 */
	public static String diffMinutesText(String startDate, String endDate) throws Exception{
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date mStartDate = myFormatter.parse(startDate);
		Date mEndDate = myFormatter.parse(endDate);
		// diff is start minus end, so a later start is positive. Only the minutes left after whole
		// days and hours are removed are returned, so a gap of 2 h 35 min gives "35".
		long diff = mStartDate.getTime() - mEndDate.getTime();
		long days = diff / (1000 * 60 * 60 * 24);
		long hours = (diff-days*(1000 * 60 * 60 * 24))/(1000* 60 * 60);
		long minutes = (diff-days*(1000 * 60 * 60 * 24)-hours*(1000* 60 * 60))/(1000* 60);
		long second =( diff-days*(1000 * 60 * 60 * 24)-hours*(1000* 60 * 60)-minutes*(1000* 60))/1000;
		return minutes+"";
	}
	
	/**
	 * 判断是否是今天
	 * @param dateStr
	 * @return
	 */
	public static Boolean isToday(String dateStr){
		Boolean result = false;
		try {
			
			if(TextUtils.isEmpty(dateStr)){
				return result;
			}
			// Compares only the second and third dash-separated parts with today's yyyy-MM-dd, so
			// the year is ignored and the third part must match exactly; text with fewer than two
			// dashes gives false.
			String dateNowStr = DateUtils.formatNow("yyyy-MM-dd");
			String[] dateStrs = dateStr.split("-");
			String[] dateNowStrs = dateNowStr.split("-");
			if(dateStrs.length > 2 && dateNowStrs.length > 2 
					&& !TextUtils.isEmpty(dateStrs[1])
					&& !TextUtils.isEmpty(dateNowStrs[1])
					&& !TextUtils.isEmpty(dateStrs[1])
					&& !TextUtils.isEmpty(dateNowStrs[1]) ){
				if(dateStrs[1].equals(dateNowStrs[1]) && dateStrs[2].equals(dateNowStrs[2])){
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	} 
	
	/**
	 * 获取当前是本年的第几周
	 * @return
	 */
	public static int getWeekOfYear(){
		// The number depends on the default locale's Calendar settings for the first day of the
		// week and the minimal days in the first week.
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}

}
