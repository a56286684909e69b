/*
 * Shows a two-choice dialog and exposes its two clickable rows as public fields for the caller to
 * wire up.
 */
package com.elsatec.timetable.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsatec.timetable.R;

public class TwoOptionsDialog extends Dialog {


    /**
     * Both stay null until onCreate runs when the dialog is first created or shown, so listeners
     * can only be attached after that.
     */
    public LinearLayout option1Click;
    public LinearLayout option2Click;

    public TwoOptionsDialog(Context context) {
        super(context, R.style.DefaultDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_two_options);

        option1Click = findViewById(R.id.dialog_two_options_option1_click);
        TextView option1Text = findViewById(R.id.dialog_two_options_option1);
        option2Click = findViewById(R.id.dialog_two_options_option2_click);
        TextView option2Text = findViewById(R.id.dialog_two_options_option2);

    }
}
