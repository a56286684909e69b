/*
 * Draws one day's lesson timeline for the activity's current week (weekStep). It has hourCount
 * rows plus a blank padding row at the top and at the bottom. Middle row i shows the times of
 * lesson i - 1 from the activity's startTimes and endTimes. It also shows that lesson on day
 * dayPage.position in one of three ways: a subject card, a break card for a lesson with no
 * subject, or no card at all. Each bound holder, card and label is recorded in arrays indexed by
 * adapter position. dayPage must already be attached to a CreateNewTimetableActivity when the
 * adapter is built.
 */
package com.elsatec.timetable.creation.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.creation.SetupTimesFragment;

public class SetupTimesAdapter extends RecyclerView.Adapter<SetupTimesAdapter.SetupTimeViewHolder> {

    SetupTimesFragment dayPage;
    Context context;
    int hourCount;
    CreateNewTimetableActivity activity;

    /**
     * Sized hourCount + 2 to match getItemCount. Each bind overwrites its entry, so an entry holds
     * the last holder bound at that position and stays null until that position is bound.
     */
    SetupTimeViewHolder[] timeHolders;
    CardView[] cards;
    TextView[] labels;

    public SetupTimesAdapter(Context context, SetupTimesFragment dayPage, int hourCount){
        this.context = context;
        this.dayPage = dayPage;
        // getActivity() is read once here; the cast fails unless the host is a
        // CreateNewTimetableActivity.
        this.activity = ((CreateNewTimetableActivity) dayPage.getActivity());
        this.hourCount = hourCount;

        timeHolders = new SetupTimeViewHolder[hourCount + 2];
        cards = new CardView[hourCount + 2];
        labels = new TextView[hourCount + 2];

    }

    public class SetupTimeViewHolder extends RecyclerView.ViewHolder {

        TextView timesView;
        TextView hourView;
        CardView backgroundCard;
        TextView subjectNameView;


        public SetupTimeViewHolder(View view) {
            super(view);

            hourView = view.findViewById(R.id.creationSetupTimeHour);
            timesView = view.findViewById(R.id.creationSetupTimeTimes);
            backgroundCard = view.findViewById(R.id.creationSetupTimeSubjectBackground);
            subjectNameView = view.findViewById(R.id.creationSetupTimeSubjectName);

        }
    }

    private String formatRange(int start, int end){
        // For example, 480 and 525 give "08:00 - 08:45".
        return String.format("%02d", getHours(start)) + ":" + String.format("%02d", getMinutes(start)) + " - " + String.format("%02d", getHours(end)) + ":" + String.format("%02d", getMinutes(end));
    }

    private int contrastTextColor(int color){
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return 1 - luminance < 0.5 ? Color.BLACK : Color.WHITE;
    }



    @Override
    public int getItemCount() {
        // The extra 2 are the blank padding rows at the start and end.
        return hourCount + 2;
    }

    private int getHours(int minutes){
        return minutes / 60;
    }

    private int getMinutes(int minutes){
        return minutes % 60;
    }

    @Override
    public void onBindViewHolder(final SetupTimeViewHolder holder, int i) {
        timeHolders[i] = holder;
        cards[i] = holder.backgroundCard;
        labels[i] = holder.subjectNameView;

        // The padding rows hide everything with INVISIBLE, which keeps their height. The else
        // branch must set VISIBLE again because a recycled holder may last have been a padding
        // row.
        if(i == 0 || i == hourCount + 1) {
            holder.hourView.setVisibility(View.INVISIBLE);
            holder.timesView.setVisibility(View.INVISIBLE);
            holder.backgroundCard.setVisibility(View.INVISIBLE);
            holder.subjectNameView.setVisibility(View.INVISIBLE);
        } else {
            holder.hourView.setVisibility(View.VISIBLE);
            holder.timesView.setVisibility(View.VISIBLE);
            holder.backgroundCard.setVisibility(View.VISIBLE);
            holder.subjectNameView.setVisibility(View.VISIBLE);

            // The label equals the adapter position, so lessons are numbered from 1.
            holder.hourView.setText(String.valueOf(i) + ".");
        }


        // First and last are invisible
        if(i > 0 && i < hourCount + 1) {
            // Row i shows lesson index i - 1, because row 0 is padding.
            holder.timesView.setText(formatRange(activity.startTimes[i - 1], activity.endTimes[i - 1]));

            // If current hour lesson is not empty
            if(activity.days[activity.weekStep - 1].getLesson(dayPage.position, i - 1) != null) {
                holder.backgroundCard.setVisibility(View.VISIBLE);
                holder.subjectNameView.setVisibility(View.VISIBLE);

                // If subject is empty then it's break
                if(activity.days[activity.weekStep - 1].getLesson(dayPage.position, i - 1).subject != null) {
                    holder.backgroundCard.setCardBackgroundColor(activity.days[activity.weekStep - 1].getLesson(dayPage.position, i - 1).subject.color);
                    holder.subjectNameView.setTextColor(contrastTextColor(activity.days[activity.weekStep - 1].getLesson(dayPage.position, i - 1).subject.color));
                    holder.subjectNameView.setText(activity.days[activity.weekStep - 1].getLesson(dayPage.position, i - 1).subject.name);
                } else {
                    // A lesson with no subject is drawn as a break: a fixed dark card with white
                    // text.
                    holder.backgroundCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorDarkMenuSelected));
                    holder.subjectNameView.setTextColor(Color.WHITE);
                    holder.subjectNameView.setText(dayPage.getString(R.string._break));
                }

            } else {
                // GONE removes the card's space completely when that hour has no lesson, unlike
                // INVISIBLE on the padding rows.
                holder.backgroundCard.setVisibility(View.GONE);
                holder.subjectNameView.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public SetupTimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.creation_setup_time_row, viewGroup, false);
        return new SetupTimeViewHolder(view);
    }
}
