/*
 * Help and feedback screen whose buttons lead to the main activity's end drawer or new-timetable
 * menu, an email chooser and the app's store page. A floating action menu opens and closes itself
 * every toggleDelay milliseconds. It does this through toggleTask, which reposts itself on
 * handler, starts when the view is created and is removed in onDestroyView. The host must be a
 * MainActivity, captured in onCreate and used by the buttons and by onViewCreated to close the
 * start drawer.
 */
package com.elsatec.timetable.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.github.clans.fab.FloatingActionMenu;

public class HelpFragment extends Fragment {

    MainActivity activity;

    /**
     * The action for the next run of toggleTask: true opens the menu, false closes it.
     */
    boolean menuOpen = true;
    Runnable toggleTask;
    /**
     * Bound to the looper of the thread that creates the fragment; toggleTask runs there.
     */
    Handler handler = new Handler();

    /**
     * Milliseconds between toggles, and also the delay before the first one.
     */
    int toggleDelay = 2000;

    FloatingActionMenu menu;

    LinearLayout newTimetableButton;
    LinearLayout googlePlayButton;
    LinearLayout downloadFriendButton;
    LinearLayout addFriendButton;
    LinearLayout emailButton;
    LinearLayout friendsButton;

    public HelpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_help_and_feedback, container, false);

        // Alternates between menu.open(true) and menu.close(true) on each run, starting with open because
        // menuOpen starts true. Each run posts itself again, so the alternation repeats every
        // toggleDelay until onDestroyView removes it.
        toggleTask = () -> {
            if (menuOpen) menu.open(true);
            else menu.close(true);
            menuOpen = !menuOpen;
            handler.postDelayed(toggleTask, toggleDelay);
        };

        addFriendButton = v.findViewById(R.id.help_and_feedback_add_friend);
        addFriendButton.setOnClickListener(view -> activity.openEndDrawer());
        downloadFriendButton = v.findViewById(R.id.help_and_feedback_download_friend_menu);
        downloadFriendButton.setOnClickListener(view -> {
            // Only opens the drawer when at least one friend exists. Otherwise it shows a toast
            // instead.
            if (activity.getFriendsCount() > 0) activity.openEndDrawer();
            else
                Toast.makeText(activity, getString(R.string.you_have_no_friends), Toast.LENGTH_SHORT).show();
        });
        friendsButton = v.findViewById(R.id.help_and_feedback_friends);
        friendsButton.setOnClickListener(view -> activity.openEndDrawer());

        emailButton = v.findViewById(R.id.help_and_feedback_email);
        emailButton.setOnClickListener(view -> {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email; the
            // address also goes in EXTRA_EMAIL.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.myEmail), null));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.myEmail)});
            startActivity(Intent.createChooser(intent, getString(R.string.send_email_)));
        });


        menu = v.findViewById(R.id.help_and_feedback_new_timetable_fab);
        // The main button opens the timetable menu, the same action as the new-timetable button.
        menu.setOnMenuButtonClickListener(view -> activity.openTimetableMenu());


        // The first toggle opens the menu after toggleDelay.
        handler.postDelayed(toggleTask, toggleDelay);
        newTimetableButton = v.findViewById(R.id.help_and_feedback_new_timetable);
        newTimetableButton.setOnClickListener(view -> {

            activity.openTimetableMenu();
        });
        googlePlayButton = v.findViewById(R.id.help_and_feedback_google_play);
        googlePlayButton.setOnClickListener(view -> {
            final String appPackageName = activity.getPackageName();
            // Tries the store app's market URI first; when no activity handles it, it falls back
            // to the store's web page for the same package.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.closeStartDrawer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending run so the loop stops once the view and its menu are gone;
        // onCreateView starts it again.
        handler.removeCallbacks(toggleTask);
    }

}
