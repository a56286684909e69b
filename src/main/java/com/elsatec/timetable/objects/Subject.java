/*
 * Holds a subject's full name, short name and color as an int.
 */
package com.elsatec.timetable.objects;

public class Subject {
  public String shortName;
  public String name;
  public int color;

  public Subject() {
  }

  public Subject(String name, int color) {
    this.name = name;
    this.color = color;
  }
}
