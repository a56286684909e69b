/*
 * Assigns rooms to the lessons of one week of the cycle, the Day at index roomStep - 1 in the
 * activity's days array. Every lesson that has a subject becomes a LessonSlot card in a stack
 * view. Each confirmation writes the typed room into the lesson under the current card, and into
 * every lesson of the same subject when "select for all" is checked, then moves to the next card.
 * After the last card, advanceWeekOrStep either reopens this fragment for the next week or moves
 * on to the next creation step. Room names typed so far feed the autocomplete for this fragment
 * instance.
 */
package com.elsatec.timetable.creation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

public class CreationRoomsFragment extends Fragment {

    FlippableStackView stackView;
    CreateNewTimetableActivity activity;
    RoomsTeachersPagerAdapter roomAdapter;
    List<LessonSlot> lessonCells = new ArrayList<>();
    List<String> roomNames = new ArrayList<>();
    ArrayAdapter<String> roomSuggestionAdapter;
    AutoCompleteTextView roomInput;
    ImageView sendButton;
    CheckBox selectForAllCheck;
    FloatingActionButton keyboardButton;
    boolean numericKeyboard;

    /**
     * Values are minutes since midnight: 505 gives 8 here and 25 from toMinutes.
     */
    private int toHours(int minutes) {
        return minutes / 60;
    }

    private int toMinutes(int minutes) {
        return minutes % 60;
    }

    /**
     * Zero-padded "HH:MM - HH:MM" label. Example: 505 and 550 give "08:25 - 09:10".
     */
    private String formatTimeRange(int startTime, int endTime) {
        String startHours = String.format("%02d", toHours(startTime));
        String startMinutes = String.format("%02d", toMinutes(startTime));
        String endHours = String.format("%02d", toHours(endTime));
        String endMinutes = String.format("%02d", toMinutes(endTime));
        return startHours + ":" + startMinutes + " - " + endHours + ":" + endMinutes;
    }

