/*
 * Edits one color through a wheel picker linked to a saturation bar and a six-digit hex field,
 * keeping both in step with the color field. Moving the wheel rewrites the hex text, and typed hex
 * text moves the wheel; the focus checks and a short listener swap keep each update from echoing
 * back into the other.
 */
package com.elsatec.timetable.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elsatec.timetable.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

public class SimpleColorPickerDialog extends Dialog {

    ColorPicker colorPicker;
    SaturationBar saturationBar;
    EditText hexInput;
    TextView cancelButton;
    public TextView saveButton;

    Context context;
    ColorPicker.OnColorChangedListener colorListener;

    /**
     * A color of 0 counts as unset and is replaced by the value from colorSubmit, so the picker
     * does not open on transparent black.
     */
    public SimpleColorPickerDialog(Context context, int currentColor) {
        super(context, R.style.DefaultDialog);
        this.context = context;
        this.color = currentColor;

        if(currentColor == 0) {
            this.color = ContextCompat.getColor(context, R.color.colorSubmit);
        }
    }

    int color;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_simple_color_picker);


        colorPicker = findViewById(R.id.dialog_simple_color_picker_picker);
        saturationBar = findViewById(R.id.dialog_simple_color_picker_saturation_bar);
        hexInput = findViewById(R.id.dialog_simple_color_picker_hex);
        cancelButton = findViewById(R.id.dialog_simple_color_picker_cancel);
        saveButton = findViewById(R.id.dialog_simple_color_picker_save);


        colorPicker.addSaturationBar(saturationBar);
        colorPicker.setColor(color);
        colorPicker.setShowOldCenterColor(false);
        // The mask drops the alpha byte so the field always shows RRGGBB: 0xFF3366CC shows as
        // "3366CC".
        hexInput.setText(String.format("%06X", 0xFFFFFF & color));

        colorListener = new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int colorChanged) {
                color = colorChanged ;
                // Focus leaves the hex field before its text is rewritten, so the watcher below
                // sees no focus and does not send the value back to the wheel.
                hexInput.clearFocus();
                colorPicker.requestFocus();
                hexInput.setText(String.format("%06X", 0xFFFFFF & color));
                hexInput.setSelection(hexInput.getText().length());
            }
        };


        colorPicker.setOnColorChangedListener(colorListener);


        hexInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only text typed into the focused field counts, and only at exactly six
                    // characters; Color.parseColor reads "#3366CC" as the opaque 0xFF3366CC.
                    if(hexInput.hasFocus()) {
                        if(hexInput.getText().toString().length() == 6) {
                            try {
                                if(color != Color.parseColor("#"+s.toString())) {
                                    color = Color.parseColor("#"+s.toString());
                                    // A no-op listener is set while the wheel's color changes, so
                                    // the wheel does not rewrite the text still being typed; the
                                    // real listener is then put back.
                                    colorPicker.setOnColorChangedListener(ignoredColor -> {});
                                    colorPicker.setColor(Color.parseColor("#"+s.toString()));
                                    colorPicker.setOnColorChangedListener(colorListener);
                                }
                            } catch (Exception e) {
                                // Non-hex input such as "3366CG" makes parseColor throw; the user
                                // gets a toast and the color stays as it was.
                                Toast.makeText(context,context.getString(R.string.invalid_color),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelButton.setOnClickListener(v -> {
            dismiss();
        });

    }



}
