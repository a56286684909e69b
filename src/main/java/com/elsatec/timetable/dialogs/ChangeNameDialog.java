/*
 * Shows an editable name prefilled with the current one, with a cancel button that closes the
 * dialog. The save button and input are public and get no save handler here. showNameError puts a
 * minimum-length message on the input, and any later typing clears it.
 */
package com.elsatec.timetable.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.elsatec.timetable.R;
import com.google.android.material.textfield.TextInputLayout;

public class ChangeNameDialog extends Dialog {

    private String currentName;
    private Activity activity;
    private TextView cancelButton;
    private TextInputLayout errorLayout;

    /**
     * Null until onCreate runs on the first show(), like the private views that showNameError
     * uses.
     */
    public EditText nameInput;
    public TextView saveButton;

    public ChangeNameDialog(Activity activity, String currentName) {
        super(activity, R.style.DefaultDialog);
        this.currentName = currentName;
        this.activity = activity;
    }

    /**
     * Requires the dialog to have been shown, since errorLayout is bound in onCreate.
     */
    public void showNameError() {
        this.errorLayout.setError(this.activity.getString(R.string.your_nick_must_be_atleast_3_characters_long));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_name);

        this.nameInput = findViewById(R.id.dialog_change_name_name);
        this.errorLayout = findViewById(R.id.dialog_change_name_error);
        this.saveButton = findViewById(R.id.dialog_change_name_save);
        this.cancelButton = findViewById(R.id.dialog_change_name_cancel);

        this.nameInput.setText(currentName);
        // Puts the cursor after the last character, so typing appends to the prefilled name.
        this.nameInput.setSelection(this.nameInput.getText().length());

        this.cancelButton.setOnClickListener(v -> dismiss());

        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
