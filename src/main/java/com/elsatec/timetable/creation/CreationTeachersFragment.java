/*
 * Collects a teacher name for each lesson of one week of the timetable being built. It shows those
 * lessons as a stack of cards and writes each entry into the activity's shared days array at index
 * teacherStep - 1. buildLessons turns the lessons that have a subject into LessonSlot cards. The
 * stack shows them in reverse, so each card position is mapped back to a list index before a
 * write. saveTeacherAndFlip stores the entry, can copy it to the same subject, and steps down the
 * stack, skipping filled cards when the box is ticked. Past the bottom card, goToNextStep opens a
 * new instance for the next week or the naming step.
 */
package com.elsatec.timetable.creation;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bartoszlipinski.flippablestackview.FlippableStackView;
import com.bartoszlipinski.flippablestackview.StackPageTransformer;
import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.creation.adapters.RoomsTeachersPagerAdapter;
import com.elsatec.timetable.objects.LessonSlot;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Creation step that asks for a text per lesson of the week at teacherStep, one card at a time. The
 * value is written into Lesson.teacher.
 */
public class CreationTeachersFragment extends Fragment {

    AutoCompleteTextView teacherInput;
    ImageView sendButton;
    CheckBox selectForAllCheckBox;
    FloatingActionButton keyboardFab;
    TextInputLayout teacherInputLayout;

    FlippableStackView stackView;
    RoomsTeachersPagerAdapter stackAdapter;

    CreateNewTimetableActivity activity;

    /**
     * Cards for the stack in day-then-lesson order, replaced by buildLessons in onCreateView.
     */
    List<LessonSlot> lessons = new ArrayList<>();

    /**
     * Names entered through this instance, offered back as autocomplete choices; each week gets a
     * new fragment, so the list starts empty again for every week.
     */
    List<String> suggestions = new ArrayList<>();
    ArrayAdapter<String> suggestionAdapter;

    private int getHours(int minutesSinceMidnight) {
        return (minutesSinceMidnight / 60);
    }

    private int getMinutes(int minutesSinceMidnight) {
        return (minutesSinceMidnight % 60);
    }

    /**
     * Formats two minutes-since-midnight values as zero-padded clock times: 495 gives 8 and 15 and
     * 540 gives 9 and 0, so the result is "08:15 - 09:00".
     */
    private String formatTimeRange(int startTime, int endTime) {
        return String.format("%02d", getHours(startTime)) + ":" + String.format("%02d", getMinutes(startTime)) + " - " + String.format("%02d", getHours(endTime)) + ":" + String.format("%02d", getMinutes(endTime));
    }

    /**
     * Copies the entered text into the teacher field of every lesson in the teacherStep week whose
     * subject name matches exactly.
     */
    private void setTeacherForSubject(String subject, String teacher) {
        int daysOfWeek = 5;
        if (activity.weekendEnabled) {
            daysOfWeek = 7;
        }
        // Days are counted from 1 and lessons from 0, the same way buildLessons reads the days
        // array.
        for (int d = 1; d <= daysOfWeek; d++) {
            for (int l = 0; l < activity.lessonsPerDay; l++) {
                if (activity.days[activity.teacherStep - 1].getLesson(d, l) != null) {
                    if (activity.days[activity.teacherStep - 1].getLesson(d, l).subject != null) {
                        // The comparison is case-sensitive, so "Math" and "math" count as
                        // different subjects.
                        if (activity.days[activity.teacherStep - 1].getLesson(d, l).subject.name.equals(subject)) {
                            activity.days[activity.teacherStep - 1].getLesson(d, l).teacher = teacher;
                        }
                    }
                }
            }
        }
    }

    private void goToPreviousCard() {
        // Moves one card towards the bottom of the stack; at item 0 no card is left, so the next
        // step begins.
        if (stackView.getCurrentItem() > 0) {
            stackView.setCurrentItem(stackView.getCurrentItem() - 1);
            // The stack shows the lessons in reverse order
            int index = (lessons.size() - 1) - stackView.getCurrentItem();
            // A filled card is skipped only when the copy-to-all box is ticked, recursing until an
            // unfilled card or the end is reached. Only null is tested, so the empty text that
            // saveTeacherAndFlip stores for blank input counts as filled. Example with 4 cards:
            // moving to item 2 gives index 3 - 2 = 1.
            if (activity.days[activity.teacherStep - 1].getLesson(lessons.get(index).day, lessons.get(index).lesson).teacher != null) {
                if (selectForAllCheckBox.isChecked()) {
                    goToPreviousCard();
                }
            }
        } else {
            goToNextStep();
        }
    }

    /**
     * Walks days 1 to 5, or 1 to 7 with the weekend, and every lesson slot of each day. Times are
     * read from startTimes and endTimes at the lesson index, so both arrays need at least
     * lessonsPerDay entries.
     */
    public List<LessonSlot> buildLessons() {
        List<LessonSlot> lessonSlots = new ArrayList<>();

        int daysOfWeek = 5;
        if (activity.weekendEnabled) {
            daysOfWeek = 7;
        }
        for (int d = 1; d <= daysOfWeek; d++) {
            for (int l = 0; l < activity.lessonsPerDay; l++) {
                if (activity.days[activity.teacherStep - 1].getLesson(d, l) != null) {
                    if (activity.days[activity.teacherStep - 1].getLesson(d, l).subject != null) {
                        lessonSlots.add(new LessonSlot(d, l, activity.days[activity.teacherStep - 1].getLesson(d, l).subject.color, activity.days[activity.teacherStep - 1].getLesson(d, l).subject.name, formatTimeRange(activity.startTimes[l], activity.endTimes[l])));
                    }
                }
            }
        }

        return lessonSlots;
    }

