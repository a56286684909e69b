/*
 * Shows a vertical list built by HomeworkTestAdapter inside the host MainActivity, which is
 * captured in onCreate and reused when the view is built, then closes the activity's start drawer
 * once the view exists.
 */
package com.elsatec.timetable.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.adapters.HomeworkTestAdapter;

/**
 * Lists the tests; the adapter's second argument 1 selects the mode the adapter uses for this
 * list.
 */
public class HomeworkFragment extends Fragment {

    RecyclerView recyclerView;
    MainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onCreateView hands it to the layout manager and adapter, and
        // onViewCreated calls into it; the cast requires the host to be MainActivity.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homework, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        HomeworkTestAdapter adapter = new HomeworkTestAdapter(activity, 1);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only after the view hierarchy is in place, so the drawer closes once this screen is
        // ready.
        activity.closeStartDrawer();
    }
}
