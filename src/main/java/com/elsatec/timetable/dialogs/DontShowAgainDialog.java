package com.elsatec.timetable.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.elsatec.timetable.R;

/**
 * Bare dialog whose text and confirm button are filled in by the caller after show(), when onCreate
 * has bound them.
 */
public class DontShowAgainDialog extends Dialog {

    public TextView titleView;
    public TextView messageView;
    public TextView confirmButton;

    public DontShowAgainDialog(Context context) {
        super(context, R.style.DefaultDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dont_show_again);

        titleView = findViewById(R.id.dialog_dont_show_again_title);
        messageView = findViewById(R.id.dialog_dont_show_again_message);
        confirmButton = findViewById(R.id.dialog_dont_show_again_cancel);
    }
}
