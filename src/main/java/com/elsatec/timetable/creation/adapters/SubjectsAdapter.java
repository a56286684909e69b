/*
 * Shows the subjects from SubjectsFragment as colored cards, each with a remove button. The
 * fragment does the actual work: removeSubject on the button, and showSubjectDialog with the row
 * index when the card is tapped. The list is held by reference, so changes made by the fragment
 * show once the adapter is notified.
 */
package com.elsatec.timetable.creation.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Subject;
import com.elsatec.timetable.creation.SubjectsFragment;

import java.util.List;

public class SubjectsAdapter extends RecyclerView.Adapter<SubjectsAdapter.SubjectViewHolder> {

    Context context;
    List<Subject> subjects;
    SubjectsFragment model;

    public SubjectsAdapter(Context context, SubjectsFragment model){
        this.context = context;
        this.model = model;
        // Not copied; removals and edits made through the fragment change this same list.
        this.subjects = model.getSubjects();
    }

    public class SubjectViewHolder extends RecyclerView.ViewHolder{
        CardView card;
        TextView nameView;
        LinearLayout removeButton;
        ImageView removeImage;

        private SubjectViewHolder(View view){
            super(view);

            card = view.findViewById(R.id.creationRowSubjectsCardView);
            nameView = view.findViewById(R.id.creationRowSubjectName);
            removeButton = view.findViewById(R.id.creationRowSubjectRemove);
            removeImage = view.findViewById(R.id.creationRowSubjectRemoveImage);
        }
    }

    /*
    Returns text color that will contrast with background
     */
    private int contrastTextColor(int color){
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // Black text above 0.5 weighted luminance, white otherwise; for example, pure blue (0, 0,
        // 255) gives 0.114, so white.
        return 1 - luminance < 0.5 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {

        // Если есть короткое имя
        Subject subject = subjects.get(position);
        String name = subjects.get(position).name;
        // Only the short name is upper-cased; for example, "Physics" with "ph" becomes "Physics
        // (PH)", and a null or empty short name leaves just the name.
        String text = (subject.shortName != null && subject.shortName.length() > 0) ? name + " (" + subject.shortName.toUpperCase() + ")" : name;
        holder.nameView.setText(text);

        holder.nameView.setTextColor(contrastTextColor(subjects.get(position).color));
        holder.card.setCardBackgroundColor(subjects.get(position).color);
        // The remove icon is tinted with the same contrast color as the text, so it stays visible
        // on any card color.
        holder.removeImage.setColorFilter(contrastTextColor(subjects.get(position).color));

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            // The index is captured at bind time, but the fragment receives the Subject object
            // itself rather than the index.
            int position = holder.getAdapterPosition();

            @Override
            public void onClick(View v) {
                model.removeSubject(subjects.get(position));
            }
        });

        holder.card.setOnClickListener(new View.OnClickListener() {
            int position = holder.getAdapterPosition();

            @Override
            public void onClick(View v) {
                // The dialog receives the index captured when the row was bound.
                model.showSubjectDialog(position);
            }
        });
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.creation_subjects_row, viewGroup, false);
        return new SubjectViewHolder(view);
    }
}
