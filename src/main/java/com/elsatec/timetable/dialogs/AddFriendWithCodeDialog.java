/*
 * Asks for a friend code and accepts it only when it is exactly six characters long, then passes
 * it to the activity's addFriendByCode and closes. Any other length shows a format error on the
 * input layout, and the error is cleared as soon as the text changes.
 */
package com.elsatec.timetable.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.google.android.material.textfield.TextInputLayout;

public class AddFriendWithCodeDialog extends Dialog {

    private TextView cancelButton;
    /**
     * These public views are null until onCreate runs on the first show().
     */
    public TextView confirmButton;
    private MainActivity activity;

    public TextInputLayout errorLayout;
    public EditText codeInput;

    public AddFriendWithCodeDialog(MainActivity activity) {
        super(activity, R.style.DefaultDialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_friend_with_code);

        this.errorLayout = findViewById(R.id.dialog_add_friend_number_error);
        this.codeInput = findViewById(R.id.dialog_add_friend_number);
        this.cancelButton = findViewById(R.id.dialog_add_friend_cancel);
        this.confirmButton = findViewById(R.id.dialog_add_friend_confirm);

        this.codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error on any edit, so the message does not linger while the user
                // corrects the code.
                errorLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.cancelButton.setOnClickListener(v -> { dismiss(); });

        this.confirmButton.setOnClickListener(v -> {
            String code = this.codeInput.getText().toString();
            // Only the length is checked, so six characters of any kind pass; for example,
            // "12ab56" is forwarded.
            if (code.length() == 6) {
                this.activity.addFriendByCode(code);
                dismiss();
            } else {
                this.errorLayout.setError(this.activity.getString(R.string.incorrect_format));
            }
        });
    }
}
