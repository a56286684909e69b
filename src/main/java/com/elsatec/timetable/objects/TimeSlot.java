/*
 * Holds a clock time as hour and minute, whether the slot is a break, and the lesson in it.
 */
package com.elsatec.timetable.objects;

public class TimeSlot {
    public int hour;
    public int minute;
    public boolean isBreak;
    public Lesson lesson;

    public TimeSlot(int hour, int minute, boolean isBreak, Lesson lesson){
        this.hour = hour;
        this.minute = minute;
        this.isBreak = isBreak;
        this.lesson = lesson;
    }
}
