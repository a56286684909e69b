/*
 * Draws a random six-digit code and checks that no entry uses it under the addfriend node of the
 * Firebase Realtime Database. Once a free code is found, it shows the code and calls the
 * activity's sendFriendRequest with it. A loading container stays visible until then. A database
 * error shows a toast and closes the dialog.
 */
package com.elsatec.timetable.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.Random;

public class AddFriendWithNewCodeDialog extends Dialog {

    public TextView codeText;
    public TextView statusText;

    MainActivity activity;
    LinearLayout loadingContainer;
    LinearLayout mainContainer;
    private LinearLayout cancelButton;
    Random random;
    String code;

    DatabaseReference codeReference;

    public AddFriendWithNewCodeDialog(MainActivity activity) {
        super(activity, R.style.DefaultDialog);
        this.activity = activity;
    }

    // Draws random six-digit codes until one is not yet taken in the database
    private void checkCodeAvailability() {
        // nextInt(900000) returns 0 to 899999, so adding 100000 gives 100000 to 999999 and the
        // string always has six digits.
        code = String.valueOf(random.nextInt(900000) + 100000);
        // The reference is replaced on each attempt, so it points at the code most recently drawn.
        codeReference = FirebaseDatabase.getInstance().getReference().child("addfriend").child(code);
        codeReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A dialog cancelled while the code was checked draws no code and sends no request.
                if (!isShowing()) return;
                // A taken code starts a new attempt with a new random code, and the number of
                // attempts has no limit.
                if (snapshot.exists()) {
                    checkCodeAvailability();
                } else {
                    showCode();
                }
                codeReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(activity, activity.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    /**
     * Swaps the loading view for the main one and then sends the request with the shown code.
     */
    private void showCode() {
        this.codeText.setText(code);
        this.loadingContainer.setVisibility(View.GONE);
        this.mainContainer.setVisibility(View.VISIBLE);
        activity.sendFriendRequest(code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_friend_with_new_code);

        // Created before checkCodeAvailability, which needs it for the first draw.
        random = new SecureRandom();

        this.loadingContainer = findViewById(R.id.dialog_add_friend_with_new_code_loading_container);
        this.mainContainer = findViewById(R.id.dialog_add_friend_with_new_code_main_container);
        this.codeText = findViewById(R.id.dialog_add_friend_with_new_code_code);
        this.statusText = findViewById(R.id.dialog_add_friend_with_new_code_status);
        this.cancelButton = findViewById(R.id.dialog_add_friend_with_new_code_cancel);

        this.cancelButton.setOnClickListener(view -> {
            dismiss();
        });

        checkCodeAvailability();
    }
}
