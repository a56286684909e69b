/*
 * Sets up one week of the cycle, the Day at activity.days[weekStep - 1]. Each weekday is a
 * SetupTimesFragment page in a tabbed ViewPager (5 pages, or 7 with weekendEnabled), shown alongside
 * a list driven by SetupItemsAdapter and a break button that adds a null lesson to the selected
 * day. showNextDay moves through the tabs; past the last day it calls checkCompletionAndNavigate.
 * That method warns about unfilled slots, then either moves to the next creation step or offers to
 * copy this week into the next one and reopens this fragment for it. The flags scheduleComplete,
 * dialogShowing and keepWeek carry state between the dialogs and that method's repeated calls.
 */
package com.elsatec.timetable.creation;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.creation.adapters.SetupItemsAdapter;
import com.elsatec.timetable.dialogs.YesNoDialog;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreationSetupFragment extends Fragment {

    CreateNewTimetableActivity activity;
    SetupTimesFragment[] dayPages;
    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    TabLayout tabLayout;
    RecyclerView subjectsRecycler;
    SetupItemsAdapter subjectsAdapter;
    CardView breakButton;
    public SetupTimesFragment currentTab;
    /**
     * keepWeek starts true and is set false only by the Yes or No buttons of the copy dialog.
     */
    boolean scheduleComplete, dialogShowing, keepWeek = true;
    YesNoDialog warningDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is read here because createTabs needs weekendEnabled before any view exists;
        // the pages are built once per fragment instance.
        activity = (CreateNewTimetableActivity) getActivity();
        createTabs();
    }

    private void createTabs() {
        int daysNumber;

        if (!activity.weekendEnabled) {
            daysNumber = 5;
        } else {
            daysNumber = 7;
        }

        dayPages = new SetupTimesFragment[daysNumber];
        for (int i = 0; i < dayPages.length; i++) {
            dayPages[i] = new SetupTimesFragment();
            // Page positions are 1-based to match the day index that getLesson uses, so page 0
            // holds day 1.
            dayPages[i].setPosition(i + 1);
        }
        // The break button targets Monday's page until a tab selection changes currentTab.
        currentTab = dayPages[0];
    }

    private class DaysPagerAdapter extends FragmentStatePagerAdapter {
        public DaysPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the page built in createTabs, so the pager always shows those same instances.
         */
        @Override
        public Fragment getItem(int position) {
            return dayPages[position];
        }

        /**
         * Returns 7 or 5, which always matches the length of dayPages built in createTabs.
         */
        @Override
        public int getCount() {
            int days;
            if (activity.weekendEnabled) {
                days = 7;
            } else {
                days = 5;
            }

            return days;
        }

        /**
         * Sets today's calendar to the matching weekday and formats its full name in the default
         * locale. Example: position 0 gives the local name for Monday. Positions outside 0..6
         * return null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;

            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf;

            switch (position) {
                case 0:
                    c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    sdf = new SimpleDateFormat("EEEE", Locale.getDefault()); // the day of the week spelled out completely
                    title = sdf.format(c.getTime());
                    break;

                case 1:
                    c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                    sdf = new SimpleDateFormat("EEEE", Locale.getDefault()); // the day of the week spelled out completely
                    title = sdf.format(c.getTime());
                    break;

                case 2:
                    c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                    sdf = new SimpleDateFormat("EEEE", Locale.getDefault()); // the day of the week spelled out completely
                    title = sdf.format(c.getTime());
                    break;

                case 3:
                    c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                    sdf = new SimpleDateFormat("EEEE", Locale.getDefault()); // the day of the week spelled out completely
                    title = sdf.format(c.getTime());
                    break;

                case 4:
                    c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                    sdf = new SimpleDateFormat("EEEE", Locale.getDefault()); // the day of the week spelled out completely
                    title = sdf.format(c.getTime());
                    break;

                case 5:
                    c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    sdf = new SimpleDateFormat("EEEE", Locale.getDefault()); // the day of the week spelled out completely
                    title = sdf.format(c.getTime());
                    break;

                case 6:
                    c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    sdf = new SimpleDateFormat("EEEE", Locale.getDefault()); // the day of the week spelled out completely
                    title = sdf.format(c.getTime());
                    break;
            }
            return title;
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_creation, container, false);

        breakButton = rootView.findViewById(R.id.creationSetupBreakButton);

        viewPager = rootView.findViewById(R.id.creationSetupTimesPager);
        pagerAdapter = new DaysPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = rootView.findViewById(R.id.creationSetupTimesTabs);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Keeps currentTab in step with the selected tab so that the break button adds to the
            // visible day; tab.getPosition() is used directly as the index into dayPages.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("TAB: ", String.valueOf(tab.getPosition()));
                currentTab = dayPages[tab.getPosition()];
            }
        });


        subjectsRecycler = rootView.findViewById(R.id.creationSetupRecyclerView);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        subjectsRecycler.setLayoutManager(linearLayoutManager);
        subjectsAdapter = new SetupItemsAdapter(activity, this, getContext());
        subjectsRecycler.setAdapter(subjectsAdapter);

        // Darkens the card on press and restores the menu colour on release. Returning false
        // leaves the click to the click listener.
        breakButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        breakButton.setCardBackgroundColor(Color.argb(255, 25, 25, 25));
                        break;
                    case MotionEvent.ACTION_UP:
                        breakButton.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorDarkMenuSelected));
                        break;
                }
                return false;
            }
        });

        breakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds a break (empty cell) to the current "tab" (day).
                currentTab.addLesson(null);
            }
        });
        // activity.ensureDays is called once the views and adapters are set up.
        activity.ensureDays();

        return rootView;
    }

    /**
     * Returns false at the first empty slot of the current week. Every day 1..daysNumber must have
     * a lesson in every slot 0..lessonsPerDay-1. Example: 5 days of 6 lessons means all 30 slots
     * must be non-null.
     */
    private boolean isScheduleComplete() {
        int daysNumber = activity.weekendEnabled ? 7 : 5;
        for (int day = 1; day <= daysNumber; day++) {
            for (int lesson = 0; lesson < activity.lessonsPerDay; lesson++) {
                if (activity.days[activity.weekStep - 1].getLesson(day, lesson) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    public void checkCompletionAndNavigate() {
        // First check if schedule is complete or if the user already agreed to continue anyway
        if (!scheduleComplete) {
            // scheduleComplete latches: once it is true, from a full week or from Yes in the
            // dialog, the check is never repeated for this instance.
            scheduleComplete = isScheduleComplete();
        }
        //Schedule is not completed and no dialog is shown yet.
        if (!scheduleComplete && !dialogShowing) {
            //Show warning about that we are trying to skip incomplete week/day
            dialogShowing = true;
            // Yes marks the week as accepted, and the dismiss listener then calls this method
            // again, which this time takes the navigation branch. No only closes the dialog and
            // stays on the week.
            warningDialog = new YesNoDialog(activity, getString(R.string.creation1_warning_title), getString(R.string.your_schedule_is_not_completed));
            warningDialog.show();
            warningDialog.yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Handling logics if user "agreed" to skip
                    scheduleComplete = true; // The completeness check is skipped from now on
                    warningDialog.dismiss();
                }
            });

            warningDialog.noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    warningDialog.dismiss();
                }
            });
            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //Dialog is closed; if the user agreed to skip, continue navigating.
                    dialogShowing = false;
                    if (scheduleComplete) {
                        checkCompletionAndNavigate();
                    }
                }
            });
        } else {
            //If we are at the last week, continue with the next creation step
            if (activity.weekStep == activity.weekCount) {
                // After the last week, the next step is rooms (4) if enabled, otherwise teachers
                // (5), otherwise the name step (6).
                Fragment nextFragment;
                int fragmentNumber;
                if (activity.roomsEnabled) {
                    nextFragment = new CreationRoomsFragment();
                    fragmentNumber = 4;
                } else if (activity.teachersEnabled) {
                    nextFragment = new CreationTeachersFragment();
                    fragmentNumber = 5;
                } else {
                    nextFragment = new CreationNameFragment();
                    fragmentNumber = 6;
                }
                activity.showFragment(nextFragment, fragmentNumber);
            } else {
                // Stops a second copy dialog from opening when this method is called again while
                // one is showing.
                if (dialogShowing)
                    return;
                dialogShowing = true;
                // Otherwise ask whether to copy the previous week's settings.
                String weekLetter = activity.weekStep == 1 ? "B" : activity.weekStep == 2 ? "C" : activity.weekStep == 3 ? "D" : "";
                warningDialog = new YesNoDialog(activity, getString(R.string.week) + " " + weekLetter, getString(R.string.copy_previous_settings));
                warningDialog.show();
                warningDialog.yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handling the logic if user wants to copy previous week settings
                        com.google.gson.Gson mapper = new com.google.gson.Gson();
                        // Replaces the next week's Day with one rebuilt from this week's string
                        // form, discarding anything already set for that week.
                        String previousWeek = mapper.toJson(activity.days[activity.weekStep - 1]);
                        activity.days[activity.weekStep] = mapper.fromJson(previousWeek, Day.class);  // Copy Day object, else it just references
                        activity.weekStep++;
                        keepWeek = false;
                        warningDialog.dismiss();
                    }
                });
                warningDialog.noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handling a "No" option.
                        if (activity.days[activity.weekStep] == null) {
                            // No keeps an existing next-week Day and creates an empty one only
                            // when none exists.
                            activity.days[activity.weekStep] = new Day();
                        }
                        activity.weekStep++;
                        keepWeek = false;
                        warningDialog.dismiss();
                    }
                });
                warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //If Yes or No was chosen, show this step again for the next week.
                        dialogShowing = false;
                        // Only a Yes or No reloads the step. A new CreationSetupFragment starts
                        // with fresh flags and reads the incremented weekStep. Closing the dialog
                        // any other way leaves weekStep and this page unchanged.
                        if (!keepWeek) {
                            keepWeek = true;
                            activity.showFragment(new CreationSetupFragment(), 3);
                        }
                    }
                });
            }
        }
    }

    /**
     * A position equal to the day count means one past the last tab, which triggers the completion
     * check; any other position selects that tab.
     */
    public void showNextDay(int position) {
        if (position == (activity.weekendEnabled ? 7 : 5)) {
            checkCompletionAndNavigate();
        } else {
            tabLayout.getTabAt(position).select();
        }
    }
}