    /**
     * Repeats this fragment for each week by raising teacherStep until it equals weekCount, then
     * moves on to naming.
     */
    public void goToNextStep() {
        Fragment nextFragment;
        int fragmentNumber;
        if (activity.weekCount == activity.teacherStep) {
            nextFragment = new CreationNameFragment();
            fragmentNumber = 6;
        } else {
            // Raised before the new fragment is built so its onCreateView reads the next week; on
            // the last week it stays equal to weekCount.
            activity.teacherStep++;
            nextFragment = new CreationTeachersFragment();
            fragmentNumber = 5;
        }

        activity.showFragment(nextFragment, fragmentNumber);
    }

    public void saveTeacherAndFlip() {
        // Blank input keeps the empty string, so the lesson still receives a non-null teacher.
        String teacher = "";
        if (teacherInput.getText().toString().length() > 0) {
            teacher = teacherInput.getText().toString();
            if (!suggestions.contains(teacher)) {
                suggestions.add(teacher);
                // The adapter is rebuilt around the same list so the dropdown offers the new name;
                // a name already present is not added twice.
                suggestionAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, suggestions);
                teacherInput.setAdapter(suggestionAdapter);
            }
        }

        // The stack shows the lessons in reverse order
        int index = (lessons.size() - 1) - stackView.getCurrentItem();
        // Example: with 5 cards and current item 4, the top card, index is 0, the first lesson in
        // buildLessons order.
        activity.days[activity.teacherStep - 1].getLesson(lessons.get(index).day, lessons.get(index).lesson).teacher = teacher;
        if (selectForAllCheckBox.isChecked()) {
            // With the box ticked, every lesson of this week with the same subject name gets the
            // same text, including the one just written.
            setTeacherForSubject(activity.days[activity.teacherStep - 1].getLesson(lessons.get(index).day, lessons.get(index).lesson).subject.name, teacher);
        }

        // Refreshes the cards so they show the new teacher before the stack moves.
        stackAdapter.notifyDataSetChanged();
        teacherInput.setText("");

        if (stackView.getCurrentItem() > 0) {
            stackView.setCurrentItem(stackView.getCurrentItem() - 1);
            // After the decrement the visible card maps to index + 1, one later in the list; it is
            // passed over through goToPreviousCard when already filled and the box is ticked.
            if (activity.days[activity.teacherStep - 1].getLesson(lessons.get(index + 1).day, lessons.get(index + 1).lesson).teacher != null) {
                if (selectForAllCheckBox.isChecked()) {
                    goToPreviousCard();
                }
            }
        } else {
            goToNextStep();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Reuses the rooms step layout and its view IDs; only the hint, input type and behaviour
        // differ.
        View returnView = inflater.inflate(R.layout.creation_rooms_fragment, container, false);

        activity = (CreateNewTimetableActivity) getActivity();
        teacherInput = returnView.findViewById(R.id.creationRoomsEditText);
        sendButton = returnView.findViewById(R.id.creationRoomsSend);
        selectForAllCheckBox = returnView.findViewById(R.id.creationRoomsSelectForAll);
        teacherInput.setHint(getString(R.string.teacher_name));
        teacherInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        keyboardFab = returnView.findViewById(R.id.creationRoomsKeyboard);
        teacherInputLayout = returnView.findViewById(R.id.creationLessonDurationTimeLayout);

        // Posted so that focus and the soft keyboard are requested after the view is attached;
        // getActivity is checked because the fragment may be detached by then.
        teacherInput.post(() -> {
            teacherInput.requestFocusFromTouch();
            if (getActivity() != null) {
                InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (lManager != null) {
                    lManager.showSoftInput(teacherInput, 0);
                }
            }
        });

        stackView = returnView.findViewById(R.id.creationRoomsStackView);
        lessons = buildLessons();
        // A week without any lesson that has a subject goes back to the setup step, though the
        // rest of this method still runs on the empty list.
        if (lessons.size() == 0) {
            activity.showFragment(new CreationSetupFragment(), 3);
        }
        stackAdapter = new RoomsTeachersPagerAdapter(getContext(), lessons, activity.teacherStep);
        stackView.setAdapter(stackAdapter);

        stackView.initStack(3, StackPageTransformer.Orientation.VERTICAL);

        keyboardFab.setVisibility(View.GONE);

        suggestionAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_item, suggestions);

        // The counter and the length filter share the 32-character limit, so typed text can never
        // pass the counter.
        teacherInputLayout.setCounterMaxLength(32);
        teacherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        teacherInput.setAdapter(suggestionAdapter);

        teacherInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Next action saves and advances; returning true marks the
                // action as handled.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    saveTeacherAndFlip();
                    return true;
                }
                return false;
            }
        });

        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Darkens the button with a grey multiply filter while it is pressed and clears
                // the filter when the touch ends; returning false lets the click listener still
                // run.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                    sendButton.clearColorFilter();
                } else {
                    sendButton.setColorFilter(0xFF777777, PorterDuff.Mode.MULTIPLY);
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTeacherAndFlip();
            }
        });

        return returnView;
    }
}
