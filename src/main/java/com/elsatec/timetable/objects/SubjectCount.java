/*
 * Pairs a name with an int count.
 */
package com.elsatec.timetable.objects;

public class SubjectCount {
    public String name;
    public int count;

    public SubjectCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

}
