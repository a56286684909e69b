/*
 * Lets the user build the list of subjects kept on CreateNewTimetableActivity, using a list of
 * existing subjects, a button that opens SubjectDialog and a button to the setup step. Adding,
 * replacing and removing each change the activity's list, save it through saveSubjects and refresh
 * the adapter. Replacing and removing also walk the first weekCount weeks of lessons, so no lesson
 * keeps a subject that has left the list. isUnique and isUniqueExcept check names ignoring case,
 * and updatePlaceholders switches between the list and the empty-state text.
 */
package com.elsatec.timetable.creation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.creation.adapters.SubjectsAdapter;
import com.elsatec.timetable.creation2.SubjectDialog;
import com.elsatec.timetable.objects.Subject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class SubjectsFragment extends Fragment {

    /**
     * Set in onCreate so anonymous listeners can hand this fragment, not themselves, to
     * SubjectDialog.
     */
    SubjectsFragment self;

    LinearLayout placeholderText;
    LinearLayout placeholderHelp;
    RecyclerView subjectsRecyclerView;
    SubjectsAdapter adapter;
    FloatingActionButton nextFab;
    FloatingActionButton addSubjectFab;

    /**
     * Step 3 is also where the teachers step returns when a week has no lessons with a subject.
     */
    private void goToNextStep() {
        ((CreateNewTimetableActivity) getActivity()).showFragment(new CreationSetupFragment(), 3);
    }

    public void updatePlaceholders() {
        // With at least one subject the list, help text and next button show; with none only the
        // placeholder text shows, so the next step cannot be reached from an empty list.
        if (((CreateNewTimetableActivity) getActivity()).subjects.size() > 0) {
            subjectsRecyclerView.setVisibility(View.VISIBLE);
            placeholderText.setVisibility(View.INVISIBLE);
            placeholderHelp.setVisibility(View.VISIBLE);
            nextFab.setVisibility(View.VISIBLE);
        } else {
            subjectsRecyclerView.setVisibility(View.INVISIBLE);
            placeholderText.setVisibility(View.VISIBLE);
            placeholderHelp.setVisibility(View.INVISIBLE);
            nextFab.setVisibility(View.INVISIBLE);
        }
    }

    public void showSubjectDialog(int clicked) {
        // The clicked index is passed as text, while the add button passes null in its place.
        SubjectDialog dialog = new SubjectDialog(self, getContext(), String.valueOf(clicked));
        dialog.show();
    }

    /**
     * Appends with no duplicate check here; saving and updating placeholders makes the next button
     * appear after the first subject.
     */
    public void addSubject(Subject subject) {
        ((CreateNewTimetableActivity) getActivity()).subjects.add(subject);
        ((CreateNewTimetableActivity) getActivity()).saveSubjects();
        adapter.notifyDataSetChanged();
        updatePlaceholders();
    }

    /**
     * Like isUnique, but the entry at exceptIndex is ignored, so an edited subject may keep its
     * own name. Example with Math and Art and exceptIndex 0: "math" passes and "art" fails.
     */
    public boolean isUniqueExcept(Subject subject, int exceptIndex) {
        int counter = 0;
        for (Subject s : ((CreateNewTimetableActivity) getActivity()).subjects) {
            if (counter != exceptIndex) {
                if (s.name.toLowerCase().equals(subject.name.toLowerCase())) {
                    return false;
                }
            }
            counter++;
        }
        return true;
    }

    public Subject getSubject(int index) {
        return ((CreateNewTimetableActivity) getActivity()).subjects.get(index);
    }

    public List<Subject> getSubjects() {
        return ((CreateNewTimetableActivity) getActivity()).subjects;
    }

    public void replaceSubject(Subject subject, int index) {
        CreateNewTimetableActivity act = (CreateNewTimetableActivity) getActivity();

        // Read before set, because set drops the entry whose name the lessons are matched against.
        String oldName = act.subjects.get(index).name;

        act.subjects.set(index, subject);
        act.saveSubjects();
        adapter.notifyDataSetChanged();

        // Point every lesson that used the old subject at the replacement
        if (act.days != null) {
            int daysOfWeek = 5;
            if (act.weekendEnabled) {
                daysOfWeek = 7;
            }
            // Walks only the first weekCount weeks. Days run from 1 to 5, or from 1 to 7 when
            // the weekend is enabled.
            for (int i = 0; i < act.weekCount; i++) {
                for (int d = 1; d <= daysOfWeek; d++) {
                    for (int l = 0; l < act.lessonsPerDay; l++) {
                        if (act.days[i].getLesson(d, l) != null) {
                            if (act.days[i].getLesson(d, l).subject != null) {
                                // Matching is by exact, case-sensitive name, so a lesson's subject
                                // is replaced even when it is a different object with the same
                                // name.
                                if (act.days[i].getLesson(d, l).subject.name.equals(oldName)) {
                                    act.days[i].getLesson(d, l).subject = subject;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isUnique(Subject subject) {
        for (Subject s : ((CreateNewTimetableActivity) getActivity()).subjects) {
            if (s.name.toLowerCase().equals(subject.name.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    public void removeSubject(Subject subject) {
        CreateNewTimetableActivity act = (CreateNewTimetableActivity) getActivity();
        // Removal from the list uses Subject equality, while the lessons below are cleared by
        // name.
        act.subjects.remove(subject);
        act.saveSubjects();
        adapter.notifyDataSetChanged();
        updatePlaceholders();

        // Clear the removed subject from every lesson that used it
        if (act.days != null) {
            int daysOfWeek = 5;
            if (act.weekendEnabled) {
                daysOfWeek = 7;
            }
            // Same bounds as in replaceSubject: the first weekCount weeks and days 1 to 5, or 1
            // to 7.
            for (int i = 0; i < act.weekCount; i++) {
                for (int d = 1; d <= daysOfWeek; d++) {
                    for (int l = 0; l < act.lessonsPerDay; l++) {
                        if (act.days[i].getLesson(d, l) != null) {
                            if (act.days[i].getLesson(d, l).subject != null) {
                                if (act.days[i].getLesson(d, l).subject.name.equals(subject.name)) {
                                    // The lesson keeps its slot but loses its subject, so
                                    // buildLessons in the teachers step leaves it out.
                                    act.days[i].getLesson(d, l).subject = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_subjects_creation, container, false);

        placeholderText = returnView.findViewById(R.id.creationSubjectsPlaceholderText);
        placeholderHelp = returnView.findViewById(R.id.creationSubjectsPlaceholderHelp);

        subjectsRecyclerView = returnView.findViewById(R.id.creationSubjectsRecyclerView);
        adapter = new SubjectsAdapter(getContext(), this);
        subjectsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        subjectsRecyclerView.setAdapter(adapter);

        nextFab = returnView.findViewById(R.id.creationSubjectNextFab);
        addSubjectFab = returnView.findViewById(R.id.creationAddSubjectFab);

        addSubjectFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes no index, unlike showSubjectDialog.
                Dialog dialog = new SubjectDialog(self, getContext(), null);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                dialog.show();
            }
        });

        nextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });

        // Sets the initial visibility from whatever subjects the activity already holds.
        updatePlaceholders();

        return returnView;
    }
}
