/*
 * Converts Calendar's Sunday-first DAY_OF_WEEK to Monday-first numbering: Sunday becomes 7, Monday
 * 1.
 */
package com.elsatec.timetable.utils;

import java.util.Calendar;

public class WeekHelper {

    /**
     * Monday is 1 and Sunday is 7.
     */
    public static int getDayOfWeek(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0) day = 7;
        return day;
    }
}
