/*
 * Shows a color wheel preset to the stored NOTIFICATIONS_COLOR and keeps the picked color in the
 * public selectedColor field. The cancel, none and save buttons are looked up in onCreate but get
 * no listeners here. They stay null until the dialog is shown, so outside code must attach their
 * actions after that.
 */
package com.elsatec.timetable.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.elsatec.timetable.R;
import com.larswerkman.holocolorpicker.ColorPicker;

//Dialog with color picker
public class ColorPickerDialog extends Dialog {
    private Context context;
    public TextView cancelButton, noneButton, saveButton;
    public int selectedColor;

    public ColorPickerDialog(Context context) {
        super(context, R.style.DefaultDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_color);

        ColorPicker colorPicker = findViewById(R.id.dialog_select_color_picker);
        cancelButton = findViewById(R.id.dialog_select_color_cancel);
        noneButton = findViewById(R.id.dialog_select_color_none);
        saveButton = findViewById(R.id.dialog_select_color_save);

        // Uses the stored color, or 0xFF00FFFF when none is stored; a stored value of 0 is
        // replaced by 0xFFFF0000.
        colorPicker
                .setColor(context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                        .getInt("NOTIFICATIONS_COLOR",0xFF00FFFF) != 0 ? context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                        .getInt("NOTIFICATIONS_COLOR",0xFF00FFFF) : 0xFFFF0000);
        colorPicker.setShowOldCenterColor(false);
        // Seeded from the picker so selectedColor holds a value even if the user never touches the
        // wheel.
        selectedColor = colorPicker.getColor();

        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                selectedColor = color;
            }
        });


    }
}
