package com.brirorix.instateam.util;

import android.content.Context;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.MainApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateHelper {
	
	private static String TAG = "DateHelper";
	
	/**
	 * This method is compares two dates.
	 * @param date1 given date in string 1.
	 * @param date2 given date in string 2.
	 * @param sourceFormat format of both given dates.
	 * @param context applicationcontext.
	 * @return If dates are equal then it will return 0 if date1 is greater than date2 then it will return 1
	 *		   otherwise return -1.
	 */
	public static byte compareDates(String date1, String date2, String sourceFormat, Context context) 
				throws ParseException {
		// Locale.US keeps month and day names parsing the same on every device locale. A parse
		// failure is thrown to the caller.
		SimpleDateFormat sdf = new SimpleDateFormat(sourceFormat, Locale.US);
		Calendar time1 = Calendar.getInstance();
		time1.setTime(sdf.parse(date1));
		// The time of day is cleared on both sides, so only the calendar day is compared.
		time1.set(Calendar.HOUR_OF_DAY, 0);
		time1.set(Calendar.MINUTE, 0);
		time1.set(Calendar.SECOND, 0);
		time1.set(Calendar.MILLISECOND, 0);
		
		Calendar time2	= Calendar.getInstance();
		time2.setTime(sdf.parse(date2));
		time2.set(Calendar.HOUR_OF_DAY, 0);
		time2.set(Calendar.MINUTE, 0);
		time2.set(Calendar.SECOND, 0);
		time2.set(Calendar.MILLISECOND, 0);
		
		if(time1.equals(time2)) {
			return 0;
		} else if(time1.after(time2)) {
			return 1;
		} else {
			return -1;
		}
	}
	
	/**
	 * This method is used to format date to string
	 * @param date is string.
	 * @param sourceFormat existing date format
	 * @param destinationFormat destination date formate
	 * @return it will return formatted date in String
	 */
	public static String formatDate(String date, String sourceFormat, String destinationFormat) {
		
		if(!TextUtils.isEmpty(date) && !TextUtils.isEmpty(sourceFormat) 
				&& !TextUtils.isEmpty(destinationFormat)) {
			// If parsing fails, the error is logged and null is returned.
			SimpleDateFormat inputFormat = new SimpleDateFormat(sourceFormat, Locale.US);
			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(inputFormat.parse(date));
			} catch (ParseException e) {
				Logger.recordMessage(TAG, "formatDate()");
				e.printStackTrace();
				return null;
			}
			SimpleDateFormat outputFormat = new SimpleDateFormat(destinationFormat, Locale.US);
			return outputFormat.format(calendar.getTime());
		} else {
			return null;
		}
	}	
	
	/** The moment (milliseconds) in the given pattern, in the default time zone. */
	public static String formatDate(long millis, String destinationFormat) {
		return new SimpleDateFormat(destinationFormat, Locale.US).format(new Date(millis));
	}

	public static String parseDate(String strDate,String inputDateFormatString,String outputDateFormatString,Context context){
		// Only the input is checked. The output pattern is used as given.
		if(!TextUtils.isEmpty(strDate) && !TextUtils.isEmpty(inputDateFormatString) 
			) {
			SimpleDateFormat inputFormat = new SimpleDateFormat(inputDateFormatString, Locale.US);
			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(inputFormat.parse(strDate));
			} catch (ParseException e) {
				Logger.recordMessage(TAG, "getDate()");
				e.printStackTrace();
				return null;
			}
			SimpleDateFormat outputFormat = new SimpleDateFormat(outputDateFormatString, Locale.US);
			return outputFormat.format(calendar.getTime());
		} else {
			return null;
		}
	}
	
	public static String formatDateFromParts(int year, int monthOfYear, int dayOfMonth
				, Context context, boolean displayCurrentDate) {
		String yearText = String.valueOf(year);
		// monthOfYear is zero-based, as in Calendar, so 0 becomes "1". Parts are not zero-padded,
		// which lenient yyyy-MM-dd parsing still accepts.
		String month = String.valueOf((monthOfYear + 1));
		String day = String.valueOf(dayOfMonth);
		String date = yearText + "-" + month + "-" + day;
		return formatFriendlyDate(date, "yyyy-MM-dd", context, displayCurrentDate);
	}
	
	/**
	 * This method is used to format date into user friendly format "MMM dd, yyyy (EEE)".
	 * @param date date to format.
	 * @param sourceFormat Existing date format. 
	 * @param context objct of context.
	 * @param displayCurrentDate not used, the output format is the same either way.
	 * @return it will return formatted date in String
	 */
	public static String formatFriendlyDate(String date, String sourceFormat
			, Context context, boolean displayCurrentDate) {
		
		// On a parse failure null is returned.
		if(!TextUtils.isEmpty(date) && !TextUtils.isEmpty(sourceFormat)) {
			SimpleDateFormat inputFormat = new SimpleDateFormat(sourceFormat, Locale.US);
			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(inputFormat.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
			
			SimpleDateFormat outpuFormat = new SimpleDateFormat("MMM dd, yyyy (EEE)", Locale.US);
			return outpuFormat.format(calendar.getTime());
		} else {
			return null;
		}
	}
	
	/*
	 * This method used to give relative date for a date in format yyyy-MM-dd
	 */
	public static String getDisplayDateDefault(String date) {
		return getRelativeDate(date, "yyyy-MM-dd");
	}
	
	/**
	 * This method is used to get date in relative format e.g. "Tomorrow", "Today", "Yesterday" etc if 
	 * date is not needed to specify.
	 * @param date String in date format.
	 * @return Returns date in relative format default is MMM dd, yyyy (EEE)
	 */
	public static String getRelativeDate(String date, String sourceFormat) {
		
		if(!TextUtils.isEmpty(date) && !TextUtils.isEmpty(sourceFormat)) {
			if(TextUtils.isEmpty(sourceFormat)) {
				sourceFormat = "yyyy-MM-dd";
			}
			// This maps the codes from getDayRelation. Codes 2 and 4 (two or more days away) both
			// fall back to the full date. The result is null when the input is empty or unparseable.
			int dateRelation = getDayRelation(date, sourceFormat, MainApplication.appContext);
			if(dateRelation != -1) {
				if(dateRelation == 2) {
					return formatFriendlyDate(date, sourceFormat, MainApplication.appContext, false);
				} else if(dateRelation == 1) {
					return MainApplication.appContext.getResources().getString(R.string.yesterday);
				} else if(dateRelation == 0) {
					return MainApplication.appContext.getResources().getString(R.string.today);
				} else if(dateRelation == 3) {
					return MainApplication.appContext.getResources().getString(R.string.tomorrow);
				} else {
					return formatFriendlyDate(date, sourceFormat, MainApplication.appContext, false);
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * 
	 * @param sourceDate specify date for get its current relation.
	 * @param sourceFormat existing date format.
	 * @param context object of context.
	 * @return returns specified integer for according to given date is current,previous or future.
	 * 1. In case of Current Date it will return 0.
	 * 2. In Case of Previous Date it will return 1, if date is one day previous and 2
	 * 	  if date is minimum two days previous.
	 * 3. In Case of Future Date it will return 3, if date is one day future and 4
	 * 	  if date is minimum two days future.
	 */
	public static int getDayRelation(String sourceDate, String sourceFormat, Context context){
		// An unparseable date returns -1.
		if(!TextUtils.isEmpty(sourceDate) && !TextUtils.isEmpty(sourceFormat)) {
			SimpleDateFormat sdf = new SimpleDateFormat(sourceFormat, Locale.US);
			Calendar sourceCal = Calendar.getInstance();
			try {
				sourceCal.setTime(sdf.parse(sourceDate));
			} catch (ParseException e) {
				Logger.recordMessage(TAG, "isTodayDate()");
				e.printStackTrace();
				return -1;
			}
			sourceCal.set(Calendar.HOUR_OF_DAY, 0);
			sourceCal.set(Calendar.MINUTE, 0);
			sourceCal.set(Calendar.SECOND, 0);
			sourceCal.set(Calendar.MILLISECOND, 0);
			
			Calendar todayCal = Calendar.getInstance();
			todayCal.set(Calendar.HOUR_OF_DAY, 0);
			todayCal.set(Calendar.MINUTE, 0);
			todayCal.set(Calendar.SECOND, 0);
			todayCal.set(Calendar.MILLISECOND, 0);
			
			if(sourceCal.before(todayCal)){
				// todayCal is moved back one day so that equality means yesterday. Anything
				// earlier returns 2.
				todayCal.add(Calendar.DAY_OF_MONTH, -1);
				if(sourceCal.equals(todayCal)){
					return 1;
				}else{
					return 2;
				}
			}else{
				// Here the source is today or later.
				if(sourceCal.equals(todayCal)){
					return 0;
				}else {
					// todayCal is moved forward one day so that equality means tomorrow. Anything
					// later returns 4.
					todayCal.add(Calendar.DAY_OF_MONTH, 1);
					if(sourceCal.equals(todayCal)){
						return 3;
					}
					return 4;
				}
			}
			
		} else {
			return -1;
		}
	}
	
	public static String getTimeAgo(Context context,long time) {
		String timeAgo="";
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		Calendar nowCalendar = new GregorianCalendar();
		nowCalendar.setTimeInMillis(System.currentTimeMillis());
		try {
			Date olderDate = calendar.getTime();
			Date newerDate = nowCalendar.getTime();
			int dayIndex=UiUtils.getRelativeDayIndex(calendar);
			
			// Get msec from each, and subtract.
			long diff = newerDate.getTime() - olderDate.getTime();
			// Both values truncate toward zero, so 5 min 59 s counts as 5 minutes.
			long diffHours=TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
			long diffMin=TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
			SimpleDateFormat sdf=new SimpleDateFormat("h:mm a",Locale.US);
			// The branches are tried in order. Each of the first four also requires the matching
			// dayIndex, so an older time falls through to the weekday or full-date form. Any
			// exception leaves the empty string.
			if(diffMin<=5&&dayIndex==0){
				timeAgo=context.getResources().getString(R.string.just_now);
			}else if(diffMin<15&&dayIndex==0){
				timeAgo=diffMin+" "+context.getResources().getString(R.string.minutes_ago);
			}else if(diffHours<24&&dayIndex==0){
				Calendar timeCalendar = Calendar.getInstance();
				timeCalendar.setTimeInMillis(time);
				timeAgo=context.getResources().getString(R.string.today_at)+" "+sdf.format(timeCalendar.getTime());
			}else if(diffHours<48&&dayIndex==1){
				Calendar timeCalendar = Calendar.getInstance();
				timeCalendar.setTimeInMillis(time);
				timeAgo=context.getResources().getString(R.string.yesterday_at)+" "+sdf.format(timeCalendar.getTime());
			}else if(diffHours<(24*7)){
				// The weekday and full-date forms use the device locale, while the clock part
				// always uses Locale.US.
				SimpleDateFormat ddf=new SimpleDateFormat("EEEE",Locale.getDefault());
				Calendar timeCalendar = Calendar.getInstance();
				timeCalendar.setTimeInMillis(time);
				timeAgo=ddf.format(timeCalendar.getTime())+" at "+sdf.format(timeCalendar.getTime());
			}else{
				SimpleDateFormat ddf=new SimpleDateFormat("MMM d, yyyy",Locale.getDefault());
				Calendar timeCalendar = Calendar.getInstance();
				timeCalendar.setTimeInMillis(time);
				timeAgo=ddf.format(timeCalendar.getTime())+" at "+sdf.format(timeCalendar.getTime());
			}
			

		} catch (Exception exception) {
			exception.printStackTrace();
		}  
		return timeAgo;
    }
	
	public static boolean isToday(String sourceDate, 
				String sourceFormat, Context context){
		if(!TextUtils.isEmpty(sourceDate)
				&& !TextUtils.isEmpty(sourceFormat)) {
			SimpleDateFormat sdf = new SimpleDateFormat(sourceFormat, Locale.US);
			Calendar sourceCal = Calendar.getInstance();
			try {
				// If parsing fails, an unparseable date does not count as today.
				sourceCal.setTime(sdf.parse(sourceDate));
			} catch (ParseException e) {
				Logger.recordMessage(TAG, "isTodayDate()");
				e.printStackTrace();
				return false;
			}
			sourceCal.set(Calendar.HOUR_OF_DAY, 0);
			sourceCal.set(Calendar.MINUTE, 0);
			sourceCal.set(Calendar.SECOND, 0);
			sourceCal.set(Calendar.MILLISECOND, 0);
			
			Calendar todayCal = Calendar.getInstance();
			todayCal.set(Calendar.HOUR_OF_DAY, 0);
			todayCal.set(Calendar.MINUTE, 0);
			todayCal.set(Calendar.SECOND, 0);
			todayCal.set(Calendar.MILLISECOND, 0);
			
			if(sourceCal.equals(todayCal)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	
	/**
	 * parseTime is use to parse string format time to integer format hour i.e. 10 in case of 10:00 AM.
	 * like 10:00 am corresponding integer value is 10,and 5:00 pm corresponding value is 17 in hour format.
	 * @param strTime String format time.
	 * @return array of hour in 24 hour format and minute.
	 */
	public static int[] parseTime(String strTime) throws NumberFormatException {
		Logger.logLine(TAG, "parseTime()");
		int time[] = new int[2];
		if(strTime != null) {
			// This expects "h:mm am" or "h:mm pm" with one space, e.g. "5:30 pm" gives {17, 30}. A
			// missing part throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
			// NumberFormatException.
			String[] platformTime = strTime.split(":");
			int hour = Integer.parseInt(platformTime[0]);
			String[] platformMinute = platformTime[1].split(" ");
			int minute = Integer.parseInt(platformMinute[0]);
			int platform = hour;
			if(platformMinute[1].equalsIgnoreCase("pm")) {
				platform = 12 + hour;
				// 12 pm is noon, so 12 is kept rather than becoming 24.
				if(hour == 12){
					platform = hour;
				}
			} else if(hour == 12) {
				platform = 0;
			}
			time[0] = platform;
			time[1] = minute;
			return time;
		} else {
			return null;
		}
	}
	
}
