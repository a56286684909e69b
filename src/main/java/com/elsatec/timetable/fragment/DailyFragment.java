/*
 * Shows the selected timetable as a swipeable pager with one tab per day, five or seven depending
 * on the timetable's weekend flag. onCreate must run first: it fills the localized day names,
 * loads the current timetable from the SETTINGS preferences as JSON through Gson, and builds the
 * pager adapter. onCreateView then attaches the adapter, opens on today's tab or the next day that
 * exists, links the tabs and picks the tab mode from the screen shape. Each page is a
 * DailyListener that builds its own DailyTimetableAdapter from the timetable, a one-based day
 * number and the homework flag.
 */
package com.elsatec.timetable.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.adapters.DailyTimetableAdapter;
import com.elsatec.timetable.objects.Timetable;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/*
 *
 * This fragment displays the daily timetable, one tab per day.
 *
 * */

public class DailyFragment extends Fragment {

    private ViewPager viewPager;
    private DayPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Seven full weekday names with Monday at index 0, used as tab titles.
     */
    String[] dayNames;

    private SharedPreferences preferences;
    MainActivity activity;
    Timetable timetable;
    /**
     * Read from HOMEWORK_TEST_VISIBLE, default true, and passed unchanged to each day page.
     */
    private boolean showHomeworkTest;

    public DailyFragment() {
        // Required empty public constructor
    }

    /**
     * Page fragment for one day. setDayData must be called before its view is created, because
     * onCreateView builds the adapter from those fields.
     */
    public static class DailyListener extends Fragment {
        RecyclerView recyclerView;
        DailyTimetableAdapter adapter;
        Timetable timetable;
        LinearLayout placeholder;
        /**
         * One-based: Monday is 1, as set by DayPagerAdapter.getItem.
         */
        int dayNumber;
        boolean homeworkVisible;

        public DailyListener() {
            // Required empty public constructor
        }

        /**
         * Works only after onCreateView has bound the placeholder view.
         */
        public void showPlaceholder() {
            placeholder.setVisibility(View.VISIBLE);
        }

        public void setDayData(Timetable timetable, int dayNumber, boolean homeworkVisible) {
            this.timetable = timetable;
            this.dayNumber = dayNumber;
            this.homeworkVisible = homeworkVisible;
        }

        @SuppressLint("InflateParams")
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_daily_day, container, false);
            placeholder = v.findViewById(R.id.daily_timetable_placeholder);
            recyclerView = v.findViewById(R.id.timetable_daily_recyclerView);

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The page passes itself to the adapter along with its day data.
            adapter = new DailyTimetableAdapter(getContext(), this, timetable, dayNumber, homeworkVisible);
            recyclerView.setAdapter(adapter);

