/*
 * Shows a snapping vertical list of lesson slots for one day and records subject choices into the
 * week being set up. addLesson takes the first visible list item as the lesson slot and stores a
 * Lesson there for the day held in position. It then scrolls further down or, once past the last
 * lesson, asks the CreationSetupFragment in the activity's container to show the next day. It
 * reads and writes days, weekStep and lessonsPerDay on the activity.
 */
package com.elsatec.timetable.creation;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.creation.adapters.SetupTimesAdapter;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.Subject;

public class SetupTimesFragment extends Fragment {

    LinearLayoutManager layoutManager;

    CreateNewTimetableActivity activity;
    RecyclerView timesRecyclerView;
    SetupTimesAdapter adapter;
    /**
     * Passed to the day's setLesson and to showNextDay; stays 0 until setPosition is called.
     */
    public int position;

    public int scrollOffset = 1;

    private int getScrollOffset() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void addLesson(Subject subject) {
        // The slot is the first visible list position at the moment of the call, not the previous
        // scrollOffset value.
        scrollOffset = getScrollOffset();
        Log.e("CURRENT SCROLL", getScrollOffset() + "");
        if (activity.days != null) {
            // A null subject stores an empty Lesson rather than leaving the slot untouched; when
            // days is null nothing is stored.
            if (subject == null) {
                activity.days[activity.weekStep - 1].setLesson(new Lesson(), position, scrollOffset);
            } else {
                activity.days[activity.weekStep - 1].setLesson(new Lesson(subject), position, scrollOffset);
            }
            // Refreshes the list item one position after the slot index.
            adapter.notifyItemChanged(scrollOffset + 1);
            // After advancing by two, the offset is compared against lessonsPerDay; once it passes
            // the last lesson, the next day is shown instead of scrolling.
            scrollOffset += 2;
            // Past the last lesson of the day: hand control back to the setup fragment
            if (scrollOffset > activity.lessonsPerDay) {
                ((CreationSetupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.timetable_creation_container)).showNextDay(position);
            } else {
                // Example with 6 lessons per day: first visible 4 gives an offset of 6, which is
                // not above 6, so the list scrolls to item 7; first visible 5 gives 7 and the next
                // day is shown.
                timesRecyclerView.smoothScrollToPosition(scrollOffset + 1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View returnView = inflater.inflate(R.layout.fragment_setup_times_creation, container, false);

        activity = (CreateNewTimetableActivity) getActivity();

        timesRecyclerView = returnView.findViewById(R.id.creationSetupTimesRecyclerView);

        // Snapping makes a fling stop with one item centred instead of between items.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(timesRecyclerView);

        layoutManager = new LinearLayoutManager(getContext());
        timesRecyclerView.setLayoutManager(layoutManager);

        adapter = new SetupTimesAdapter(getContext(), this, activity.lessonsPerDay);
        timesRecyclerView.setAdapter(adapter);

        return returnView;
    }
}
