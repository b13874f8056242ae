/*
 * Reads the current date from the device clock and default time zone, and maps a birth year to its
 * decade label.
 */
package com.dalvorio.baseapplication.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTools {

    /**
     * 今天的日期，如 2024-05-01
     */
    public static String getTimeYYMMDD() {
        // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static int getNowYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 当前月份，1-12
     */
    public static int getNowMonth() {
        // Calendar months count from 0, hence the +1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 生日（以年份开头，如 1995-03-02）所属的年代，如 "90后"、"00后"
     */
    public static String getYearStr(String birthday) {
        // The first four characters after trimming must be digits, otherwise parsing throws.
        int year = Integer.parseInt(birthday.trim().substring(0, 4));
        // 1995 gives 95, then 9, then 90, so "90后"; 2003 gives 0, which %02d pads to "00后".
        return String.format("%02d后", year % 100 / 10 * 10);
    }
}
