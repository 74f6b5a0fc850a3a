/*
 * Static helpers for parsing and formatting timestamps, turning speed, distance and durations into
 * short strings built from string resources, counting days between dates, and giving a view a
 * rounded-rectangle background. Each date formatter is created inside the call that uses it, so no
 * SimpleDateFormat instance is shared between calls or threads. getNumberOfJoinedDays reads the
 * stored join date from the preference manager and passes it through getDateFromString, so a
 * missing or unparsable value falls back to the current time.
 */
package com.brisaria.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;

import com.brisaria.R;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TBUtil {

    /**
     * Parses the millisecond pattern with a numeric zone, read in GMT; null input and any parse
     * failure both return the current time instead of null.
     */
    public static Date getDateFromString(String dateString) {
        if (dateString == null)
            return new Date();
        // The pattern letter Z reads numeric offsets such as +0000, so a literal Z suffix is
        // rewritten first; every Z in the string is replaced, not only a trailing one.
        dateString = dateString.replace("Z", "+0000");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return simpleDateFormat.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Date();
    }

    public static String getTimeStringFromDate(Date date) {
        if (date == null)
            return "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Computes (distance/1000) / (time/3600); for 5000 and 1800 that is 5 / 0.5 = 10, returned as
     * "10", while a time of 0 returns "0" before any division.
     */
    public static String averageSpeedToString(long distance, long time) {
        if (time == 0)
            return "0";

        double speed = (distance/1000.0) / (time/3600.0);
        // Math.round rounds halves up before the int cast, so 10.5 becomes "11".
        return String.format("%d", (int)Math.round(speed));

    }

    public static String meterToString(long meter, Context context) {
        if (meter < 1000) {
            return String.format("%d%s",meter, context.getString(R.string.meter));
        } else {
            // Integer division truncates, so 1999 shows as 1 followed by the km suffix.
            return String.format("%d%s",meter/1000, context.getString(R.string.km));
        }
    }

    /**
     * Shows only the largest fitting unit and drops the remainder below it: 45 gives seconds, 150
     * gives 2 minutes, 3720 (62 min) gives 1 hour 2 minutes, and 7200 gives 2 hours with no minute
     * part.
     */
    public static String secToString(long sec, Context context) {
        long min = sec/60;
        if (sec < 60) {
            return String.format("%d%s", sec, context.getString(R.string.second));
        } else if (min < 60) {
            return String.format("%d%s", min, context.getString(R.string.minute_short));
        } else if (min % 60 != 0) {
            return String.format("%d%s%d%s",min/60, context.getString(R.string.hour), min%60, context.getString(R.string.minute_short));
        } else{
            return String.format("%d%s",min/60, context.getString(R.string.hour));
        }
    }

    /**
     * Returns a new Calendar set to midnight of the given instant's day in the default time zone;
     * the Date passed in is not changed.
     */
    public static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0); //set hours to zero
        cal.set(Calendar.MINUTE, 0); // set minutes to zero
        cal.set(Calendar.SECOND, 0); //set seconds to zero
        cal.set(Calendar.MILLISECOND, 0); //set milliseconds to zero
        return cal;
    }

    public static long daysBetween(Date d1, Date d2) {
        Calendar date1 = getDatePart(d1);
        Calendar date2 = getDatePart(d2);
        long days = 0;
        // Steps date1 forward one calendar day at a time until it reaches date2, so the count is
        // whole calendar days, not 24-hour blocks, and is 0 when d1 falls on or after d2's day.
        while (date1.before(date2)) {
            date1.add(Calendar.DAY_OF_MONTH, 1);
            days++;
        }
        return days;
    }

    public static String getStringFromDate(Date date) {
        // Uses the same pattern and GMT zone as getDateFromString, but writes the zone as +0000,
        // which getDateFromString reads back unchanged.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }

    public static String getDayStringFromDate(Date date) {
        if (date == null)
            return "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Converts corner from dp to pixels but passes stroke_width as raw pixels; a stroke_color of 0
     * means no border is drawn at all.
     */
    public static void setRoundedDrawable(Context context, View view, int color,int stroke_color, int stroke_width, int corner) {

        // Initialize a new GradientDrawable
        GradientDrawable gradientDrawable = new GradientDrawable();

        // Set the shape of GradientDrawable
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        // Set the corner radius/curve
        float corner_radius= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,corner,context.getResources().getDisplayMetrics());
        gradientDrawable.setCornerRadius(corner_radius);

        // Initialize a new color
        int fill_color = color;
        // The fill colour is an ARGB int, not a resource id.
        gradientDrawable.setColor(fill_color);

        // Set the border width and color for GradientDrawable
        if (stroke_color != 0)
            gradientDrawable.setStroke(stroke_width, stroke_color);

        // Set the GradientDrawable as view background

        view.setBackgroundDrawable(gradientDrawable);
    }

    public static int getNumberOfJoinedDays() {
        // The empty-string default fails to parse, so with no stored join date joinDate is now and
        // the method returns 1.
        Date joinDate = TBUtil.getDateFromString(TBSharedPreferenceManager.getInstance().read("JOIN_DATE", ""));
        Date now = new Date();
        long dateDiff = now.getTime() - joinDate.getTime();
        // Elapsed milliseconds are divided into whole 24-hour blocks plus one, so 36 hours after
        // joining gives 1 + 1 = 2.
        return (int)(dateDiff/(1000 * 60 * 60 * 24) + 1);
    }
}
