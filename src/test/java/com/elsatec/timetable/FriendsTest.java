/*
 * Exercises the profile header and friends features of MainActivity under Robolectric, with
 * Firebase Auth and Database answering inside the test process. Helpers sign users in by
 * credential, seed or read database paths with the main looper idled, and lay out the friends list
 * so its rows exist. Because one process has one signed-in user, multi-user tests switch users
 * with signIn before each side acts. Gallery answers MediaStore queries for picked avatars, and
 * native graphics mode is used where decoded pixels are checked.
 */
package com.elsatec.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.dialogs.AddFriendWithCodeDialog;
import com.elsatec.timetable.dialogs.AddFriendWithNewCodeDialog;
import com.elsatec.timetable.dialogs.ChangeNameDialog;
import com.elsatec.timetable.dialogs.EditSubjectDialog;
import com.elsatec.timetable.dialogs.TwoOptionsDialog;
import com.elsatec.timetable.dialogs.YesNoDialog;
import com.elsatec.timetable.fragment.WeeklyTimetableFragment;
import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.Subject;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.objects.UserInformations;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile in the drawer header and the friends in the end drawer, on the in-process Firebase. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseReference database = FirebaseDatabase.getInstance().getReference();

    /** Signs in, as the account screen does, the Google account of that name; returns its uid. */
    private String signIn(String name) {
        // The claims carry the display name and an email built from the lowercased name, which the
        // header later shows.
        String claims = "{\"name\":\"" + name + "\",\"email\":\"" + name.toLowerCase() + "@example.com\"}";
        // The token has three dot-separated parts, the middle being the claims in URL-safe Base64
        // without padding or line breaks, as an ID token carries them.
        String token = "h." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        // The uid is read right after the call with no idle, and callers use it at once.
        return FirebaseAuth.getInstance().getUid();
    }

    /** The profile that the account screen publishes after a sign-in. */
    private void publishProfile(String uid, String name, String timetable) {
        // Writes a UserInformations with an empty second field under users/<uid>/informations.
        database.child("users").child(uid).child("informations").setValue(new UserInformations(name, "", timetable));
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so the work posted while the activity started runs before the test looks at it.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Dialog> T latestDialog(Class<T> type) {
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private Object read(String path) {
        // A one-element array lets the anonymous listener hand the value out; it stays null if the
        // path holds nothing or the read is cancelled.
        Object[] value = new Object[1];
        database.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // The listener fires on the main looper, so it must be idled before the value is returned.
        idle();
        return value[0];
    }

    private SharedPreferences settings() {
        return context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }

    /** The row of the friend at position in the end drawer, as the list lays it out. */
    private View friendRow(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.navigation_online_users_rv);
        // Measuring and laying out at 480 by 800 makes the list bind its visible rows; without it
        // findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void headerShowsTheSignedInUser() {
        signIn("Alice");
        // The account screen stores an empty avatar for an account without a photo.
        settings().edit().putString("USER_AVATAR", "").apply();
        MainActivity activity = start();

        // Name and email come from the signed-in account's claims.
        assertEquals("Alice", text(activity.findViewById(R.id.drawer_layout), R.id.userName));
        assertEquals("alice@example.com", text(activity.findViewById(R.id.drawer_layout), R.id.userEmail));
        // With an empty avatar the header shows the empty_user drawable.
        assertEquals(R.drawable.empty_user,
                shadowOf(((ImageView) activity.findViewById(R.id.userAvatar)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changedNicknameIsStoredAndPublished() {
        String uid = signIn("Alice");
        MainActivity activity = start();

        activity.findViewById(R.id.userContainer).performClick();
        ChangeNameDialog dialog = latestDialog(ChangeNameDialog.class);
        // Ally has four characters, above the three-character minimum.
        dialog.nameInput.setText("Ally");
        dialog.saveButton.performClick();
        idle();

        // One save updates the local USER_NICKNAME, the published profile name and the header, and
        // closes the dialog.
        assertEquals("Ally", settings().getString("USER_NICKNAME", null));
        assertEquals("Ally", read("users/" + uid + "/informations/name"));
        assertEquals("Ally", text(activity.findViewById(R.id.drawer_layout), R.id.userName));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nicknameShorterThanThreeCharactersIsRefused() {
        String uid = signIn("Alice");
        MainActivity activity = start();

        activity.findViewById(R.id.userContainer).performClick();
        ChangeNameDialog dialog = latestDialog(ChangeNameDialog.class);
        dialog.nameInput.setText("Al");
        dialog.saveButton.performClick();
        idle();

        // The dialog stays open with the error, and neither the preference nor the database gets
        // the name.
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.your_nick_must_be_atleast_3_characters_long),
                ((TextInputLayout) dialog.findViewById(R.id.dialog_change_name_error)).getError().toString());
        assertNull(settings().getString("USER_NICKNAME", null));
        assertNull(read("users/" + uid + "/informations/name"));
    }

    /** The gallery, as MediaStore answers for one picked image file; with no path it has no row. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set the answer before the provider is asked; it keeps its value
         * across tests until assigned again.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the DATA column, the file path column of MediaStore images.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (path != null) cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not supported and report nothing changed.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks, through the drawer header, a picture of that size in one colour. */
    private void pickAvatar(MainActivity activity, int width, int height, int color) throws Exception {
        // The file name carries the colour, so each colour's picture lands in its own file.
        File picture = new File(context.getCacheDir(), "picture" + color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the single colour stays exact and the header's centre pixel can
            // be compared to it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        choosePicture(activity, picture.getPath());
        idle();
    }

    /** Picks, through the drawer header, the gallery's picture at that path; the upload has not run yet. */
    private void choosePicture(MainActivity activity, String path) {
        Gallery.path = path;
        activity.findViewById(R.id.userAvatar).performClick();
        // The avatar tap starts a pick activity; its result is handed back by hand with a content
        // URI under MediaStore images.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
    }

    private static boolean shows(ImageView view, int color) {
        // A placeholder that is not a bitmap never matches.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is checked, which a circle crop leaves inside the picture.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == color;
    }

    /** Waits for Glide, which decodes on its own threads, to show that colour in the header; returns the bitmap. */
    private static Bitmap headerShowing(MainActivity activity, int color) throws InterruptedException {
        ImageView header = activity.findViewById(R.id.userAvatar);
        // Up to 100 rounds of 50 ms, about five seconds, idling the main looper each time so
        // results Glide posts back are applied.
        for (int i = 0; i < 100 && !shows(header, color); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(shows(header, color));
        return ((BitmapDrawable) header.getDrawable()).getBitmap();
    }

    /** The main screen, with the gallery in place and the right to read it. */
    private MainActivity startWithGallery() {
        // Registering under the authority "media" routes MediaStore URIs to Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        return start();
    }

    /** Native graphics, as the legacy shadow's scaled bitmaps hold no pixels. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedAvatarIsUploadedAndPublished() throws Exception {
        String uid = signIn("Alice");
        MainActivity activity = startWithGallery();

        // A wide 900 by 450 orange picture; after upload its URL is stored locally and published,
        // and names the path avatars/<uid>/avatar.png.
        pickAvatar(activity, 900, 450, 0xFFFF8000);
        String first = settings().getString("USER_AVATAR", null);
        assertNotNull(first);
        assertEquals(first, read("users/" + uid + "/informations/image"));
        assertTrue(first.contains("avatars/" + uid + "/avatar.png"));
        // The placeholder is a shape; the picture comes circle-cropped, as a square bitmap.
        Bitmap shown = headerShowing(activity, 0xFFFF8000);
        assertEquals(shown.getWidth(), shown.getHeight());

        // A new pick replaces the stored picture under a new URL, which the header then shows.
        pickAvatar(activity, 300, 600, 0xFF0000FF);
        String second = settings().getString("USER_AVATAR", null);
        assertNotEquals(first, second);
        assertEquals(second, read("users/" + uid + "/informations/image"));
        headerShowing(activity, 0xFF0000FF);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarThatCannotBeReadOrPublishedShowsTheErrorAndKeepsTheOldOne() throws Exception {
        String uid = signIn("Alice");
        MainActivity activity = startWithGallery();
        // A first successful pick gives a stored avatar URL, and the picture's path, to compare
        // against later.
        pickAvatar(activity, 90, 90, 0xFFFF8000);
        String avatar = settings().getString("USER_AVATAR", null);
        String path = Gallery.path;

        // The gallery has no row, so no file path, for the picked picture.
        choosePicture(activity, null);
        idle();
        // A failed pick shows error_occurred as a toast.
        assertEquals(context.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());

        // The stored picture is gone before its download URL is asked for.
        ShadowToast.reset();
        choosePicture(activity, path);
        // The file is deleted after the pick but before idling, so the queued upload steps run
        // without it.
        new File(context.getFilesDir(), "firebase-storage/avatars/" + uid + "/avatar.png").delete();
        idle();
        // The toast list was reset before this attempt, so this error comes from it.
        assertEquals(context.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        // Neither failure changes the stored or published avatar.
        assertEquals(avatar, settings().getString("USER_AVATAR", null));
        assertEquals(avatar, read("users/" + uid + "/informations/image"));
    }

    /** Opens the add-friend choice in the end drawer and takes option 1 (new code) or 2 (enter a code). */
    private void addFriend(MainActivity activity, int option) {
        activity.findViewById(R.id.drawer_add_friend_button).performClick();
        TwoOptionsDialog options = latestDialog(TwoOptionsDialog.class);
        (option == 1 ? options.option1Click : options.option2Click).performClick();
        idle();
    }

    private void enterCode(MainActivity activity, String code) {
        addFriend(activity, 2);
        AddFriendWithCodeDialog dialog = latestDialog(AddFriendWithCodeDialog.class);
        dialog.codeInput.setText(code);
        dialog.confirmButton.performClick();
        idle();
    }

    @Test
    public void friendCodeExchangeMakesEachUserListTheOther() {
        String alice = signIn("Alice");
        publishProfile(alice, "Alice", null);
        // Alice's screen is built first, while she is signed in.
        MainActivity aliceActivity = start();
        // Bob starts signed out and signs in through the account screen that the drawer header opens.
        FirebaseAuth.getInstance().signOut();
        MainActivity bobActivity = start();
        // Signed out, the avatar tap opens SettingsActivity for signing in.
        bobActivity.findViewById(R.id.userAvatar).performClick();
        Intent account = shadowOf(bobActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), account.getComponent().getClassName());
        String bob = signIn("Bob");
        publishProfile(bob, "Bob", null);
        // Handing back RESULT_OK with no data lets Bob's screen pick up the new sign-in.
        shadowOf(bobActivity).receiveResult(account, Activity.RESULT_OK, null);
        idle();

        // One process holds one signed-in user, so each side acts while its own user is signed in.
        signIn("Alice");
        addFriend(aliceActivity, 1);
        AddFriendWithNewCodeDialog codeDialog = latestDialog(AddFriendWithNewCodeDialog.class);
        String code = codeDialog.codeText.getText().toString();
        assertEquals(6, code.length());
        signIn("Bob");
        enterCode(bobActivity, code);
        assertEquals(context.getString(R.string.friend_added), ShadowToast.getTextOfLatestToast());
        // Alice's dialog, still open, switches its status to confirmed once Bob's entry goes
        // through.
        assertEquals(context.getString(R.string.confirmed), codeDialog.statusText.getText().toString());
        // Each side lists the other under friends with the string "true", not a boolean.
        assertEquals("true", read("users/" + alice + "/friends/" + bob));
        assertEquals("true", read("users/" + bob + "/friends/" + alice));

        // Two simulated seconds later the dialog has closed and the addfriend entry for the code
        // is gone.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(codeDialog.isShowing());
        assertNull(read("addfriend/" + code));
        signIn("Alice");
        // Each list is refreshed while its own user is signed in, since each side acts under the
        // current uid.
        aliceActivity.refreshFriends();
        idle();
        assertEquals("Bob", text(friendRow(aliceActivity, 0), R.id.navigationFriendName));
        signIn("Bob");
        bobActivity.refreshFriends();
        idle();
        assertEquals("Alice", text(friendRow(bobActivity, 0), R.id.navigationFriendName));
    }

    @Test
    public void codeThatNoOneMadeShowsItsToast() {
        signIn("Bob");
        MainActivity activity = start();

        // A code with no addfriend entry gets request_with_this_code_doesnt_exists, and no entry
        // is created for it.
        enterCode(activity, "123456");

        assertEquals(context.getString(R.string.request_with_this_code_doesnt_exists), ShadowToast.getTextOfLatestToast());
        assertNull(read("addfriend/123456"));
    }

    private static Timetable timetable(String name) {
        // One two-lesson day with lessons 480 to 525 and 535 to 580, that is 8:00 and 8:55, 45
        // minutes each with a 10-minute break between.
        return new Timetable(name, new Day[] {new Day(2, false)}, new int[] {480, 535},
                new int[] {525, 580}, false, 2, 45, 10, 1);
    }

    private static String timetableJson(String name) {
        return new Gson().toJson(timetable(name));
    }

    @Test
    public void chosenTimetableIsSharedWithFriends() {
        String uid = signIn("Alice");
        settings().edit().putString("TIMETABLE1", timetableJson("First")).putString("TIMETABLE2", timetableJson("Second")).apply();
        MainActivity activity = start();

        activity.findViewById(R.id.navigation_friends_settings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The second row of the shared-timetable dialog is chosen before saving.
        dialog.findViewById(R.id.dialog_shared_timetable_settings_click_2).performClick();
        dialog.findViewById(R.id.dialog_shared_timetable_settings_save).performClick();
        idle();

        // Saving copies the chosen timetable's JSON into TIMETABLE1 and publishes the same JSON as
        // the profile's timetable.
        assertEquals(timetableJson("Second"), settings().getString("TIMETABLE1", null));
        assertEquals(timetableJson("Second"), read("users/" + uid + "/informations/timetable"));
        assertEquals(context.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRowIsSharedWhenSlotOneIsEmpty() {
        String uid = signIn("Alice");
        settings().edit().putString("TIMETABLE2", timetableJson("Second")).putString("TIMETABLE3", timetableJson("Third")).apply();
        MainActivity activity = start();

        activity.findViewById(R.id.navigation_friends_settings).performClick();
        // Saving with no row tapped shares the first listed one, Second, and writes it into
        // TIMETABLE1.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_shared_timetable_settings_save).performClick();
        idle();

        assertEquals(timetableJson("Second"), settings().getString("TIMETABLE1", null));
        assertEquals(timetableJson("Second"), read("users/" + uid + "/informations/timetable"));
    }

    /** Signs in Alice, who has Fred as a friend sharing his timetable, and returns her screen. */
    private MainActivity startWithFriendFred() {
        String alice = signIn("Alice");
        // The friend entry holds the string "true" under the friend's id, as the code exchange
        // writes it.
        database.child("users").child(alice).child("friends").child("fred").setValue("true");
        Timetable timetable = timetable("Fred's timetable");
        // A Physics lesson at Monday's first slot gives the grid something to show.
        timetable.weekday[0].monday[0] = new Lesson(new Subject("Physics", Color.GREEN));
        publishProfile("fred", "Fred", new Gson().toJson(timetable));
        return start();
    }

    @Test
    public void selectedFriendsTimetableIsShownReadOnly() {
        MainActivity activity = startWithFriendFred();
        View row = friendRow(activity, 0);
        assertEquals("Fred", text(row, R.id.navigationFriendName));
        // The row's actions stay hidden until the row is tapped.
        assertEquals(View.GONE, row.findViewById(R.id.navigationFriendActions).getVisibility());

        row.performClick();
        // The row is fetched again after the tap, as the list may rebind it to a new view.
        row = friendRow(activity, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.navigationFriendActions).getVisibility());
        row.findViewById(R.id.navigationFriendShow).performClick();
        idle();

        // Alice has no timetable of her own: the weekly grid took over Fred's, read-only.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WeeklyTimetableFragment);
        assertFalse(activity.viewingFriendTimetable);
        assertNull(activity.friendTimetable);
        // Fred's Monday lesson is in the grid, and a tap on it opens no edit dialog.
        ViewGroup cell = (ViewGroup) ((GridLayout) activity.findViewById(R.id.timetable_weekly_grid)).getChildAt(0);
        // Grid child 0 is the cell holding Fred's Monday lesson, whose subject name is in the
        // cell's last child.
        assertEquals("Physics", ((TextView) cell.getChildAt(cell.getChildCount() - 1)).getText().toString());
        cell.performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof EditSubjectDialog);
    }

    @Test
    public void friendsTimetableIsImportedIntoAFreeSlot() {
        MainActivity activity = startWithFriendFred();
        // Slot 1 is filled after the screen starts, so the import has to take the next free slot.
        settings().edit().putString("TIMETABLE1", timetableJson("Mine")).apply();

        friendRow(activity, 0).findViewById(R.id.navigationFriendImport).performClick();

        // The imported timetable is named after the friend, Fred, not after its own name, "Fred's
        // timetable".
        assertEquals("Fred", new Gson().fromJson(settings().getString("TIMETABLE2", null), Timetable.class).name);
        assertEquals(context.getString(R.string.successfully_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removedFriendLeavesTheList() {
        MainActivity activity = startWithFriendFred();

        friendRow(activity, 0).findViewById(R.id.navigationFriendRemove).performClick();
        YesNoDialog dialog = latestDialog(YesNoDialog.class);
        // Confirming the removal deletes Alice's whole friends node, empties the list and drops
        // fred from the FRIENDS preferences.
        dialog.yesButton.performClick();
        idle();

        assertNull(read("users/" + FirebaseAuth.getInstance().getUid() + "/friends"));
        assertEquals(0, activity.getFriendsCount());
        assertFalse(context.getSharedPreferences("FRIENDS", Context.MODE_PRIVATE).contains("fred"));
    }
}
