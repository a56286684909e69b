/*
 * Offers vibration or silence as the silent mode and stores the choice as the integer
 * SILENT_MODE_TYPE in the SETTINGS preferences. The two option views are public and get no
 * listeners here; they are left for outside code to wire, with saveSilentMode available to store
 * the chosen value.
 */
package com.elsatec.timetable.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.elsatec.timetable.R;

//Dialog with silent mode
public class SilentModeDialog extends Dialog {
    Context context;
    SharedPreferences preferences;
    public LinearLayout vibrationsOption, silenceOption;
    LinearLayout cancelButton;

    public SilentModeDialog(Context context) {
        super(context, R.style.DefaultDialog);
        this.context = context;
    }

    /**
     * preferences is assigned only in onCreate, so this works only after the dialog has been
     * shown; it always dismisses afterwards.
     */
    public void saveSilentMode(int type) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SILENT_MODE_TYPE", type);
        editor.apply();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_silent_mode);
        preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        vibrationsOption = findViewById(R.id.dialog_silent_mode_vibrations);
        silenceOption = findViewById(R.id.dialog_silent_mode_silence);
        cancelButton = findViewById(R.id.dialog_silent_mode_cancel);

        cancelButton.setOnClickListener(view -> dismiss());
    }
}
