/*
 * Holds a user's name along with two strings, image and timetable, which stay null after the
 * no-argument constructor.
 */
package com.elsatec.timetable.objects;

public class UserInformations {
    public String name;
    public String image;
    public String timetable;

    public UserInformations() { }

    public UserInformations(String name, String image, String timetable) {
        this.name = name;
        this.image = image;
        this.timetable = timetable;
    }
}
