/*
 * Robolectric tests drive the main screen's Topics tab against the stub server reached through
 * TestServer. Each test first creates users and topics over HTTP, then start() signs in with
 * mToken and launches MainActivity, and helpers open the tab or a topic page. Helpers poll with
 * await until the asynchronous loads land. Screens started for a result, such as the dish close-up
 * and the edit screen, are built from a parcelled copy of the started intent. Their result goes
 * back through returnFrom, which needs mStarted to hold that same screen's request.
 */
package com.dalteno.android.ui.topics;

import static com.dalteno.android.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteno.android.DataManager;
import com.dalteno.android.R;
import com.dalteno.android.TestServer;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.Dish;
import com.dalteno.android.ui.MainActivity;
import com.dalteno.android.ui.common.AddTopicDialogFragment;
import com.dalteno.android.ui.common.EditTopicDialogFragment;
import com.dalteno.android.ui.common.ShareDialogFragment;
import com.dalteno.android.ui.dishes.DishMainFragment;
import com.dalteno.android.ui.dishes.DishProfileActivity;
import com.dalteno.android.ui.me.UserProfileFragment;
import com.dalteno.android.util.PrefUtils;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Topics tab from the main screen against the stub server, each test on topics of fresh users. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {
    static {
        // Calls TestServer.url() once when the class loads, ahead of any test's server request.
        TestServer.url();
    }

    /**
     * Set by newUser to the display name of the user created last, so a test that signs in as the
     * owner can compare the page title against it.
     */
    private static String sLastName;
    /**
     * A test sets this before start() to sign in as a topic's owner; if it is left null, start()
     * makes a fresh user.
     */
    private String mToken;
    private MainActivity mMain;
    /**
     * The last request started for a result; returnFrom hands the result back against this intent.
     */
    private IntentForResult mStarted;

    /** A new user's token; sLastName is its display name. */
    private static String newUser() {
        // nanoTime keeps every user's name and email distinct across tests that share one server.
        sLastName = "topics" + System.nanoTime();
        return TestServer.token(sLastName + "@example.com");
    }

    /** A public topic of the user's holding the dishes, the first put in first; returns its id. */
    private static int newTopic(String token, String name, int... dishes) {
        // dishes[0] seeds the topic through firstItemId, so at least one dish is required. For
        // example, newTopic(t, "Eight", 1..8) creates the topic with dish 1, and the loop below
        // adds dishes 2 to 8.
        int id = TestServer.post("/api/collection/CreateNewCollection", token, "firstItemId", dishes[0],
                "name", name, "isPublic", 1, "description", name + " notes").json.getAsJsonObject()
                .getAsJsonObject("collection").get("id").getAsInt();
        for (int i = 1; i < dishes.length; i++) {
            TestServer.post("/api/collection/savepost", token, "id", dishes[i], "cid", id);
        }
        return id;
    }

    /** My topic's field as the server has it, or null once it is gone. */
    private String mine(int id, String field) {
        // Scans the signed-in user's collection list for the id; getAsString also turns numbers
        // into text, so isPublic reads as "0".
        for (JsonElement e : TestServer.post("/api/collection/GetMyCollections", mToken).json
                .getAsJsonObject().getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get(field).getAsString();
        }
        return null;
    }

    private void start() throws Exception {
        // A token preset by the test is kept; otherwise a new user signs in.
        mToken = mToken != null ? mToken : newUser();
        PrefUtils.saveToken(mToken);
        DataManager.getInstance().setToken(mToken);
        // A fresh empty list goes into DataManager as a marker, and await compares by reference
        // until the main screen's load replaces it. Tests therefore begin only after the user's
        // own topics are fetched.
        final ArrayList<Collection> before = new ArrayList<>();
        DataManager.getInstance().setMyCollections(before);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> DataManager.getInstance().getMyCollections() != before);
    }

    /** The intent as the started screen gets it on a device: through a parcel, so extras are copies. */
    private static Intent parcelled(Intent intent) {
        // Writes the intent into a parcel and reads it back. setDataPosition(0) rewinds the parcel
        // first; without it the read would start at the end of what was written.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Gives the copy's extras a class loader that can rebuild the Collection parcelables they
        // carry.
        copy.setExtrasClassLoader(Collection.class.getClassLoader());
        return copy;
    }

    /**
     * Measures and lays out the view at exactly screen width and a 4000 px height, so getChildAt
     * returns laid-out rows with real sizes.
     */
    private static void layout(View v) {
        int width = v.getResources().getDisplayMetrics().widthPixels;
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, 4000);
    }

    /**
     * An unchecked cast to whatever type the caller assigns it to; a wrong type fails with
     * ClassCastException there.
     */
    private <T extends View> T view(int id) {
        return (T) mMain.findViewById(id);
    }

    /**
     * Returns the fragment shown in the drawer's content container; tests poll its type to know
     * which page is up.
     */
    private Fragment page() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.drawer_content_topic);
    }

    private ListView openTopicsTab() throws Exception {
        ((ListView) view(R.id.drawer_listview)).performItemClick(null, 3, 3);
        // The tab's adapter counts a footer row as well, so a count above 1 means at least one
        // topic has loaded.
        final ListView list = view(R.id.topic_listview);
        await(() -> list.getAdapter().getCount() > 1);
        return list;
    }

    /** Opens the topic's page from its row on the Topics tab (new topics come first); returns its dish list. */
    private ListView openTopic(String name) throws Exception {
        ListView list = openTopicsTab();
        // Walks the loaded rows to the first one with that name, so the topic must be among the
        // rows already loaded.
        int row = 0;
        while (!name.equals(((Collection) list.getAdapter().getItem(row)).getName())) row++;
        list.performItemClick(null, row, row);
        await(() -> page() instanceof TopicProfileFragment);
        final ListView dishes = view(R.id.topic_profile_list);
        // The page list holds a header, the dishes and a footer, so a count above 2 means at least
        // one dish has arrived.
        await(() -> dishes.getAdapter().getCount() > 2);
        // Lays out the whole window so the header views and cards have sizes before tests read
        // them.
        layout(mMain.getWindow().getDecorView());
        return dishes;
    }

    private static void scrollToEnd(ListView list) {
        // Lays out the list, then calls its scroll listener with SCROLL_STATE_IDLE directly, as if
        // scrolling had stopped at the end.
        layout(list);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void browseTopicsPagedByStampAndRefresh() throws Exception {
        start();
        final ListView list = openTopicsTab();
        assertEquals("TOPICS", mMain.getSupportActionBar().getTitle());
        // The first page holds three topics plus the footer row.
        assertEquals(3 + 1, list.getAdapter().getCount());
        layout(list);
        View row = list.getChildAt(0);
        Collection first = (Collection) list.getAdapter().getItem(0);
        assertEquals(first.getName(), ((TextView) row.findViewById(R.id.topic_list_item_title)).getText());
        assertEquals("" + first.getCount(), ((TextView) row.findViewById(R.id.topic_list_item_count)).getText());
        assertEquals(first.getUserName(), ((TextView) row.findViewById(R.id.topic_list_item_user)).getText());
        final ImageView cover = (ImageView) row.findViewById(R.id.topic_list_item_image);
        // Waits until the cover shows something other than the AsyncDrawable placeholder, meaning
        // the image load has finished.
        await(() -> cover.getDrawable() != null && !cover.getDrawable().getClass().getSimpleName().equals("AsyncDrawable"));
        // The footer's progress view shows while more pages may follow.
        assertEquals(View.VISIBLE, list.findViewById(R.id.progress_pv_circular_inout_colors).getVisibility());

        scrollToEnd(list);
        scrollToEnd(list); // settling at the end again before the page comes asks for it once
        SwipeRefreshLayout swipe = view(R.id.topic_swipe_refresh_layout);
        // Paging is done once the list has grown past the first page and the swipe indicator has
        // stopped.
        await(() -> list.getAdapter().getCount() > 4 && !swipe.isRefreshing());
        HashSet<Integer> ids = new HashSet<>();
        // Every row but the last (the footer) must carry a new id, so consecutive pages never
        // overlap.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            assertTrue(ids.add(((Collection) list.getAdapter().getItem(i)).getId()));
        }

        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) page()).onRefresh();
        await(() -> list.getAdapter().getCount() == 4);
        assertFalse(swipe.isRefreshing());
        // Checks the footer container, the progress view's parent, rather than the progress view
        // itself.
        assertEquals(View.VISIBLE, ((View) list.findViewById(R.id.progress_pv_circular_inout_colors).getParent()).getVisibility());
    }

    @Test
    public void searchTopicsByNameOpensItsPage() throws Exception {
        // The nanoTime suffix makes this the only topic that can match the search.
        String name = "Searchable " + System.nanoTime();
        // Another user owns the topic; mToken is still null here, so start() signs in a second,
        // new user.
        newTopic(newUser(), name, 5);
        start();
        openTopicsTab();
        shadowOf(mMain).clickMenuItem(R.id.menu_item_search);
        // Advances the main looper's clock so delayed work posted when search opens gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("SEARCH TOPICS", mMain.getSupportActionBar().getTitle());
        ((EditText) view(R.id.search_bar_edit_text)).setText(name.substring(3));
        // Advances the clock again so any delayed query posted after typing can go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        final ListView found = view(R.id.search_collection_list);
        await(() -> found.getAdapter().getCount() == 1);

        found.performItemClick(null, 0, 0);
        await(() -> page() instanceof TopicProfileFragment);
        assertEquals(name, text(R.id.topic_profile_name));
        assertEquals(name + " notes", text(R.id.topic_profile_description));
    }

    @Test
    public void topicPageShowsDishesPagedByIndexAndTheCloseUpsChange() throws Exception {
        // The signed-in user owns the topic, so sLastName is the owner's name that the page title
        // shows.
        mToken = newUser();
        newTopic(mToken, "Eight", 1, 2, 3, 4, 5, 6, 7, 8);
        start();
        final ListView dishes = openTopic("Eight");
        assertEquals(sLastName, mMain.getSupportActionBar().getTitle());
        assertEquals("8", text(R.id.topic_profile_count));
        assertEquals("Eight notes", text(R.id.topic_profile_description));
        // A header, the first page of 6 of the 8 dishes, and the footer.
        assertEquals(1 + 6 + 1, dishes.getAdapter().getCount());
        View card = dishes.getChildAt(1);
        // Cards are square: height equals width.
        assertEquals(card.getWidth(), card.getHeight());
        final int picks = ((Dish) dishes.getAdapter().getItem(1)).getPickCount();
        assertEquals("" + picks, ((TextView) card.findViewById(R.id.grid_item_pick)).getText());
        // The owner's own dishes show as picked.
        assertEquals(DishMainFragment.PICKED_STATUS_YES, card.findViewById(R.id.grid_item_pick).getTag());

        scrollToEnd(dishes);
        // The second page brings the remaining 2 dishes, giving 1 + 8 + 1 rows.
        await(() -> dishes.getAdapter().getCount() == 1 + 8 + 1);
        View footer = (View) dishes.findViewById(R.id.progress_pv_circular_inout_colors).getParent();
        assertEquals(View.GONE, footer.getVisibility()); // no more pages: the footer gates no request
        SwipeRefreshLayout swipe = view(R.id.topic_profile_refresh_layout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) page()).onRefresh();
        // A refresh drops back to the first page of 6.
        await(() -> dishes.getAdapter().getCount() == 1 + 6 + 1 && !swipe.isRefreshing());
        assertEquals(View.VISIBLE, footer.getVisibility());

        // the first card (dish 8) opens the close-up; un-picking it there shows on return
        dishes.performItemClick(card, 1, 0);
        // The card click must have started the close-up for a result with this request code.
        mStarted = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(TopicProfileFragment.REQ_DISH_PROFILE_FROM_TOPIC_PROFILE, mStarted.requestCode);
        // The close-up gets a parcelled copy, so what it changes is not reflected in the page's
        // own objects except through the returned result.
        final DishProfileActivity closeUp = Robolectric.buildActivity(DishProfileActivity.class, parcelled(mStarted.intent))
                .setup().get();
        closeUp.findViewById(R.id.dish_profile_floating_action_btn).performClick();
        // The close-up's floating button un-picks the dish; the test waits until its count text
        // reads one less.
        await(() -> (picks - 1 + " picks").contentEquals(((TextView) closeUp.findViewById(R.id.dish_profile_pickcount)).getText()));
        closeUp.finish();
        returnFrom(closeUp);
        // Lays out again so the list rebinds, then the first card shows the lowered count and the
        // not-picked tag.
        layout(dishes);
        card = dishes.getChildAt(1);
        assertEquals("" + (picks - 1), ((TextView) card.findViewById(R.id.grid_item_pick)).getText());
        assertEquals(DishMainFragment.PICKED_STATUS_NO, card.findViewById(R.id.grid_item_pick).getTag());
    }

    @Test
    public void pickButtonPicksIntoMyTopicAndUnpicks() throws Exception {
        String owner = newUser();
        // The topic shown belongs to another user. The signed-in user gets a topic of their own
        // ("Mine") so the add dialog has a topic to offer.
        newTopic(owner, "Theirs", 9);
        mToken = newUser();
        newTopic(mToken, "Mine", 1);
        start();
        final ListView dishes = openTopic("Theirs");
        // Row 0 is the header, so child 1 is the first dish card.
        final TextView pick = (TextView) dishes.getChildAt(1).findViewById(R.id.grid_item_pick);
        final int picks = Integer.parseInt(pick.getText().toString());
        assertEquals(DishMainFragment.PICKED_STATUS_NO, pick.getTag());

        pick.performClick();
        // Picking an unpicked dish opens the add dialog in the page's child fragment manager.
        await(() -> page().getChildFragmentManager().findFragmentByTag(AddTopicDialogFragment.FRAGMENT_TAG) != null);
        Fragment dialog = page().getChildFragmentManager().findFragmentByTag(AddTopicDialogFragment.FRAGMENT_TAG);
        ((ListView) dialog.getView().findViewById(R.id.add_topic_list)).performItemClick(null, 0, 0);
        // Choosing the first of my topics raises the count by one and marks the dish as picked.
        await(() -> ("" + (picks + 1)).contentEquals(pick.getText()));
        assertEquals(DishMainFragment.PICKED_STATUS_YES, pick.getTag());

        // A second click un-picks straight away, without a dialog, and restores the count.
        pick.performClick();
        await(() -> ("" + picks).contentEquals(pick.getText()));
        assertEquals(DishMainFragment.PICKED_STATUS_NO, pick.getTag());
    }

    @Test
    public void followAndUnfollowFollowTheReply() throws Exception {
        // The topic belongs to someone other than the signed-in user, so the left button offers
        // Follow.
        newTopic(newUser(), "Follow me", 2);
        start();
        openTopic("Follow me");
        final TextView follow = view(R.id.topic_profile_left_btn);
        assertEquals("Follow", follow.getText());
        follow.performClick();
        // The label changes only after the server replies, so it is awaited rather than read at
        // once.
        await(() -> "Following".contentEquals(follow.getText()));
        follow.performClick();
        await(() -> "Follow".contentEquals(follow.getText()));
    }

    @Test
    public void ownerButtonOpensTheOwnersProfile() throws Exception {
        newTopic(newUser(), "Whose", 2);
        start();
        openTopic("Whose");
        // On someone else's topic the right button leads to the owner, and clicking it replaces
        // the page with their profile.
        assertEquals("Owner's profile", text(R.id.topic_profile_right_text));
        view(R.id.topic_profile_right_text).performClick();
        await(() -> page() instanceof UserProfileFragment);
    }

    @Test
    public void shareItemAndFloatingMenuShareTheTopic() throws Exception {
        // The id is kept to check the shared link.
        int id = newTopic(newUser(), "Shared", 2);
        start();
        openTopic("Shared");
        shadowOf(mMain).clickMenuItem(R.id.menu_item_share);
        await(() -> mMain.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.FRAGMENT_TAG) != null);

        view(R.id.share_fab_text).performClick();
        // The text share starts a chooser; the send intent it wraps is in EXTRA_INTENT.
        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/Topics/TopicInfo/" + id));
        // The page left while the mail's image is read (the tasks' queue held here): no crash, nothing shared.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array so the lambda can record a crash.
        Throwable[] crash = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        // The gate has no permits, so the runnable queued through AsyncTask.execute blocks its
        // serial executor, and the mail task queued after it must wait.
        Semaphore gate = new Semaphore(0);
        AsyncTask.execute(gate::acquireUninterruptibly);
        view(R.id.share_fab_mail).performClick();
        // Leaves the page while the mail task is still held.
        mMain.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Releases the queue, sleeps so the background task can run, then idles so anything it
        // posts to the main thread runs too.
        gate.release();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The previous handler is restored before the assertions, so a failing assert does not
        // leave the recorder installed.
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertEquals(null, crash[0]);
        assertEquals(null, shadowOf(mMain).getNextStartedActivity());
    }

    /** Opens my topic's edit screen as the page's edit button starts it. */
    private TopicEditActivity edit() throws Exception {
        // On my own topic the left button is Edit and starts the edit screen for a result;
        // mStarted keeps that request for returnFrom.
        view(R.id.topic_profile_left_btn).performClick();
        mStarted = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(TopicProfileFragment.REQ_TOPIC_EDIT, mStarted.requestCode);
        return Robolectric.buildActivity(TopicEditActivity.class, parcelled(mStarted.intent)).setup().get();
    }

    /** Hands the finished screen's result back to the main screen, as Android does on return. */
    private void returnFrom(Activity activity) throws Exception {
        // Waits until the screen is finishing so its result code and intent are final.
        await(activity::isFinishing);
        // The result is matched to the original request intent, which is why mStarted must hold
        // the request that started this same screen.
        shadowOf(mMain).receiveResult(mStarted.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        // Runs the main screen's result handling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editMyTopicSavesAndThePageShowsIt() throws Exception {
        mToken = newUser();
        int id = newTopic(mToken, "Draft", 3);
        start();
        openTopic("Draft");
        assertEquals("Edit", text(R.id.topic_profile_left_btn));

        TopicEditActivity edit = edit();
        // Closing without saving leaves the name as it was.
        edit.findViewById(R.id.edit_header_close).performClick();
        returnFrom(edit);
        assertEquals("Draft", text(R.id.topic_profile_name));

        edit = edit();
        com.rey.material.widget.EditText title = (com.rey.material.widget.EditText) edit.findViewById(R.id.edit_title);
        title.setText("");
        // Reads the widget's private mSupportView field by reflection to check that the error
        // label is attached under the title and shows the message.
        TextView mark = ReflectionHelpers.getField(title, "mSupportView");
        assertTrue(mark != null && mark.getParent() == title);
        assertEquals("Title cannot be empty!", String.valueOf(mark.getText()));
        // Saving with an empty title shows a toast and leaves the screen open.
        edit.findViewById(R.id.edit_header_save).performClick();
        assertEquals("Title cannot be empty!", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        title.setText("Final");
        ((com.rey.material.widget.EditText) edit.findViewById(R.id.edit_description)).setText("Done now.");
        ((com.rey.material.widget.Switch) edit.findViewById(R.id.public_switch)).setChecked(false);
        // Saves the new title, the description and public turned off; the server afterwards
        // reports isPublic as "0".
        edit.findViewById(R.id.edit_header_save).performClick();
        returnFrom(edit);
        assertEquals("Final", text(R.id.topic_profile_name));
        assertEquals("Done now.", text(R.id.topic_profile_description));
        assertEquals("Final", mine(id, "name"));
        assertEquals("0", mine(id, "isPublic"));
    }

    @Test
    public void deleteMyTopicClosesThePage() throws Exception {
        mToken = newUser();
        int id = newTopic(mToken, "Doomed", 3);
        start();
        openTopic("Doomed");
        // The topic dialog's Done on my topic keeps it.
        EditTopicDialogFragment.newInstance(null, DataManager.getInstance().getMyCollections().get(0))
                .show(page().getChildFragmentManager(), "NewTopicDialog");
        // Runs the pending transaction so the dialog's view exists.
        shadowOf(Looper.getMainLooper()).idle();
        page().getChildFragmentManager().findFragmentByTag("NewTopicDialog").getView()
                .findViewById(R.id.add_to_new_topic_done).performClick();
        // Waits so any request sent by Done can finish before the server is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Doomed", mine(id, "name"));
        TopicEditActivity edit = edit();
        // Delete finishes the edit screen; on return the page goes back to the Topics list.
        edit.findViewById(R.id.edit_delete).performClick();
        returnFrom(edit);
        assertTrue(page() instanceof TopicMainFragment);
        assertEquals(null, mine(id, "name"));
        // The user had only this topic, so the local list is empty afterwards.
        assertTrue(DataManager.getInstance().getMyCollections().isEmpty());
    }

    @Test
    public void setCoverMarksTheChoiceAndSavesIt() throws Exception {
        mToken = newUser();
        // The topic holds dishes 1, 2 and 3, so the cover grid shows three cells.
        final int id = newTopic(mToken, "Covered", 1, 2, 3);
        start();
        openTopic("Covered");
        assertEquals("Set cover", text(R.id.topic_profile_right_text));
        // Runs twice: the first pass leaves through the left title button and the second through
        // the right one, each with its own expected coverId.
        for (int save = 0; save < 2; save++) {
            view(R.id.topic_profile_right_text).performClick();
            SetCoverActivity cover = Robolectric.buildActivity(SetCoverActivity.class,
                    parcelled(shadowOf(mMain).getNextStartedActivity())).setup().get();
            final GridView grid = (GridView) cover.findViewById(R.id.set_cover_gridview);
            // Laid out before and after loading, so the grid has children for the cells once they
            // arrive.
            layout(cover.getWindow().getDecorView());
            await(() -> grid.getAdapter().getCount() == 3);
            layout(cover.getWindow().getDecorView());
            // The first cell starts out marked as the current cover; choosing the third moves the
            // mark to it.
            assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.grid_item_pick).getVisibility());
            grid.performItemClick(grid.getChildAt(2), 2, 2);
            layout(cover.getWindow().getDecorView());
            assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.grid_item_pick).getVisibility());
            assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.grid_item_pick).getVisibility());
            cover.findViewById(save == 0 ? R.id.titlebar_text_left : R.id.titlebar_text_right).performClick();
            assertTrue(cover.isFinishing());
            // Gives the save request time to go out before the server is polled until coverId
            // matches.
            Thread.sleep(300);
            final String expected = save == 0 ? "101" : "103";
            await(() -> expected.equals(mine(id, "coverId")));
        }
    }
}
