/*
 * Shows one pager card per LessonSlot, in reverse list order. Each card shows the slot's name,
 * time and weekday name on the slot's color, with text in black or white for contrast. The room
 * and teacher are not read from the slot; they come from the matching lesson in the activity's
 * days array for the given week. getItemPosition always returns POSITION_NONE, so every
 * notifyDataSetChanged rebuilds all pages and they pick up new room or teacher values. The context
 * passed in must be a CreateNewTimetableActivity.
 */
package com.elsatec.timetable.creation.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.LessonSlot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RoomsTeachersPagerAdapter extends PagerAdapter {

    LayoutInflater inflater;

    /**
     * Held by reference, not copied; instantiateItem reads it in reverse order.
     */
    private List<LessonSlot> items;

    CreateNewTimetableActivity activity;
    // The week (1-based) whose lessons the cards show: roomStep for rooms, teacherStep for teachers.
    int week;

    @Override
    public int getItemPosition(Object object) {
        // Marking every page as stale makes ViewPager destroy and re-create all pages on
        // notifyDataSetChanged, instead of keeping old views with outdated text.
        return POSITION_NONE;
    }

    public RoomsTeachersPagerAdapter(Context context, List<LessonSlot> items, int week) {
        this.items = items;
        this.week = week;
        // The cast throws ClassCastException if the context is not a CreateNewTimetableActivity.
        this.activity = (CreateNewTimetableActivity) context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so comparing by identity is
        // enough.
        return view == object;
    }

    private int contrastTextColor(int color){
        // Weighted luminance from 0 to 1. Text is black when luminance is above 0.5, otherwise
        // white. For example, pure red (255, 0, 0) gives 0.299, so the text is white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return 1 - luminance < 0.5 ? Color.BLACK : Color.WHITE;
    }

    private String getDayName(int day){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat fmt;

        // Days 1 to 7 map to Monday through Sunday; any other value gives an empty string. The
        // name is the full weekday name ("EEEE") in the device's default locale, taken from the
        // current calendar after its weekday is set.
        switch(day){
            case 1:
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                fmt = new SimpleDateFormat("EEEE", Locale.getDefault());
                break;
            case 2:
                c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                fmt = new SimpleDateFormat("EEEE", Locale.getDefault());
                break;
            case 3:
                c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                fmt = new SimpleDateFormat("EEEE", Locale.getDefault());
                break;
            case 4:
                c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                fmt = new SimpleDateFormat("EEEE", Locale.getDefault());
                break;
            case 5:
                c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                fmt = new SimpleDateFormat("EEEE", Locale.getDefault());
                break;
            case 6:
                c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                fmt = new SimpleDateFormat("EEEE", Locale.getDefault());
                break;
            case 7:
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                fmt = new SimpleDateFormat("EEEE", Locale.getDefault());
                break;
            default:
                return "";
        }

        return fmt.format(c.getTime());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = inflater.inflate(R.layout.creation_room_teacher_item, container, false);

        // Reverses the order: with 3 items, page 0 shows item 2 and page 2 shows item 0.
        int i = items.size() - 1 - position;
        TextView name = itemView.findViewById(R.id.creationRoomsTeachersName);
        TextView time = itemView.findViewById(R.id.creationRoomsTeachersTime);
        TextView day = itemView.findViewById(R.id.creationRoomsTeachersDay);
        TextView room = itemView.findViewById(R.id.creationRoomsTeachersRoom);
        TextView teacher = itemView.findViewById(R.id.creationRoomsTeachersTeacher);
        FrameLayout itemBackground = itemView.findViewById(R.id.creationRoomsTeachersBackground);

        int contrast = contrastTextColor(items.get(i).color);

        name.setText(items.get(i).name);
        name.setTextColor(contrast);
        time.setText(items.get(i).time);
        time.setTextColor(contrast);
        day.setText(getDayName(items.get(i).day));
        day.setTextColor(contrast);
        itemBackground.setBackgroundColor(items.get(i).color);

        // Room and teacher are shown only when set
        if(activity.days[week - 1].getLesson(items.get(i).day, items.get(i).lesson).room != null) {
            room.setText(activity.days[week - 1].getLesson(items.get(i).day, items.get(i).lesson).room);
            room.setTextColor(contrast);
        }

        if(activity.days[week - 1].getLesson(items.get(i).day, items.get(i).lesson).teacher != null) {
            teacher.setText(activity.days[week - 1].getLesson(items.get(i).day, items.get(i).lesson).teacher);
            teacher.setTextColor(contrast);
        }

        // The page must be added to the container before it is returned; destroyItem removes it
        // again.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
