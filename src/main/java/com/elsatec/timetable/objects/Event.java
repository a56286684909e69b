/*
 * Holds a titled entry for one day, with done and test flags.
 */
package com.elsatec.timetable.objects;

public class Event {
  public String title;
  public int day;
  public boolean isDone;
  public boolean isTest;

  public Event() { }

  public Event(String title, int day) {
    this.title = title;
    this.day = day;
  }
}
