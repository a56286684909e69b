/*
 * Shows a title and message passed to the constructor, with public yes and no buttons that get no
 * click handlers here.
 */
package com.elsatec.timetable.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.elsatec.timetable.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class YesNoDialog extends Dialog {

    /**
     * Kept until onCreate, since the views do not exist when the constructor runs.
     */
    private String title;
    private String message;

    public FloatingActionButton yesButton;
    public FloatingActionButton noButton;

    public YesNoDialog(Context context, String title, String message) {
        super(context, R.style.DefaultDialog);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_yes_no_question);

        this.yesButton = findViewById(R.id.dialog_question_yes);
        this.noButton = findViewById(R.id.dialog_question_no);
        TextView title = findViewById(R.id.dialog_question_title);
        TextView message = findViewById(R.id.dialog_question_text);

        // The texts are applied in onCreate on the first show(), and the button fields are null
        // before that.
        title.setText(this.title);
        message.setText(this.message);
    }
}
