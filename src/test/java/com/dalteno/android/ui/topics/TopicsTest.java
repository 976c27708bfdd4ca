package com.dalteno.android.ui.topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteno.android.DataManager;
import com.dalteno.android.R;
import com.dalteno.android.TestServer;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.Dish;
import com.dalteno.android.ui.MainActivity;
import com.dalteno.android.ui.common.ShareDialogFragment;
import com.dalteno.android.ui.dishes.DishMainFragment;
import com.dalteno.android.ui.dishes.DishProfileActivity;
import com.dalteno.android.ui.me.UserProfileFragment;
import com.dalteno.android.util.PrefUtils;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The Topics tab's jobs from the main screen against the stub server, each on topics of fresh users. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {
    static {
        TestServer.url();
    }

    private static String sLastName;
    private String mToken;
    private MainActivity mMain;

    /** A new user's token; sLastName is its display name. */
    private static String newUser() {
        sLastName = "topics" + System.nanoTime();
        return TestServer.token(sLastName + "@example.com");
    }

    /** A public topic of the user's holding the dishes, the first put in first; returns its id. */
    private static int newTopic(String token, String name, int... dishes) {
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
        for (JsonElement e : TestServer.post("/api/collection/GetMyCollections", mToken).json
                .getAsJsonObject().getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get(field).getAsString();
        }
        return null;
    }

    private void start() throws Exception {
        mToken = mToken != null ? mToken : newUser();
        PrefUtils.saveToken(mToken);
        DataManager.getInstance().setToken(mToken);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> DataManager.getInstance().getMyCollections() != null);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View v) {
        int width = v.getResources().getDisplayMetrics().widthPixels;
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, 4000);
    }

    private <T extends View> T view(int id) {
        return (T) mMain.findViewById(id);
    }

    private Fragment page() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.drawer_content_topic);
    }

    private ListView openTopicsTab() throws Exception {
        ((ListView) view(R.id.drawer_listview)).performItemClick(null, 3, 3);
        final ListView list = view(R.id.topic_listview);
        await(() -> list.getAdapter().getCount() > 1);
        return list;
    }

    /** Opens the topic's page from its row on the Topics tab (new topics come first); returns its dish list. */
    private ListView openTopic(String name) throws Exception {
        ListView list = openTopicsTab();
        int row = 0;
        while (!name.equals(((Collection) list.getAdapter().getItem(row)).getName())) row++;
        list.performItemClick(null, row, row);
        await(() -> page() instanceof TopicProfileFragment);
        final ListView dishes = view(R.id.topic_profile_list);
        await(() -> dishes.getAdapter().getCount() > 2);
        layout(mMain.getWindow().getDecorView());
        return dishes;
    }

    private static void scrollToEnd(ListView list) {
        layout(list);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void browseTopicsPagedByStampAndRefresh() throws Exception {
        start();
        final ListView list = openTopicsTab();
        assertEquals("TOPICS", mMain.getSupportActionBar().getTitle());
        assertEquals(3 + 1, list.getAdapter().getCount());
        layout(list);
        View row = list.getChildAt(0);
        Collection first = (Collection) list.getAdapter().getItem(0);
        assertEquals(first.getName(), ((TextView) row.findViewById(R.id.topic_list_item_title)).getText());
        assertEquals("" + first.getCount(), ((TextView) row.findViewById(R.id.topic_list_item_count)).getText());
        assertEquals(first.getUserName(), ((TextView) row.findViewById(R.id.topic_list_item_user)).getText());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.topic_list_item_image)).getDrawable());
        assertEquals(View.VISIBLE, list.findViewById(R.id.progress_pv_circular_inout_colors).getVisibility());

        scrollToEnd(list);
        await(() -> list.getAdapter().getCount() > 4);
        HashSet<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            assertTrue(ids.add(((Collection) list.getAdapter().getItem(i)).getId()));
        }

        SwipeRefreshLayout swipe = view(R.id.topic_swipe_refresh_layout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) page()).onRefresh();
        await(() -> list.getAdapter().getCount() == 4);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchTopicsByNameOpensItsPage() throws Exception {
        String name = "Searchable " + System.nanoTime();
        newTopic(newUser(), name, 5);
        start();
        openTopicsTab();
        shadowOf(mMain).clickMenuItem(R.id.menu_item_search);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("SEARCH TOPICS", mMain.getSupportActionBar().getTitle());
        ((EditText) view(R.id.search_bar_edit_text)).setText(name.substring(3));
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
        mToken = newUser();
        newTopic(mToken, "Eight", 1, 2, 3, 4, 5, 6, 7, 8);
        start();
        final ListView dishes = openTopic("Eight");
        assertEquals(sLastName, mMain.getSupportActionBar().getTitle());
        assertEquals("8", text(R.id.topic_profile_count));
        assertEquals("Eight notes", text(R.id.topic_profile_description));
        assertEquals(1 + 6 + 1, dishes.getAdapter().getCount());
        View card = dishes.getChildAt(1);
        assertEquals(card.getWidth(), card.getHeight());
        final int picks = ((Dish) dishes.getAdapter().getItem(1)).getPickCount();
        assertEquals("" + picks, ((TextView) card.findViewById(R.id.grid_item_pick)).getText());
        assertEquals(DishMainFragment.PICKED_STATUS_YES, card.findViewById(R.id.grid_item_pick).getTag());

        scrollToEnd(dishes);
        await(() -> dishes.getAdapter().getCount() == 1 + 8 + 1);

        // the first card (dish 8) opens the close-up; un-picking it there shows on return
        dishes.performItemClick(card, 1, 0);
        IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(TopicProfileFragment.REQ_DISH_PROFILE_FROM_TOPIC_PROFILE, started.requestCode);
        final DishProfileActivity closeUp = Robolectric.buildActivity(DishProfileActivity.class, started.intent)
                .setup().get();
        closeUp.findViewById(R.id.dish_profile_floating_action_btn).performClick();
        await(() -> (picks - 1 + " picks").contentEquals(((TextView) closeUp.findViewById(R.id.dish_profile_pickcount)).getText()));
        closeUp.finish();
        shadowOf(mMain).receiveResult(started.intent, shadowOf(closeUp).getResultCode(),
                shadowOf(closeUp).getResultIntent());
        layout(dishes);
        card = dishes.getChildAt(1);
        assertEquals("" + (picks - 1), ((TextView) card.findViewById(R.id.grid_item_pick)).getText());
        assertEquals(DishMainFragment.PICKED_STATUS_NO, card.findViewById(R.id.grid_item_pick).getTag());
    }
}
