/*
 * Holds an id, a label and a list of ints whose first entry comes from the constructor.
 */
package com.elsatec.timetable.objects;

import java.util.ArrayList;
import java.util.List;

public class ListItem {
    public int id;
    public List<Integer> values = new ArrayList<>();
    public String label;

    public ListItem(int id, int value, String label) {
        this.id = id;
        this.values.add(value);
        this.label = label;
    }
}
