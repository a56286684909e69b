package com.elsatec.timetable.objects;

import java.util.Calendar;

/**
 * A test written on a given date, for one subject; stored in Timetable.tests.
 */
public class Test {
  public String subject;
  public String name;
  public String details;
  public Calendar date;
  public int color;

  public Test() {
  }

  public Test(String subject, String name, Calendar date, String details, int color) {
    this.subject = subject;
    this.name = name;
    this.date = date;
    this.details = details;
    this.color = color;
  }
}
