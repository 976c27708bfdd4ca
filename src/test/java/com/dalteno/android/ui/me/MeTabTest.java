/*
 * Opens MainActivity signed in with a TestServer token, switches to the Me tab and checks what it
 * loads: the profile, own and followed topic lists with refresh and paging, a new avatar from the
 * camera or a picked photo, sharing, the cached profile when the server refuses the token, and
 * another user's profile reached from a topic page. meTab resets the LocalBroadcastManager
 * singleton and the token before each build and keeps the controller in sMain; close() tears that
 * screen down after each test. ProfileEditTest reuses meTab, close, title and text. names, text,
 * title and me read state from the views and the fragment manager for the assertions.
 */
package com.dalteno.android.ui.me;

import static com.dalteno.android.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalteno.android.DataManager;
import com.dalteno.android.R;
import com.dalteno.android.TestServer;
import com.dalteno.android.data.Collection;
import com.dalteno.android.ui.MainActivity;
import com.dalteno.android.ui.common.ShareDialogFragment;
import com.dalteno.android.ui.topics.TopicProfileFragment;
import com.dalteno.android.ui.widget.LinearListView;
import com.dalteno.android.util.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Me tab and other users' profiles, from the main screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTabTest {
    static {
        // A static initializer runs once when the class loads, before any test.
        TestServer.url();
    }

    /**
     * Holds only the latest screen from meTab; a second call overwrites it, so a test opening two
     * screens must close() the first itself, as savedProfileShowsWhenTheServerDoesNotAnswer does.
     */
    private static ActivityController<MainActivity> sMain;

    /** The main screen signed in with this token, switched to the Me tab by the drawer's avatar. */
    static ActivityController<MainActivity> meTab(String token) throws Exception {
        // A fresh LocalBroadcastManager: other tests' screens, never paused, stay registered in the old one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Setting the private static mInstance to null makes the next
        // LocalBroadcastManager.getInstance build a new manager.
        instance.setAccessible(true);
        instance.set(null, null);
        // The in-memory token is cleared and the new one saved, so the screen signs in with this
        // token rather than one left by an earlier test.
        DataManager.getInstance().setToken(null);
        PrefUtils.saveToken(token);
        // The controller goes both to the caller and to sMain, so close() can tear it down later.
        ActivityController<MainActivity> main = sMain = Robolectric.buildActivity(MainActivity.class).setup();
        // The drawer header's avatar switches to the Me tab; idle runs the fragment transaction
        // the click posted.
        main.get().findViewById(R.id.drawer_header_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Closes the main screen, whose receivers would otherwise outlive the test. */
    @After
    public void closeMain() {
        close();
    }

    static void close() {
        // Does nothing when no screen is open or it was already closed; pause, stop and destroy go
        // in lifecycle order, and clearing sMain stops a second close() from destroying the screen
        // again.
        if (sMain != null) {
            sMain.pause().stop().destroy();
            sMain = null;
        }
    }

    static String title(MainActivity main) {
        // String.valueOf turns a null title into "null", so equals checks against a name simply
        // fail instead of throwing.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static MeMainFragment me(MainActivity main) {
        return (MeMainFragment) main.getSupportFragmentManager().findFragmentByTag(MeMainFragment.TAG);
    }

    /** The topic names the list shows (header and footer rows have no item). */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // A list with no adapter yet gives an empty list, so await conditions on names keep
        // waiting rather than throwing.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Rows with a null item, the header and footer, are skipped; every other item is cast
            // to Collection.
            if (a.getItem(i) != null) names.add(((Collection) a.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void myProfileShowsOnTheMeTab() throws Exception {
        MainActivity main = meTab(TestServer.token("ann@example.com")).get();
        // The title is the profile's display name, shown once the server's reply has come.
        await(() -> "Ann Baker".equals(title(main)));
        assertEquals("Portland, OR", text(main, R.id.me_profile_location));
        assertEquals("Home cook, weeknight fan.", text(main, R.id.me_profile_desc));
    }

    @Test
    public void myTopicsAndFollowedTopics() throws Exception {
        MainActivity main = meTab(TestServer.token("ann@example.com")).get();
        ListView list = (ListView) main.findViewById(R.id.fragment_me_listview);
        // My topics is the tab selected at first.
        assertEquals(R.id.me_info_radio_my, ((RadioGroup) main.findViewById(R.id.me_info_radio)).getCheckedRadioButtonId());
        // Own topics come in the order of the server's reply.
        await(() -> names(list).equals(Arrays.asList("Weeknight Dinners", "Meal Prep")));
        // The empty view is hidden whenever the list has rows.
        assertEquals(View.GONE, main.findViewById(R.id.me_list_emptyview).getVisibility());

        main.findViewById(R.id.me_info_radio_following).performClick();
        List<String> following = Arrays.asList("Veggie Favourites", "Soups and Sides");
        await(() -> names(list).equals(following));

        // Pull to refresh reloads the lists: the first page replaces the followed topics.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.fragment_me_refresh_layout);
        // setRefreshing(true) plus a direct onRefresh mimics a pull; the fragment turns refreshing
        // off when the reload ends, which the await waits for.
        refresh.setRefreshing(true);
        me(main).onRefresh();
        await(() -> !refresh.isRefreshing());
        // An unchanged list after the refresh shows the first page replaced the old rows;
        // appending would have listed each topic twice.
        assertEquals(following, names(list));

        // Row 0 is the header, so position 2 is the second followed topic, index 1 in names:
        // "Soups and Sides".
        list.performItemClick(null, 2, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(TopicProfileFragment.TAG).isVisible());
        assertEquals("Soups and Sides", text(main, R.id.topic_profile_name));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void followedTopicsPageByTimestampAndEmptyTextsShow() throws Exception {
        // A fresh account follows four topics through the server before the screen opens, and owns
        // none.
        String token = TestServer.token("follower@example.com");
        for (int id : new int[] {1, 2, 3, 5}) {
            TestServer.post("/api/collection/FollowCollection", token, "id", id);
        }
        MainActivity main = meTab(token).get();
        ListView list = (ListView) main.findViewById(R.id.fragment_me_listview);
        View empty = main.findViewById(R.id.me_list_emptyview);
        // With no own topics, the list's empty view shows with the primary empty text.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.me_list_empty_my_primary), text(main, R.id.me_list_empty_primary_text));

        main.findViewById(R.id.me_info_radio_following).performClick();
        // The first page shows three of the four followed topics.
        await(() -> names(list).size() == 3);
        assertEquals(View.GONE, empty.getVisibility());
        // More pages: reaching the end loads the one after the reply's stamp.
        // The screen is tall enough to show the whole list: the end is reached.
        await(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        // Settling idle with the last row visible makes the listener ask for the next page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Settling at the end again before the page comes asks for it once.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.fragment_me_refresh_layout);
        // Waits for at least four rows and then requires exactly four: the second settle before
        // the page arrived did not fetch it twice.
        await(() -> names(list).size() >= 4 && !refresh.isRefreshing());
        assertEquals(4, names(list).size());
        assertEquals("Soups and Sides", names(list).get(3));
    }

    @Test
    public void newAvatarFromCameraAndCrop() throws Exception {
        MainActivity main = meTab(TestServer.token("avatar@example.com")).get();
        await(() -> "avatar".equals(title(main)));
        main.findViewById(R.id.me_profile_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pick dialog is a child fragment of the Me fragment, found by its tag.
        PickPhotoDialogFragment pick = (PickPhotoDialogFragment) me(main).getChildFragmentManager()
                .findFragmentByTag(PickPhotoDialogFragment.FRAGMENT_TAG);
        pick.getView().findViewById(R.id.option_take_a_selfie).performClick();

        ShadowActivity shadow = shadowOf(main);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera result comes back OK with no data; the screen answers by starting a crop
        // intent.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // A 30-by-30 bitmap in the "data" extra, a size the default avatar does not have, so the
        // await below can recognise it.
        Bitmap picture = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));

        ImageView avatar = (ImageView) main.findViewById(R.id.me_profile_avatar);
        // Ends once the avatar view shows a bitmap 30 pixels wide, the cropped picture.
        await(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 30);
    }

    @Test
    public void choosingAPhotoUploadsThePickedPicture() throws Exception {
        MainActivity main = meTab(TestServer.token("picker@example.com")).get();
        await(() -> "picker".equals(title(main)));
        // The cached image before the upload; the await below ends when it changes.
        String before = PrefUtils.getUser().getProfile_image();
        // takePhoto starts a chooser wrapping a GET_CONTENT intent in EXTRA_INTENT.
        me(main).takePhoto();
        ShadowActivity shadow = shadowOf(main);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadow.receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        await(() -> !before.equals(PrefUtils.getUser().getProfile_image()));
        TestServer.Reply me = TestServer.post("/api/userprofile/getmyprofile", PrefUtils.getToken());
        // The new cached image must equal what the server now stores, so both the upload and the
        // cache update happened.
        assertEquals(me.get("profile_image"), PrefUtils.getUser().getProfile_image());
    }

    @Test
    public void shareMyProfile() throws Exception {
        MainActivity main = meTab(TestServer.token("ben@example.com")).get();
        await(() -> "Ben Carter".equals(title(main)));
        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        shadowOf(Looper.getMainLooper()).idle();
        // The share menu item adds a ShareDialogFragment under its tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.FRAGMENT_TAG).isAdded());
    }

    @Test
    public void savedProfileShowsWhenTheServerDoesNotAnswer() throws Exception {
        MainActivity main = meTab(TestServer.token("dev@example.com")).get();
        await(() -> "Dev Patel".equals(title(main)));
        // The first screen is closed before meTab replaces sMain, or its receivers would stay
        // registered.
        close();
        // Restart with a token the server refuses: the profile comes from PrefUtils.
        MainActivity again = meTab("expired").get();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) again.findViewById(R.id.fragment_me_refresh_layout);
        await(() -> !refresh.isRefreshing()); // the server's refusals have come
        // The cached user still holds the name saved during the first run.
        assertEquals("Dev Patel", PrefUtils.getUser().getDisplay_name());
        assertEquals("San Francisco, CA", text(again, R.id.me_profile_location));
        // The location from the cached profile is shown, not hidden.
        assertEquals(View.VISIBLE, again.findViewById(R.id.me_profile_location).getVisibility());
    }

    @Test
    public void anotherUsersProfileFromATopicPage() throws Exception {
        MainActivity main = meTab(TestServer.token("cara@example.com")).get();
        ListView list = (ListView) main.findViewById(R.id.fragment_me_listview);
        main.findViewById(R.id.me_info_radio_following).performClick();
        await(() -> names(list).contains("Soups and Sides"));
        // Positions count the header row, so a topic's position is one more than its index in
        // names.
        list.performItemClick(null, 1 + names(list).indexOf("Soups and Sides"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The right text on the topic page opens its owner's profile.
        main.findViewById(R.id.topic_profile_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        LinearListView topics = (LinearListView) main.findViewById(R.id.user_my_collection_list);
        LinearListView following = (LinearListView) main.findViewById(R.id.user_my_following_list);
        // The title comes with the topic; the location with the profile's own reply.
        await(() -> "Dev Patel".equals(title(main)) && topics.getChildCount() == 1 && following.getChildCount() == 0
                && "San Francisco, CA".equals(text(main, R.id.user_profile_location)));
        // The profile opens on its own topics, with the topic container shown.
        assertEquals(R.id.user_info_radio_my, ((RadioGroup) main.findViewById(R.id.user_info_radio)).getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_my_collection_list_container).getVisibility());
        main.findViewById(R.id.user_info_radio_following).performClick();
        // Switching to following shows the empty view, since that user follows nothing, and hides
        // the topic container.
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_my_following_list_empty).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.user_my_collection_list_container).getVisibility());

        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.FRAGMENT_TAG).isAdded());
        main.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.FRAGMENT_TAG).onStop();

        main.findViewById(R.id.user_info_radio_my).performClick();
        // The single topic row opens that topic's page again.
        topics.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Soups and Sides", text(main, R.id.topic_profile_name));

        // Closing the app before the profile's reply: the reply comes to a detached fragment.
        main.findViewById(R.id.topic_profile_right_text).performClick();
        // Runs the pending transaction so the profile fragment is in the Me container before it is
        // captured.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment left = main.getSupportFragmentManager().findFragmentById(R.id.drawer_content_me);
        close();
        // mUserRsp is private and read by reflection; the test passes once the reply is stored in
        // the destroyed screen's fragment without an error.
        await(() -> ReflectionHelpers.getField(left, "mUserRsp") != null);
    }
}
