/*
 * Lets the user edit a timetable name and writes the renamed timetable back to the SETTINGS
 * preferences. save() renames the Timetable passed to the constructor and stores it under the key
 * of the slot held in CURRENT_TIMETABLE. saveToSlot() instead loads the slot it is given, renames
 * that copy and stores it back. Both read nameInput and report an empty name on nameLayout, so
 * they may only be called after onCreate has looked the views up. The save button gets no listener
 * here and is public so that outside code can call one of them.
 */
package com.elsatec.timetable.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;
import com.google.android.material.textfield.TextInputLayout;

import com.google.gson.Gson;

//Dialog for renaming timetable
public class RenameTimetableDialog extends Dialog {
    private Context context;
    private String initialName;
    private TextInputLayout nameLayout;
    public EditText nameInput;
    private TextView cancelButton;
    public TextView saveButton;
    /**
     * May be null; save() then returns false, and the field starts empty unless initialName is
     * given.
     */
    private Timetable timetable;

    public RenameTimetableDialog(Context context, Timetable timetable, String initialName) {
        super(context, R.style.DefaultDialog);
        this.context = context;
        this.timetable = timetable;
        this.initialName = initialName;
    }

    //Check name correctness and save timetable
    public boolean save() {
        // Only a zero-length name is rejected, so a name made of spaces passes; the error shown
        // here stays until the next edit clears it.
        if(nameInput.getText().toString().length() <= 0) {
            nameLayout.setError(context.getString(R.string.set_name_of_your_timetable));
            return false;
        }
        if(timetable == null) return false;
        timetable.name = nameInput.getText().toString();
        String key = "";
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int currentTimetable = preferences.getInt("CURRENT_TIMETABLE", 0);
        // E.g. a stored 3 selects "TIMETABLE3"; 0 (the default when nothing is stored) or any
        // other value outside 1-4 leaves the key empty, and the save is refused below.
        if(currentTimetable == 1) key = "TIMETABLE1";
        else if(currentTimetable == 2) key = "TIMETABLE2";
        else if(currentTimetable == 3) key = "TIMETABLE3";
        else if(currentTimetable == 4) key = "TIMETABLE4";
        if(key.length() <= 0) return false;
        Gson jsonMapper = new Gson();
        SharedPreferences.Editor editor = preferences.edit();
        // The whole timetable, not just its name, replaces the slot's stored string.
        editor.putString(key, jsonMapper.toJson(timetable));
        editor.apply();
        // Only success closes the dialog; every false return leaves it open.
        dismiss();
        return true;
    }

    //Rename the timetable stored in the given slot
    public boolean saveToSlot(int slot) {
        if(nameInput.getText().toString().length() <= 0) {
            nameLayout.setError(context.getString(R.string.set_name_of_your_timetable));
            return false;
        }
        String key = "";
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        Gson jsonMapper = new Gson();
        if(slot == 1) key = "TIMETABLE1";
        else if(slot == 2) key = "TIMETABLE2";
        else if(slot == 3) key = "TIMETABLE3";
        else if(slot == 4) key = "TIMETABLE4";
        if(key.length() <= 0) return false;
        // Renames the copy read from storage, so the constructor's timetable is left untouched; a
        // null result from jsonMapper.fromJson makes the method return false.
        Timetable oldTimetable = jsonMapper.fromJson(preferences.getString(key, null), Timetable.class);
        if(oldTimetable == null) return false;
        oldTimetable.name = nameInput.getText().toString();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, jsonMapper.toJson(oldTimetable));
        editor.apply();
        // Unlike save(), this does not dismiss the dialog.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rename);

        nameLayout = findViewById(R.id.dialog_rename_error);
        nameInput = findViewById(R.id.dialog_rename_name);
        cancelButton = findViewById(R.id.dialog_rename_cancel);
        saveButton = findViewById(R.id.dialog_rename_save);

        // The timetable name is filled in first and a non-null initialName then replaces it; the
        // cursor ends up after whatever text remains.
        if(timetable != null) {
            nameInput.setText(timetable.name);
            nameInput.setSelection(timetable.name.length());
        }
        if(initialName != null) nameInput.setText(initialName);
        nameInput.setSelection(nameInput.getText().length());

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                nameLayout.setError(null);
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });

        cancelButton.setOnClickListener(view -> dismiss());
    }
}
