/*
 * Lets the user sign in to Firebase with a Google or Facebook account, shows which provider is
 * linked, and signs out again. The sign-in clients and the Facebook callback are built in
 * onCreate. The Google flow returns through onActivityResult under request code 420, while
 * Facebook results are forwarded to the callback manager, and both end in a Firebase credential
 * sign-in. A successful sign-in refreshes the buttons, marks the activity result OK and runs
 * loadUserInformation. Its two database reads fill one shared UserInformations object, which is
 * written back together with the current timetable once both name and image are known.
 */
package com.elsatec.timetable.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elsatec.timetable.R;
import com.elsatec.timetable.SettingsActivity;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.objects.UserInformations;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import com.google.gson.Gson;

import java.util.Arrays;

public class AccountFragment extends Fragment{
    //Logging in

    private GoogleSignInClient googleSignInClient;
    /**
     * Used only for the Google sign-out calls; sign-in itself goes through googleSignInClient.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Set in initSignIn and read by nearly every other method, so initSignIn must run before any
     * of them.
     */
    private FirebaseAuth auth;

    /**
     * Receives Facebook login results forwarded from onActivityResult and hands them to the
     * callback registered in initSignIn.
     */
    CallbackManager facebookCallbackManager;

    //GUI
    LinearLayout googleButton, facebookButton, logoutButton;
    TextView statusText;
    ProgressBar googleProgress, facebookProgress;

