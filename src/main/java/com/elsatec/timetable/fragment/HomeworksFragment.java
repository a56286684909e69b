/*
 * Screen listing homework in a RecyclerView; it closes the main activity's start drawer once its
 * view is created. The host activity must be a MainActivity.
 */
package com.elsatec.timetable.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.adapters.HomeworkTestAdapter;

/*
 * Lists the homework; the adapter's second argument 0 selects its homework mode.
 *
 * */

public class HomeworksFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * Captured in onCreate and used as the context for the layout manager and adapter, so it is
     * set before onCreateView runs.
     */
    MainActivity activity;

    public HomeworksFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_homework, container, false);
        recyclerView = v.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new HomeworkTestAdapter(activity, 0));

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.closeStartDrawer();
    }
}
