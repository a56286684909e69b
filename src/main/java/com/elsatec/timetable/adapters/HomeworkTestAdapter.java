/*
 * Loads the current timetable once, when the adapter is built, and lists either its homework or
 * its tests depending on type. loadTimetable picks the SharedPreferences key from the stored slot
 * number and parses the JSON with Gson. getItemCount reports zero while nothing is loaded, so
 * onBindViewHolder never reads a null timetable. Each bound row shows the entry's color, name,
 * subject, formatted due date and a days-left label from EditHomeworkTestActivity.daysUntil, and a
 * tap opens that entry for editing.
 */
package com.elsatec.timetable.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.EditHomeworkTestActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Test;
import com.elsatec.timetable.objects.Timetable;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Lists the current timetable's homework (type 0) or tests (type 1) in their stored order, which
 * is by date. A tap opens EditHomeworkTestActivity on that entry with request code type, so the
 * host reloads the list when it returns RESULT_OK.
 */
public class HomeworkTestAdapter extends RecyclerView.Adapter<HomeworkTestAdapter.HomeworkTestHolder> {

    Activity activity;
    /**
     * 0 lists homework; any other value lists tests, in both getItemCount and onBindViewHolder.
     */
    int type;
    /**
     * Stays null when no slot is current or the slot has no stored string.
     */
    Timetable timetable;

    public HomeworkTestAdapter(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
        loadTimetable();
    }

    public class HomeworkTestHolder extends RecyclerView.ViewHolder {

        View colorView;
        TextView nameText;
        TextView subjectText;
        TextView dateText;
        TextView daysText;

        public HomeworkTestHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.homework_test_row_color);
            nameText = itemView.findViewById(R.id.homework_test_row_name);
            subjectText = itemView.findViewById(R.id.homework_test_row_subject);
            dateText = itemView.findViewById(R.id.homework_test_row_date);
            daysText = itemView.findViewById(R.id.homework_test_row_days);
        }
    }

    // Same slots as EditHomeworkTestActivity.loadTimetable: ids 1 to 4, anything else lists nothing
    private void loadTimetable() {
        SharedPreferences settings = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // A missing setting defaults to 0, which maps to no key.
        int id = settings.getInt("CURRENT_TIMETABLE", 0);
        String key = "";
        if (id == 1) key = "TIMETABLE1";
        else if (id == 2) key = "TIMETABLE2";
        else if (id == 3) key = "TIMETABLE3";
        else if (id == 4) key = "TIMETABLE4";

        if (key.length() > 0 && settings.getString(key, null) != null) {
            timetable = new Gson().fromJson(settings.getString(key, null), Timetable.class);
        }
    }

    // 0 gives today, 1 tomorrow, more the count of days; a past date gets no label
    private String getDayLabel(int days) {
        if (days < 0) return "";
        if (days == 0) return activity.getString(R.string.today);
        if (days == 1) return activity.getString(R.string.tomorrow);
        // For example, 5 gives "5 " followed by the plural of days for a quantity of 5.
        return days + " " + activity.getResources().getQuantityString(R.plurals.days, days);
    }

    @Override
    public HomeworkTestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.homework_test_row, parent, false);
        return new HomeworkTestHolder(view);
    }

    @Override
    public void onBindViewHolder(final HomeworkTestHolder holder, int position) {
        String name, subject;
        Calendar date;
        int color;
        if (type == 0) {
            // position stays below the list size that getItemCount reported.
            Homework homework = timetable.homework.get(position);
            name = homework.name;
            subject = homework.subject;
            date = homework.date;
            color = homework.color;
        } else {
            Test test = timetable.tests.get(position);
            name = test.name;
            subject = test.subject;
            date = test.date;
            color = test.color;
        }
        // Day, month and four-digit year separated by ". ", in the device locale. A new formatter
        // is built for each row.
        SimpleDateFormat sdfDay = new SimpleDateFormat("dd. MM. yyyy", Locale.getDefault());

        holder.colorView.setBackgroundColor(color);
        holder.nameText.setText(name);
        holder.subjectText.setText(subject);
        holder.dateText.setText(sdfDay.format(date.getTime()));
        holder.daysText.setText(getDayLabel(EditHomeworkTestActivity.daysUntil(date)));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EditHomeworkTestActivity.class);
                intent.putExtra("TYPE", type);
                // The position is read at tap time rather than taken from the bound position, so
                // it follows any change since binding.
                intent.putExtra("POSITION", holder.getAdapterPosition());
                // The request code is the list type, so the host can tell which list the edit
                // touched.
                activity.startActivityForResult(intent, type);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (timetable == null) return 0;
        // A timetable parsed without a homework or tests array leaves that list null, and it is
        // counted here as empty.
        if (type == 0) return timetable.homework == null ? 0 : timetable.homework.size();
        return timetable.tests == null ? 0 : timetable.tests.size();
    }
}
