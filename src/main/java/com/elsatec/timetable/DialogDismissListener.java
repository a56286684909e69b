package com.elsatec.timetable;

import android.os.Handler;
import android.view.View;

import com.elsatec.timetable.dialogs.DontShowAgainDialog;

/**
 * Closes the dialog, then shortly after calls openTimetableMenu, which opens the start drawer and
 * then the timetable menu.
 */
class DialogDismissListener implements View.OnClickListener {

    final MainActivity activity;
    final DontShowAgainDialog dialog;

    DialogDismissListener(MainActivity activity, DontShowAgainDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The short delay gives the dialog time to leave the screen before the drawer starts to
        // open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.openTimetableMenu();
            }
        }, 35);
    }

}
