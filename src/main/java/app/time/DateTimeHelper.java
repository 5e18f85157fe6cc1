/*
 * Formats one moment held in a shared Calendar, captured when the helper is created. formatDate
 * and getTimestamp read that stored moment. refreshCalendar or refreshAndFormat first replace it
 * with the current time, so later results change only after a refresh.
 */
package app.time;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeHelper
{
   private final String   tag           = DateTimeHelper.class.getSimpleName();
   FirebaseCrashlytics      crashlytics = FirebaseCrashlytics.getInstance();

   Long   timestampMillis;
   Calendar calendar = Calendar.getInstance();
   TimeZone timeZone = TimeZone.getDefault();

   /**
    *
    * @param pattern Date/Time pattern
    * @return the calendar's date in the given pattern
    */
   public String formatDate(String pattern)
   {
      String dateTimeString;
      Date date = calendar.getTime();

      // SimpleDateFormat uses the default locale and time zone, and throws
      // IllegalArgumentException for a malformed pattern.
      DateFormat dateFormat = new SimpleDateFormat(pattern);

      dateTimeString = dateFormat.format(date);

      return dateTimeString;
   }

   public String refreshAndFormat(String pattern)
   {
      // Refreshing first makes this result, and later formatDate calls, show the current moment.
      refreshCalendar();

      String dateTimeString;
      Date date = calendar.getTime();

      DateFormat dateFormat = new SimpleDateFormat(pattern);

      dateTimeString = dateFormat.format(date);

      return dateTimeString;
   }

   public String getTimestamp()
   {
      // For example, 1500 ms past the epoch is returned as "1500".
      timestampMillis = calendar.getTimeInMillis();
      return timestampMillis.toString();
   }

   public void refreshCalendar()
   {
      calendar = Calendar.getInstance();
   }
}