            return v;
        }
    }

    /**
     * Returns the position of day in validDays. When the day is missing it steps forward through
     * later days and wraps from 7 to 0. Without weekend days, Saturday (5) tries 6, then 7, which
     * wraps to 0 and gives Monday at position 0. The recursion ends because getTodayIndex always
     * puts "0" in the list.
     */
    private int findDayIndex(int day, List<String> validDays) {
        if (validDays.contains(String.valueOf(day))) {
            return validDays.indexOf(String.valueOf(day));
        } else if (day >= 7) return findDayIndex(0, validDays);
        return findDayIndex(day + 1, validDays); // -> 0 1 2 3 4 ...
    }

    // Check if there's more space on landscape or portrait, then decide about appearance.
    private void updateTabMode() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int horizontal = metrics.widthPixels;
        int vertical = metrics.heightPixels;
        float density = metrics.density;

        // Dividing both sides by the same density gives the same result as comparing raw pixels. A
        // screen narrower than it is tall gets scrollable tabs; otherwise the tabs share the
        // width.
        if (((float) horizontal / density) < ((float) vertical / density)) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
    }

    private int getTodayIndex() {
        // Calendar numbers Sunday as 1 through Saturday as 7; the chain below maps this to a
        // Monday-first 0 to 6 and leaves Monday at the default 0.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        int currentIndex = 0; // Monday by default

        // Days are stored as strings to match them with contains and indexOf. Since "0" to "4"
        // come first and in order, each day's index equals its number.
        List<String> validDays = new ArrayList<>();
        validDays.add("0");
        validDays.add("1");
        validDays.add("2");
        validDays.add("3");
        validDays.add("4");

        if (timetable.weekend) {
            validDays.add("5");
            validDays.add("6");
        }

        // Valid as: 0 Monday / 1 Tuesday / 2 Wednesday / 3 Thursday / 4 Friday / 5 Saturday / 6 Sunday
        if (Calendar.TUESDAY == today) {
            currentIndex = 1;
        } else if (Calendar.WEDNESDAY == today) {
            currentIndex = 2;
        } else if (Calendar.THURSDAY == today) {
            currentIndex = 3;
        } else if (Calendar.FRIDAY == today) {
            currentIndex = 4;
        } else if (Calendar.SATURDAY == today) {
            currentIndex = 5;
        } else if (Calendar.SUNDAY == today) {
            currentIndex = 6;
        }

        return findDayIndex(currentIndex, validDays);
    }

    private void loadDayNames() {
        // Setting DAY_OF_WEEK moves within the current week, and the "EEEE" pattern gives the full
        // weekday name in the device locale. dayNames must already hold seven slots.
        Calendar c = Calendar.getInstance();

        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        dayNames[0] = new SimpleDateFormat("EEEE", Locale.getDefault()).format(c.getTime());

        c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        dayNames[1] = new SimpleDateFormat("EEEE", Locale.getDefault()).format(c.getTime());

        c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        dayNames[2] = new SimpleDateFormat("EEEE", Locale.getDefault()).format(c.getTime());

        c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        dayNames[3] = new SimpleDateFormat("EEEE", Locale.getDefault()).format(c.getTime());

        c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        dayNames[4] = new SimpleDateFormat("EEEE", Locale.getDefault()).format(c.getTime());

        c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        dayNames[5] = new SimpleDateFormat("EEEE", Locale.getDefault()).format(c.getTime());

        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        dayNames[6] = new SimpleDateFormat("EEEE", Locale.getDefault()).format(c.getTime());
    }


    /**
     * Swaps in a fresh adapter, then returns to the page that was showing before the swap.
     */
    public void refreshPager() {
        int position = viewPager.getCurrentItem();
        DayPagerAdapter newAdapter = new DayPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(newAdapter);
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTabMode();
    }

    /**
     * An adapter that returns a fragment for each day tab.
     */
    private class DayPagerAdapter extends FragmentPagerAdapter {
        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past 6 have no title and return null.
            switch (position) {
                case 0:
                    return dayNames[0];
                case 1:
                    return dayNames[1];
                case 2:
                    return dayNames[2];
                case 3:
                    return dayNames[3];
                case 4:
                    return dayNames[4];
                case 5:
                    return dayNames[5];
                case 6:
                    return dayNames[6];
            }
            return null;
        }

        /**
         * Refers to the page most recently built by getItem; with every page kept loaded, this
         * need not be the page on screen.
         */
        public DailyListener currentDayFragment;

        @Override
        public Fragment getItem(int position) {
            currentDayFragment = new DailyListener();
            // position + 1 makes the day number one-based, so tab 0 (Monday) is day 1.
            currentDayFragment.setDayData(timetable, position + 1, showHomeworkTest);
            return currentDayFragment;
        }

        @Override
        public int getCount() {
            // Must match the days getTodayIndex treats as valid, so the chosen index exists.
            if (timetable.weekend) {
                return 7;
            }
            return 5;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dayNames = new String[7];
        loadDayNames();

        // Load the current timetable from the settings
        if (getActivity() != null) {
            activity = (MainActivity) getActivity();


            preferences = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            // 1, 2 and 3 select TIMETABLE1 to TIMETABLE3; any other value, including the default
            // 0, selects TIMETABLE4.
            int current = preferences.getInt("CURRENT_TIMETABLE", 0);
            String selected = "TIMETABLE4";
            if (current == 1) {
                selected = "TIMETABLE1";
            } else if (current == 2) {
                selected = "TIMETABLE2";
            } else if (current == 3) {
                selected = "TIMETABLE3";
            }

            Gson mapper = new Gson();
            String timetableData = preferences.getString(selected, null);

            showHomeworkTest = preferences.getBoolean("HOMEWORK_TEST_VISIBLE", true);
            // Gson returns null when no JSON is stored under the key. onCreateView reads
            // timetable.weekend, so a timetable must be stored there.
            timetable = mapper.fromJson(timetableData, Timetable.class);
        }


        // Create the adapter that will return a fragment for each day.
        pagerAdapter = new DayPagerAdapter(getChildFragmentManager());
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_daily_timetable, container, false);

        // Set up the ViewPager with the sections adapter.
        viewPager = v.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        // Opens on today's tab; on a weekday-only timetable, a weekend day lands on Monday through
        // findDayIndex.
        viewPager.setCurrentItem(getTodayIndex());

        // Keep all day pages loaded
        if (timetable.weekend) {
            viewPager.setOffscreenPageLimit(7);
        } else viewPager.setOffscreenPageLimit(5);

        tabLayout = v.findViewById(R.id.tabs);
        // Tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        updateTabMode();

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Closing the drawer is delayed by 100 ms rather than done directly in onViewCreated.
        new Handler().postDelayed(() -> activity.closeStartDrawer(), 100);
    }
}