    //Other
    FirebaseUser currentUser;
    /**
     * The cast in onCreate throws ClassCastException if the host activity is not a
     * SettingsActivity.
     */
    SettingsActivity activity;
    /**
     * One instance reused by every loadUserInformation call; both read callbacks write into it,
     * and the save waits until its name and image are both set.
     */
    UserInformations userInformations = new UserInformations();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_account, container, false);

        statusText = v.findViewById(R.id.settings_account_login_status_textView);
        googleButton = v.findViewById(R.id.settings_account_login_with_google);
        facebookButton = v.findViewById(R.id.settings_account_login_with_facebook);
        logoutButton = v.findViewById(R.id.settings_account_logout);
        googleProgress = v.findViewById(R.id.settings_account_progressBarGoogle);
        facebookProgress = v.findViewById(R.id.settings_account_progressBarFacebook);

        googleButton.setOnClickListener(view -> startGoogleSignIn());

        // Passing the fragment makes the Facebook result arrive in this fragment's
        // onActivityResult, which forwards it to facebookCallbackManager.
        facebookButton.setOnClickListener(view -> LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends")));

        logoutButton.setOnClickListener(view -> {signOut();});

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity must be set before initSignIn, which uses it to build both Google clients.
        // onCreate runs before onCreateView, so the listeners wired there always find the clients
        // ready.
        activity = (SettingsActivity)getActivity();

        initSignIn();

    }

    /**
     * Runs after a successful sign-in and does nothing when no user is signed in. The name and the
     * image are read separately with one-shot listeners. Each callback stores its value and calls
     * saveUserInformation, and because the save only proceeds once both fields are non-null, it is
     * the second callback to finish that writes the record.
     */
    public void loadUserInformation() {
        currentUser = auth.getCurrentUser();

        if (currentUser != null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = database.getReference();

            // Calling this also reorders the stored timetables so the current one sits in slot 1;
            // the value is null when no timetable is current.
            userInformations.timetable = getTimetableJson();
            // Cleared so an account signed in earlier on this screen lends no name or image.
            userInformations.name = null;
            userInformations.image = null;

            databaseReference.child("users").child(currentUser.getUid()).child("informations").child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A stored name wins over the provider's display name. If the display name is
                    // null as well, name stays null and this callback saves nothing.
                    if (dataSnapshot.getValue() == null) userInformations.name = currentUser.getDisplayName();
                    else userInformations.name = dataSnapshot.getValue().toString();

                    saveUserInformation(userInformations, currentUser);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    userInformations.name = currentUser.getDisplayName();

                    saveUserInformation(userInformations, currentUser);
                }
            });

            databaseReference.child("users").child(currentUser.getUid()).child("informations").child("image").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // The empty string stands for no image; unlike null, it lets the save go
                    // ahead.
                    if (dataSnapshot.getValue() == null) {
                        if (currentUser.getPhotoUrl() == null) {
                            userInformations.image = "";
                        } else {
                            userInformations.image = currentUser.getPhotoUrl().toString();
                        }
                    } else {
                        userInformations.image = dataSnapshot.getValue().toString();
                    }

                    saveUserInformation(userInformations, currentUser);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // On a cancelled read the provider photo is used, falling back to the same
                    // empty string.
                    if (currentUser.getPhotoUrl() != null) {
                        userInformations.image = currentUser.getPhotoUrl().toString();
                    } else {
                        userInformations.image = "";
                    }

                    saveUserInformation(userInformations, currentUser);
                }
            });
        }
    }

    /**
     * RESULT_OK is handed back to whatever started the hosting activity when that activity
     * finishes.
     */
    private void setResultOk() {
        activity.setResult(Activity.RESULT_OK);
    }

    /**
     * Writes the whole object under users/<uid>/informations and mirrors name and image into the
     * SETTINGS preferences, where signOut removes them. A call with either field still null does
     * nothing. Being synchronized, two calls cannot run inside it at the same time.
     */
    private synchronized void saveUserInformation(UserInformations userInformations, FirebaseUser currentUser) {
        if (userInformations.image != null && userInformations.name != null) {
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).child("informations").setValue(userInformations);

            SharedPreferences sharedPreferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

            sharedPreferences.edit().putString("USER_NICKNAME", userInformations.name).apply();
            sharedPreferences.edit().putString("USER_AVATAR", userInformations.image).apply();
        }
    }

    /**
     * Switches the screen between signed in and signed out: status text, label colours, whether
     * the login buttons accept taps, and whether the logout button shows. A null user means signed
     * out.
     */
    public void updateLoginState(FirebaseUser user) {
        if (user != null) {
            // The linked sign-in providers are listed in the provider data
            for (UserInfo info : user.getProviderData()) {
                // If both providers are linked, the one listed last sets the text.
                if (info.getProviderId().equals("google.com")) {
                    statusText.setText(getString(R.string.logged_in_with_google));
                } else if (info.getProviderId().equals("facebook.com")) {
                    statusText.setText(getString(R.string.logged_in_with_facebook));
                }
            }

            ((TextView)googleButton.getChildAt(1)).setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.colorTextDisabled));
            ((TextView)facebookButton.getChildAt(1)).setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.colorTextDisabled));

            // The casts above take child 1 of each button as its label TextView, so the layouts
            // must keep the label at that index. Disabling the buttons blocks a second sign-in
            // while an account is active.
            googleButton.setEnabled(false);
            facebookButton.setEnabled(false);

            logoutButton.setVisibility(View.VISIBLE);
        } else {
            // Signing out restores white labels and re-enables both login buttons.
            statusText.setText(getString(R.string.your_are_currently_not_logged_in));

            ((TextView)googleButton.getChildAt(1)).setTextColor(Color.WHITE);
            ((TextView)facebookButton.getChildAt(1)).setTextColor(Color.WHITE);

            googleButton.setEnabled(true);
            facebookButton.setEnabled(true);

            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The state is read from FirebaseAuth each time the fragment starts rather than kept in a
        // field.
        updateLoginState(auth.getCurrentUser());
    }

    /**
     * Builds the Firebase, Google and Facebook sign-in objects. Requesting the ID token with the
     * web client id is what lets signInWithGoogle turn the Google account into a Firebase
     * credential.
     */
    public void initSignIn() {
        auth = FirebaseAuth.getInstance();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(activity, gso);
        try {

            // enableAutoManage ties the client's connection to the activity's lifecycle and shows
            // the no-internet toast when a connection fails. An IllegalStateException from the
            // builder is printed and swallowed, leaving googleApiClient as it was.
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .enableAutoManage(/* FragmentActivity */ activity, connectionResult -> Toast.makeText(activity, getString(R.string.noInternet), Toast.LENGTH_SHORT).show())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }


        // Facebook login callbacks
        facebookCallbackManager = CallbackManager.Factory.create();

        // Success continues to the Firebase sign-in; a cancel does nothing, and an error only
        // shows a toast.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                signInWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(activity, getString(R.string.loggingUnsuccessful), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Exchanges the timetable at position with the one in TIMETABLE1 and moves CURRENT_TIMETABLE
     * along with whichever of the two was current. Positions other than 2 to 4, and a
     * CURRENT_TIMETABLE of 0, change nothing. For example, with CURRENT_TIMETABLE 3 and position
     * 3, TIMETABLE1 and TIMETABLE3 trade contents and CURRENT_TIMETABLE becomes 1.
     */
    private void swapTimetable(int position, SharedPreferences sharedPreferences) {
        int currentSlot = sharedPreferences.getInt("CURRENT_TIMETABLE", 0);

        if (position == 1) return;
        if (currentSlot == 0) {
            return;
        }

        String timetableKey = "";
        if (position == 2) timetableKey = "TIMETABLE2";
        else if (position == 3) timetableKey = "TIMETABLE3";
        else if (position == 4) timetableKey = "TIMETABLE4";

        if (timetableKey.equals("")) return;

        String movedTimetable = sharedPreferences.getString(timetableKey, null);
        String firstTimetable = sharedPreferences.getString("TIMETABLE1", null);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("TIMETABLE1", movedTimetable);
        editor.putString(timetableKey, firstTimetable);

        //change number
        if (currentSlot == 1) {
            editor.putInt("CURRENT_TIMETABLE", position);
        } else if (currentSlot == position) {
            editor.putInt("CURRENT_TIMETABLE", 1);
        }

        editor.apply();
    }

    /**
     * Returns the current timetable as JSON for upload, or null when CURRENT_TIMETABLE is 0. The
     * current timetable is first swapped into slot 1 and then read from TIMETABLE1, so the stored
     * order changes as a side effect. Tests and homework are emptied only in the parsed copy; the
     * stored JSON keeps them.
     */
    public String getTimetableJson() {
        SharedPreferences preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        if (preferences.getInt("CURRENT_TIMETABLE", 0) != 0) {
            swapTimetable(preferences.getInt("CURRENT_TIMETABLE", 0), preferences);

            Gson mapper = new Gson();

            Timetable currentTimetable = mapper.fromJson(preferences.getString("TIMETABLE1", null), Timetable.class);

            if (currentTimetable.tests != null) currentTimetable.tests.clear();

            if (currentTimetable.homework != null) currentTimetable.homework.clear();

            return mapper.toJson(currentTimetable);
        }

        return null;
    }

    /**
     * True only when a connectivity service exists and reports an active network that is connected
     * or connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Request code 420 is matched in onActivityResult to pick up the chosen account.
     */
    public void startGoogleSignIn() {
        if (isNetworkAvailable()) {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 420);
        } else {
            Toast.makeText(activity, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the local profile keys and all FRIENDS preferences, then logs out of Facebook at
     * once. The Firebase sign-out and the screen refresh wait for the Google sign-out callback.
     */
    public void signOut() {
        SharedPreferences friendsPreferences = activity.getSharedPreferences("FRIENDS", Context.MODE_PRIVATE);

        activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().remove("USER_NICKNAME").apply();
        activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().remove("USER_AVATAR").apply();

        friendsPreferences.edit().clear().apply();

        LoginManager.getInstance().logOut();
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                auth.signOut();
                updateLoginState(auth.getCurrentUser());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // getResult throws ApiException when the Google flow is cancelled or fails. The progress
        // bar shown here is hidden either in that catch or after the Firebase sign-in finishes.
        if (requestCode == 420) {
            googleProgress.setVisibility(View.VISIBLE);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                signInWithGoogle(account);
            } catch (ApiException e) {
                googleProgress.setVisibility(View.GONE);
                Toast.makeText(activity, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            }

        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Other Facebook request codes are forwarded to the callback manager, which calls the
            // callback registered in initSignIn.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential, with no access token as the second
     * argument. The listener is bound to the activity, so it is removed if the activity stops
     * first.
     */
    private void signInWithGoogle(GoogleSignInAccount acct) {
        AuthCredential credential = com.google.firebase.auth.GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        auth.signInWithCredential(credential).addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                updateLoginState(auth.getCurrentUser());
                loadUserInformation();
                setResultOk();
                Toast.makeText(activity, getString(R.string.loggingSuccessful), Toast.LENGTH_SHORT).show();
            } else {
                // On failure the Google session is also signed out. Firebase is signed out and the
                // screen refreshed only when that finishes, while updateLoginState(null) resets
                // the buttons right away.
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(status -> {
                    auth.signOut();
                    updateLoginState(auth.getCurrentUser());
                });

                updateLoginState(null);

                // The connection check chooses between the generic failure toast and the
                // no-internet one.
                if (isNetworkAvailable())
                    Toast.makeText(activity, getString(R.string.loggingUnsuccessful), Toast.LENGTH_SHORT).show();
                else Toast.makeText(activity, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
            }

            googleProgress.setVisibility(View.GONE);
        });
    }

    /**
     * Follows the same flow as signInWithGoogle, but builds the credential from a Facebook access
     * token.
     */
    private void signInWithFacebook(AccessToken token) {
        AuthCredential credential = com.google.firebase.auth.FacebookAuthProvider.getCredential(token.getToken());
        auth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // The progress bar is only shown once the result has arrived and is hidden
                        // again at the end of this callback.
                        facebookProgress.setVisibility(View.VISIBLE);

                        if (task.isSuccessful()) {
                            updateLoginState(auth.getCurrentUser());
                            loadUserInformation();
                            setResultOk();
                            Toast.makeText(activity, getString(R.string.loggingSuccessful), Toast.LENGTH_SHORT).show();
                        } else {
                            // Any exception thrown while handling the failure is swallowed, so the
                            // progress bar below is still hidden.
                            try {
                                LoginManager.getInstance().logOut();

                                // An account collision is recognised by matching the exception
                                // text, so that case gets its own toast.
                                if (task.getException().toString().contains("An account already exists with the same email address but different sign-in credentials")) {

                                    LoginManager.getInstance().logOut();
                                    Toast.makeText(activity, getString(R.string.userAlreadyExists), Toast.LENGTH_SHORT).show();

                                } else if (isNetworkAvailable())
                                    Toast.makeText(activity, getString(R.string.loggingUnsuccessful), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(activity, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();

                                updateLoginState(null);
                            } catch (Exception ignored) {}
                        }

                        facebookProgress.setVisibility(View.GONE);
                    }
                });
    }
}
