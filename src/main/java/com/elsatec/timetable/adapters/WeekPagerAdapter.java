package com.elsatec.timetable.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;

/**
 * The pages of the drawer's week stack. The stack shows its items in reverse, so position 0 is
 * the last week and position weeks - 1 is week A.
 */
public class WeekPagerAdapter extends PagerAdapter {

    MainActivity activity;
    int weeks;

    public WeekPagerAdapter(MainActivity activity, int weeks) {
        this.activity = activity;
        this.weeks = weeks;
    }

    @Override
    public int getCount() {
        return weeks;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.drawer_week_page, container, false);
        TextView weekText = page.findViewById(R.id.drawerWeekPageText);
        // Week 1 is A, week 4 is D.
        weekText.setText(activity.getString(R.string.week) + " " + (char) ('A' + weeks - position - 1));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
