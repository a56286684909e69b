/*
 * Hosts the app's main screen: a content frame for the timetable, homework, test, settings and
 * info fragments, a start drawer with the timetable switcher and mode switches, and a friends
 * list. Up to four timetables are stored as Gson JSON under TIMETABLE1 to TIMETABLE4 in the
 * "SETTINGS" preferences, and CURRENT_TIMETABLE holds the active slot number (0 for none).
 * loadCurrentTimetable parses that slot and feeds the drawer header, the week stack and the
 * silent-mode and notification scheduling, while TABLETYPE picks the daily or weekly fragment.
 * Friends are linked through a code handshake under "addfriend/<code>" in the Firebase Realtime
 * Database, and their shared timetables are cached in the "FRIENDS" preferences, keyed by user id.
 * onCreate must call setupViews before initFirebase and loadCurrentTimetable, because both use the
 * views and the preferences; onStart loads friends and starts a per-minute tick that onStop stops.
 */
package com.elsatec.timetable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bartoszlipinski.flippablestackview.FlippableStackView;
import com.bartoszlipinski.flippablestackview.StackPageTransformer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.elsatec.timetable.adapters.FriendsAdapter;
import com.elsatec.timetable.adapters.TimetablesAdapter;
import com.elsatec.timetable.adapters.WeekPagerAdapter;
import com.elsatec.timetable.dialogs.AddFriendWithCodeDialog;
import com.elsatec.timetable.dialogs.AddFriendWithNewCodeDialog;
import com.elsatec.timetable.dialogs.ChangeNameDialog;
import com.elsatec.timetable.dialogs.DontShowAgainDialog;
import com.elsatec.timetable.dialogs.SharedTimetableSettingsDialog;
import com.elsatec.timetable.dialogs.TwoOptionsDialog;
import com.elsatec.timetable.dialogs.YesNoDialog;
import com.elsatec.timetable.fragment.AboutFragment;
import com.elsatec.timetable.fragment.DailyFragment;
import com.elsatec.timetable.fragment.HelpFragment;
import com.elsatec.timetable.fragment.HomeworkFragment;
import com.elsatec.timetable.fragment.HomeworksFragment;
import com.elsatec.timetable.fragment.NoTimetableFragment;
import com.elsatec.timetable.fragment.SettingsFragment;
import com.elsatec.timetable.fragment.WeeklyTimetableFragment;
import com.elsatec.timetable.objects.AddFriend;
import com.elsatec.timetable.objects.Note;
import com.elsatec.timetable.objects.SubjectCount;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.services.ProgressNotification;
import com.elsatec.timetable.services.SilentMode;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import com.google.gson.JsonSyntaxException;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Main activity class, used from all fragments.
 * Contains methods such as loading / switching between full screen fragments
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Kept from onCreateOptionsMenu so that drawer handlers can clear it and inflate either
     * add_new or main for the fragment they show; it stays null until the menu is first created.
     */
    Menu optionsMenu;
    DrawerLayout drawerLayout;
    public FloatingActionMenu fabMenu;

    SharedPreferences settingsPrefs;

    /**
     * The parsed timetable of the active slot, set by loadCurrentTimetable or setTimetable; it is
     * null when no slot is active or the stored JSON did not parse.
     */
    Timetable currentTimetable;
    /**
     * A 1-based week within the timetable's rotation of weekdaysABCD weeks. It is set from
     * Timetable.currentWeek() on load and from the week stack when the user picks a page; the page
     * index is weekdaysABCD minus this value.
     */
    public int currentWeek = 1;
    /**
     * Set to true together with friendTimetable and friendCurrentWeek by showFriendTimetable, just
     * before a weekly fragment is shown; within this class it is only ever set to true.
     */
    public boolean viewingFriendTimetable;
    public Timetable friendTimetable = null;
    public int friendCurrentWeek = 1;

    /**
     * The same list instance is handed to FriendsAdapter by updateFriendsList, so edits here show
     * after a notify. Each Note holds a nickname in title and the friend's user id in footer, and
     * onClick allows at most four entries.
     */
    private List<Note> friends = new ArrayList<>();
    /**
     * The "FRIENDS" preferences map a friend's user id to that friend's timetable JSON. The
     * per-friend listener fills it, and importFriendTimetable and showFriendTimetable read it.
     */
    SharedPreferences friendsPrefs;

    private DatabaseReference database;
    /**
     * Points at users/<uid>/friends once refreshFriends has run; the three listeners below write
     * through it, so it must be set before any of them fires.
     */
    DatabaseReference friendsReference;
    private FirebaseAuth auth;

    /**
     * Each of these is created once in createFriendListeners and reused, so removeEventListener
     * given the same object detaches the registration made earlier.
     */
    ValueEventListener friendsListener, receiverListener, requestListener;

    TwoOptionsDialog addFriendOptionsDialog;
    AddFriendWithNewCodeDialog friendRequestDialog;
    /**
     * The code of the outgoing request made by sendFriendRequest. When the new-code dialog is
     * dismissed with this set, the request is withdrawn and the field is cleared.
     */
    String pendingFriendCode;

    BroadcastReceiver timeTickReceiver;

    FrameLayout weekContainer;
    FlippableStackView weekStack;
    LinearLayout timetablesContainer;
    ImageView timetableChangeButton, userAvatar;

    LinearLayout timetableItem, homeworksItem, testsItem, muteSoundsItem, holidaysModeItem, settingsItem, helpItem, aboutItem;
    LinearLayout friendsSettingsItem, addNewTimetableButton;
    /**
     * The highlighted drawer row. selectDrawerItem compares against it to decide whether a click
     * changes the screen, and a null value means no row is highlighted.
     */
    LinearLayout selectedItem;
    int selectedColor;

    FrameLayout userContainer, addFriendButton, timetableMenuContainer;
    TextView userName, userEmail, timetableNameView, timetableTypeView;
    RecyclerView friendsRecyclerView, timetablesRecyclerView;

    private FriendsAdapter friendsAdapter;

    /**
     * Mirrors the TABLETYPE preference: 0 shows the daily fragment and 1 the weekly one.
     */
    int tableType;
    /**
     * True while loadCurrentTimetable runs, so that the page selection fired by setupWeekStack's
     * setCurrentItem does not overwrite currentWeek with a value derived from the pager.
     */
    boolean loadingTimetable;
    /**
     * Progress p maps to a weekly column width of p + 45, so the stored default width of 90 starts
     * the bar at progress 45.
     */
    SeekBar weekSeekBar;

    InterstitialAd interstitialAd;
    FrameLayout bannerContainer;

    /**
     * A static initializer runs once per class load, so recreating the activity does not call
     * setPersistenceEnabled again. The database library requires that call before any other use of
     * the database instance and throws if it comes later.
     */
    static
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.setPersistenceEnabled(true);
    }

    /**
     * Counts the slots that hold any string, from 0 to 4; the JSON is not parsed, so a corrupt
     * slot still counts.
     */
    private int countTimetables()
    {
        int count = 0;
        if(settingsPrefs.getString("TIMETABLE1", null) != null) count++;
        if(settingsPrefs.getString("TIMETABLE2", null) != null) count++;
        if(settingsPrefs.getString("TIMETABLE3", null) != null) count++;
        if(settingsPrefs.getString("TIMETABLE4", null) != null) count++;

        return count;
    }

    /**
     * Builds the switcher's list of stored timetables other than the active one, each tagged with
     * its slot number. For example, with slots 1, 2 and 4 filled and slot 2 active, the list is
     * (name of 1, 1) and (name of 4, 4). It returns null only when no slot is filled; a single
     * filled slot that is active gives an adapter with an empty list.
     */
    private TimetablesAdapter createTimetableAdapter()
    {
        TimetablesAdapter adapter = null;
        if(countTimetables() >= 1)
        {
            Gson mapper = new Gson();
            List<SubjectCount> result = new ArrayList<>();
            int current = settingsPrefs.getInt("CURRENT_TIMETABLE", 0);

            if(settingsPrefs.getString("TIMETABLE1", null) != null && current != 1)
            {
                // A slot that parses to null or not at all is skipped, but each SubjectCount keeps
                // its real slot number, so list positions and slot numbers do not have to match.
                Timetable timetable1 = parseSlot(mapper, "TIMETABLE1");
                if(timetable1 != null) result.add(new SubjectCount(timetable1.name, 1));
            }
            if(settingsPrefs.getString("TIMETABLE2", null) != null && current != 2)
            {
                Timetable timetable2 = parseSlot(mapper, "TIMETABLE2");
                if(timetable2 != null) result.add(new SubjectCount(timetable2.name, 2));
            }
            if(settingsPrefs.getString("TIMETABLE3", null) != null && current != 3)
            {
                Timetable timetable3 = parseSlot(mapper, "TIMETABLE3");
                if(timetable3 != null) result.add(new SubjectCount(timetable3.name, 3));
            }
            if(settingsPrefs.getString("TIMETABLE4", null) != null && current != 4)
            {
                Timetable timetable4 = parseSlot(mapper, "TIMETABLE4");
                if(timetable4 != null) result.add(new SubjectCount(timetable4.name, 4));
            }

            adapter = new TimetablesAdapter(this, result);
        }
        return adapter;
    }

    /**
     * Returns null for a slot whose JSON does not parse, so one corrupt slot leaves the others in
     * the switcher.
     */
    private Timetable parseSlot(Gson mapper, String slot)
    {
        try
        {
            return mapper.fromJson(settingsPrefs.getString(slot, null), Timetable.class);
        }
        catch (JsonSyntaxException e)
        {
            return null;
        }
    }

    /**
     * Must run before refreshFriends, the drawer click handlers or any listener, since they all
     * use auth and database.
     */
    private void initFirebase()
    {
        database = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        createFriendListeners();
    }

    /**
     * Prepares three listeners. friendsListener loads the friend list, receiverListener serves the
     * side that generated a code, and requestListener serves the side that typed one in. Both
     * handshake listeners add the other user's id to users/<uid>/friends when they see status OK,
     * then clean up their own node after two seconds.
     */
    private void createFriendListeners()
    {
        // On a snapshot of users/<uid>/friends, the list is cleared, then one listener per friend
        // id reads that user's informations node. Afterwards this listener removes itself, so
        // later changes to the friends node are only seen after refreshFriends attaches it again.
        friendsListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                friends.clear();
                for (final DataSnapshot postSnapshot : dataSnapshot.getChildren())
                {
                    // Keeps the friend's informations node cached locally; with persistence
                    // enabled in the static block, the last known name, image and timetable are
                    // available offline.
                    database.child("users").child(postSnapshot.getKey()).child("informations").keepSynced(true);
                    // A new anonymous listener is made per friend and removes itself after its
                    // first delivery, so each refresh reads each friend's data once.
                    database.child("users").child(postSnapshot.getKey()).child("informations").addValueEventListener(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snap)
                        {
                            String timetable = null;
                            if(snap.child("timetable").exists())
                                timetable = String.valueOf(snap.child("timetable").getValue());

                            // The timetable is cached only when non-empty, so an empty or missing
                            // value leaves any copy cached earlier in place.
                            if(timetable != null && timetable.length() > 0)
                                friendsPrefs.edit().putString(postSnapshot.getKey(), timetable).apply();

                            String nickName, image;
                            // A friend is listed only when both name and image exist; without them
                            // the row is skipped, but the timetable cache above has already been
                            // updated.
                            if(snap.child("name").exists() && snap.child("image").exists())
                            {
                                nickName = String.valueOf(snap.child("name").getValue());
                                image = String.valueOf(snap.child("image").getValue());
                                // Matching on the user id in footer keeps one row per friend even
                                // if more than one listener for the same friend delivers data.
                                boolean alreadyExists = false;
                                for(int i = 0; i < friends.size(); i++)
                                {
                                    Note friend = friends.get(i);
                                    if(friend.footer.equals(postSnapshot.getKey())) alreadyExists = true;
                                }

                                if (!alreadyExists)
                                    friends.add(new Note(nickName, image, friendsPrefs.getString(timetable, null), postSnapshot.getKey()));

                                // The adapter is rebuilt on each friend that arrives, so the
                                // drawer list grows one row at a time as replies come in.
                                updateFriendsList(friends);
                            }
                            database.child("users").child(postSnapshot.getKey()).child("informations").removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError)
                        {
                            // A permission error on a friend's informations deletes that friend
                            // from the signed-in user's friends node, drops the cached timetable
                            // and detaches this listener; other errors are ignored.
                            if(databaseError.getCode() == DatabaseError.PERMISSION_DENIED && auth.getUid() != null)
                            {
                                database.child("users").child(auth.getUid()).child("friends").child(postSnapshot.getKey()).removeValue();
                                friendsPrefs.edit().remove(postSnapshot.getKey()).apply();
                                database.child("users").child(postSnapshot.getKey()).child("informations").removeEventListener(this);
                            }
                        }
                    });
                }

                friendsReference.removeEventListener(friendsListener);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        };
        // Attached by sendFriendRequest on addfriend/<code>/receiver. The joining side writes its
        // AddFriend there, and this side then records the joiner's id as a friend, marks the
        // dialog confirmed and, two seconds later, deletes its own request entry, detaches, closes
        // the dialog and reloads friends.
        receiverListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                final AddFriend addFriend = dataSnapshot.getValue(AddFriend.class);
                // Only an entry with status OK counts as acceptance; a removed node delivers a
                // null value and is ignored.
                if(addFriend != null && addFriend.status.equals("OK"))
                {
                    friendsReference.child(addFriend.id).setValue("true");
                    if(friendRequestDialog != null && friendRequestDialog.isShowing())
                    {
                        friendRequestDialog.statusText.setText(getString(R.string.confirmed));
                        friendRequestDialog.statusText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorSubmit));
                    }
                    // The dialog shows the confirmed status for 2000 ms before it is closed; the
                    // other side also waits two seconds before deleting the receiver node.
                    new Handler().postDelayed(() -> {
                        Log.e("friend", addFriend.number);
                        database.child("addfriend").child(addFriend.number).child("request").removeValue();
                        // A new reference to the same path is used; the database matches the
                        // listener by path and object, so this detaches the registration made in
                        // sendFriendRequest.
                        FirebaseDatabase.getInstance().getReference().child("addfriend").child(addFriend.number).child("receiver")
                                .removeEventListener(receiverListener);
                        // Dismissing runs the listener set in onClick; with pendingFriendCode
                        // still set, it calls cancelFriendRequest, which repeats the removal and
                        // detach done just above.
                        if(friendRequestDialog != null && friendRequestDialog.isShowing()) friendRequestDialog.dismiss();
                        refreshFriends();
                    }, 2000);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        };
        // Attached by addFriendByCode on addfriend/<code>/request. That node already holds the
        // code creator's entry, so the first delivery adds the creator as a friend at once, and
        // two seconds later this side deletes its receiver entry and detaches.
        requestListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                final AddFriend addFriend = dataSnapshot.getValue(AddFriend.class);
                if(addFriend != null && addFriend.status.equals("OK"))
                {
                    friendsReference.child(addFriend.id).setValue("true");
                    new Handler().postDelayed(() -> {
                        database.child("addfriend").child(addFriend.number).child("receiver").removeValue();
                        FirebaseDatabase.getInstance().getReference().child("addfriend").child(addFriend.number).child("request")
                                .removeEventListener(requestListener);
                        refreshFriends();
                    }, 2000);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        };
    }

    /**
     * Binds the toolbar, drawer, week slider, account header and friends views. settingsPrefs must
     * already be set, because WEEKLYWIDTH and TABLETYPE are read here, and drawerLayout is
     * assigned before bindDrawerViews, which adds a listener to it.
     */
    private void setupViews()
    {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        FrameLayout contentFrame = findViewById(R.id.content);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // syncState makes the toolbar icon match the drawer's state; the toolbar's navigation
        // click is replaced further down.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        weekSeekBar = findViewById(R.id.weekly_timetable_seekBar);
        // Converts the stored width back into progress by subtracting the same 45 that the
        // listener adds.
        weekSeekBar.setProgress(settingsPrefs.getInt("WEEKLYWIDTH", 90) - 45);
        weekSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // A content fragment that is not weekly makes the cast throw, and an empty frame
                // makes the call fail on null; both are swallowed, so dragging then has no effect.
                try
                {
                    WeeklyTimetableFragment weeklyTimetableFragment = (WeeklyTimetableFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.content);
                    weeklyTimetableFragment.setWidth(progress + 45);
                } catch (Exception e) {}
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // A touch on the bar while a non-weekly fragment is shown hides the bar instead.
                if(!(getSupportFragmentManager().findFragmentById(R.id.content) instanceof WeeklyTimetableFragment)) weekSeekBar.setVisibility(View.GONE);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                try
                {
                    // The grid is redrawn once, on release, while setWidth runs on every progress
                    // step.
                    WeeklyTimetableFragment weeklyTimetableFragment = (WeeklyTimetableFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.content);
                    weeklyTimetableFragment.renderGrid();
                }
                catch (Exception e) {}
            }
        });
        // Replaces the toggle's default handling: a tap closes the start drawer when it is open
        // and opens it otherwise.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                else drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        // Lets AppCompat inflate vector drawables referenced from resources on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        timetableTypeView = findViewById(R.id.drawer_main_timetable_textView);
        tableType = settingsPrefs.getInt("TABLETYPE", 0);
        // A TABLETYPE other than 0 or 1 leaves the label text as the layout defines it.
        if(tableType == 0)
            timetableTypeView.setText(new StringBuilder().append(getString(R.string.timetable)).append("  (")
                    .append(getString(R.string.daily)).append(")").toString());
        else if(tableType == 1)
            timetableTypeView.setText(new StringBuilder().append(getString(R.string.timetable)).append("  (")
                    .append(getString(R.string.weekly)).append(")").toString());

        bindDrawerViews();
        userContainer = findViewById(R.id.userContainer);
        // Signed out, the header opens settings. Signed in, it opens a rename dialog that refuses
        // names shorter than three characters and keeps the dialog open until a valid name is
        // saved.
        userContainer.setOnClickListener(v -> {
            if(auth.getCurrentUser() == null)
                SettingsFragment.openSettings(this);
            else
            {
                ChangeNameDialog changeNameDialog = new ChangeNameDialog(this, userName.getText().toString());
                changeNameDialog.show();
                changeNameDialog.saveButton.setOnClickListener(view -> {
                    if(changeNameDialog.nameInput.getText().toString().length() < 3) changeNameDialog.showNameError();
                    else
                    {
                        updateNickname(changeNameDialog.nameInput.getText().toString());
                        changeNameDialog.dismiss();
                    }
                });
            }
        });

        userAvatar = findViewById(R.id.userAvatar);
        // Only a signed-in user can pick an avatar, since the upload path uses the account's uid.
        userAvatar.setOnClickListener(v -> {
            if(auth.getCurrentUser() != null)
                pickAvatar();
            else
                SettingsFragment.openSettings(this);
        });

        userName = findViewById(R.id.userName);
        userEmail = findViewById(R.id.userEmail);

        friendsSettingsItem = findViewById(R.id.navigation_friends_settings);
        friendsSettingsItem.setOnClickListener(this);

        friendsRecyclerView = findViewById(R.id.navigation_online_users_rv);
        addFriendButton = findViewById(R.id.drawer_add_friend_button);
        addFriendButton.setOnClickListener(this);
        // Created once and reused, so the isShowing check in onClick can stop a second copy from
        // being shown.
        addFriendOptionsDialog = new TwoOptionsDialog(this);
    }

    /**
     * Binds the start drawer's rows to this activity's onClick and restores each switch and icon
     * from the stored SILENT_MODE and HOLIDAYS flags; the drawer listener added here resets friend
     * selection and the fab menu on close.
     */
    private void bindDrawerViews()
    {
        selectedColor = ContextCompat.getColor(this, R.color.colorDarkMenuSelected);
        timetableNameView = findViewById(R.id.drawer_main_timetable_name);
        fabMenu = findViewById(R.id.timetable_main_timetable_menu_change);
        weekContainer = findViewById(R.id.drawer_main_selected_week_container);
        weekStack = findViewById(R.id.drawer_main_selected_week_stackView);
        timetablesContainer = findViewById(R.id.drawerMainTimetablesContainer);
        addNewTimetableButton = findViewById(R.id.drawerMainTimetablesAddNew);
        timetableMenuContainer = findViewById(R.id.drawerMainMenuContainer);
        timetablesRecyclerView = findViewById(R.id.drawerMainTimetablesRecyclerView);
        timetableChangeButton = findViewById(R.id.drawer_main_timetable_change);
        timetableItem = findViewById(R.id.drawer_main_timetable);
        homeworksItem = findViewById(R.id.drawer_main_homeworks);
        testsItem = findViewById(R.id.drawer_main_tests);
        muteSoundsItem = findViewById(R.id.drawer_main_mute_sounds);
        holidaysModeItem = findViewById(R.id.drawer_main_holidays_mode);
        settingsItem = findViewById(R.id.drawer_main_settings);
        helpItem = findViewById(R.id.drawer_main_help_and_feedback);
        aboutItem = findViewById(R.id.drawer_main_about);

        addNewTimetableButton.setOnClickListener(this);
        timetableItem.setOnClickListener(this);
        homeworksItem.setOnClickListener(this);
        muteSoundsItem.setOnClickListener(this);
        holidaysModeItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);
        testsItem.setOnClickListener(this);
        timetableChangeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles between daily (0) and weekly (1); any other stored value becomes 0. The
                // new type is saved, and the content is redrawn only when the timetable row is the
                // selected screen.
                if(tableType == 0) tableType = 1;
                else tableType = 0;
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.putInt("TABLETYPE", tableType);
                editor.apply();
                if(tableType == 0)
                    timetableTypeView.setText(new StringBuilder().append(getString(R.string.timetable)).append("  (")
                            .append(getString(R.string.daily)).append(")").toString());
                else if(tableType == 1)
                    timetableTypeView.setText(new StringBuilder().append(getString(R.string.timetable)).append("  (")
                            .append(getString(R.string.weekly)).append(")").toString());
                if(selectedItem == timetableItem) showMainFragment();
            }
        });

        // Sets the initial state only; onClick flips the switch, icon and flag together
        // afterwards.
        if(settingsPrefs.getBoolean("SILENT_MODE", false))
        {
            ((SwitchCompat) muteSoundsItem.findViewWithTag("switch")).setChecked(true);

            ((ImageView) muteSoundsItem.findViewWithTag("image")).setImageResource(R.drawable.volume_off);
        }
        else
        {
            ((SwitchCompat) muteSoundsItem.findViewWithTag("switch")).setChecked(false);

            ((ImageView) muteSoundsItem.findViewWithTag("image")).setImageResource(R.drawable.volume_on);
        }
        if(settingsPrefs.getBoolean("HOLIDAYS", false))
        {
            ((SwitchCompat) holidaysModeItem.findViewWithTag("switch")).setChecked(true);
            ((ImageView) holidaysModeItem.findViewWithTag("image")).setImageResource(R.drawable.holidays_on);
        }
        else
        {
            ((SwitchCompat) holidaysModeItem.findViewWithTag("switch")).setChecked(false);
            ((ImageView) holidaysModeItem.findViewWithTag("image")).setImageResource(R.drawable.holidays_off);
        }

        // Each time a drawer finishes closing, the friend selection is cleared and the timetable
        // fab menu is closed without animation.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
        {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                if(friendsAdapter != null) friendsAdapter.clearSelection();
                if(fabMenu != null) fabMenu.close(false);
            }
        });
    }

    /**
     * With an active slot, loads the timetable if it is not in memory and picks the fragment by
     * TABLETYPE; an unknown TABLETYPE returns without changing the screen. With no active slot,
     * the empty-state fragment is shown.
     */
    private void showMainFragment()
    {
        Fragment fragment;
        if(settingsPrefs.getInt("CURRENT_TIMETABLE", 0) != 0)
        {
            if(currentTimetable == null) loadCurrentTimetable();
            if(settingsPrefs.getInt("TABLETYPE", 0) == 0) fragment = new DailyFragment();
            else if(settingsPrefs.getInt("TABLETYPE", 0) == 1) fragment = new WeeklyTimetableFragment();
            else return;
        }
        else fragment = new NoTimetableFragment();
        showFragment(fragment);
    }

    /**
     * The pages are in reverse week order: page = weekdaysABCD − week. With 3 weeks, week 1 is
     * page 2 and week 3 is page 0. The stack is rebuilt on each timetable load.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupWeekStack()
    {
        weekStack.initStack(currentTimetable.weekdaysABCD, StackPageTransformer.Orientation.VERTICAL,
                1.0f, 1.0f, 0, StackPageTransformer.Gravity.CENTER);
        weekStack.setAdapter(new WeekPagerAdapter(this, currentTimetable.weekdaysABCD));
        weekStack.setCurrentItem(currentTimetable.weekdaysABCD - currentWeek);
        weekStack.setOnTouchListener(new View.OnTouchListener()
        {
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float upX = event.getX();
                        float upY = event.getY();

                        // A tap steps to the previous page, which is the next week, and page 0
                        // wraps to the last page. With 4 weeks, a tap on page 0 (week 4) goes to
                        // page 3 (week 1).
                        if(isTapGesture(downX, upX, downY, upY))
                        {
                            if (weekStack.getCurrentItem() <= 0) weekStack.setCurrentItem(currentTimetable.weekdaysABCD - 1, true);
                            else weekStack.setCurrentItem(weekStack.getCurrentItem() - 1, true);
                        }
                        break;
                }
                // Returning false leaves the event to the stack, so swipes still change pages.
                return false;
            }
        });
        weekStack.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int position) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position)
            {
                // Converts the page back into a week; with 2 weeks, page 0 is week 2. The
                // conversion is skipped while loadCurrentTimetable sets the first page.
                if(!loadingTimetable) currentWeek = currentTimetable.weekdaysABCD - position;
                Log.e("YAY", "FUCK IT");
                // 45 ms later the timetable fragment is rebuilt for the new week, but only if the
                // timetable row is the selected screen, so homework or settings screens are left
                // alone.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(selectedItem == timetableItem)
                        {
                            if (settingsPrefs.getInt("TABLETYPE", 0) == 0) showFragment(new DailyFragment());
                            else if(settingsPrefs.getInt("TABLETYPE", 0) == 1) showFragment(new WeeklyTimetableFragment());
                        }
                    }
                }, 45);
            }
        });
    }

    /**
     * Tells the friends list to refresh every minute through ACTION_TIME_TICK, in place of any
     * receiver registered before. If there is no adapter, the receiver unregisters itself.
     */
    private void registerTimeTick()
    {
        unregisterTimeTick();
        timeTickReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // compareTo returning 0 means the action string equals ACTION_TIME_TICK; other
                // actions are ignored.
                if(intent.getAction() != null && intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0)
                {
                    try
                    {
                        friendsAdapter.notifyDataSetChanged();
                    }
                    catch (Exception e)
                    {
                        unregisterTimeTick();
                    }
                }
            }
        };
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * for example when onStop follows the receiver's own unregister; that case is swallowed. The
     * field keeps the old receiver object.
     */
    private void unregisterTimeTick()
    {
        try
        {
            if(timeTickReceiver != null) unregisterReceiver(timeTickReceiver);
        }
        catch (IllegalArgumentException e) {}
    }

    /**
     * Signed in, the stored nickname takes priority over the account's display name, and a stored
     * avatar URL is loaded with a circular crop. Signed out, the header is reset to the
     * placeholder, the unregistered label and a hidden email.
     */
    private void updateUserInfo(FirebaseUser currentUser)
    {
        if(currentUser != null)
        {
            userName.setText(settingsPrefs.getString("USER_NICKNAME", null) != null ? settingsPrefs.getString("USER_NICKNAME", null) : currentUser.getDisplayName());
            userEmail.setVisibility(View.VISIBLE);
            userEmail.setText(currentUser.getEmail());
            if(settingsPrefs.getString("USER_AVATAR", null) != null)
            {
                // Cancels any load still pending on this view, so an older request cannot finish
                // after the new one.
                Glide.with(this).clear(userAvatar);
                RequestBuilder<Drawable> thumbnailRequest = Glide.with(this).load(settingsPrefs.getString("USER_AVATAR", null));

                // An account without a photo stores an empty avatar, which keeps the placeholder.
                thumbnailRequest.apply(RequestOptions.circleCropTransform().placeholder(R.drawable.empty_user));
                thumbnailRequest.into(userAvatar);
            }
            else userAvatar.setImageResource(R.drawable.empty_user);
        }
        else
        {
            userAvatar.setImageResource(R.drawable.empty_user);
            userName.setText(getString(R.string.unregisteredUser));
            userEmail.setVisibility(View.GONE);
            userEmail.setText("");
        }
    }

    /**
     * Each call makes a new adapter over the given list; callers pass the friends field, so the
     * adapter reads the same list that the listeners and removals change.
     */
    private void updateFriendsList(List<Note> friendsList)
    {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(MainActivity.this);
        friendsRecyclerView.setLayoutManager(mLayoutManager);
        friendsAdapter = new FriendsAdapter(MainActivity.this, friendsList);
        friendsRecyclerView.setAdapter(friendsAdapter);

        friendsAdapter.notifyDataSetChanged();
    }

    /**
     * A tap means the pointer moved at most 10 px on each axis between down and up; a move of 8 px
     * across and 12 px down is a swipe.
     */
    private boolean isTapGesture(float downX, float upX, float downY, float upY)
    {
        return !(Math.abs(downX - upX) > 10 || Math.abs(downY - upY) > 10);
    }

    /**
     * Used by back navigation. It slides the main fragment in, resets the title to the app name
     * and highlights the timetable row directly, without going through selectDrawerItem.
     */
    private void switchFragment(final Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, 0);
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.setTransitionStyle(255);
        fragmentTransaction.commit();

        setActionBarTitle( getString(R.string.app_name) );
        if(selectedItem != null) selectedItem.setBackgroundColor(Color.TRANSPARENT);
        selectedItem = timetableItem;
        selectedItem.setBackgroundColor(selectedColor);

        if(fragment instanceof WeeklyTimetableFragment)
            weekSeekBar.setVisibility(View.VISIBLE);
        else
            weekSeekBar.setVisibility(View.GONE);

    }

    /**
     * Offline, nothing is written and only a toast is shown. Online, the name goes to
     * informations/name, where friends read it, and is also kept in USER_NICKNAME so that
     * updateUserInfo shows it. The length check happens in the caller.
     */
    private void updateNickname(final String nick)
    {
        if(auth.getCurrentUser() != null)
        {
            if(isOnline())
            {
                database.child("users").child(auth.getCurrentUser().getUid()).child("informations").child("name").setValue(nick);
                settingsPrefs.edit().putString("USER_NICKNAME", nick).apply();
                userName.setText(nick);
            }
            else Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(this, getString(R.string.you_must_be_logged_in), Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves the chosen slot into slot 1 by swapping the two JSON strings; slot 1 is what onClick
     * then publishes as the shared timetable. With slot 3 active and index 3, slot 1 receives slot
     * 3's timetable and CURRENT_TIMETABLE becomes 1. An index of 1, or one outside 2 to 4, changes
     * nothing.
     */
    private void swapTimetableSlot(int index)
    {
        int currentSlot = settingsPrefs.getInt("CURRENT_TIMETABLE", 0);
        String newSlot = "";
        if(index == 1) return;
        else if(index == 2) newSlot = "TIMETABLE2";
        else if(index == 3) newSlot = "TIMETABLE3";
        else if(index == 4) newSlot = "TIMETABLE4";

        if(newSlot.equals("")) return;

        String selectedTimetable = settingsPrefs.getString(newSlot, null);
        String firstTimetable = settingsPrefs.getString("TIMETABLE1", null);
        SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.putString("TIMETABLE1", selectedTimetable);
        editor.putString(newSlot, firstTimetable);
        // Keep CURRENT_TIMETABLE pointing at the same timetable after the swap
        if(currentSlot == 1) editor.putInt("CURRENT_TIMETABLE", index);
        else if(currentSlot == index) editor.putInt("CURRENT_TIMETABLE", 1);
        editor.apply();
    }

    /**
     * Withdraws this side's request entry and stops waiting for a joiner; a receiver entry already
     * written by the other side is not removed here.
     */
    private void cancelFriendRequest(String code)
    {
        DatabaseReference request = FirebaseDatabase.getInstance().getReference().child("addfriend").child(code);
        request.child("request").removeValue();
        request.child("receiver").removeEventListener(receiverListener);
    }

    /**
     * Returns true below API 23 or when the permission is held. Otherwise it asks for the
     * permission and returns false; the answer arrives in onRequestPermissionsResult under 12345,
     * which calls pickAvatar again.
     */
    private boolean checkStoragePermission()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 33 the storage permission is never granted; reading picked images needs
            // READ_MEDIA_IMAGES instead.
            String storagePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.WRITE_EXTERNAL_STORAGE;
            int permission = this.checkSelfPermission(storagePermission);
            if(permission == PackageManager.PERMISSION_GRANTED) return true;
            else ActivityCompat.requestPermissions(this, new String[]{storagePermission}, 12345);
        }
        else return true;
        return false;
    }

    /**
     * A label sits under a transparent ad view in the same frame, so the label shows until an ad
     * draws. removeAllViews keeps repeated calls, such as from onConfigurationChanged, from
     * stacking banners.
     */
    private void loadBannerAd()
    {
        bannerContainer = findViewById(R.id.mainAddBannerContainer);
        bannerContainer.removeAllViews();

        TextView textView = new TextView(this);
        textView.setBackgroundColor( ContextCompat.getColor(this, R.color.colorDarkPrimaryDarkDarker) );
        textView.setText(getString(R.string.google_ads));
        textView.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT) );
        textView.setGravity(Gravity.CENTER);
        // The minimum height keeps the label visible at 50 dp even before the ad view has a size.
        textView.setMinHeight(dpToPx(50));
        bannerContainer.addView(textView);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId( getString(R.string.bannerID) );
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("DE69218A400D548FF548738EC33BE24B")
                .build();
        adView.loadAd(adRequest);
        adView.setBackgroundColor( Color.TRANSPARENT );
        adView.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT) );
        bannerContainer.addView(adView);
    }

    /**
     * Loads one full-screen ad; showInterstitialAd shows it only once it has loaded, and this
     * class does not request another after it is shown.
     */
    private void loadInterstitialAd()
    {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreenFriendViewID));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * setIntent(null) consumes the LANGUAGE extra, so only the first onPostResume after such a
     * launch opens settings. Later calls here, and the notification helpers, then see no intent.
     */
    private boolean consumeLanguageExtra()
    {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("LANGUAGE", false))
        {
            setIntent(null);
            return true;
        }
        return false;
    }

    /**
     * A launch with NOTIFICATION 2 (homeworks) or 3 (tests) replaces the main menu with add_new,
     * because openFromNotification opened one of those screens, and both of them use the add
     * action.
     */
    private void inflateNotificationMenu()
    {
        Intent intent = getIntent();
        if(intent == null) return;
        if(intent.getIntExtra("NOTIFICATION", -1) == 2 && optionsMenu != null)
        {
            optionsMenu.clear();
            getMenuInflater().inflate(R.menu.add_new, optionsMenu);
        }
        else if(intent.getIntExtra("NOTIFICATION", -1) == 3 && optionsMenu != null)
        {
            optionsMenu.clear();
            getMenuInflater().inflate(R.menu.add_new, optionsMenu);
        }
    }

    /**
     * Opens homeworks for NOTIFICATION 2 and tests for 3, but only when a timetable is active. Any
     * other case returns false, so onPostCreate shows the default screen.
     */
    private boolean openFromNotification()
    {
        Intent intent = getIntent();
        if(intent == null) return false;
        if(intent.getIntExtra("NOTIFICATION", -1) == 2)
        {
            if(settingsPrefs.getInt("CURRENT_TIMETABLE", 0) != 0)
            {
                showFragment(new HomeworksFragment());
                setActionBarTitle( getString(R.string.homeworks) );
                selectDrawerItem(homeworksItem);
                return true;
            }
        }
        else if(intent.getIntExtra("NOTIFICATION", -1) == 3)
        {
            if(settingsPrefs.getInt("CURRENT_TIMETABLE", 0) != 0)
            {
                selectDrawerItem(testsItem);
                showFragment(new HomeworkFragment());
                setActionBarTitle( getString(R.string.tests) );
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false and opens the system page for notification policy access when access is not
     * granted. The mute row only toggles when this returns true, so a tap without access leaves
     * the mode unchanged.
     */
    private boolean checkNotificationPolicy()
    {
        boolean allowed = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check if the notification policy access has been granted for the app.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) return false;
            if (!notificationManager.isNotificationPolicyAccessGranted())
            {
                allowed = false;
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivityForResult(intent, 112);
            }
        }
        return allowed;
    }

    /**
     * The result is read right after a non-blocking show, so the first tap returns false and the
     * mode does not change. Confirming records the flag and asks for policy access, and the next
     * tap on the row toggles the mode.
     */
    private boolean showSilentModeTutorial()
    {
        if(!settingsPrefs.getBoolean("SILENT_MODE_DIALOG", false))
        {
            final DontShowAgainDialog alertDialog = new DontShowAgainDialog(this);
            alertDialog.show();
            alertDialog.titleView.setText(getString(R.string.mute_sounds));
            alertDialog.messageView.setText(getString(R.string.mute_sounds_tutorial_message));
            alertDialog.confirmButton.setOnClickListener(v -> {
                settingsPrefs.edit().putBoolean("SILENT_MODE_DIALOG", true).apply();
                checkNotificationPolicy();
                alertDialog.dismiss();
            });
        }
        return settingsPrefs.getBoolean("SILENT_MODE_DIALOG", false);
    }

    /**
     * Unlike the silent-mode tutorial, confirming here calls performClick on the row; onClick runs
     * again, now finds the flag set and toggles holidays mode straight away.
     */
    private boolean showHolidaysTutorial()
    {
        if(!settingsPrefs.getBoolean("HOLIDAYS_DIALOG", false))
        {
            final DontShowAgainDialog alertDialog = new DontShowAgainDialog(this);
            alertDialog.show();
            alertDialog.titleView.setText(getString(R.string.holidays_mode));
            alertDialog.messageView.setText(getString(R.string.holiday_tutorial_message));
            alertDialog.confirmButton.setOnClickListener(v -> {
                settingsPrefs.edit().putBoolean("HOLIDAYS_DIALOG", true).apply();
                holidaysModeItem.performClick();
                alertDialog.dismiss();
            });
        }
        return settingsPrefs.getBoolean("HOLIDAYS_DIALOG", false);
    }

    /**
     * Replaces the content without touching the title, the highlighted row or the menu; callers
     * set those. The width slider is shown only for the weekly fragment.
     */
    public void showFragment(Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.setTransitionStyle(255);
        fragmentTransaction.commit();

        if(fragment instanceof WeeklyTimetableFragment)
            weekSeekBar.setVisibility(View.VISIBLE);
        else
            weekSeekBar.setVisibility(View.GONE);
    }

    /**
     * Changes only the copy in memory; nothing is written to the preferences.
     */
    public void setTimetable(Timetable timetable)
    {
        currentTimetable = timetable;
    }

    /**
     * Hides the add button when all four slots are filled and refills the switcher list. The
     * timetable list is moved up by its own height so that it sits hidden above the menu; opening
     * the fab slides the menu down by that height to reveal it. getHeight returns 0 before the
     * first layout.
     */
    public void setupTimetableMenu()
    {
        addNewTimetableButton.setVisibility(countTimetables() >= 4 ? View.GONE : View.VISIBLE);
        timetablesRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        timetablesRecyclerView.setAdapter(createTimetableAdapter());
        timetablesContainer.setTranslationY( -timetablesContainer.getHeight() );
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener()
        {
            @Override
            public void onMenuToggle(boolean opened)
            {
                if(opened)
                {
                    timetablesContainer.setVisibility(View.VISIBLE);
                    timetableMenuContainer.animate().translationY(timetablesContainer.getHeight());
                    timetablesContainer.setTranslationY(0);
                }
                else
                {
                    timetableMenuContainer.animate().translationY(0);
                }
            }
        });
    }

    /**
     * On yes, the friend's cache entry and database link are removed first, the row leaves the
     * shared list, and refreshFriends then reloads the list from the database. Signed out or
     * offline, a toast is shown and the dialog stays open.
     */
    public void confirmRemoveFriend(final Note friend)
    {
        final YesNoDialog alertDialog = new YesNoDialog(this, getString(R.string.remove_friend),
                getString(R.string.are_you_sure_you_want_to_remove) + " " + friend.title + " " + getString(R.string.from_your_friendlist_));
        alertDialog.show();
        alertDialog.noButton.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.yesButton.setOnClickListener(v -> {
            if(auth.getUid() != null)
            {
                if(isOnline())
                {
                    friendsPrefs.edit().remove(friend.footer).apply();
                    database.child("users").child(auth.getUid()).child("friends").child(friend.footer).
                            removeValue();
                    friends.remove(friend);
                    friendsRecyclerView.getAdapter().notifyDataSetChanged();
                    Toast.makeText(this, friend.title + " " + getString(R.string.was_removed_from_your_friendlist), Toast.LENGTH_SHORT).show();
                    refreshFriends();
                    alertDialog.dismiss();
                }
                else Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
        });
    }

    public void setActionBarTitle(String title)
    {
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    /**
     * The listener on receiver is attached before the request is written, so a joiner's reply
     * cannot be missed. The AddFriend carries this user's uid as id and the code as number.
     */
    public void sendFriendRequest(String code)
    {
        if(auth.getCurrentUser() != null)
        {
            AddFriend addFriend = new AddFriend(auth.getCurrentUser().getUid(), code, "OK");
            pendingFriendCode = code;
            DatabaseReference addfriend = FirebaseDatabase.getInstance().getReference().child("addfriend").child(code);
            addfriend.child("receiver").addValueEventListener(receiverListener);
            addfriend.child("request").setValue(addFriend);
            // The server deletes the request if this client disconnects, so a code does not stay
            // joinable after the connection drops.
            addfriend.child("request").onDisconnect().removeValue();
        }
        else Toast.makeText(this, getString(R.string.you_must_be_logged_in), Toast.LENGTH_SHORT).show();
    }

    /**
     * The picked image comes back in onActivityResult under request code 9476.
     */
    private void pickAvatar()
    {
        if(checkStoragePermission()) startActivityForResult(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 9476);
    }

    /**
     * Scales by the smaller of the two ratios, so the longer side becomes 192 px and the aspect
     * ratio is kept. 960×480 gives a ratio of min(0.2, 0.4) = 0.2, so 192×96; a 96×96 image is
     * scaled up by 2 to 192×192.
     */
    public Bitmap resizeBitmap(Bitmap bitmap)
    {
        int max = 192;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = Math.min( (float) max / width, (float) max / height );

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(ratio, ratio);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, scaleMatrix, false);
    }

    /**
     * Resolves a picked image to a file path through the DATA column. It returns null when the
     * query returns no cursor, no DATA column or no row, and the cursor is always closed.
     */
    public String getImagePath(Uri uri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(uri,  proj, null, null, null);
            if(cursor == null) return null;
            int columnIndex = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            if(columnIndex < 0 || !cursor.moveToFirst()) return null;
            return cursor.getString(columnIndex);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Copies a friend's cached timetable into the first free slot, renamed to the friend's
     * nickname. With four slots filled, only a limit message is shown.
     */
    public void importFriendTimetable(Note friend)
    {
        Gson mapper = new Gson();
        String timetableJson = friendsPrefs.getString(friend.footer, null);
        String message;

        if(timetableJson == null) message = getString(R.string.friend_has_no_timetable);
        else if(countTimetables() > 3) message = getString(R.string.you_can_have_up_to_4_timetables);
        else
        {
            try
            {
                Timetable table;
                Log.e("RECEIVED: ", timetableJson.toString());
                table = mapper.fromJson(timetableJson, Timetable.class);

                table.name = friend.title;
                // A parse whose first weekday has no monday data is reported as a corrupted file
                // and is not stored.
                if(table.weekday[0].monday != null)
                {
                    int index = 1;
                    String timetableIndex = "TIMETABLE1";
                    // Slots 1 to 3 are tried in order, and 4 is used when all three are filled; it
                    // must then be free, since fewer than four slots are filled here.
                    if(settingsPrefs.getString("TIMETABLE1", null) == null)
                    {
                        index = 1;
                        timetableIndex = "TIMETABLE1";
                    }
                    else if(settingsPrefs.getString("TIMETABLE2", null) == null)
                    {
                        index = 2;
                        timetableIndex = "TIMETABLE2";
                    }
                    else if(settingsPrefs.getString("TIMETABLE3", null) == null)
                    {
                        index = 3;
                        timetableIndex = "TIMETABLE3";
                    }
                    else
                    {
                        index = 4;
                        timetableIndex = "TIMETABLE4";
                    }

                    String imported = mapper.toJson(table);
                    settingsPrefs.edit().putString(timetableIndex, imported).apply();
                    // The import becomes active only when no timetable was active; otherwise it
                    // just appears in the switcher.
                    if(settingsPrefs.getInt("CURRENT_TIMETABLE", 0) == 0)
                        settingsPrefs.edit().putInt("CURRENT_TIMETABLE", index).apply();
                    // Reloading refreshes the switcher list through setupTimetableMenu, so the new
                    // slot shows up.
                    loadCurrentTimetable();
                    message = getString(R.string.successfully_saved);
                }
                else message = getString(R.string.file_is_corrupted);
            }
            catch (JsonSyntaxException e)
            {
                message = getString(R.string.file_is_corrupted);
            }
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The joining side. It reads request/number once and continues only if it equals the typed
     * code, that is, if the creator's request is still open. It then attaches requestListener
     * before writing its own receiver entry, and the server removes that entry if this client
     * disconnects.
     */
    public void addFriendByCode(final String code)
    {
        if(auth.getCurrentUser() != null)
        {
            final AddFriend addFriend = new AddFriend(auth.getCurrentUser().getUid(), code, "OK");
            database.child("addfriend").child(code).child("request").child("number")
                    .addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                {
                    if(dataSnapshot.exists() && dataSnapshot.getValue() != null
                            && dataSnapshot.getValue().toString().equals(code))
                    {
                        DatabaseReference newFriend = database.child("addfriend").child(code);
                        newFriend.child("request").addValueEventListener(requestListener);

                        newFriend.child("receiver").setValue(addFriend);
                        newFriend.child("receiver").onDisconnect().removeValue();
                        // The toast is shown as soon as the receiver entry is written; the friend
                        // link itself is written by requestListener.
                        Toast.makeText(getApplicationContext(), getString(R.string.friend_added),
                                Toast.LENGTH_SHORT).show();
                    }
                    else Toast.makeText(getApplicationContext(), getString(R.string.request_with_this_code_doesnt_exists),
                            Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError)
                {
                    Toast.makeText(MainActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else Toast.makeText(this, getString(R.string.you_must_be_logged_in), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called after the switcher changes. Without an adapter, meaning no slots at all, the fab
     * closes and the list is emptied 400 ms later. Otherwise the menu is moved by the list height
     * minus 77 dp, plus 50 dp when three timetables leave room for the add button. At density 2
     * with a 300 px list and three timetables, that is 300 + 100 − 154 = 246 px.
     */
    public void refreshTimetableList()
    {
        timetablesRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        final TimetablesAdapter adapter = createTimetableAdapter();
        if(adapter == null)
        {
            fabMenu.close(true);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    timetablesRecyclerView.setAdapter(null);
                    addNewTimetableButton.setVisibility(View.VISIBLE);
                }
            }, 400);
        }
        else
        {
            int translation = timetablesContainer.getHeight();
            if(countTimetables() == 3)
            {
                translation += dpToPx(50);
                addNewTimetableButton.setVisibility(View.VISIBLE);
                addNewTimetableButton.setAlpha(0);
                addNewTimetableButton.animate().alpha(1);
            }
            timetableMenuContainer.animate().translationY(translation - dpToPx(77));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    addNewTimetableButton.setVisibility(View.VISIBLE);
                    timetablesRecyclerView.setAdapter(adapter);
                }
            }, 400);
        }
    }

    /**
     * Every resource lookup in this activity, including the strings used below, goes through the
     * context returned by LanguageHelper.wrapContext.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    /**
     * When the activity handles a configuration change itself, the banner is rebuilt so that the
     * smart banner takes the new screen width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        loadBannerAd();
    }

    /**
     * Preferences first, then views, then Firebase, then the timetable load: loadCurrentTimetable
     * writes into drawer views, and the friend listeners use database and auth.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settingsPrefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        friendsPrefs = getSharedPreferences("FRIENDS", MODE_PRIVATE);
        setupViews();
        initFirebase();
        loadCurrentTimetable();
        setTitle( getString(R.string.app_name) );
        final Fabric.Builder coreBuilder = new Fabric.Builder(this);
        coreBuilder.kits(new Kit[] { new Crashlytics() });
        coreBuilder.debuggable(true);
        Fabric.with(coreBuilder.build());

        // Touches outside the open fab menu do not close it; it closes through its own toggle,
        // drawer close, activity results or refreshTimetableList.
        fabMenu.setClosedOnTouchOutside(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        loadBannerAd();
        loadInterstitialAd();
        // A launch from a homework or test notification opens that screen; otherwise the timetable
        // or empty-state screen is shown.
        if(!openFromNotification()) showDefaultFragment();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // A launch carrying LANGUAGE reopens settings with its row highlighted.
        if(consumeLanguageExtra())
        {
            showFragment(new SettingsFragment());
            selectDrawerItem(settingsItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        // This runs after the first screen has been chosen, so a notification launch can swap in
        // the add_new menu here.
        inflateNotificationMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The add action starts the editor with TYPE 0 from the homework list and TYPE 1 from the
        // test list; the request code equals TYPE so onActivityResult reopens the matching list.
        // Other fragments ignore it.
        if(item.getItemId() == R.id.action_add)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
            if(fragment instanceof HomeworksFragment)
            {
                Intent launchNewIntent = new Intent(this, AddHomeworkTestActivity.class);
                launchNewIntent.putExtra("TYPE", 0);
                startActivityForResult(launchNewIntent, 0);
            }
            else if(fragment instanceof HomeworkFragment)
            {
                Intent launchNewIntent = new Intent(this, AddHomeworkTestActivity.class);
                launchNewIntent.putExtra("TYPE", 1);
                startActivityForResult(launchNewIntent, 1);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The add-timetable, add-friend and friends-settings rows return early; the other rows go
     * through the switch. message is set only in branches that break out of the switch, so the
     * toast at the end runs only for those.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        String message;
        if(id == R.id.drawerMainTimetablesAddNew)
        {
            Intent intent = new Intent(this, CreateNewTimetableActivity.class);
            // The result comes back under 88, where the new timetable is loaded and shown.
            startActivityForResult(intent, 88);
            return;
        }
        if(id == R.id.drawer_add_friend_button)
        {
            if(auth.getCurrentUser() == null)
            {
                Toast.makeText(this, getString(R.string.you_must_be_logged_in), Toast.LENGTH_SHORT).show();
                return;
            }
            // With 4 friends already in the list, the add button is blocked.
            if(friends.size() >= 4)
            {
                Toast.makeText(this, getString(R.string.you_can_have_up_to_4_friends), Toast.LENGTH_SHORT).show();
                return;
            }
            if(isOnline())
            {
                // The isShowing check keeps a second tap from showing and rebinding the open
                // dialog.
                if(!addFriendOptionsDialog.isShowing())
                {
                    addFriendOptionsDialog.show();
                    // Creating a new code opens a dialog whose dismissal withdraws any request
                    // still pending under pendingFriendCode.
                    addFriendOptionsDialog.option1Click.setOnClickListener(v1 -> {
                        friendRequestDialog = new AddFriendWithNewCodeDialog(this);
                        friendRequestDialog.show();
                        friendRequestDialog.setOnDismissListener(dialog -> {
                            if(pendingFriendCode != null)
                            {
                                cancelFriendRequest(pendingFriendCode);
                                pendingFriendCode = null;
                            }
                        });
                        addFriendOptionsDialog.dismiss();
                    });
                    addFriendOptionsDialog.option2Click.setOnClickListener(v1 -> {
                        AddFriendWithCodeDialog codeDialog = new AddFriendWithCodeDialog(this);
                        codeDialog.show();
                        addFriendOptionsDialog.dismiss();
                    });
                }
            }
            else Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
            return;
        }
        if(id == R.id.navigation_friends_settings)
        {
            if(auth.getCurrentUser() == null)
            {
                Toast.makeText(this, getString(R.string.you_must_be_logged_in), Toast.LENGTH_SHORT).show();
                return;
            }
            // Sharing needs at least one stored timetable, since slot 1 is what gets uploaded.
            if(countTimetables() <= 0)
            {
                Toast.makeText(this, getString(R.string.you_have_no_timetables), Toast.LENGTH_SHORT).show();
                return;
            }
            if(isOnline())
            {
                final SharedTimetableSettingsDialog dialog = new SharedTimetableSettingsDialog(this);
                dialog.show();
                // Saving swaps the chosen slot into slot 1, stores UPDATE_TIMETABLE_TIMER as now
                // plus 3 600 000 ms (one hour), and uploads slot 1's JSON to
                // informations/timetable, where friends read it.
                dialog.saveButton.setOnClickListener(view -> {
                    swapTimetableSlot(dialog.selectedSlot);
                    settingsPrefs.edit().putLong("UPDATE_TIMETABLE_TIMER",
                            Calendar.getInstance().getTimeInMillis() + (1000 * 60 * 60)).apply();
                    dialog.dismiss();
                    Toast.makeText(MainActivity.this, getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    if(auth.getCurrentUser() != null && settingsPrefs.getString("TIMETABLE1", null) != null)
                        database.child("users").child(auth.getCurrentUser().getUid()).child("informations").child("timetable")
                                .setValue(settingsPrefs.getString("TIMETABLE1", null));
                });
            }
            else Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (id)
        {
            case R.id.drawer_main_about:
                // Each of these rows does nothing when it is already selected, because
                // selectDrawerItem returns false then.
                if(selectDrawerItem(aboutItem))
                {
                    showFragment(new AboutFragment());
                    setActionBarTitle( getString(R.string.about) );
                    optionsMenu.clear();
                    return;
                }
                return;
            case R.id.drawer_main_help_and_feedback:
                if(selectDrawerItem(helpItem))
                {
                    showFragment(new HelpFragment());
                    setActionBarTitle( getString(R.string.help_and_feedback) );
                    optionsMenu.clear();
                    return;
                }
                return;
            case R.id.drawer_main_homeworks:
                if(selectDrawerItem(homeworksItem))
                {
                    if(settingsPrefs.getInt("CURRENT_TIMETABLE", 0) != 0)
                    {
                        showFragment(new HomeworksFragment());
                        setActionBarTitle( getString(R.string.homeworks) );
                        optionsMenu.clear();
                        getMenuInflater().inflate(R.menu.add_new, optionsMenu);
                        return;
                    }
                    else
                    {
                        // Without an active timetable, the drawer closes and the break leads to
                        // the toast after the switch; the row has already been highlighted by
                        // selectDrawerItem.
                        drawerLayout.closeDrawer(GravityCompat.START);
                        message = getString(R.string.you_must_create_timetable_first);
                        break;
                    }
                }
                return;
            case R.id.drawer_main_settings:
                if(selectDrawerItem(settingsItem))
                {
                    showFragment(new SettingsFragment());
                    setActionBarTitle( getString(R.string.settings) );
                    optionsMenu.clear();
                    return;
                }
                return;

            case R.id.drawer_main_tests:
                if(selectDrawerItem(testsItem))
                {
                    if(settingsPrefs.getInt("CURRENT_TIMETABLE", 0) != 0)
                    {
                        showFragment(new HomeworkFragment());
                        setActionBarTitle( getString(R.string.tests) );
                        optionsMenu.clear();
                        getMenuInflater().inflate(R.menu.add_new, optionsMenu);
                        return;
                    }
                    else
                    {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        message = getString(R.string.you_must_create_timetable_first);
                        break;
                    }
                }
                return;
            case R.id.drawer_main_mute_sounds:
                // Both gates must pass; because of short-circuiting, policy access is not checked
                // until the tutorial has been confirmed.
                if(showSilentModeTutorial() && checkNotificationPolicy())
                {
                    //If silent mode has been previously activated
                    if(settingsPrefs.getBoolean("SILENT_MODE", false))
                    {
                        ((ImageView) muteSoundsItem.findViewWithTag("image")).setImageResource(R.drawable.volume_on);
                        // The flag is written before applyNotificationSettings, which reads it to
                        // decide between scheduling and cancelling.
                        settingsPrefs.edit().putBoolean("SILENT_MODE", false).apply();
                        applyNotificationSettings();
                        ((SwitchCompat) muteSoundsItem.findViewWithTag("switch")).setChecked(false);
                    }
                    else
                    {
                        ((ImageView) muteSoundsItem.findViewWithTag("image")).setImageResource(R.drawable.volume_off);
                        settingsPrefs.edit().putBoolean("SILENT_MODE", true).apply();
                        applyNotificationSettings();
                        ((SwitchCompat) muteSoundsItem.findViewWithTag("switch")).setChecked(true);
                    }
                }
                return;
            case R.id.drawer_main_holidays_mode:
                if(showHolidaysTutorial())
                {
                    //If holidays mode has been previously activated
                    if(settingsPrefs.getBoolean("HOLIDAYS", false))
                    {
                        ((ImageView) holidaysModeItem.findViewWithTag("image")).setImageResource(R.drawable.holidays_off);
                        settingsPrefs.edit().putBoolean("HOLIDAYS", false).apply();
                        applyNotificationSettings();
                        ((SwitchCompat) holidaysModeItem.findViewWithTag("switch")).setChecked(false);
                    }
                    else
                    {
                        ((ImageView) holidaysModeItem.findViewWithTag("image")).setImageResource(R.drawable.holidays_on);
                        settingsPrefs.edit().putBoolean("HOLIDAYS", true).apply();
                        // Turning holidays on also cancels the progress notification alarm before
                        // the schedule is re-evaluated.
                        new ProgressNotification().cancelAlarm(this);
                        applyNotificationSettings();
                        ((SwitchCompat) holidaysModeItem.findViewWithTag("switch")).setChecked(true);
                    }
                }
                return;
            case R.id.drawer_main_timetable:
                // When the timetable row is already selected, control falls through to default and
                // returns without rebuilding the screen.
                if(selectDrawerItem(timetableItem))
                {
                    showMainFragment();
                    String title;
                    if(settingsPrefs.getBoolean("TIMETABLE_NAME_IN_HEADER_VISIBLE", false) && currentTimetable != null)
                        title = currentTimetable.name;
                    else
                        title = getString(R.string.app_name);
                    setActionBarTitle( title );
                    optionsMenu.clear();
                    getMenuInflater().inflate(R.menu.main, optionsMenu);
                    return;
                }
            default:
                return;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Restores the previous row's background from the theme's selectableItemBackground, which is a
     * drawable when resourceId is non-zero and a plain color in data otherwise. It returns true
     * when the selection changed. Passing null removes the highlight and returns true unless
     * nothing was selected.
     */
    public boolean selectDrawerItem(LinearLayout clickedItem)
    {
        if(selectedItem != null && selectedItem != clickedItem)
        {
            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            int backgroundResource = outValue.resourceId;

            if(backgroundResource != 0)
            {
                selectedItem.setBackgroundResource(backgroundResource);
            }
            else
            {
                selectedItem.setBackgroundColor(outValue.data);
            }
            selectedItem.setClickable(true);
        }

        if(selectedItem != clickedItem)
        {
            if(clickedItem != null) clickedItem.setBackgroundColor(selectedColor);
            selectedItem = clickedItem;
            return true;
        }
        else return false;
    }

    public void showInterstitialAd()
    {
        if(interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
    }

    public int dpToPx(int dpValue)
    {
        DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
        // Uses the logical density, as layouts do. At a density of 2, 50 dp gives
        // round(50 × 2) = 100 px.
        return Math.round(dpValue * mDisplayMetrics.density);
    }

    /**
     * Unlike showMainFragment, this does not load the timetable. It also highlights the timetable
     * row even when TABLETYPE is neither 0 nor 1 and no fragment was shown.
     */
    public void showDefaultFragment()
    {
        if(settingsPrefs.getInt("CURRENT_TIMETABLE", 0) != 0)
        {
            Fragment fragment = null;
            if(settingsPrefs.getInt("TABLETYPE", 0) == 0)
            {
                fragment = new DailyFragment();
                showFragment(fragment);
            }
            else if(settingsPrefs.getInt("TABLETYPE", 0) == 1)
            {
                fragment = new WeeklyTimetableFragment();
                showFragment(fragment);
            }
            if(selectedItem != null) selectedItem.setBackgroundColor(Color.TRANSPARENT);
            selectedItem = timetableItem;
            selectedItem.setBackgroundColor(selectedColor);
        }
        else showFragment(new NoTimetableFragment());
    }

    public void openTimetableMenu()
    {
        drawerLayout.openDrawer(GravityCompat.START, true);
        // The fab opens 200 ms after the drawer starts opening.
        new Handler().postDelayed(() -> fabMenu.open(true), 200);
    }

    public void openEndDrawer()
    {
        drawerLayout.openDrawer(GravityCompat.END, true);
    }

    public void closeStartDrawer()
    {
        drawerLayout.closeDrawer(GravityCompat.START, true);
    }

    public void closeEndDrawer()
    {
        drawerLayout.closeDrawer(GravityCompat.END, true);
    }

    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting counts as online.
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Signed in: the list is cleared, the reference is pointed at the current uid's friends, the
     * single-delivery friendsListener is attached and the minute tick starts. Signed out: the list
     * is cleared, the listener is detached, the adapter is emptied and the tick stops.
     */
    public synchronized void refreshFriends()
    {
        if(auth.getUid() != null)
        {
            friends.clear();
            friendsReference = database.child("users").child(auth.getUid()).child("friends");
            friendsReference.addValueEventListener(friendsListener);
            registerTimeTick();
        }
        else
        {
            friends.clear();
            if(friendsReference != null) friendsReference.removeEventListener(friendsListener);
            updateFriendsList(friends);
            unregisterTimeTick();
        }
    }

    public int getFriendsCount()
    {
        // Returns 0 before the first adapter exists, which is until onStart has run.
        if(friendsAdapter != null) return friendsAdapter.getItemCount();
        else return 0;
    }

    public void showExampleTutorial()
    {
        Handler handler = new Handler();
        // The dialog is built 75 ms after the call.
        handler.postDelayed(() -> {
            final DontShowAgainDialog alertDialog = new DontShowAgainDialog(this);
            alertDialog.show();
            alertDialog.titleView.setText(getString(R.string.example_timetable_dialog_title));
            alertDialog.messageView.setText(getString(R.string.example_timetable_dialog_text));
            alertDialog.confirmButton.setText(getString(R.string.understood));
            alertDialog.confirmButton.setOnClickListener(new DialogDismissListener(this, alertDialog));
        }, 75);
    }

    public Timetable getCurrentTimetable()
    {
        // Loads on demand, but can still return null when no slot is active or the stored JSON
        // fails to parse.
        if(currentTimetable == null) loadCurrentTimetable();
        return currentTimetable;
    }

    /**
     * Shows the friend's cached timetable in the weekly fragment at the friend's current week.
     * selectDrawerItem(null) removes the highlight, so a later tap on the timetable row counts as
     * a change and reloads the user's own timetable.
     */
    public void showFriendTimetable(Note friend)
    {
        Gson mapper = new Gson();
        String timetableJson = friendsPrefs.getString(friend.footer, null);
        if(timetableJson == null)
        {
            Toast.makeText(this, getString(R.string.friend_has_no_timetable), Toast.LENGTH_SHORT).show();
            return;
        }
        try
        {
            friendTimetable = mapper.fromJson(timetableJson, Timetable.class);
            friendCurrentWeek = friendTimetable.currentWeek();
            viewingFriendTimetable = true;
            setActionBarTitle( getString(R.string.app_name) );
            showFragment(new WeeklyTimetableFragment());
            selectDrawerItem(null);
        }
        catch (JsonSyntaxException e)
        {
            Toast.makeText(this, getString(R.string.timetable_loading_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps CURRENT_TIMETABLE 1 to 4 onto its slot key and always refreshes the switcher. It
     * returns true only when the slot parses to a timetable. A parse error shows a toast and keeps
     * the index. A missing slot parses to null and resets the index to 0. No active slot clears
     * the header.
     */
    public boolean loadCurrentTimetable()
    {
        loadingTimetable = true;
        int currentIndex = settingsPrefs.getInt("CURRENT_TIMETABLE", 0);
        String currentTable = "";
        if(currentIndex == 1) currentTable = "TIMETABLE1";
        else if(currentIndex == 2) currentTable = "TIMETABLE2";
        else if(currentIndex == 3) currentTable = "TIMETABLE3";
        else if(currentIndex == 4) currentTable = "TIMETABLE4";
        setupTimetableMenu();
        if(currentTable.length() > 0)
        {
            Gson mapper = new Gson();
            String timetableJson = settingsPrefs.getString(currentTable, null);
            try
            {
                currentTimetable = mapper.fromJson(timetableJson, Timetable.class);
            } catch (JsonSyntaxException e)
            {
                currentTimetable = null;
                Toast.makeText(this, getString(R.string.timetable_is_corrupted), Toast.LENGTH_SHORT).show();
                return false;
            }
            if(currentTimetable != null)
            {
                // currentWeek is set here, before setupWeekStack, which uses it to choose the
                // first page.
                currentWeek = currentTimetable.currentWeek();
                timetableNameView.setText(currentTimetable.name);
                // A single-week timetable has nothing to switch between, so the week stack stays
                // hidden.
                if(currentTimetable.weekdaysABCD == 1)
                    weekContainer.setVisibility(View.GONE);
                else
                {
                    weekContainer.setVisibility(View.VISIBLE);
                    setupWeekStack();
                }
                String title;
                if(settingsPrefs.getBoolean("TIMETABLE_NAME_IN_HEADER_VISIBLE", false))
                    title = currentTimetable.name;
                else
                    title = getString(R.string.app_name);
                setActionBarTitle( title );
                loadingTimetable = false;
                // Runs last, so the schedule is rebuilt for the timetable that was just loaded.
                applyNotificationSettings();
            }
            else
            {
                settingsPrefs.edit().putInt("CURRENT_TIMETABLE", 0).apply();
                return false;
            }
        }
        else
        {
            currentTimetable = null;
            weekContainer.setVisibility(View.GONE);
            timetableNameView.setText(getString(R.string.no_timetable));
            return false;
        }
        return true;
    }

    /**
     * The schedule is built when silent mode is on, or when lesson progress and notifications are
     * both on, and holidays mode is off; otherwise the silent alarm is cancelled. For example,
     * SILENT_MODE off, progress on, notifications on and HOLIDAYS off build the schedule and then
     * call restoreNormalMode.
     */
    public void applyNotificationSettings()
    {
        SilentMode silentMode = new SilentMode();
        if((settingsPrefs.getBoolean("SILENT_MODE", false) ||
                (settingsPrefs.getBoolean("LESSON_PROGRESS_ENABLED", false) && settingsPrefs.getBoolean("NOTIFICATIONS_ENABLED", false))) &&
                !settingsPrefs.getBoolean("HOLIDAYS", false))
        {
            silentMode.handleTimetable(this, currentTimetable);
            if(!settingsPrefs.getBoolean("SILENT_MODE", false)) silentMode.restoreNormalMode(this);
        }
        else silentMode.cancelSilentAlarm(this);
    }

    public void selectTimetableItem()
    {
        selectDrawerItem(timetableItem);
        showMainFragment();
    }

    /**
     * Rebuilds the fragment for the highlighted row; homeworks, tests and settings map to their
     * fragments, and any other row, or none, falls back to the main screen.
     */
    public void restoreSelectedFragment()
    {
        if(selectedItem != timetableItem)
        {
            Fragment fragment;
            if(selectedItem == homeworksItem)
            {
                fragment = new HomeworksFragment();
                showFragment(fragment);
            }
            else if(selectedItem == testsItem)
            {
                fragment = new HomeworkFragment();
                showFragment(fragment);
            }
            else if(selectedItem == settingsItem)
            {
                fragment = new SettingsFragment();
                showFragment(fragment);
            }
            else showMainFragment();
        }
        else showMainFragment();
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        // Applies the slider's current value to a weekly fragment each time fragments resume; a
        // failed cast or call is swallowed.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if(fragment instanceof WeeklyTimetableFragment)
        {
            try
            {
                WeeklyTimetableFragment weeklyTimetableFragment = (WeeklyTimetableFragment) fragment;
                weeklyTimetableFragment.setWidth(weekSeekBar.getProgress() + 45);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        updateUserInfo( auth.getCurrentUser() );
        // The first start loads friends from the database. Later starts only rebuild the adapter
        // from the list in memory and start again the minute tick that onStop stopped.
        if(friendsAdapter == null)
            refreshFriends();
        else
        {
            updateFriendsList(friends);
            if(auth.getUid() != null) registerTimeTick();
        }
    }

    @Override
    protected void onStop()
    {
        // Stopping the tick while the activity is not visible; onStart registers it again for a
        // signed-in user.
        super.onStop();
        unregisterTimeTick();
    }

    @Override
    public void onBackPressed()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // Open drawers close first, the end drawer before the start one. On a main screen the
        // default back handling runs. From any other screen, back returns to the main screen with
        // an empty options menu.
        if(drawerLayout.isDrawerOpen(GravityCompat.END)) drawerLayout.closeDrawer(GravityCompat.END);
        else if(drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
        else if(fragment instanceof DailyFragment || fragment instanceof WeeklyTimetableFragment ||
                fragment instanceof NoTimetableFragment)
            super.onBackPressed();
        else
        {
            if(optionsMenu != null)
                optionsMenu.clear();

            Fragment newFragment = null;
            if(settingsPrefs.getInt("CURRENT_TIMETABLE", 0) != 0)
            {
                if(settingsPrefs.getInt("TABLETYPE", 0) == 0)
                    newFragment = new DailyFragment();
                else if(settingsPrefs.getInt("TABLETYPE", 0) == 1)
                    newFragment = new WeeklyTimetableFragment();
            }
            else
                newFragment = new NoTimetableFragment();
            switchFragment(newFragment);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes: 0 and 1 come from the homework and test editor, 88 from creating a
        // timetable, 9476 from the avatar picker and 22 from the sign-in flow.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("RESULT CODE", requestCode + "");
        if (requestCode == 0)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                loadCurrentTimetable();
                Fragment fragment = new HomeworksFragment();
                showFragment(fragment);
            }
        }
        else if(requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                loadCurrentTimetable();
                Fragment fragment = new HomeworkFragment();
                showFragment(fragment);
            }
        }
        // Any result closes the fab menu without animation, so it is not left open over the
        // returning screen.
        if(fabMenu != null) fabMenu.close(false);
        if(requestCode == 88)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                loadCurrentTimetable();
                showMainFragment();
                selectDrawerItem(timetableItem);
            }
        }
        else if(requestCode == 9476)
        {
            String error;
            if (resultCode == Activity.RESULT_OK)
            {
                if(auth.getCurrentUser() != null)
                {
                    if(data.getData() != null)
                    {
                        if(!isOnline())
                            error = getString(R.string.noInternet);
                        else
                        {
                            Bitmap bitmap = BitmapFactory.decodeFile( getImagePath(data.getData()) );
                            // A picture with no readable file path decodes to null and is refused.
                            if(bitmap == null)
                            {
                                Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The image is shrunk so that its longer side is 192 px, then encoded
                            // as PNG, which is lossless and ignores the quality value. Each upload
                            // replaces avatars/<uid>/avatar.png.
                            bitmap = resizeBitmap(bitmap);
                            StorageReference avatarStorage = FirebaseStorage.getInstance().getReference()
                                    .child("avatars").child(auth.getCurrentUser().getUid()).child("avatar.png");
                            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            UploadTask uploadTask = avatarStorage.putBytes(baos.toByteArray());
                            uploadTask.addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(@NonNull Exception exception)
                                {
                                    Toast.makeText(MainActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
                            {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
                                {
                                    if(taskSnapshot.getMetadata() != null && taskSnapshot.getMetadata().getReference() != null)
                                    {
                                        // The upload's own reference supplies the download URL.
                                        // That URL is stored in USER_AVATAR for updateUserInfo and
                                        // in informations/image, where friendsListener reads
                                        // friends' avatars.
                                        Task<Uri> result = taskSnapshot.getMetadata().getReference().getDownloadUrl();
                                        result.addOnCompleteListener(new OnCompleteListener<Uri>()
                                        {
                                            @Override
                                            public void onComplete(@NonNull Task<Uri> task)
                                            {
                                                Uri downloadUrl = task.isSuccessful() ? task.getResult() : null;
                                                if(downloadUrl != null)
                                                {
                                                    settingsPrefs.edit().putString("USER_AVATAR", downloadUrl.toString()).apply();
                                                    if(auth.getCurrentUser() != null)
                                                    database.child("users").child(auth.getCurrentUser().getUid()).child("informations")
                                                            .child("image").setValue(downloadUrl.toString());

                                                    RequestBuilder<Bitmap> thumbnailRequest = Glide
                                                            .with(getApplicationContext())
                                                            .asBitmap();

                                                    thumbnailRequest.load(downloadUrl.toString());
                                                    thumbnailRequest.apply(RequestOptions.circleCropTransform());
                                                    thumbnailRequest.into(userAvatar);
                                                }
                                                else Toast.makeText(MainActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                            return;
                        }
                    }
                    else error = getString(R.string.error_occurred);
                }
                else error = getString(R.string.you_must_be_logged_in);
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        }
        else if(requestCode == 22)
        {
            // Signing in or out from the drawer header reloads the friends for the new account.
            if (resultCode == Activity.RESULT_OK) refreshFriends();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 12345)
        {
            // A grant retries pickAvatar, which now passes the check and opens the picker; a
            // denial does nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) pickAvatar();
        }
    }
}
