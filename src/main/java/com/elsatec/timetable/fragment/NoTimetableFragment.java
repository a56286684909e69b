/*
 * Shown when there is no timetable, with two buttons: one starts CreateNewTimetableActivity for a
 * result, the other loads a bundled example timetable. Each tap first plays a short
 * rotate-and-scale animation on the button's icon through a chain of delayed Handler posts, and
 * the action runs partway through that chain. The shared animating flag makes both buttons ignore
 * taps until a chain ends. The example path checks that the bundled string parses with Gson as a
 * Timetable, stores it in the SETTINGS preferences and has MainActivity load and show it.
 */
package com.elsatec.timetable.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class NoTimetableFragment extends Fragment {

    /**
     * Shared by both buttons: set when a chain starts and cleared only by that chain's last step,
     * so any tap on either button during the 1140 ms sequence is ignored.
     */
    boolean animating = false;

    /**
     * The framework re-creates fragments through this no-argument constructor.
     */
    public NoTimetableFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_timetable, container, false);

        FrameLayout createNew = view.findViewById(R.id.no_timetable_create_new);
        ImageView createNewIcon = view.findViewById(R.id.no_timetable_create_new_image);
        FrameLayout example = view.findViewById(R.id.no_timetable_try_example);
        ImageView exampleIcon = view.findViewById(R.id.no_timetable_try_example_image);
        // Taps only start the animations; the real action is fired from inside each animation
        // chain.
        createNew.setOnClickListener(v -> animateCreateNew(createNewIcon));
        example.setOnClickListener(v -> animateTryExample(exampleIcon));

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity()!=null) ((MainActivity) getActivity()).closeStartDrawer();
    }

    public void animateCreateNew(ImageView plus) {
        if (!animating) {
            animating = true;
            // Timeline from the tap: at 40 ms animate to -45° and 1.55×; at 140 ms set -45° and
            // 1.35×; at 240 ms animate to 360° and 1.25×; at 540 ms set rotation 0 and start the
            // create screen; at 1140 ms set rotation 0 again and accept taps.
            new Handler().postDelayed(() -> {
                plus.animate().rotation(-45).scaleX(1.55F).scaleY(1.55F);
                new Handler().postDelayed(() -> {
                    // Jumps straight to -45° at 1.35×, the starting point for the spin that
                    // follows 100 ms later.
                    plus.setRotation(-45);
                    plus.setScaleX(1.35F);
                    plus.setScaleY(1.35F);
                    new Handler().postDelayed(() -> {
                        plus.animate().rotation(360).scaleX(1.25F).scaleY(1.25F);
                        new Handler().postDelayed(() -> {
                            plus.setRotation(0);
                            // The result goes to MainActivity under request code 88, not to this
                            // fragment; if the fragment has left its activity, only the animation
                            // goes on.
                            if (getActivity()!=null) ((MainActivity) getActivity()).startActivityForResult(new Intent(getActivity(), CreateNewTimetableActivity.class), 88);
                            new Handler().postDelayed(() -> {
                                // A second reset 600 ms later, while the new screen opens;
                                // clearing animating here is the only place taps are re-enabled.
                                plus.setRotation(0);
                                animating = false;
                            }, 600);
                        }, 300);
                    }, 100);
                }, 100);
            }, 40);
        }
    }

    /**
     * Follows the same timeline as animateCreateNew, except that the example is loaded at 540 ms
     * in place of starting the create screen.
     */
    public void animateTryExample(ImageView plus) {
        if (!animating) {
            animating = true;
            new Handler().postDelayed(() -> {
                plus.animate().rotation(-45).scaleX(1.55F).scaleY(1.55F);
                new Handler().postDelayed(() -> {
                    plus.setRotation(-45);
                    plus.setScaleX(1.35F);
                    plus.setScaleY(1.35F);
                    new Handler().postDelayed(() -> {
                        plus.animate().rotation(360).scaleX(1.25F).scaleY(1.25F);
                        new Handler().postDelayed(() -> {
                            plus.setRotation(0);
                            openExampleTimetable();
                            new Handler().postDelayed(() -> {
                                plus.setRotation(0);
                                animating = false;
                            }, 600);
                        }, 300);
                    }, 100);
                }, 100);
            }, 40);
        }
    }

    /**
     * Overwrites slot TIMETABLE1 with the example and makes it current; an invalid example leaves
     * preferences untouched and shows the error toast. A fragment that has left its activity does
     * nothing.
     */
    private void openExampleTimetable() {
        if (getActivity()!=null) {
            if (isValidTimetable(getString(R.string.example_timetable))) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
                // The string stored here is the same one that just passed isValidTimetable.
                editor.putString("TIMETABLE1", getString(R.string.example_timetable));
                editor.putInt("CURRENT_TIMETABLE", 1);
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so the calls below see the new values through the same preferences.
                editor.apply();

                ((MainActivity) getActivity()).loadCurrentTimetable();
                ((MainActivity) getActivity()).showDefaultFragment();
                ((MainActivity) getActivity()).showExampleTutorial();
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Valid means only that Gson parses the string into a Timetable without a JsonSyntaxException;
     * the values of its fields are not checked.
     */
    private boolean isValidTimetable(String timetable) {
        Gson mapper = new Gson();
        try {
            mapper.fromJson(timetable, Timetable.class);
            return true;
        } catch (JsonSyntaxException e) {
            // Logs both the message and the full exception text under the tag before reporting
            // failure.
            Log.e("TAG", e.getMessage());
            Log.e("TAG", e.toString());
            return false;
        }
    }

}
