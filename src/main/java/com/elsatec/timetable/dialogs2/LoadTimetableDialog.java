/*
 * Lists up to four timetables saved in Firebase Storage for the signed-in user and copies the
 * chosen one into the first free local slot. onCreate starts four downloads, "1.ttb" to "4.ttb",
 * under timetables/<uid>. Each download that finishes caches its raw text in slotData and shows
 * the timetable's name, and onSlotLoaded swaps the loading view for the list once all four have
 * reported. A click on a row runs loadSlot, which writes that row's cached text into the first
 * empty TIMETABLE key, may show an interstitial ad and closes the dialog.
 */
package com.elsatec.timetable.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class LoadTimetableDialog extends Dialog {


    LinearLayout loadingView;
    LinearLayout containerView;

    LinearLayout slot1Click;
    LinearLayout slot2Click;
    LinearLayout slot3Click;
    LinearLayout slot4Click;

    TextView slot1Name;
    TextView slot2Name;
    TextView slot3Name;
    TextView slot4Name;

    LinearLayout cancelButton;


    Context context;
    StorageReference timetableStorage;
    SharedPreferences preferences;

    InterstitialAd interstitialAd;

    /**
     * getCurrentUser is used directly, so a user must be signed in before the dialog is built; the
     * reference points at that user's folder.
     */
    public LoadTimetableDialog(Context context, FirebaseAuth mAuth) {
        super(context, R.style.DefaultDialog);
        this.context = context;

        preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        timetableStorage = FirebaseStorage.getInstance().getReference().child("timetables").child(mAuth.getCurrentUser().getUid());
    }

    /**
     * Counts finished downloads, successes and failures alike; every download path calls
     * onSlotLoaded once.
     */
    int loadedCount = 0;

    /**
     * Raw downloaded text, indexed by slot number minus one; an entry stays null when its download
     * failed or its text does not parse.
     */
    String[] slotData = new String[4];

    /**
     * The text is cached before parsing; a slot whose content does not parse drops it again, so
     * choosing that slot shows the error toast and writes nothing.
     */
    private String storeSlot(String json, int slot) {
        slotData[slot-1] = json;

        Gson jsonMapper = new Gson();
        try {
            return jsonMapper.fromJson(json,Timetable.class).name;
        } catch (JsonSyntaxException e) { // Unparsable data is shown as an empty slot
            slotData[slot-1] = null;
            return context.getString(R.string.empty_slot);
        }
    }

    /**
     * The list appears only on the fourth call; until every download has reported, the loading
     * view stays.
     */
    private void onSlotLoaded() {
        loadedCount++;

        if(loadedCount == 4) {

            loadingView.setVisibility(View.GONE);
            containerView.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Local keys are tried in order, so with TIMETABLE1 and TIMETABLE3 filled the copy goes to
     * TIMETABLE2; position only picks which cached text is copied.
     */
    private void loadSlot(int position) {

        String slot1 = preferences.getString("TIMETABLE1",null);
        String slot2 = preferences.getString("TIMETABLE2",null);
        String slot3 = preferences.getString("TIMETABLE3",null);
        String slot4 = preferences.getString("TIMETABLE4",null);
        boolean firstSlot = false;
        String targetSlot = null;

        if(slot1 == null) {
            targetSlot = "TIMETABLE1";
            firstSlot = true;
        } else if(slot2 == null) {
            targetSlot = "TIMETABLE2";
        } else if(slot3 == null) {
            targetSlot = "TIMETABLE3";
        } else if(slot4 == null) {
            targetSlot = "TIMETABLE4";
        }


        // All four local slots are full, so nothing is written.
        if(targetSlot == null) {
            dismiss();
            Toast.makeText(context,context.getString(R.string.error_occurred),Toast.LENGTH_SHORT).show();
        } else {
            if(slotData[position - 1] != null) { // If slot data is null, don't try to save it.


                preferences.edit().putString(targetSlot, slotData[position-1]).apply();
                Toast.makeText(context,context.getString(R.string.timetable_loaded_successfully),Toast.LENGTH_SHORT).show();

                    // When no timetable was active and the copy went into TIMETABLE1, that slot
                    // becomes the current one; a copy into any other slot leaves CURRENT_TIMETABLE
                    // at 0.
                    if(preferences.getInt("CURRENT_TIMETABLE",0) == 0) {
                        if(firstSlot) {
                            preferences.edit().putInt("CURRENT_TIMETABLE", 1).apply();
                        }
                    }

                // The ad starts loading in onCreate and is shown only if it has finished loading
                // by the time a row is chosen.
                if(interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }

            } else {
                Toast.makeText(context,context.getString(R.string.error_occurred),Toast.LENGTH_SHORT).show();
            }
            // The dialog closes whether or not the copy was made.
            dismiss();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_load_timetable);

        loadingView = findViewById(R.id.dialog_load_timetable_loading);
        containerView = findViewById(R.id.dialog_load_timetable_container);

        slot1Click = findViewById(R.id.dialog_load_timetable_1_click);
        slot2Click = findViewById(R.id.dialog_load_timetable_2_click);
        slot3Click = findViewById(R.id.dialog_load_timetable_3_click);
        slot4Click = findViewById(R.id.dialog_load_timetable_4_click);

        slot1Name = findViewById(R.id.dialog_load_timetable_1);
        slot2Name = findViewById(R.id.dialog_load_timetable_2);
        slot3Name = findViewById(R.id.dialog_load_timetable_3);
        slot4Name = findViewById(R.id.dialog_load_timetable_4);

        cancelButton = findViewById(R.id.dialog_load_timetable_cancel);


        // AD

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.fullscreenBackupID));
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);






        cancelButton.setOnClickListener(v -> {
            dismiss();
        });

        // The rows sit inside the container that stays hidden until all four downloads report, so
        // no click can come before slotData is filled.
        slot1Click.setOnClickListener(v -> loadSlot(1));
        slot2Click.setOnClickListener(v -> loadSlot(2));
        slot3Click.setOnClickListener(v -> loadSlot(3));
        slot4Click.setOnClickListener(v -> loadSlot(4));



        StorageReference slot1File = timetableStorage.child("1.ttb");
                // At most 128 KiB (131072 bytes) is accepted; Firebase fails the task for a larger
                // file, which then goes to the failure branch.
                slot1File.getBytes(128*1024).addOnSuccessListener(bytes -> {
                    try {
                        String json = new String(bytes, "UTF-8");
                        slot1Name.setText(storeSlot(json,1));
                        onSlotLoaded();
                    } catch (UnsupportedEncodingException e) {
                        onSlotLoaded();
                        slot1Click.setClickable(false);
                        slot1Click.setFocusable(false);
                        slot1Click.setEnabled(false);
                        slot1Name.setText(context.getString(R.string.empty_slot));
                    };
                }).addOnFailureListener(e -> {
                    // A missing file or any other failure disables the row and labels it empty,
                    // and it still counts toward the four reports.
                    slot1Name.setText(context.getString(R.string.empty_slot));
                    slot1Click.setClickable(false);
                    slot1Click.setFocusable(false);
                    slot1Click.setEnabled(false);

                    onSlotLoaded();
                });

        // Slots 2 to 4 repeat the slot 1 handling, each with its own row and text view.
        StorageReference slot2File = timetableStorage.child("2.ttb");
                slot2File.getBytes(128*1024).addOnSuccessListener(bytes -> {
                    try {
                        String json = new String(bytes, "UTF-8");
                        slot2Name.setText(storeSlot(json,2));
                        onSlotLoaded();
                    } catch (UnsupportedEncodingException e) {onSlotLoaded(); slot2Name.setText(context.getString(R.string.empty_slot)); slot2Click.setClickable(false); slot2Click.setFocusable(false); slot2Click.setEnabled(false);};
                }).addOnFailureListener(e -> {slot2Name.setText(context.getString(R.string.empty_slot)); slot2Click.setClickable(false); slot2Click.setFocusable(false); slot2Click.setEnabled(false); onSlotLoaded();});

        StorageReference slot3File = timetableStorage.child("3.ttb");
                slot3File.getBytes(128*1024).addOnSuccessListener(bytes -> {
                    try {
                        String json = new String(bytes, "UTF-8");
                        slot3Name.setText(storeSlot(json,3));
                        onSlotLoaded();
                    } catch (UnsupportedEncodingException e) {onSlotLoaded(); slot3Name.setText(context.getString(R.string.empty_slot)); slot3Click.setClickable(false); slot3Click.setFocusable(false); slot3Click.setEnabled(false);};
                }).addOnFailureListener(e -> {slot3Name.setText(context.getString(R.string.empty_slot)); slot3Click.setClickable(false); slot3Click.setFocusable(false); slot3Click.setEnabled(false); onSlotLoaded();});

        StorageReference slot4File = timetableStorage.child("4.ttb");
                slot4File.getBytes(128*1024).addOnSuccessListener(bytes -> {
                    try {
                        String json = new String(bytes, "UTF-8");
                        slot4Name.setText(storeSlot(json,4));
                        onSlotLoaded();
                    } catch (UnsupportedEncodingException e) {onSlotLoaded(); slot4Click.setClickable(false); slot4Click.setFocusable(false); slot4Click.setEnabled(false); slot4Name.setText(context.getString(R.string.empty_slot));};
                }).addOnFailureListener(e -> {slot4Click.setClickable(false); slot4Click.setFocusable(false); slot4Click.setEnabled(false); slot4Name.setText(context.getString(R.string.empty_slot)); onSlotLoaded();});


    }
}
