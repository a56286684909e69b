package com.elsatec.timetable.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.SubjectCount;

import java.util.List;

/**
 * The drawer's timetable switcher: one row per stored timetable other than the current one. Each
 * item holds the timetable name and its slot (1 to 4) in count.
 */
public class TimetablesAdapter extends RecyclerView.Adapter<TimetablesAdapter.TimetableViewHolder> {

    MainActivity activity;
    List<SubjectCount> timetables;

    public TimetablesAdapter(MainActivity activity, List<SubjectCount> timetables) {
        this.activity = activity;
        this.timetables = timetables;
    }

    public class TimetableViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView slotView;

        private TimetableViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.drawerTimetableName);
            slotView = view.findViewById(R.id.drawerTimetableSlot);
        }
    }

    @NonNull
    @Override
    public TimetableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_timetable_item, parent, false);
        return new TimetableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TimetableViewHolder holder, int position) {
        SubjectCount timetable = timetables.get(position);
        holder.nameView.setText(timetable.name);
        holder.slotView.setText(String.valueOf(timetable.count));
        holder.itemView.setOnClickListener(v -> switchTo(timetable.count));
    }

    /**
     * Makes the slot current and shows it. A slot that does not load puts the previous one back,
     * so the screens keep a timetable they can read.
     */
    private void switchTo(int slot) {
        SharedPreferences prefs = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int previous = prefs.getInt("CURRENT_TIMETABLE", 0);
        prefs.edit().putInt("CURRENT_TIMETABLE", slot).apply();
        if (activity.loadCurrentTimetable()) {
            activity.refreshTimetableList();
            activity.restoreSelectedFragment();
        } else {
            prefs.edit().putInt("CURRENT_TIMETABLE", previous).apply();
            activity.loadCurrentTimetable();
        }
    }

    @Override
    public int getItemCount() {
        return timetables.size();
    }
}
