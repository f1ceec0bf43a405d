/*
 * Formats millisecond timestamps and calendars as display strings: a 24-hour time, a day with a
 * month name, dd.MM.yyyy, yyyy-MM-dd, and the URL-encoded GMT offset. The static helpers build
 * each piece. The instance methods getLongDateFormat and getShortDateFormat combine those pieces
 * and choose which form to use. Both instance methods reuse the two calendar fields and overwrite
 * them on every call.
 */
package ru.pelraro.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.pelraro.mailapp.R;

public class DateFormat
{

	private static SimpleDateFormat mSimpleDateFormatDayAndMonthAndYear = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Takes the text from "GMT" to the end of the formatted date, giving for example "GMT+0300",
	 * and URL-encodes it, so the plus sign becomes "%2B".
	 */
	public static String getTimeZone(long dateInMillis) {
	    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'Z", Locale.getDefault());
	    String str = sdf.format(dateInMillis);
	    return URLEncoder.encode(str.substring(str.indexOf("GMT"), str.length()));
	}
   /**
    * m_now holds the current moment and m_use the timestamp being formatted; each call resets them
    * with setTimeInMillis.
    */
   GregorianCalendar m_now = new GregorianCalendar();
   GregorianCalendar m_use = new GregorianCalendar();
    
   /**
    * Builds the time as 24-hour HH:mm, zero-padding both parts; for example, 9 hours and 5 minutes
    * gives "09:05".
    */
   public static String getTodayDate(GregorianCalendar date)
   {
      int h = date.get(Calendar.HOUR_OF_DAY);
      int m = date.get(Calendar.MINUTE);

      StringBuffer buf = new StringBuffer();
      if(h < 10) buf.append('0');
      buf.append(h).append(':');
      if(m < 10) buf.append('0');
      buf.append(m);
      
      return buf.toString();
   }

   /**
    * Gives the day number followed by a month name. The short form uses the platform's medium
    * month string and does not touch the Context, which is why callers may pass null there. The
    * full form indexes a resource array with m + 1, because Calendar.MONTH counts from zero, so
    * entry 0 of that array is not read here.
    */
   public static String getThisYearDate(GregorianCalendar date, boolean bFull, Context c)
   {
      int d = date.get(GregorianCalendar.DAY_OF_MONTH);
      int m = date.get(GregorianCalendar.MONTH);

      StringBuffer buf = new StringBuffer();
      int monthLength;
      if(!bFull)
         monthLength = DateUtils.LENGTH_MEDIUM;
      else
         monthLength = DateUtils.LENGTH_LONG;

      buf.append(d).append(' ');
      if(!bFull) {
    	  buf.append(DateUtils.getMonthString(m, monthLength));
      }else{
         buf.append(c.getResources().getStringArray(R.array.entryvalues_months_format_date)[m + 1]);
      }
      
      return buf.toString(); 
   }

   /**
    * Always uses the full month form, whatever bFull is, then appends the four-digit year.
    */
   public static String getDDMMYY(GregorianCalendar date, boolean bFull, Context c)
   {
       int y = date.get(GregorianCalendar.YEAR);
      return getThisYearDate(date, true, c) + " " + y;
      
   }
   
   /**
    * Uses the shared static dd.MM.yyyy formatter, so a date in month 3 on day 5 prints as "05.03."
    * followed by the year.
    */
   public static String getAnotherYearDate(GregorianCalendar date)
   {
	   return mSimpleDateFormatDayAndMonthAndYear.format(date.getTime());
   }
   
   /**
    * Zero or negative input returns an empty string; otherwise the result is "day full-month year,
    * HH:mm".
    */
   public String getLongDateFormat(long dateInMillis, Context c)
   {
      String ret;
      if(dateInMillis <= 0)
    	  ret = "";
      else
      {
          m_use.setTimeInMillis( dateInMillis);
          
          StringBuffer buf = new StringBuffer();
          
          buf.append(getThisYearDate(m_use, true, c)).append(' ');
          int y = m_use.get(GregorianCalendar.YEAR);
          
          buf.append(y).append(", ").append(getTodayDate(m_use));
          ret = buf.toString();
      }
      return ret;
   }
   
   /**
    * Chooses the form by comparing with the current time in the default zone. The same year and
    * day of year gives the time only. Otherwise the same year gives the day and short month, and
    * any other year gives dd.MM.yyyy.
    */
   public String getShortDateFormat(long dateInMillis)
   {

      m_use.setTimeInMillis(dateInMillis);
      m_now.setTimeInMillis(System.currentTimeMillis());
      
      String ret;

      if(m_use.get(GregorianCalendar.YEAR) == m_now.get(GregorianCalendar.YEAR)
            && m_use.get(GregorianCalendar.DAY_OF_YEAR) == m_now.get(GregorianCalendar.DAY_OF_YEAR)) 
         ret = getTodayDate(m_use);
      else
      {
         if(m_use.get(GregorianCalendar.YEAR) == m_now.get(GregorianCalendar.YEAR)) 
            ret = getThisYearDate(m_use, false, null);
         else
            ret = getAnotherYearDate(m_use);
      }
      
      return ret;
      
   }
   
   /**
    * Formats as yyyy-MM-dd in the default time zone.
    */
   public static String getDay(long dateInMillis) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String rfcDate = formatter.format(dateInMillis);
		return rfcDate.toString();
	}
}
