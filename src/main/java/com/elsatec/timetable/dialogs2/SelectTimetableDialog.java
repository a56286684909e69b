/*
 * Presents four slots in one of two modes fixed at construction. In local mode it lists the first
 * four entries of the given SubjectCount list; tapping one stores that entry's count in selectedId
 * and dismisses, so the caller reads selectedId after the dialog closes. In cloud mode it
 * downloads 1.ttb to 4.ttb from the user's folder in Firebase Storage to label the slots. Tapping
 * a slot then uploads the locally stored timetable numbered currentSlot into that file, so the
 * caller must set currentSlot to 1-4 first.
 */
package com.elsatec.timetable.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.objects.SubjectCount;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.List;

//Dialog for selecting a timetable from the list, or a cloud slot to upload the current timetable to
public class SelectTimetableDialog extends Dialog {
    Context context;
    List<SubjectCount> timetables;
    boolean cloudMode;
    StorageReference storageRef;
    TextView titleText;
    LinearLayout loadingLayout, slot1Click, slot2Click, slot3Click, slot4Click, slot1Container, slot2Container, slot3Container, slot4Container;
    LinearLayout cancelButton;
    ProgressBar slot1Progress, slot2Progress, slot3Progress, slot4Progress;
    TextView slot1Name, slot2Name, slot3Name, slot4Name;
    /**
     * Stays 0 when the dialog is cancelled or a tapped row has no matching list entry.
     */
    public int selectedId = 0;
    public int currentSlot = 0;
    /**
     * Counts finished cloud downloads; onSlotLoaded reveals the slots when it reaches 4, and it is
     * never reset.
     */
    int loadedCount = 0;
    InterstitialAd interstitialAd;

    public SelectTimetableDialog(Context context, List<SubjectCount> timetables, boolean cloudMode, FirebaseAuth firebaseAuth) {
        super(context, R.style.DefaultDialog);
        this.context = context;
        this.timetables = timetables;
        this.cloudMode = cloudMode;
        // Needs a signed-in user, since getUid() is called on getCurrentUser() at once; every slot
        // file lives under timetables/<uid>.
        storageRef = FirebaseStorage.getInstance().getReference().child("timetables").child(firebaseAuth.getCurrentUser().getUid());
    }

    /**
     * Returns the name field of the timetable produced by jsonMapper.fromJson, or the empty-slot text
     * when that call throws JsonSyntaxException.
     */
    private String parseName(String json) {
        Gson jsonMapper = new Gson();
        try {
            Timetable timetable = jsonMapper.fromJson(json, Timetable.class);
            return timetable.name;
        } catch (JsonSyntaxException e) {
            return context.getString(R.string.empty_slot);
        }
    }

