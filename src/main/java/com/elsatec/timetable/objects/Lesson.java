/*
 * Pairs a Subject with the room and teacher of one lesson.
 */
package com.elsatec.timetable.objects;

public class Lesson {
  public Subject subject;
  public String room;
  public String teacher;

  public Lesson() {
  }

  public Lesson(Subject subject) {
    this.subject = subject;
  }
}
