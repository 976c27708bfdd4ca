/*
 * Edits the signed-in user's profile: opens ProfileEditActivity from the Me tab built by
 * MeTabTest.meTab, changes rows through InputActivity, and checks what the server and the main
 * screen show afterwards, plus location, input limits, link intents and sign-out. Robolectric
 * records started activities instead of launching them, so openEdit, input and back build each
 * screen from its recorded intent and return results by hand. openEdit pauses the main screen and
 * back resumes it, so the two are used in pairs around each edit. server reads one field of the
 * server's profile under the saved token; locations and fix feed the shadow LocationManager.
 */
package com.dalteno.android.ui.me;

import static com.dalteno.android.TestServer.await;
import static com.dalteno.android.ui.me.MeTabTest.meTab;
import static com.dalteno.android.ui.me.MeTabTest.text;
import static com.dalteno.android.ui.me.MeTabTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalteno.android.R;
import com.dalteno.android.TestServer;
import com.dalteno.android.ui.MainActivity;
import com.dalteno.android.ui.login.LaunchActivity;
import com.dalteno.android.util.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Editing my profile (ProfileEditActivity, InputActivity), its links and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    static {
        // A static initializer runs once when the class loads, before any test.
        TestServer.url();
    }

    @After
    public void closeMain() {
        // Tears down the screen meTab stored in MeTabTest's shared field.
        MeTabTest.close();
    }

    /** The profile edit screen as the Me tab's edit button opens it, over the paused main screen. */
    static ProfileEditActivity openEdit(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.me_profile_edit).performClick();
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        // Pausing mimics the main screen being covered while the edit screen is up.
        main.pause();
        ProfileEditActivity pe = Robolectric.buildActivity(ProfileEditActivity.class, edit).setup().get();
        // Runs work the edit screen posted during its start before the caller touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return pe;
    }

    /** The edit screen's result reaches the main screen, which resumes. */
    static void back(ActivityController<MainActivity> main, ProfileEditActivity pe) {
        // Stands in for onActivityResult, passing the edit screen's result code and data; the
        // resume follows, in lifecycle order.
        shadowOf(main.get()).receiveResult(pe.getIntent(), shadowOf(pe).getResultCode(), shadowOf(pe).getResultIntent());
        main.resume();
    }

    /** Types into InputActivity opened from the row and taps the title bar's right text. */
    static InputActivity input(Activity from, int row, String text) {
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        InputActivity in = Robolectric.buildActivity(InputActivity.class, intent).setup().get();
        ((EditText) in.findViewById(R.id.posts_editor)).setText(text);
        // The right text accepts the input; the screen finishes only when the text passes its
        // checks.
        in.findViewById(R.id.titlebar_text_right).performClick();
        // A rejected input leaves the row on the edit screen unchanged, and the still-open
        // InputActivity is returned so its counter and toast can be checked.
        if (in.isFinishing()) {
            shadowOf(from).receiveResult(intent, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        }
        return in;
    }

    static String server(String field) {
        return TestServer.post("/api/userprofile/getmyprofile", PrefUtils.getToken()).get(field);
    }

    static LocationManager locations() {
        // The application's LocationManager, the same service the screens get, so its shadow's
        // fixes reach them.
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the current time so the fix counts as recent.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void editMyProfileWithLocationAndSave() throws Exception {
        ActivityController<MainActivity> c = meTab(TestServer.token("editor@example.com"));
        MainActivity main = c.get();
        await(() -> "editor".equals(title(main)));
        // The last known fix is set before the edit screen opens, so ticking the box can use it at
        // once.
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.5, -122.5));
        ProfileEditActivity pe = openEdit(c);
        input(pe, R.id.me_profile_name_layout, "Eddie");
        input(pe, R.id.me_profile_desc_layout, "Soup person.");
        assertEquals("Eddie", text(pe, R.id.me_profile_name));
        pe.findViewById(R.id.me_profile_location_cb).performClick();
        pe.findViewById(R.id.titlebar_text_right).performClick();
        await(pe::isFinishing);
        back(c, pe);
        assertEquals("Eddie", title(main));
        // The fix is shown as latitude and longitude joined by a comma: 45.5 and -122.5 give
        // "45.5,-122.5".
        assertEquals("45.5,-122.5", text(main, R.id.me_profile_location));
        assertEquals("Soup person.", text(main, R.id.me_profile_desc));
        // Saving with the box ticked turns location on at the server.
        assertEquals("1", server("enable_location"));

        // The left text goes back unsaved.
        ProfileEditActivity again = openEdit(c);
        input(again, R.id.me_profile_name_layout, "Nobody");
        // The left text cancels: the screen finishes with RESULT_CANCELED and the server keeps the
        // saved name.
        again.findViewById(R.id.titlebar_text_left).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals("Eddie", server("display_name"));
    }

    @Test
    public void locationBoxWaitsForAFixAndTurnsOff() throws Exception {
        ActivityController<MainActivity> c = meTab(TestServer.token("locator@example.com"));
        MainActivity main = c.get();
        await(() -> "locator".equals(title(main)));
        ProfileEditActivity pe = openEdit(c);
        CheckBox box = (CheckBox) pe.findViewById(R.id.me_profile_location_cb);
        // A fresh account starts with location off.
        assertFalse(box.isChecked());
        box.performClick();
        // No fix yet: updates start and the first fix fills the location in.
        shadowOf(locations()).simulateLocation(fix(10.25, 20.5));
        // idle delivers the simulated update, which fills in "10.25,20.5".
        shadowOf(Looper.getMainLooper()).idle();
        pe.findViewById(R.id.titlebar_text_right).performClick();
        await(pe::isFinishing);
        back(c, pe);
        assertEquals("10.25,20.5", server("location"));

        ProfileEditActivity off = openEdit(c);
        // The box comes back ticked because location is on at the server.
        assertTrue(((CheckBox) off.findViewById(R.id.me_profile_location_cb)).isChecked());
        off.findViewById(R.id.me_profile_location_cb).performClick();
        off.findViewById(R.id.titlebar_text_right).performClick();
        await(off::isFinishing);
        back(c, off);
        // Unticking and saving clears the stored location, turns it off, and the main screen shows
        // the empty-location text.
        assertEquals("", server("location"));
        assertEquals("0", server("enable_location"));
        assertEquals(main.getString(R.string.me_location_empty), text(main, R.id.me_profile_location));
    }

    @Test
    public void inputLimitsAndTheBlogCheck() throws Exception {
        ActivityController<MainActivity> main = meTab(TestServer.token("ann@example.com"));
        await(() -> "Ann Baker".equals(title(main.get()))); // the edit screen edits the cached profile
        ProfileEditActivity pe = openEdit(main);
        InputActivity name = input(pe, R.id.me_profile_name_layout, "A name much longer than seventeen");
        // The name field holds 17 characters: the 33-character input is cut to its first 17, and
        // the counter reads 17/17.
        assertEquals("17/17", text(name, R.id.words_num));
        assertEquals("A name much longe", shadowOf(name).getResultIntent().getStringExtra(InputActivity.PARAM_INPUT_CONTENT));

        InputActivity desc = input(pe, R.id.me_profile_desc_layout, "");
        // The description allows 100 characters, so an empty one reads 0/100.
        assertEquals("0/100", text(desc, R.id.words_num));

        // A blog text with spaces fails the URL check: the screen stays open, a toast shows, and
        // the counter reads 9/140 for the nine characters typed.
        InputActivity badBlog = input(pe, R.id.me_profile_blog_layout, "my blog 2");
        assertFalse(badBlog.isFinishing());
        assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
        assertEquals("9/140", text(badBlog, R.id.words_num));
        // A bare host name passes and shows on the edit screen; a full URL with scheme, port and
        // path passes too.
        InputActivity blog = input(pe, R.id.me_profile_blog_layout, "blog.example");
        assertTrue(blog.isFinishing());
        assertEquals("blog.example", text(pe, R.id.me_profile_blog));
        assertTrue(input(pe, R.id.me_profile_blog_layout, "https://my-blog2.example:8080/home").isFinishing());
    }

    @Test
    public void feedbackTermsPrivacyAndRateStartTheirIntents() throws Exception {
        ActivityController<MainActivity> main = meTab(TestServer.token("ann@example.com"));
        ProfileEditActivity pe = openEdit(main);
        ShadowActivity shadow = shadowOf(pe);
        // Nothing handles them yet: nothing starts.
        pe.findViewById(R.id.me_profile_rate).performClick();
        // With no activity able to handle the rate intent, nothing starts.
        assertNull(shadow.getNextStartedActivity());

        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Main");
        // One handler activity registered for plain-text SEND and for VIEW of http and market
        // data, so the link intents below resolve.
        shadowOf(pe.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("market");
        shadowOf(pe.getPackageManager()).addIntentFilterForActivity(handler, send);
        shadowOf(pe.getPackageManager()).addIntentFilterForActivity(handler, view);

        pe.findViewById(R.id.me_profile_feedback).performClick();
        // Feedback starts a chooser whose EXTRA_INTENT carries the mail with its address and
        // subject.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback - Sample 1.4.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        pe.findViewById(R.id.me_profile_terms).performClick();
        assertEquals("http://www.app.example/Home/Terms", shadow.getNextStartedActivity().getDataString());
        pe.findViewById(R.id.me_profile_policy).performClick();
        assertEquals("http://www.app.example/Home/Privacy", shadow.getNextStartedActivity().getDataString());
        pe.findViewById(R.id.me_profile_rate).performClick();
        assertEquals("market://details?id=com.dalteno.android", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void signOutReturnsToTheLaunchScreenWhichStays() throws Exception {
        ActivityController<MainActivity> main = meTab(TestServer.token("ann@example.com"));
        await(() -> "Ann Baker".equals(title(main.get()))); // a loaded profile for sign-out to clear
        ProfileEditActivity pe = openEdit(main);
        pe.findViewById(R.id.me_profile_logout).performClick();
        // Sign-out clears both the token and the cached user before the launch screen starts.
        assertNull(PrefUtils.getToken());
        assertNull(PrefUtils.getUser());
        Intent back = shadowOf(pe).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), back.getComponent().getClassName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, back).setup().get();
        // With no token saved, the new launch screen starts nothing and stays open.
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertFalse(launch.isFinishing());
        // With no user cached, a row's input comes back to the edit screen without a crash.
        input(Robolectric.buildActivity(ProfileEditActivity.class).setup().get(), R.id.me_profile_name_layout, "Nobody");
    }
}
