/*
 * Runs the profile screens end to end under Robolectric: editing the profile from settings,
 * picking a picture by file chooser or camera, and changing the password. Results are checked
 * against what the screens show, the stored preferences and the server's user record. Results
 * between activities are never delivered on their own, so each helper reads the started intent
 * with Screens.nextStarted and feeds the result back with receiveResult. Helpers chain in a fixed
 * order: openEditProfile gives the intent, Screens.start runs it, and confirmed or
 * updateAndShowPicture return the finished screen to settings. PhoneMediaStore gives the camera
 * path real files on external storage.
 */
package com.zalvinia.inweigh;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmevo.filechooser.FileChooserActivity;
import com.elmevo.filechooser.FileListAdapter;
import com.elmevo.runtimepermissions.RuntimePermissionActivity;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.user.ChangePasswordActivity;
import com.zalvinia.inweigh.view.user.EditProfileActivity;
import com.zalvinia.inweigh.view.user.LoginActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.zalvinia.inweigh.HomeSettingsTest.click;
import static com.zalvinia.inweigh.HomeSettingsTest.dialogShowing;
import static com.zalvinia.inweigh.HomeSettingsTest.logIn;
import static com.zalvinia.inweigh.HomeSettingsTest.register;
import static com.zalvinia.inweigh.HomeSettingsTest.settings;
import static com.zalvinia.inweigh.HomeSettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile, profile picture and change password, run through the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    /** Settings' edit icon: the intent of the edit-profile screen it opens (start it with Screens.start). */
    static Intent openEditProfile(HomeActivity home) throws Exception {
        settings(home);
        home.findViewById(R.id.ivEdit).performClick();
        // Waits up to 1000 ms for the activity the click started. The class check stops later
        // steps from running on the wrong screen.
        Intent intent = Screens.nextStarted(home, 1000);
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks a location field, runs the picker it opens, searches and picks the row, and hands its result back. */
    static void pick(Activity from, int field, String search, String row) throws Exception {
        from.findViewById(field).performClick();
        Intent intent = Screens.nextStarted(from, 1000);
        assertEquals(SelectActivity.class.getName(), intent.getComponent().getClassName());
        // The picker runs as its own activity, so the search is typed into it directly.
        Activity select = Screens.start(intent);
        ((EditText) select.findViewById(R.id.etSearch)).setText(search);
        // The list fills after the search text changes, so the row is polled for instead of
        // clicked at once.
        assertTrue(row + " not listed", Screens.waitFor(() -> HomeSettingsTest.shows(select, row), 30000));
        // A condition that is never true makes waitFor spend its whole 300 ms. This lets pending
        // work settle before the click.
        Screens.waitFor(() -> false, 300);
        click(select, row);
        // The picker's result code and intent go back by hand, matched to the intent that started
        // the picker, so the calling screen's result handler runs.
        shadowOf(from).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Waits for the edit-profile screen to confirm and close; hands its result to settings, which reloads. */
    static void confirmed(HomeActivity home, Intent intent, Activity edit) throws Exception {
        // The edit screen finishes only once the update is confirmed, and it must end with
        // RESULT_OK. Handing that result to home is what makes settings reload.
        assertTrue("no confirmation", Screens.waitFor(edit::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(home).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** The message of the dialog showing now (app alert or error dialog), or null. */
    static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        // Tries the app alert's message view first, then the error dialog's. Null covers a dialog
        // with neither view as well as no dialog showing.
        TextView message = d.findViewById(R.id.tv_message);
        if (message == null) {
            message = d.findViewById(R.id.tv_msgText);
        }
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void editProfileSendsTheChangesAndSettingsShowsThem() throws Exception {
        String email = register("Kiran Das");
        HomeActivity home = logIn(email, "Weigh2024");
        Intent opened = openEditProfile(home);
        Activity edit = Screens.start(opened);
        // The form must open prefilled with the values register stored for this user.
        assertEquals("Kiran Das", text(edit, R.id.etUserName));
        assertEquals("9123456780", text(edit, R.id.etMobileNo));
        assertEquals(email, text(edit, R.id.etEmailId));
        assertEquals("India", text(edit, R.id.etCountry));
        assertEquals("Maharashtra", text(edit, R.id.etState));
        assertEquals("Mumbai", text(edit, R.id.etCity));
        assertTrue(((CompoundButton) edit.findViewById(R.id.rbMale)).isChecked());
        // Update stays disabled until a field changes.
        assertFalse(edit.findViewById(R.id.btnUpdateProfile).isEnabled());

        ((EditText) edit.findViewById(R.id.etUserName)).setText("Kiran Dasgupta");
        ((EditText) edit.findViewById(R.id.etMobileNo)).setText("447700900123");
        edit.findViewById(R.id.rbFemale).performClick();
        pick(edit, R.id.etCountry, "United Kingdom", "United Kingdom");
        // Picking a new country empties the state, so a state and city from the old country cannot
        // be sent with it.
        assertEquals("", text(edit, R.id.etState));
        // An empty search is typed here, so the row must appear in the unfiltered list.
        pick(edit, R.id.etState, "", "Scotland");
        pick(edit, R.id.etCity, "", "Glasgow");
        edit.findViewById(R.id.btnUpdateProfile).performClick();
        confirmed(home, opened, edit);

        // Settings reloads after the result, so the new name is polled for before the other fields
        // are read.
        assertTrue(Screens.waitFor(() -> text(home, R.id.etUserName).equals("Kiran Dasgupta"), 30000));
        assertEquals("447700900123", text(home, R.id.etMobileNo));
        assertEquals("United Kingdom", text(home, R.id.etCountry));
        assertEquals("Scotland", text(home, R.id.etState));
        assertEquals("Glasgow", text(home, R.id.etCity));
        // Reopening the edit screen shows that the gender and city came back from the saved
        // profile, not from the earlier form.
        Activity again = Screens.start(openEditProfile(home));
        assertTrue("female not checked again", ((CompoundButton) again.findViewById(R.id.rbFemale)).isChecked());
        assertEquals("Glasgow", text(again, R.id.etCity));
    }

    @Test
    public void aFailedUpdateShowsTheServersMessageAndStaysWithOrWithoutAPicture() throws Exception {
        // The file sits in the external cache directory and is handed to the edit screen directly,
        // so the file chooser never runs in this test.
        File photo = picture(RuntimeEnvironment.getApplication().getExternalCacheDir(), "tara.png", 20, 20);
        String email = register("Tara Nair");
        HomeActivity home = logIn(email, "Weigh2024");
        // Each pass opens a fresh edit screen, so the same failure is checked with a pending
        // picture and without one.
        for (boolean withPicture : new boolean[]{true, false}) {
            Activity edit = Screens.start(openEditProfile(home));
            if (withPicture) {
                choosePictureFrom(edit, 1);
                // The positive button of the size notice starts the chooser. Its result is built
                // here with EXTRA_FILES_TO_UPLOAD holding the photo's URI in a list.
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
                Intent chooser = Screens.nextStarted(edit, 1000);
                shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK,
                        new Intent(chooser).putExtra("EXTRA_FILES_TO_UPLOAD", new ArrayList<>(Collections.singletonList(photo.toURI()))));
            }
            ((EditText) edit.findViewById(R.id.etUserName)).setText("Tara N");
            ((EditText) edit.findViewById(R.id.etMobileNo)).setText("");
            edit.findViewById(R.id.btnUpdateProfile).performClick();
            assertTrue(Screens.waitFor(() -> "Enter a valid mobile number".equals(dialogMessage()), 30000));
            // Idling 3.5 s of main-looper time shows the screen is not closed by any delayed step
            // while the error shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            assertFalse(edit.isFinishing());
            // Neither the local preferences nor the server record change: the name stays and
            // user_pic stays empty, even when a picture was chosen.
            assertEquals("Tara Nair", UserPreferences.getInstance().getUserName());
            JSONObject held = HomeSettingsTest.serverUser(email, "Weigh2024").getJSONObject("data");
            assertEquals("Tara Nair", held.getString("name"));
            assertEquals("", held.getString("user_pic"));
            // The negative button closes the edit screen with RESULT_CANCELED, so settings gets no
            // update.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
            assertTrue(edit.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        }
    }

    /** A picture file of the given size in pixels, as a phone's gallery holds it. */
    static File picture(File dir, String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect. Closing the stream through
            // try-with-resources makes the file complete before it is returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The size in pixels of the bitmap an image view shows, e.g. "40x30"; null when it shows none. */
    static String shownSize(Activity activity, int id) {
        Drawable d = ((ImageView) activity.findViewById(id)).getDrawable();
        // Only a BitmapDrawable gives a size. Any other drawable, or none, gives null, so callers
        // compare sizes only for real bitmaps.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() + "x" + ((BitmapDrawable) d).getBitmap().getHeight() : null;
    }

    /** Taps the profile picture, answers the permission prompt with a grant when asked, and picks the source (0 camera, 1 gallery). */
    static void choosePictureFrom(Activity edit, int source) throws Exception {
        edit.findViewById(R.id.ivUserPic).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        // The prompt appears only while the permission is not granted. Later calls in the same
        // test skip it.
        if (asked != null) {
            assertEquals(666, asked.requestCode);
            // The shadow application is granted first so later permission checks pass. A new int
            // array is all PackageManager.PERMISSION_GRANTED values, so each requested permission
            // reads as granted in the callback.
            shadowOf(edit.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        ListView list = choose.getListView();
        // The dialog's list lays out its rows after showing, so the wait lets the row at position
        // source exist before performItemClick uses it.
        Screens.waitFor(() -> list.getChildCount() > source, 1000);
        list.performItemClick(list.getChildAt(source), source, list.getItemIdAtPosition(source));
    }

    /** Sends the edited profile, waits for the confirmation, and returns the settings screen's picture size once loaded. */
    static String updateAndShowPicture(HomeActivity home, Intent intent, Activity edit, String size) throws Exception {
        // Update must already be enabled, since the new picture alone counts as a change.
        assertTrue(edit.findViewById(R.id.btnUpdateProfile).isEnabled());
        edit.findViewById(R.id.btnUpdateProfile).performClick();
        confirmed(home, intent, edit);
        // The wait's outcome is ignored, and the size is read again, so the caller's assertEquals
        // reports what is actually shown when the picture never loads.
        Screens.waitFor(() -> size.equals(shownSize(home, R.id.ivUserPic)), 30000);
        return shownSize(home, R.id.ivUserPic);
    }

    @Test
    public void aGalleryPictureIsPickedThroughTheChooserUploadedAndShown() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        picture(storage, "photo.png", 40, 30);
        try (FileOutputStream big = new FileOutputStream(new File(storage, "huge.jpg"))) {
            // 6 × 1024 × 1024 = 6,291,456 bytes, above the 5.0 MB limit the notice states, so the
            // chooser must refuse this file.
            big.write(new byte[6 * 1024 * 1024]);
        }
        try (FileOutputStream text = new FileOutputStream(new File(storage, "notes.txt"))) {
            text.write("not a picture".getBytes("UTF-8"));
        }
        String email = register("Anil Menon");
        HomeActivity home = logIn(email, "Weigh2024");
        Intent opened = openEditProfile(home);
        Activity edit = Screens.start(opened);
        // Records the placeholder so the end of the test can show the 40x30 picture is not just
        // the default image.
        String placeholder = shownSize(edit, R.id.ivUserPic);

        choosePictureFrom(edit, 1);
        // Choosing the gallery first shows the size notice; only its positive button opens the
        // file chooser.
        assertEquals("The maximum picture size is 5.0 MB", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent chooserIntent = Screens.nextStarted(edit, 1000);
        assertEquals(FileChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
        Activity chooser = Screens.start(chooserIntent);
        // The chooser first starts RuntimePermissionActivity. Here it finishes at once without a
        // prompt, and its result is passed back so the chooser lists files.
        Intent askIntent = Screens.nextStarted(chooser, 1000);
        assertEquals(RuntimePermissionActivity.class.getName(), askIntent.getComponent().getClassName());
        Activity ask = Screens.start(askIntent);
        assertTrue(ask.isFinishing());
        shadowOf(chooser).receiveResult(askIntent, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());

        assertTrue("no files listed", Screens.waitFor(() -> HomeSettingsTest.shows(chooser, "photo.png"), 30000));
        Screens.waitFor(() -> false, 300);
        // Rows refused for type or size show a toast and select nothing, so the valid photo is
        // still the only pick.
        click(chooser, "notes.txt");
        assertEquals("Selected type of file is not allowed", ShadowToast.getTextOfLatestToast());
        click(chooser, "huge.jpg");
        assertEquals("Selected file size is too large", ShadowToast.getTextOfLatestToast());
        click(chooser, "photo.png");
        // Done is polled for only after the valid pick.
        assertTrue("no Done", Screens.waitFor(() -> HomeSettingsTest.shows(chooser, "Done"), 5000));
        click(chooser, "Done");
        assertTrue(chooser.isFinishing());
        shadowOf(edit).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The preview takes the picked file's own 40x30 size before any upload.
        assertEquals("40x30", shownSize(edit, R.id.ivUserPic));

        // After the upload, settings must show the server's copy at the same size.
        assertEquals("40x30", updateAndShowPicture(home, opened, edit, "40x30"));
        assertTrue(placeholder == null || !placeholder.equals("40x30"));
        // Switching to the home tab checks that the home screen also loads the new picture.
        HomeSettingsTest.tap(home, R.id.nHome);
        assertTrue(Screens.waitFor(() -> "40x30".equals(shownSize(home, R.id.ivUserPic)), 30000));
    }

    @Test
    public void aCameraPictureIsUploadedAndShown() throws Exception {
        // Registers PhoneMediaStore under the "media" authority, so MediaStore calls made after
        // the capture reach its files.
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera choice finds a handler to
        // start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        String email = register("Leela Joshi");
        HomeActivity home = logIn(email, "Weigh2024");
        Intent opened = openEditProfile(home);
        Activity edit = Screens.start(opened);

        String placeholder = shownSize(edit, R.id.ivUserPic);
        choosePictureFrom(edit, 0);
        Intent capture = Screens.nextStarted(edit, 1000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.rgb(200, 80, 40));
        // Camera apps return a small bitmap in the "data" extra when no output URI is given, so
        // the result carries a 64x48 bitmap there.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        // Robolectric's MediaStore hands back a stand-in bitmap for the preview; the upload reads the stored file itself.
        assertNotEquals(placeholder, shownSize(edit, R.id.ivUserPic));

        // The uploaded picture keeps the 64x48 size, showing the captured bitmap's stored file
        // reached the server.
        assertEquals("64x48", updateAndShowPicture(home, opened, edit, "64x48"));
    }

    /** Edit profile's menu: the change-password screen it opens. */
    static Activity openChangePassword(HomeActivity home) throws Exception {
        Activity edit = Screens.start(openEditProfile(home));
        // clickMenuItem returns false when the item is missing or not handled, so the assertion
        // fails early instead of waiting for a screen.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.mChangePassword));
        Intent intent = Screens.nextStarted(edit, 1000);
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        return Screens.start(intent);
    }

    /**
     * Fills all three fields and submits in one step, with no wait. Callers wait for the dialog or
     * read the field errors themselves.
     */
    static void submitPasswords(Activity change, String old, String fresh, String confirm) {
        ((EditText) change.findViewById(R.id.etOldPassword)).setText(old);
        ((EditText) change.findViewById(R.id.etNewPassword)).setText(fresh);
        ((EditText) change.findViewById(R.id.etCPassword)).setText(confirm);
        change.findViewById(R.id.btnSubmit).performClick();
    }

    static String error(Activity activity, int layout) {
        // Reads the TextInputLayout's error, which the screen sets on local validation; null means
        // no error is set.
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void changePasswordForcesALogInWithTheNewPassword() throws Exception {
        String email = register("Vikram Rao");
        HomeActivity home = logIn(email, "Weigh2024");
        Activity change = openChangePassword(home);
        submitPasswords(change, "Weigh2024", "Travel2025", "Travel2025");
        assertTrue(Screens.waitFor(() -> "Password changed successfully. Please log in again.".equals(dialogMessage()), 30000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent next = Screens.nextStarted(change, 1000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task before the login screen starts, so back cannot
        // return to the logged-in screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(UserPreferences.getInstance().isLoggedIn());

        // The server must now refuse the old password (success 0) and accept the new one, whose
        // login shows the email.
        assertEquals(0, HomeSettingsTest.serverUser(email, "Weigh2024").getInt("success"));
        assertEquals(email, text(logIn(email, "Travel2025"), R.id.tvEmailid));
    }

    @Test
    public void changePasswordRefusesAShortOrUnconfirmedPasswordAndShowsTheServersAnswerToAWrongOne() throws Exception {
        String email = register("Neha Gupta");
        HomeActivity home = logIn(email, "Weigh2024");
        Activity change = openChangePassword(home);
        // "abc12" is 5 characters, one short of the 6 to 12 range, so the error is set locally and
        // nothing is sent.
        submitPasswords(change, "Weigh2024", "abc12", "abc12");
        assertEquals("The password must be 6 to 12 characters long", error(change, R.id.tlNewPassword));
        submitPasswords(change, "Weigh2024", "Travel2025", "Travel2026");
        assertEquals("The passwords do not match", error(change, R.id.tlCPassword));
        // A mismatch empties the confirm field, so the next submit must type it again.
        assertEquals("", text(change, R.id.etCPassword));

        // A wrong old password passes the local checks and reaches the server, whose message is
        // shown. The screen stays open, the user stays logged in, and the old password still
        // works.
        submitPasswords(change, "Wrong999", "Travel2025", "Travel2025");
        assertTrue(Screens.waitFor(() -> "The old password is not correct".equals(dialogMessage()), 30000));
        assertFalse(change.isFinishing());
        assertTrue(UserPreferences.getInstance().isLoggedIn());
        assertEquals(1, HomeSettingsTest.serverUser(email, "Weigh2024").getInt("success"));
    }

    @Test
    public void theFileChooserAsksForStorageTheFirstTimeAndListsAfterTheGrant() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        picture(storage, "first.png", 10, 10);
        // Started directly with a limit of 5242880 bytes, the three image types, one file and
        // folders not selectable, without the edit screen in between.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class)
                .putExtra("max_file_size", 5242880).putExtra("allowed_mime_type", new String[]{"image/jpeg", "image/jpg", "image/png"})
                .putExtra("EXTRA_MAX_NO_OF_FILES", 1).putExtra("isFolderSelectable", false);
        ActivityController<FileChooserActivity> chooser = Robolectric.buildActivity(FileChooserActivity.class, open).setup();

        // Back on the permission screen: the chooser closes.
        Intent askIntent = Screens.nextStarted(chooser.get(), 1000);
        assertEquals(RuntimePermissionActivity.class.getName(), askIntent.getComponent().getClassName());
        // A cancelled permission result closes the chooser.
        shadowOf(chooser.get()).receiveResult(askIntent, Activity.RESULT_CANCELED, null);
        assertTrue(chooser.get().isFinishing());

        chooser = Robolectric.buildActivity(FileChooserActivity.class, open).setup();
        askIntent = Screens.nextStarted(chooser.get(), 1000);
        Activity ask = Screens.start(askIntent);
        // The second chooser's permission screen must raise the system prompt with request code
        // 102, with no app dialog over it.
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals("the system prompt was not shown", 102, request.requestCode);
        assertFalse(dialogShowing());
        shadowOf(ask.getApplication()).grantPermissions(request.requestedPermissions);
        // The all-zero result array reads as every permission granted, matching the grant made
        // just before.
        ask.onRequestPermissionsResult(102, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(ask.isFinishing());
        shadowOf(chooser.get()).receiveResult(askIntent, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());

        // After the grant the chooser recreates itself, so the controller's get() returns a new
        // instance. first keeps the old one for the comparison.
        Activity first = chooser.get();
        ActivityController<FileChooserActivity> controller = chooser;
        assertTrue("not recreated", Screens.waitFor(() -> controller.get() != first, 1000));
        Activity again = chooser.get();
        // The recreated chooser starts the permission screen again, which now finishes at once
        // because the permission is held. Its result lets the listing go ahead.
        askIntent = Screens.nextStarted(again, 1000);
        ask = Screens.start(askIntent);
        assertTrue(ask.isFinishing());
        shadowOf(again).receiveResult(askIntent, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
        assertTrue("no files listed", Screens.waitFor(() -> HomeSettingsTest.shows(again, "first.png"), 30000));
    }

    /** The list row of the chooser that shows the name, or null. */
    static View chooserRow(View view, String name) {
        View row = HomeSettingsTest.find(view, name);
        // Climbs from the view that shows the name to the list's direct child, which is the whole
        // row; null stays null when no view shows the name.
        while (row != null && !(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the tick of the chooser's row that shows the name; returns the list's adapter. */
    static FileListAdapter tick(Activity chooser, String name) throws Exception {
        View row = chooserRow(chooser.getWindow().getDecorView(), name);
        RecyclerView list = (RecyclerView) row.getParent();
        // Clicks the row's selection indicator rather than the row, so a folder is ticked instead
        // of opened. The 300 ms wait lets the adapter update.
        row.findViewById(R.id.view_item_selection_status).performClick();
        Screens.waitFor(() -> false, 300);
        // The adapter is the same one on later calls, so a caller can keep it and read the
        // selection after further ticks.
        return (FileListAdapter) list.getAdapter();
    }

    @Test
    public void theFileChooserWithFoldersPickableTicksAndUnticksAFolderWithinTheLimit() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File trip = new File(storage, "trip");
        File many = new File(storage, "many");
        trip.mkdirs();
        many.mkdirs();
        URI a = picture(trip, "a.png", 10, 10).toURI();
        URI b = picture(trip, "b.png", 10, 10).toURI();
        for (String name : new String[]{"c.png", "d.png", "e.png"}) {
            picture(many, name, 10, 10);
        }
        URI top = picture(storage, "top.png", 10, 10).toURI();
        // The permissions are granted up front, so the permission screen finishes without a prompt
        // once it runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class)
                .putExtra("max_file_size", 5242880).putExtra("allowed_mime_type", new String[]{"image/jpeg", "image/jpg", "image/png"})
                .putExtra("EXTRA_MAX_NO_OF_FILES", 2).putExtra("isFolderSelectable", true);

        // Back while the permission screen is still open: the chooser closes.
        FileChooserActivity waiting = Robolectric.buildActivity(FileChooserActivity.class, open).setup().get();
        // Back while the permission screen is pending closes the chooser without listing anything.
        waiting.onBackPressed();
        assertTrue(waiting.isFinishing());

        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, open).setup().get();
        Intent askIntent = Screens.nextStarted(chooser, 1000);
        Activity ask = Screens.start(askIntent);
        shadowOf(chooser).receiveResult(askIntent, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
        assertTrue("no files listed", Screens.waitFor(() -> HomeSettingsTest.shows(chooser, "top.png"), 30000));
        Screens.waitFor(() -> false, 300);

        // "many" holds 3 files against a limit of 2, so ticking it is refused with a toast and
        // selects nothing.
        FileListAdapter files = tick(chooser, "many");
        assertEquals("Only 2 Files can be selected", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), files.getSelectedUris());
        tick(chooser, "trip");
        // "trip" holds 2 files, which fit, so both are selected in the order a, b.
        assertEquals(Arrays.asList(a, b), files.getSelectedUris());
        tick(chooser, "trip");
        // Ticking the same folder again unticks it and clears every file it added.
        assertFalse("the folder stays ticked", files.hasSelection());
        assertEquals(Collections.emptyList(), files.getSelectedUris());

        // Select all after a folder pick: the files of this folder, not the folder's.
        tick(chooser, "trip");
        // Select all takes only the files at the current level, here top.png alone, and drops the
        // folder's files.
        click(chooser, chooser.getString(R.string.select_all));
        Screens.waitFor(() -> false, 300);
        assertEquals(Arrays.asList(top), files.getSelectedUris());

        // A folder opens after a folder pick too.
        tick(chooser, "trip");
        // A plain click on the folder name, not its tick, still opens the folder after a folder
        // pick.
        click(chooser, "many");
        assertTrue("the folder did not open", Screens.waitFor(() -> HomeSettingsTest.shows(chooser, "c.png"), 30000));
    }

    /** The phone's media store, as MediaStore.Images.Media.insertImage and a query of its DATA column use it. */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Maps each row id to its file. Ids count up from 1 by the map's size, so the first insert
         * gives id 1 and Pictures/IMG_1.jpg.
         */
        private final Map<Long, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = files.size() + 1;
            File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
            dir.mkdirs();
            File file = new File(dir, "IMG_" + id + ".jpg");
            files.put(id, file);
            // Stream suppliers are registered on the shadow resolver for the new item URI, so
            // openOutputStream and openInputStream on it read and write the real file.
            Uri item = ContentUris.withAppendedId(uri, id);
            ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            resolver.registerOutputStreamSupplier(item, () -> open(file, true));
            resolver.registerInputStreamSupplier(item, () -> open(file, false));
            return item;
        }

        private static <T> T open(File file, boolean write) {
            try {
                // The unchecked cast gives each supplier its stream type. A missing file becomes
                // IllegalStateException because a supplier cannot throw the checked
                // FileNotFoundException.
                return (T) (write ? new FileOutputStream(file) : new java.io.FileInputStream(file));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA});
            // Returns one row with the id from the URI and that file's absolute path, which is how
            // a DATA-column query finds the stored picture.
            cursor.addRow(new Object[]{ContentUris.parseId(uri), files.get(ContentUris.parseId(uri)).getAbsolutePath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed without storing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 when the id was held and removed, otherwise 0.
            return files.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            // Every item is reported as JPEG, matching the .jpg names insert gives.
            return "image/jpeg";
        }
    }
}
