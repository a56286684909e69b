/*
 * Holds a note's title, body and footer strings; there is also a no-argument constructor.
 */
package com.elsatec.timetable.objects;

public class Note {
  public String title;
  public String body;
  public String footer;

  public Note() {

  }

  public Note(String title, String body, String color, String footer) {
    this.title = title;
    this.body = body;
    this.footer = footer;
  }
}
