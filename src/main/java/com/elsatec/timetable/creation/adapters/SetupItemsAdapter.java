/*
 * Shows the activity's subject list as colored cards; tapping one adds that subject to the lesson
 * in the fragment's currentTab. A touch listener darkens the card while it is pressed and restores
 * the color on release, or after a delay as a fallback. The touch listener never consumes events,
 * so the click listener still runs after it. The activity must be a CreateNewTimetableActivity,
 * whose subjects list is shared by reference.
 */
package com.elsatec.timetable.creation.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Subject;
import com.elsatec.timetable.creation.CreationSetupFragment;

import java.util.List;

public class SetupItemsAdapter extends RecyclerView.Adapter<SetupItemsAdapter.SetupItemViewHolder> {

    AppCompatActivity activity;
    Context context;
    CreationSetupFragment callback;
    List<Subject> subjects;

    public SetupItemsAdapter(AppCompatActivity activity, CreationSetupFragment parent, Context context){
        this.activity = activity;
        this.context = context;
        this.callback = parent;
        // The list is not copied, so changes the activity makes appear here once the adapter is
        // notified.
        this.subjects = ((CreateNewTimetableActivity) activity).subjects;
    }

    public class SetupItemViewHolder extends RecyclerView.ViewHolder{

        CardView card; TextView nameView;

        public SetupItemViewHolder(View view) {
            super(view);

            card = view.findViewById(R.id.creationSetupBackground);
            nameView = view.findViewById(R.id.creationSetupItemName);
        }
    }

    /*
    Darkens the card color slightly while it is pressed
     */
    private void tintCard(int position, CardView card){
        // Each channel is lowered by 26 and clamped at 0, and alpha is forced to 255. For example,
        // (100, 20, 200) becomes (74, 0, 174).
        int old = subjects.get(position).color;

        card.setCardBackgroundColor(Color.argb(
                255,
                (Color.red(old) - 26 >= 0 ? Color.red(old) - 26 : 0),
                (Color.green(old) - 26 >= 0 ? Color.green(old) - 26 : 0),
                (Color.blue(old) - 26 >= 0 ? Color.blue(old) - 26 : 0)
        ));
    }

    private void restoreColorAfterDelay(final CardView card, final int color){
        // Restores the color after 500 ms in case no ACTION_UP arrives, e.g. when the touch is
        // cancelled or moves off the card; a card still held down keeps its tint.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!card.isPressed())
                    card.setCardBackgroundColor(color);
            }
        }, 500);
    }

    private void resetCardColor(int position, CardView card){
        card.setCardBackgroundColor(subjects.get(position).color);
    }

    /*
    Returns text color that will contrast with background
     */
    private int contrastTextColor(int color){
        // Same rule as on other cards: black text above 0.5 luminance, white otherwise. Mid grey
        // (128, 128, 128) gives about 0.502, so the text is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return 1 - luminance < 0.5 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    @Override
    public void onBindViewHolder(SetupItemViewHolder holder, int i) {

        // Если есть короткое имя
        Subject subject = subjects.get(i);
        // The suffix is added only for a non-empty short name, and the whole suffix is
        // upper-cased. For example, "Math" with short name "ma" is shown as "Math (MA)".
        String suffix = (subject.shortName != null && subject.shortName.length() > 0) ? " (" + subject.shortName + ")" : "";
        holder.nameView.setText(subjects.get(i).name + suffix.toUpperCase());

        holder.nameView.setTextColor(contrastTextColor(subjects.get(i).color));
        holder.card.setCardBackgroundColor(subjects.get(i).color);


        holder.card.setOnTouchListener(new View.OnTouchListener() {
            // Captured when the row is bound; this index is used for the colors, not the holder's
            // position at touch time.
            int position = holder.getAdapterPosition();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Release restores the subject's own color right away.
                        resetCardColor(position, holder.card);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        tintCard(position, holder.card);
                        // Passes the untinted color, so the delayed restore undoes the tint if no
                        // ACTION_UP arrives.
                        restoreColorAfterDelay(holder.card, subjects.get(position).color);
                        break;
                }
                // Returning false leaves the event unconsumed, so the card's click listener still
                // fires.
                return false;
            }
        });

        holder.card.setOnClickListener(new View.OnClickListener() {
            // Also captured at bind time; it picks the subject that gets added.
            int position = holder.getAdapterPosition();

            @Override
            public void onClick(View v) {
                try{
                    // Failures to look up or pass the subject that throw
                    // IndexOutOfBoundsException are shown as a generic error toast instead of
                    // crashing.
                    callback.currentTab.addLesson(subjects.get(position));
                } catch (IndexOutOfBoundsException e){
                    Toast.makeText(activity, activity.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public SetupItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the parent only for layout parameters and not attached (false);
        // RecyclerView attaches the row itself.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.creation_setup_row, viewGroup, false);
        return new SetupItemViewHolder(view);
    }
}
