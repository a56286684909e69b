/*
 * Full-screen dialog for creating or editing one timetable subject: a name, an optional short name
 * and a colour. onCreate binds the views and seeds the colour from a fixed default, a random pick
 * or the saved subject. It also wires the wheel, the saturation bar and the random toggle so that
 * selectedColor follows what the user picks. The submit button checks the name, then adds the
 * subject to the host or replaces the one at index editedId, and the dialog closes only when that
 * succeeds.
 */
package com.elsatec.timetable.creation2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.creation.SubjectsFragment;
import com.elsatec.timetable.objects.Subject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

import java.util.Random;

public class SubjectDialog extends Dialog {

    /**
     * Fragment that owns the subject list: it supplies the uniqueness checks, add, replace and
     * get, plus the activity used for the keyboard and the random flag.
     */
    SubjectsFragment host;
    /**
     * Null in create mode. Otherwise it holds the subject's index as decimal text, parsed with
     * Integer.parseInt or Integer.valueOf wherever it is used, so it must be a valid integer.
     */
    String editedId;

    /**
     * Colour stored on the subject at submit; every colour source writes here, mostly through
     * setSelectedColor.
     */
    int selectedColor;

    ImageView backButton;
    TextView titleView;
    public EditText nameField;
    TextInputLayout nameErrorLayout;
    EditText shortNameField;

    ColorPicker colorPicker;
    SaturationBar saturationBar;

    RelativeLayout randomColorLayout;
    CheckBox randomColorCheckBox;
    FloatingActionButton submitFab;

    /**
     * Local copy of the activity's randomColorEnabled flag, read once in onCreate and updated on
     * each toggle.
     */
    boolean randomColor;

    /**
     * No views exist yet at this point; they are found in onCreate.
     */
    public SubjectDialog(SubjectsFragment host, Context context, String editedId) {
        super(context, R.style.DefaultDialog);
        this.host = host;
        this.editedId = editedId;
    }