    /**
     * Sets roomName on every lesson of the current week whose subject name equals subjectName,
     * across all days and lesson slots.
     */
    private void applyRoomToSubject(String subjectName, String roomName) {
        int daysNumber = activity.weekendEnabled ? 7 : 5;
        for (int day = 1; day <= daysNumber; day++) {
            for (int lesson = 0; lesson < activity.lessonsPerDay; lesson++) {
                if (activity.days[activity.roomStep - 1].getLesson(day, lesson) != null) {
                    if (activity.days[activity.roomStep - 1].getLesson(day, lesson).subject != null) {
                        if (activity.days[activity.roomStep - 1].getLesson(day, lesson).subject.name.equals(subjectName)) {
                            activity.days[activity.roomStep - 1].getLesson(day, lesson).room = roomName;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the card list in day-major order (day 1 lesson 0, day 1 lesson 1, and so on). It
     * skips empty slots and lessons without a subject, and takes each card's time label from
     * startTimes and endTimes at that lesson index.
     */
    public List<LessonSlot> collectLessonCells() {
        List<LessonSlot> result = new ArrayList<>();
        int daysNumber = activity.weekendEnabled ? 7 : 5;
        for (int day = 1; day <= daysNumber; day++) {
            for (int lesson = 0; lesson < activity.lessonsPerDay; lesson++) {
                if (activity.days[activity.roomStep - 1].getLesson(day, lesson) != null) {
                    if (activity.days[activity.roomStep - 1].getLesson(day, lesson).subject != null) {
                        result.add(new LessonSlot(day, lesson, activity.days[activity.roomStep - 1].getLesson(day, lesson).subject.color, activity.days[activity.roomStep - 1].getLesson(day, lesson).subject.name, formatTimeRange(activity.startTimes[lesson], activity.endTimes[lesson])));
                    }
                }
            }
        }
        return result;
    }

    /**
     * When roomStep has reached the last week (weekCount), it goes to step 5 if teachers are
     * enabled, or to the name step 6 otherwise. Before that, it increments roomStep and shows a
     * new instance of this fragment as step 4, which collects the next week's cards.
     */
    public void advanceWeekOrStep() {
        Fragment nextFragment;
        int fragmentNumber;

        if (activity.weekCount == activity.roomStep) {
            if (activity.teachersEnabled) {
                nextFragment = new CreationTeachersFragment();
                fragmentNumber = 5;
            } else {
                nextFragment = new CreationNameFragment();
                fragmentNumber = 6;
            }
        } else {
            activity.roomStep++;
            nextFragment = new CreationRoomsFragment();
            fragmentNumber = 4;
        }
        activity.showFragment(nextFragment, fragmentNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.creation_rooms_fragment, container, false);
        activity = (CreateNewTimetableActivity) getActivity();
        roomInput = rootView.findViewById(R.id.creationRoomsEditText);
        sendButton = rootView.findViewById(R.id.creationRoomsSend);
        selectForAllCheck = rootView.findViewById(R.id.creationRoomsSelectForAll);
        keyboardButton = rootView.findViewById(R.id.creationRoomsKeyboard);
        stackView = rootView.findViewById(R.id.creationRoomsStackView);

        lessonCells = collectLessonCells();
        if (lessonCells.size() == 0) {
            //No lessons to assign rooms to, so go back to the schedule setup step.
            activity.showFragment(new CreationSetupFragment(), 3);
        }
        roomAdapter = new RoomsTeachersPagerAdapter(getContext(), lessonCells, activity.roomStep);
        stackView.setAdapter(roomAdapter);
        // Takes the configured lessonCells as the stack's data; the arguments to initStack are
        // passed as they stand.
        stackView.initStack(3, StackPageTransformer.Orientation.VERTICAL);

        roomSuggestionAdapter = new ArrayAdapter<>
                (activity, android.R.layout.select_dialog_item, roomNames);
        // Suggestions appear only after two characters are typed.
        roomInput.setThreshold(2);
        roomInput.setAdapter(roomSuggestionAdapter);
        roomInput.post(() -> {
            roomInput.requestFocusFromTouch();
            if (getActivity() != null) {
                InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (lManager != null)
                    lManager.showSoftInput(roomInput, 0);
            }
        });

        // The keyboard's Next action confirms the room like the send button; returning true
        // consumes the action.
        roomInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    confirmRoom();
                    return true;
                }
                return false;
            }
        });
        // Toggles the input between numeric and text keyboards; numericKeyboard records which one
        // is active.
        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!numericKeyboard) {
                    roomInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    numericKeyboard = true;
                } else {
                    roomInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    numericKeyboard = false;
                }
            }
        });

        // Darkens the icon while pressed and clears the tint on release or cancel. Returning false
        // lets the click listener below still fire.
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                    sendButton.clearColorFilter();
                } else {
                    sendButton.setColorFilter(Color.argb(255, 119, 119, 119), PorterDuff.Mode.MULTIPLY);
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRoom();
            }
        });
        return rootView;
    }


    /**
     * An empty input still confirms, storing "" as the room. A new non-empty name is added to
     * roomNames and the suggestion adapter is rebuilt on the updated list.
     */
    public void confirmRoom() {
        String roomText = "";
        if (roomInput.getText().toString().length() > 0) {
            roomText = roomInput.getText().toString();
            if (!roomNames.contains(roomText)) {
                roomNames.add(roomText);
                roomSuggestionAdapter = new ArrayAdapter<>
                        (activity, android.R.layout.select_dialog_item, roomNames);
                roomInput.setAdapter(roomSuggestionAdapter);
            }
        }
        // Maps stack positions to the card list in reverse: with 5 cards, item 4 is lessonCells[0]
        // and item 0 is lessonCells[4]. Lowering the current item therefore moves forward through
        // the list.
        int currentIndex = (lessonCells.size() - 1) - stackView.getCurrentItem();
        activity.days[activity.roomStep - 1].getLesson(lessonCells.get(currentIndex).day, lessonCells.get(currentIndex).lesson).room = roomText;
        // With "select for all", every lesson of this subject in the week gets the same room,
        // including ones not yet reached in the stack.
        if (selectForAllCheck.isChecked()) {
            applyRoomToSubject(activity.days[activity.roomStep - 1].getLesson(lessonCells.get(currentIndex).day, lessonCells.get(currentIndex).lesson).subject.name, roomText);
        }
        roomAdapter.notifyDataSetChanged();
        roomInput.setText("");
        // While cards remain, it steps to the next one. currentIndex + 1 is that card's list
        // index. If it already holds a room (including "") and "select for all" is on, flipBack
        // skips ahead. At item 0 the week is finished.
        if (stackView.getCurrentItem() > 0) {
            stackView.setCurrentItem(stackView.getCurrentItem() - 1);
            if (activity.days[activity.roomStep - 1].getLesson(lessonCells.get(currentIndex + 1).day, lessonCells.get(currentIndex + 1).lesson).room != null && selectForAllCheck.isChecked()) {
                //Cell is already filled
                flipBack();
            }
        } else {
            advanceWeekOrStep();
        }
    }

    /**
     * Moves down one card and recurses while each new card already has a room and "select for all"
     * is checked. Reaching item 0 ends the week via advanceWeekOrStep, so a filled last card is
     * never shown again.
     */
    private void flipBack() {
        if (stackView.getCurrentItem() > 0) {
            stackView.setCurrentItem(stackView.getCurrentItem() - 1);
            int currentIndex = (lessonCells.size() - 1) - stackView.getCurrentItem();
            if (activity.days[activity.roomStep - 1].getLesson(lessonCells.get(currentIndex).day, lessonCells.get(currentIndex).lesson).room != null && selectForAllCheck.isChecked()) {
                flipBack();
            }
        } else {
            advanceWeekOrStep();
        }
    }
}
