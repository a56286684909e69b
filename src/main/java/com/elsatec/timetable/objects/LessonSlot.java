package com.elsatec.timetable.objects;

/**
 * One card of the rooms and teachers stack: the day (1-based) and lesson index of a lesson, with
 * its subject's colour and name and its time label.
 */
public class LessonSlot {
  public int day;
  public int lesson;
  public int color;
  public String name;
  public String time;

  public LessonSlot(int day, int lesson, int color, String name, String time) {
    this.day = day;
    this.lesson = lesson;
    this.color = color;
    this.name = name;
    this.time = time;
  }
}
