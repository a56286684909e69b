/*
 * Dialog that lists lesson and break times through a BreaksAdapter built from the durations and
 * lesson count given to the constructor. Submit and back simply dismiss it. Reset asks the owner
 * fragment to apply computed times and closes the dialog only when that call returns false. At the
 * end of onCreate the dialog hands its adapter and RecyclerView to the owner's fields, so the
 * owner works on the list shown here.
 */
package com.elsatec.timetable.creation2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.R;
import com.elsatec.timetable.creation.adapters.BreaksAdapter;
import com.elsatec.timetable.creation.TimetableCreationFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/*
 * Dialog in timetable creation that lets the user customize the schedule and its breaks.
 *
 * */

public class TimesPreviewDialog extends Dialog {

    /**
     * Lesson and break settings passed to the BreaksAdapter built in onCreate.
     */
    int lessonDuration, lessonCount, breakDuration;
    TimetableCreationFragment owner;
    /**
     * Used for the title string and the layout manager.
     */
    Context context;
    ImageView backButton;
    TextView titleView;

    RecyclerView recyclerView;
    BreaksAdapter adapter;

    FloatingActionButton resetButton, submitButton;

    public TimesPreviewDialog(TimetableCreationFragment owner, Context context, RecyclerView recyclerView,
                              BreaksAdapter adapter, int lessonDuration, int lessonCount, int breakDuration) {
        super(context, R.style.DefaultDialog);

        this.owner = owner;
        this.context = context;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.breakDuration = breakDuration;
        this.lessonCount = lessonCount;
        this.lessonDuration = lessonDuration;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creation_breaks_dialog);
        backButton = findViewById(R.id.creationDialogTimeBack);
        titleView = findViewById(R.id.creationDialogTimeTextView);
        titleView.setText(context.getString(R.string.customize_your_schedule));

        // Replaces the RecyclerView passed to the constructor with the one in this dialog's
        // layout.
        recyclerView = findViewById(R.id.creationDialogRecyclerView);

        submitButton = findViewById(R.id.creationDialogSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        resetButton = findViewById(R.id.creationDialogReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true result keeps the dialog open; only false closes it.
                if (!owner.applyComputedTimes()) {
                    dismiss();
                }
            }
        });

        backButton.setOnClickListener(v -> dismiss());

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Built fresh on every onCreate from the lesson duration, lesson count and break duration
        // given to the constructor.
        adapter = new BreaksAdapter(owner, context, lessonDuration, lessonCount, breakDuration);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The divider follows the layout manager's orientation, vertical by default for a
        // LinearLayoutManager.
        DividerItemDecoration decor = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(decor);

        // Overwrites whatever adapter and recycler the owner held before, each time onCreate runs.
        owner.lessonTimesAdapter = adapter;
        owner.lessonTimesRecycler = recyclerView;
    }
}