    /**
     * Each of the four downloads calls this exactly once, whether it succeeds or fails, so the
     * loading view is replaced only after all four have answered; one that never calls back leaves
     * the loading view up.
     */
    private void onSlotLoaded() {
        loadedCount++;
        if(loadedCount == 4) {
            loadingLayout.setVisibility(View.GONE);
            slot1Container.setVisibility(View.VISIBLE);
            slot2Container.setVisibility(View.VISIBLE);
            slot3Container.setVisibility(View.VISIBLE);
            slot4Container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * localSlot is the local slot whose stored string is sent and slot is the cloud file it goes
     * to, e.g. (2, 3) uploads the preference TIMETABLE2 as 3.ttb, replacing whatever that file
     * held.
     */
    private void uploadSlot(int localSlot, int slot) {
        if(slot == 1) slot1Progress.setVisibility(View.VISIBLE);
        else if(slot == 2) slot2Progress.setVisibility(View.VISIBLE);
        else if(slot == 3) slot3Progress.setVisibility(View.VISIBLE);
        else if(slot == 4) slot4Progress.setVisibility(View.VISIBLE);

        String timetableTag = "";
        // 0 is currentSlot's default, meaning the caller never chose a local timetable, so nothing
        // can be uploaded.
        if(localSlot == 0) {
            Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        } else if(localSlot == 1) timetableTag = "TIMETABLE1";
        else if(localSlot == 2) timetableTag = "TIMETABLE2";
        else if(localSlot == 3) timetableTag = "TIMETABLE3";
        else if(localSlot == 4) timetableTag = "TIMETABLE4";

        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        String timetableString = preferences.getString(timetableTag, null);
        // A local slot with nothing saved in it cannot be uploaded; the dialog closes with an
        // error toast.
        if(timetableString == null) {
            Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        // Android's default charset is UTF-8, which matches the decoding used when the slot names
        // are downloaded.
        byte[] data = timetableString.getBytes();
        String slotName = "";
        if(slot == 1) slotName = "1.ttb";
        else if(slot == 2) slotName = "2.ttb";
        else if(slot == 3) slotName = "3.ttb";
        else if(slot == 4) slotName = "4.ttb";
        // The dialog is dismissed on both outcomes, so the progress bar shown above is never
        // hidden again; the ad is shown only if it has finished loading by the time the upload
        // succeeds.
        storageRef.child(slotName)
                .putBytes(data)
                .addOnFailureListener(e -> {
                    Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    dismiss();
                })
                .addOnSuccessListener(taskSnapshot -> {
                    Toast.makeText(context, context.getString(R.string.successfully_saved), Toast.LENGTH_SHORT).show();
                    if(interstitialAd != null && interstitialAd.isLoaded()) interstitialAd.show();
                    dismiss();
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_timetable);

        titleText = findViewById(R.id.dialog_select_timetable_title);
        loadingLayout = findViewById(R.id.dialog_select_timetable_loading);
        slot1Click = findViewById(R.id.dialog_select_timetable_1_click);
        slot2Click = findViewById(R.id.dialog_select_timetable_2_click);
        slot3Click = findViewById(R.id.dialog_select_timetable_3_click);
        slot4Click = findViewById(R.id.dialog_select_timetable_4_click);
        slot1Container = findViewById(R.id.dialog_select_timetable_1_container);
        slot2Container = findViewById(R.id.dialog_select_timetable_2_container);
        slot3Container = findViewById(R.id.dialog_select_timetable_3_container);
        slot4Container = findViewById(R.id.dialog_select_timetable_4_container);
        slot1Progress = findViewById(R.id.dialog_select_timetable_1_progress);
        slot2Progress = findViewById(R.id.dialog_select_timetable_2_progress);
        slot3Progress = findViewById(R.id.dialog_select_timetable_3_progress);
        slot4Progress = findViewById(R.id.dialog_select_timetable_4_progress);
        slot1Name = findViewById(R.id.dialog_select_timetable_1);
        slot2Name = findViewById(R.id.dialog_select_timetable_2);
        slot3Name = findViewById(R.id.dialog_select_timetable_3);
        slot4Name = findViewById(R.id.dialog_select_timetable_4);
        cancelButton = findViewById(R.id.dialog_select_timetable_cancel);

        // The interstitial is requested as soon as the dialog opens in cloud mode, giving it the
        // upload time to load.
        if(cloudMode) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.fullscreenBackupID));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        // Each row checks the list size before reading, as a dismiss in onCreate is ignored while
        // the dialog is not yet showing.
        slot1Click.setOnClickListener(view -> {
            if(!cloudMode) {
                if(timetables.size() > 0) selectedId = timetables.get(0).count;
                dismiss();
            } else uploadSlot(currentSlot, 1);
        });
        slot2Click.setOnClickListener(view -> {
            if(!cloudMode) {
                if(timetables.size() > 1) selectedId = timetables.get(1).count;
                dismiss();
            } else uploadSlot(currentSlot, 2);
        });
        slot3Click.setOnClickListener(view -> {
            if(!cloudMode) {
                if(timetables.size() > 2) selectedId = timetables.get(2).count;
                dismiss();
            } else uploadSlot(currentSlot, 3);
        });
        slot4Click.setOnClickListener(view -> {
            if(!cloudMode) {
                if(timetables.size() > 3) selectedId = timetables.get(3).count;
                dismiss();
            } else uploadSlot(currentSlot, 4);
        });

        cancelButton.setOnClickListener(view -> dismiss());

        // Row 1 always shows the first entry; rows 2-4 are made visible only when the list is long
        // enough, e.g. a list of 3 shows rows 1-3 while row 4 keeps its layout visibility.
        if(!cloudMode) {
            if(timetables.size() < 1) {
                dismiss();
                return;
            }
            slot1Name.setText(timetables.get(0).name);
            if(timetables.size() > 1) {
                slot2Container.setVisibility(View.VISIBLE);
                slot2Name.setText(timetables.get(1).name);
            }
            if(timetables.size() > 2) {
                slot3Container.setVisibility(View.VISIBLE);
                slot3Name.setText(timetables.get(2).name);
            }
            if(timetables.size() > 3) {
                slot4Container.setVisibility(View.VISIBLE);
                slot4Name.setText(timetables.get(3).name);
            }
        } else {
            titleText.setText(context.getString(R.string.select_slot));
            // INVISIBLE rather than GONE hides the rows while they keep their space until all four
            // names have arrived.
            slot1Container.setVisibility(View.INVISIBLE);
            slot2Container.setVisibility(View.INVISIBLE);
            slot3Container.setVisibility(View.INVISIBLE);
            slot4Container.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);

            // Each request accepts at most 1024 * 128 = 131072 bytes; a missing file or any other
            // failure reaches the failure listener and the slot is labelled empty.
            storageRef.child("1.ttb").getBytes(1024 * 128)
                    .addOnSuccessListener(bytes -> {
                        String json = "";
                        try {
                            // Bytes are decoded as UTF-8 and parseName supplies the label; the
                            // callbacks for slots 2-4 below repeat this with only the file and
                            // label changed.
                            json = new String(bytes, "UTF-8");
                            String name = parseName(json);
                            slot1Name.setText(name);
                            onSlotLoaded();
                        } catch (UnsupportedEncodingException e) {
                            onSlotLoaded();
                            slot1Name.setText(context.getString(R.string.empty_slot));
                        }
                    }).addOnFailureListener(e -> {
                        slot1Name.setText(context.getString(R.string.empty_slot));
                        onSlotLoaded();
                    });

            storageRef.child("2.ttb").getBytes(1024 * 128)
                    .addOnSuccessListener(bytes -> {
                        String json = "";
                        try {
                            json = new String(bytes, "UTF-8");
                            String name = parseName(json);
                            slot2Name.setText(name);
                            onSlotLoaded();
                        } catch (UnsupportedEncodingException e) {
                            onSlotLoaded();
                            slot2Name.setText(context.getString(R.string.empty_slot));
                        }
                    }).addOnFailureListener(e -> {
                        slot2Name.setText(context.getString(R.string.empty_slot));
                        onSlotLoaded();
                    });

            storageRef.child("3.ttb").getBytes(1024 * 128)
                    .addOnSuccessListener(bytes -> {
                        String json = "";
                        try {
                            json = new String(bytes, "UTF-8");
                            String name = parseName(json);
                            slot3Name.setText(name);
                            onSlotLoaded();
                        } catch (UnsupportedEncodingException e) {
                            onSlotLoaded();
                            slot3Name.setText(context.getString(R.string.empty_slot));
                        }
                    }).addOnFailureListener(e -> {
                        slot3Name.setText(context.getString(R.string.empty_slot));
                        onSlotLoaded();
                    });

            storageRef.child("4.ttb").getBytes(1024 * 128)
                    .addOnSuccessListener(bytes -> {
                        String json = "";
                        try {
                            json = new String(bytes, "UTF-8");
                            String name = parseName(json);
                            slot4Name.setText(name);
                            onSlotLoaded();
                        } catch (UnsupportedEncodingException e) {
                            onSlotLoaded();
                            slot4Name.setText(context.getString(R.string.empty_slot));
                        }
                    }).addOnFailureListener(e -> {
                        slot4Name.setText(context.getString(R.string.empty_slot));
                        onSlotLoaded();
                    });
        }
    }
}
