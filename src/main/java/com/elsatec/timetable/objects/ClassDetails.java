/*
 * Holds one class's start and end time, room, teacher and cancelled flag.
 */
package com.elsatec.timetable.objects;

public class ClassDetails {

  public int startTime;
  public int endTime;
  public String room;
  public String teacher;
  public boolean isCancelled;
}