    /**
     * Clears focus from both text fields and hides the soft keyboard for each field's window.
     * Beyond clearing focus it does nothing when the host is detached or no input service is
     * returned.
     */
    private void hideKeyboard() {
        nameField.clearFocus();
        shortNameField.clearFocus();
        if (host.getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(shortNameField.getWindowToken(), 0);
            }
        }
    }

    /**
     * Picks a random colour with one channel at full intensity. red ranges 55..209, and green and
     * blue range 55..214. For example, red=100, green=180, blue=90 gives argb(255, 100, 255, 90).
     * When there is no single strict maximum, such as red == green as the top value, the else
     * branch raises blue.
     */
    private void applyRandomColor() {
        Random random = new Random();
        int red = random.nextInt(155) + 55;
        int green = random.nextInt(160) + 55;
        int blue = random.nextInt(160) + 55;
        int randomColor;
        // The strongest channel is raised to full intensity
        if (red > green && red > blue) {
            randomColor = Color.argb(255, 255, green, blue);
        } else if (green > red && green > blue) {
            randomColor = Color.argb(255, red, 255, blue);
        } else {
            randomColor = Color.argb(255, red, green, 255);
        }
        colorPicker.setColor(randomColor);
        setSelectedColor(randomColor);
    }

    /**
     * Only stores the value and does not move the wheel, so callers that need both also call
     * colorPicker.setColor.
     */
    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creation_subject_create_dialog);
        backButton = findViewById(R.id.creationSubjectDialogBack);
        backButton.setOnClickListener(v -> dismiss());
        titleView = findViewById(R.id.creationSubjectDialogTitle);

        nameField = findViewById(R.id.creationSubjectName);
        // In edit mode only the title changes here; the fields are filled near the end of
        // onCreate.
        if (editedId != null) titleView.setText(R.string.edit_subject);
        else {
            nameField.requestFocus();
            // Posted so focus and the keyboard request run from the UI queue after the dialog has
            // been shown, not during onCreate.
            nameField.post(() -> {
                nameField.requestFocusFromTouch();
                if (host.getActivity() != null) {
                    InputMethodManager lManager = (InputMethodManager) host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (lManager != null) {
                        lManager.showSoftInput(nameField, 0);
                    }
                }
            });
        }
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any edit to the name clears the last validation error.
                nameErrorLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        nameErrorLayout = findViewById(R.id.creationSubjectNameDialogError);
        shortNameField = findViewById(R.id.creationSubjectShortName);

        colorPicker = findViewById(R.id.creationSubjectColorPicker);
        saturationBar = findViewById(R.id.creationSubjectSaturation);
        // Links the bar to the wheel so saturation changes alter the wheel's colour, which the
        // listener below copies into selectedColor.
        colorPicker.addSaturationBar(saturationBar);
        saturationBar.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
            @Override
            public void onSaturationChanged(int saturation) {
                setSelectedColor(colorPicker.getColor());
            }
        });

        randomColorCheckBox = findViewById(R.id.creationSubjectDialogRandomColor);
        randomColorLayout = findViewById(R.id.creationSubjectDialogRandomColorClick);

        // Requires the host's activity to be a CreateNewTimetableActivity. Its randomColorEnabled
        // flag holds the random-colour choice, so the choice carries over to the next dialog
        // opened in that activity.
        randomColor = ((CreateNewTimetableActivity) host.getActivity()).randomColorEnabled; // default

        randomColorCheckBox.setChecked(randomColor);

        // Flips the shared flag first and then copies it back, so the activity and this dialog
        // stay in step. Turning random on picks a new colour at once; turning it off keeps
        // whatever colour is current.
        randomColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CreateNewTimetableActivity) host.getActivity()).randomColorEnabled = !randomColor;
                randomColor = ((CreateNewTimetableActivity) host.getActivity()).randomColorEnabled;
                if (randomColor) {
                    randomColorCheckBox.setChecked(true);
                    applyRandomColor();
                } else {
                    randomColorCheckBox.setChecked(false);
                }
            }
        });

        submitFab = findViewById(R.id.creationSubjectDialogSubmitFab);
        // Fixed starting colour, opaque with green full and blue at 75, used when random is off
        // and no subject is being edited.
        colorPicker.setColor(Color.argb(255, 0, 255, 75));
        colorPicker.setShowOldCenterColor(false);
        if (!randomColor) {
            selectedColor = colorPicker.getColor();
        } else {
            applyRandomColor();
        }

        // Fires when the user selects a colour on the wheel.
        colorPicker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                setSelectedColor(color);
            }
        });

        submitFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Subject subject = new Subject();
                // Rules, checked in order. The name must not be blank, or the "set subject name"
                // error is shown. It must not equal the break label, ignoring case, or
                // "unavailable" is shown. It must also pass the host's uniqueness check.
                if (nameField.getText().toString().trim().length() > 0) {
                    if (!nameField.getText().toString().trim().toLowerCase().equals(host.getString(R.string._break).toLowerCase())) {
                        subject.name = nameField.getText().toString().trim();

                        // The length check is on the untrimmed text, so a short name of only
                        // spaces is stored as an empty string; an empty field leaves shortName
                        // unset.
                        if (shortNameField.getText().toString().length() > 0) {
                            subject.shortName = shortNameField.getText().toString().trim();
                        }

                        subject.color = selectedColor;

                        // Each branch returns after dismissing, so a failed uniqueness check falls
                        // through to the duplicate-name error below.
                        if (editedId == null) {
                            // Create new
                            if (host.isUnique(subject)) {
                                host.addSubject(subject);
                                dismiss();
                                return;
                            }
                        } else {
                            // Leaving out the edited index lets a subject keep its own name: with
                            // editedId "2", a name that only subject 2 already has still passes.
                            if (host.isUniqueExcept(subject, Integer.parseInt(editedId))) {
                                host.replaceSubject(subject, Integer.parseInt(editedId));
                                dismiss();
                                return;
                            }
                        }
                        nameErrorLayout.setError(getContext().getString(R.string.subject_with_this_name_already_exists));
                    } else {
                        nameErrorLayout.setError(getContext().getString(R.string.unavailable));
                    }
                } else {
                    nameErrorLayout.setError(getContext().getString(R.string.set_subject_name));
                }
            }
        });

        // The colour is read back after the saturation is set, so selectedColor matches the wheel
        // at this point rather than the value chosen above.
        saturationBar.setSaturation(0.65f);
        setSelectedColor(colorPicker.getColor());
        // Runs after every default, including a random colour, so the saved name, short name and
        // colour win over them.
        if (editedId != null) {
            Subject editedSubject = host.getSubject(Integer.valueOf(editedId));
            nameField.setText(editedSubject.name);
            // Puts the cursor after the loaded name.
            nameField.setSelection(nameField.getText().length());
            shortNameField.setText(editedSubject.shortName);

            selectedColor = editedSubject.color;
            colorPicker.setColor(selectedColor);
        }

        colorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false lets the touch still reach the wheel or bar after the keyboard
                // is hidden.
                return false;
            }
        });
        saturationBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
    }

}
