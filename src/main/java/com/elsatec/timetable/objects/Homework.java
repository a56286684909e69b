package com.elsatec.timetable.objects;

import java.util.Calendar;

/**
 * A homework due on a given date, for one subject; stored in Timetable.homework.
 */
public class Homework {
  public String subject;
  public String name;
  public String details;
  public Calendar date;
  public int color;

  public Homework() {
  }

  public Homework(String subject, String name, Calendar date, String details, int color) {
    this.subject = subject;
    this.name = name;
    this.date = date;
    this.details = details;
    this.color = color;
  }
}
