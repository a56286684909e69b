package com.elsatec.timetable;

import android.os.Handler;
import android.view.View;

import com.elsatec.timetable.dialogs.DontShowAgainDialog;

/**
 * Closes the dialog, then closes the drawer shortly after.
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
        // close.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.closeStartDrawer();
            }
        }, 35);
    }

}
