/*
 * Drives the main screen's Dishes tab in Robolectric against the stub server, covering paging and
 * pull-to-refresh, the filter and cell-size menu, picking dishes into topics, the close-up and its
 * recipe page, search, and the share sheet. Each test first calls signIn and then openDishes,
 * which builds MainActivity, taps the first drawer row and waits until the grid's wrapped adapter
 * holds dishes. The helpers reach the grid, the toolbar menu and dialog fragments, and they run
 * the main looper with idle so that posted work and layout finish before assertions. Server
 * replies arrive asynchronously, so every check that depends on one goes through await on a
 * condition.
 */
package com.dalteno.android.ui.dishes;

import static com.dalteno.android.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.dalteno.android.DataManager;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.TestServer;
import com.dalteno.android.data.Dish;
import com.dalteno.android.data.SearchDish;
import com.dalteno.android.ui.MainActivity;
import com.dalteno.android.ui.web.DishWebActivity;
import com.dalteno.android.ui.widget.TitleBar;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.PrefUtils;
import com.rey.material.widget.FloatingActionButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Dishes tab, from the main screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DishesTabTest {
    static {
        // Touches TestServer once when the class loads, before any test or activity runs.
        TestServer.url();
    }

    /**
     * Token of the user made by signIn; later server posts made by the test, such as topic
     * creation and reports, send it.
     */
    private String mToken;
    private MainActivity mMain;
    /**
     * Reassigned by grid() on every wait, so it always refers to the grid of the latest screen,
     * even when a test opens the tab twice or moves to search results.
     */
    private GridView mGrid;

    /** Signs a new user in; the app's start sets the feed filter to "with recipes". */
    private void signIn() {
        // System.nanoTime makes a new address on each call, so the picks, topics and reports of
        // one test start from a fresh user on the shared stub server.
        mToken = TestServer.token("dish" + System.nanoTime() + "@example.com");
        // The token goes both into the saved preferences and into DataManager before the screen is
        // built, so the activity created next starts signed in.
        PrefUtils.saveToken(mToken);
        DataManager.getInstance().setToken(mToken);
    }

    /** The main screen on the Dishes tab, its first page shown. */
    private void openDishes() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) mMain.findViewById(R.id.drawer_listview);
        // Drawer row 0 opens the Dishes tab.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        grid();
    }

    private void grid() throws Exception {
        // The assignment inside the condition looks the grid up again on every check, because the
        // view may not exist yet while the tab loads; the wait also needs a non-empty adapter, so
        // callers see at least the first page.
        await(() -> (mGrid = (GridView) mMain.findViewById(R.id.dishes_gridView)) != null && dishes().getCount() > 0);
    }

    private ListAdapter dishes() {
        // The grid's adapter wraps the data with a header row and a footer, so the wrapped adapter
        // gives plain data positions for counts and items.
        return ((WrapperListAdapter) mGrid.getAdapter()).getWrappedAdapter();
    }

    private Dish dish(int i) {
        return (Dish) dishes().getItem(i);
    }

    /** The card of data position i (the header takes the first row). */
    private View card(int i) {
        // Idling first lets a pending relayout, after a menu change or a server reply, place the
        // children before one is picked.
        idle();
        // The header fills the first row, which is getNumColumns cells, so data position i is grid
        // position numColumns + i, and subtracting the first visible position turns that into a
        // child index; for example, with 3 columns, first visible 0 and i = 1, this is child 4.
        return mGrid.getChildAt(mGrid.getNumColumns() + i - mGrid.getFirstVisiblePosition());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Toolbar bar() {
        return (Toolbar) mMain.findViewById(R.id.toolbar_layout);
    }

    private MenuItem menu(int id) {
        // performIdentifierAction runs the same handler as a tap, and idle lets the change it
        // causes settle before the item is read back for its checked state or icon.
        bar().getMenu().performIdentifierAction(id, 0);
        idle();
        return bar().getMenu().findItem(id);
    }

    private static int icon(MenuItem item) {
        // The shadow gives the drawable resource the icon was created from, so tests can compare
        // it against R.drawable ids.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View dialog(FragmentManager fm, String tag) throws Exception {
        // A dialog fragment's view exists only after its transaction has run, so the wait needs
        // both the fragment and its view.
        await(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return fm.findFragmentByTag(tag).getView();
    }

    private FragmentManager feedFragments() {
        // Dialogs opened from the feed itself, such as the card's pick, go on DishMainFragment's
        // child fragment manager rather than the activity's.
        return mMain.getSupportFragmentManager().findFragmentByTag(DishMainFragment.TAG).getChildFragmentManager();
    }

    /** Opens the close-up of data position i as the feed does, for request 3001. */
    private DishProfileActivity closeUp(int i) {
        // The click passes grid position numColumns + i to skip the header row, with id i, as a
        // real tap on that card would.
        mGrid.performItemClick(card(i), mGrid.getNumColumns() + i, i);
        // Robolectric records started activities instead of launching them, so the test takes the
        // recorded intent, checks its request code, and builds DishProfileActivity from it itself.
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(DishMainFragment.REQ_DISH_PROFILE_FROM_DISH_MAIN, started.requestCode);
        DishProfileActivity p = Robolectric.buildActivity(DishProfileActivity.class, started.intent).setup().get();
        idle();
        return p;
    }

    /** Sends the close-up's result back to the main screen as Android does when it closes. */
    private void close(DishProfileActivity p) {
        p.finish();
        // Delivers the close-up's result code and data to the main screen's result handler by
        // hand, so the feed can update its card as it would after a real close.
        shadowOf(mMain).receiveResult(new Intent(mMain, DishProfileActivity.class), shadowOf(p).getResultCode(),
                shadowOf(p).getResultIntent());
        idle();
    }

    private void scrollToEnd() {
        // Selecting the last item moves the grid to its end; the scroll listener, read from the
        // private field mOnScrollListener, is then told scrolling settled, which is the signal
        // that asks for the next page.
        mGrid.setSelection(mGrid.getCount() - 1);
        idle();
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(mGrid, "mOnScrollListener");
        l.onScrollStateChanged(mGrid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private boolean footerSpinning() {
        // The footer's spinner is visible while more pages can still be requested.
        return mMain.findViewById(R.id.progress_pv_circular_inout_colors).getVisibility() == View.VISIBLE;
    }

    @Test
    public void feedPagesByStampAndRefreshesFromTheStart() throws Exception {
        signIn();
        openDishes();
        // The first page holds 6 dishes, and the default cell size gives 3 columns.
        assertEquals(6, dishes().getCount());
        assertEquals(3, mGrid.getNumColumns());
        assertTrue(footerSpinning());
        // Settling at the end asks for the second page.
        scrollToEnd();
        // Settling at the end again before the page comes asks for it once.
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(mGrid, "mOnScrollListener"))
                .onScrollStateChanged(mGrid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mMain.findViewById(R.id.dishes_grid_refresh_layout);
        // The second page brings the total to 9; the wait also requires the refresh indicator to
        // have stopped, so the reply has been fully handled.
        await(() -> dishes().getCount() >= 9 && !swipe.isRefreshing());
        assertEquals(9, dishes().getCount());
        assertEquals("Roast Potatoes", dish(8).getName());
        assertFalse(footerSpinning());
        // The last page hides the footer, which gates further pages; a first page shows it again.
        View footer = (View) mMain.findViewById(R.id.progress_pv_circular_inout_colors).getParent();
        // The footer is the spinner's parent view.
        assertEquals(View.GONE, footer.getVisibility());

        // This mimics a pull: the indicator is set to refreshing, then the listener read from the
        // private field mListener is called directly.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // A refresh replaces the list with the first page alone, 6 dishes, rather than adding to
        // it.
        await(() -> dishes().getCount() == 6 && !swipe.isRefreshing());
        assertEquals("Apple Crumble", dish(0).getName());
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    @Test
    public void filterSwitchesPostTypeAndTheChoicesLastToTheNextStart() throws Exception {
        signIn();
        openDishes();
        // Choosing the Instagram filter reloads the feed, which then holds 4 dishes.
        MenuItem instagram = menu(R.id.menu_item_instgram);
        await(() -> dishes().getCount() == 4 && "Avocado Toast".equals(dish(0).getName()));
        assertTrue(instagram.isChecked());
        assertEquals(R.drawable.ic_instagram_green, icon(instagram));
        assertEquals(R.drawable.ic_show_recipe, icon(bar().getMenu().findItem(R.id.menu_item_with_recipies)));
        // The Instagram choice is saved as filter type 2.
        assertEquals(2, PrefUtils.getFilterType());

        // Choosing "with recipes" reloads the 6 recipe dishes and clears the Instagram check.
        MenuItem recipes = menu(R.id.menu_item_with_recipies);
        await(() -> dishes().getCount() == 6 && "Apple Crumble".equals(dish(0).getName()));
        assertEquals(R.drawable.ic_show_recipe_highlight, icon(recipes));
        assertFalse(bar().getMenu().findItem(R.id.menu_item_instgram).isChecked());
        // Tapping "with recipes" again turns it off, saving filter type 0, so both kinds of post
        // mix in the feed.
        menu(R.id.menu_item_with_recipies);
        await(() -> "Avocado Toast".equals(dish(1).getName()));
        assertEquals(0, PrefUtils.getFilterType());
        menu(R.id.menu_item_instgram);
        // These two choices are made just before a new screen is built, so they can only reach it
        // through the saved preferences.
        menu(R.id.menu_item_cell_double);

        // openDishes builds a new MainActivity, which starts from the saved filter (4 Instagram
        // dishes) and the saved cell size (2 columns).
        openDishes();
        await(() -> dishes().getCount() == 4);
        assertEquals(2, mGrid.getNumColumns());
        assertTrue(bar().getMenu().findItem(R.id.menu_item_instgram).isChecked());
        assertTrue(bar().getMenu().findItem(R.id.menu_item_cell_double).isChecked());
    }

    @Test
    public void cellSizeSetsColumnsAndCards() throws Exception {
        signIn();
        openDishes();
        // The single-cell size gives 1 column, saves the large cell type, and uses cards that show
        // both the name and the pick count.
        menu(R.id.menu_item_cell_single);
        assertEquals(1, mGrid.getNumColumns());
        assertEquals(PrefUtils.VALUE_TYPE_CELL_LARGE, PrefUtils.getCellType());
        assertEquals("Apple Crumble", text(card(0), R.id.grid_item_text));
        assertNotNull(card(0).findViewById(R.id.grid_item_pick));

        // The double size uses the medium card, which shows the name but has no pick view.
        menu(R.id.menu_item_cell_double);
        assertEquals(2, mGrid.getNumColumns());
        assertEquals(R.id.dishes_grid_item_medium, card(0).getId());
        assertEquals("Apple Crumble", text(card(0), R.id.grid_item_text));
        assertNull(card(0).findViewById(R.id.grid_item_pick));

        // The triple size uses the small card, which has neither a name nor a pick view, and saves
        // the small cell type.
        menu(R.id.menu_item_cell_triple);
        assertEquals(3, mGrid.getNumColumns());
        assertEquals(R.id.dishes_grid_item_small, card(0).getId());
        assertNull(card(0).findViewById(R.id.grid_item_text));
        assertEquals(PrefUtils.VALUE_TYPE_CELL_SMALL, PrefUtils.getCellType());
    }

    @Test
    public void closeUpPicksIntoANewTopicAndTheFeedShowsIt() throws Exception {
        signIn();
        openDishes();
        // The single size is set so that, after the close, card 0 has a pick view whose status can
        // be checked.
        menu(R.id.menu_item_cell_single);
        Dish apple = dish(0);
        DishProfileActivity p = closeUp(0);
        assertEquals("Cara Diaz", text(p.getWindow().getDecorView(), R.id.dish_profile_header_name));
        assertEquals("Apple Crumble", text(p.getWindow().getDecorView(), R.id.dish_profile_name));
        assertEquals("Apple Flour Butter ", text(p.getWindow().getDecorView(), R.id.dish_profile_ingredients));
        assertEquals(apple.getPickCount() + " picks", text(p.getWindow().getDecorView(), R.id.dish_profile_pickcount));
        FloatingActionButton pick = (FloatingActionButton) p.findViewById(R.id.dish_profile_floating_action_btn);
        // The button's line-morphing state is 0 before a pick; it is 1 once the dish is picked.
        assertEquals(0, pick.getLineMorphingState());

        pick.performClick();
        // The button opens AddTopicDialogFragment, whose "new" button then opens NewTopicDialog.
        dialog(p.getSupportFragmentManager(), "AddTopicDialogFragment").findViewById(R.id.add_topic_new_btn).performClick();
        View edit = dialog(p.getSupportFragmentManager(), "NewTopicDialog");
        View done = edit.findViewById(R.id.add_to_new_topic_done);
        // Done stays disabled until a topic name is typed.
        assertFalse(done.isEnabled());
        ((EditText) edit.findViewById(R.id.add_to_new_topic_input)).setText("Sweets");
        assertEquals("44", text(edit, R.id.add_to_new_topic_input_count));
        done.performClick();
        await(() -> pick.getLineMorphingState() == 1);
        // After the pick, the count shown in the close-up is one higher.
        assertEquals((apple.getPickCount() + 1) + " picks", text(p.getWindow().getDecorView(), R.id.dish_profile_pickcount));
        assertEquals("Sweets", DataManager.getInstance().getMyCollections().get(0).getName());

        // Closing sends the result back, which marks the feed card picked and raises its count.
        close(p);
        TextView cardPick = (TextView) card(0).findViewById(R.id.grid_item_pick);
        assertEquals(DishMainFragment.PICKED_STATUS_YES, cardPick.getTag());
        assertEquals(String.valueOf(apple.getPickCount() + 1), cardPick.getText().toString());
    }

    @Test
    public void cardPicksIntoMyTopicAndUnpicks() throws Exception {
        signIn();
        // A topic is created through the server before the screen opens; the feed then shows data
        // position 1 as already picked.
        TestServer.post("/api/collection/CreateNewCollection", mToken, "firstItemId", 3, "name", "Mine", "isPublic", 1);
        // The large cell type is saved before the screen is built, because only large cards carry
        // a pick view.
        PrefUtils.saveCellType(PrefUtils.VALUE_TYPE_CELL_LARGE);
        openDishes();
        assertEquals(DishMainFragment.PICKED_STATUS_YES, card(1).findViewById(R.id.grid_item_pick).getTag());
        TextView pick = (TextView) card(0).findViewById(R.id.grid_item_pick);
        int count = dish(0).getPickCount();
        assertEquals(DishMainFragment.PICKED_STATUS_NO, pick.getTag());

        pick.performClick();
        // The card's pick dialog is on the feed fragment's child manager, and the topic created
        // above is listed first.
        ListView topics = (ListView) dialog(feedFragments(), "AddTopicDialogFragment").findViewById(R.id.add_topic_list);
        idle();
        assertEquals("Mine", text(topics.getChildAt(0), R.id.add_to_list_item_title));
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        await(() -> DishMainFragment.PICKED_STATUS_YES.equals(card(0).findViewById(R.id.grid_item_pick).getTag()));
        assertEquals(String.valueOf(count + 1), text(card(0), R.id.grid_item_pick));

        // Clicking an already-picked card unpicks it directly, with no dialog, and the count goes
        // back down.
        card(0).findViewById(R.id.grid_item_pick).performClick();
        await(() -> DishMainFragment.PICKED_STATUS_NO.equals(card(0).findViewById(R.id.grid_item_pick).getTag()));
        assertEquals(String.valueOf(count), text(card(0), R.id.grid_item_pick));
    }

    @Test
    public void recipeLinkOpensTheRecipePageOrSaysLinkError() throws Exception {
        signIn();
        openDishes();
        DishProfileActivity p = closeUp(0);
        // The header link starts DishWebActivity, which the test then builds from the recorded
        // intent.
        p.findViewById(R.id.dish_profile_header_link).performClick();
        Intent web = shadowOf(p).getNextStartedActivity();
        ActivityController<DishWebActivity> wc = Robolectric.buildActivity(DishWebActivity.class, web).setup();
        DishWebActivity w = wc.get();
        // The page loaded into the private WebView is the recipe URL for the first dish.
        String url = shadowOf((WebView) ReflectionHelpers.getField(w, "mWebView")).getLastLoadedUrl();
        assertEquals(ApiUtils.getRecipeURL(dish(0).getId()), url);
        // Left while the page loads and back after it has loaded: no spinner stays.
        Dialog spinner = ReflectionHelpers.getField(w, "mProgressDialog");
        // The page start is fired through the WebView's client, then the activity goes through
        // pause, stop, restart and resume before the page finish is fired.
        shadowOf((WebView) w.findViewById(R.id.web_webview)).getWebViewClient().onPageStarted(null, url, null);
        wc.pause().stop().restart().resume();
        shadowOf((WebView) w.findViewById(R.id.web_webview)).getWebViewClient().onPageFinished(null, url);
        assertFalse(spinner.isShowing());
        idle();
        // Measured after idle: the title bar has height but takes less than a quarter of the
        // content, and the WebView gets exactly the rest.
        int bar = w.findViewById(R.id.web_titlebar).getMeasuredHeight();
        int page = w.getWindow().getDecorView().findViewById(android.R.id.content).getMeasuredHeight();
        assertTrue(bar > 0 && bar < page / 4);
        assertEquals(page - bar, w.findViewById(R.id.web_webview).getMeasuredHeight());
        assertEquals("Back", text(w.getWindow().getDecorView(), TitleBar.BTN_ID_LEFT_TXT));
        assertEquals("Share", text(w.getWindow().getDecorView(), TitleBar.BTN_ID_RIGHT_TXT));
        w.findViewById(TitleBar.BTN_ID_RIGHT_TXT).performClick();
        dialog(w.getSupportFragmentManager(), "ShareDialogFragment");
        // The left "Back" button finishes the page.
        w.findViewById(TitleBar.BTN_ID_LEFT_TXT).performClick();
        assertTrue(w.isFinishing());

        // Under the Instagram filter, the close-up of the first dish gives a "Link Error" toast
        // instead of opening a page.
        menu(R.id.menu_item_instgram);
        await(() -> "Avocado Toast".equals(dish(0).getName()));
        closeUp(0).findViewById(R.id.dish_profile_header_link).performClick();
        assertEquals("Link Error", ShadowToast.getTextOfLatestToast());
    }

    private void search(View page, String keyword) {
        ((EditText) page.findViewById(R.id.search_bar_edit_text)).setText(keyword);
        // Advancing the main looper clock by 300 ms runs any search that was posted with a delay
        // of up to that long after the text changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void searchByNameOrHashtagShowsMatchingDishes() throws Exception {
        signIn();
        openDishes();
        // The search menu item shows SearchDishFragment on the activity's manager and sets the
        // toolbar title to SEARCH.
        menu(R.id.menu_item_search);
        View page = dialog(mMain.getSupportFragmentManager(), "SearchDishFragment");
        assertEquals("SEARCH", bar().getTitle());
        search(page, "pasta");
        ListView names = (ListView) page.findViewById(R.id.search_dish_list_name);
        await(() -> names.getChildCount() == 1);
        assertEquals("Garlic Shrimp Pasta", text(names.getChildAt(0), R.id.search_dish_list_item_text));
        assertEquals("1", text(names.getChildAt(0), R.id.search_dish_list_item_count));

        ((RadioButton) page.findViewById(R.id.search_dish_radio_hashtags)).setChecked(true);
        search(page, "vegetarian");
        ListView tags = (ListView) page.findViewById(R.id.search_dish_list_hashtag);
        await(() -> tags.getChildCount() == 1);
        assertEquals("4", text(tags.getChildAt(0), R.id.search_dish_list_item_count));
        // The name list keeps its own results; text with no match empties the shown list.
        assertEquals("Garlic Shrimp Pasta", ((SearchDish) names.getAdapter().getItem(0)).getDishName());
        // A keyword with no match shows the empty view and leaves the hashtag adapter with no
        // rows.
        search(page, "zzz");
        await(() -> page.findViewById(R.id.search_dish_list_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, tags.getAdapter().getCount());
        search(page, "vegetarian");
        await(() -> tags.getChildCount() == 1);
        // Tapping a hashtag opens the results grid, and grid() finds it again because mGrid still
        // refers to the old one.
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        grid();
        assertEquals("RESULTS", bar().getTitle());
        assertEquals(3, dishes().getCount());
        assertEquals("Mushroom Risotto", dish(0).getName());
    }

    @Test
    public void instagramSearchWithoutMatchSaysNoResultAndGoesBack() throws Exception {
        signIn();
        // The Instagram filter is saved before the screen is built, so results searched from it
        // use that post type.
        PrefUtils.setFilterType(2);
        openDishes();
        menu(R.id.menu_item_search);
        View page = dialog(mMain.getSupportFragmentManager(), "SearchDishFragment");
        search(page, "crumble");
        ListView names = (ListView) page.findViewById(R.id.search_dish_list_name);
        await(() -> names.getChildCount() == 1);
        // Opening the results for a name that has no Instagram post brings up an alert titled "No
        // Result".
        names.performItemClick(names.getChildAt(0), 0, 0);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Result", shadowOf(none).getTitle());
        // Its positive button goes back, leaving the search page on a back stack of one entry.
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(mMain.getSupportFragmentManager().findFragmentByTag("SearchDishFragment"));
        assertEquals(1, mMain.getSupportFragmentManager().getBackStackEntryCount());

        // Leaving the results before their empty reply: the reply comes to a detached fragment.
        mMain.showSearchDishResult(DishMainFragment.TAG, "crumble", 1);
        FragmentManager fm = mMain.getSupportFragmentManager();
        fm.executePendingTransactions();
        Fragment results = fm.findFragmentById(R.id.drawer_content_dish);
        fm.popBackStackImmediate();
        await(() -> ReflectionHelpers.getField(results, "mDishList") != null);
    }

    private static Intent started(Activity a, String pkg) throws Exception {
        // A one-slot array lets the lambda hand back the match it finds.
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains recorded intents until one's package equals pkg (null matches an intent with
            // no package); intents passed over on the way are dropped from the queue.
            for (Intent n; found[0] == null && (n = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (pkg == null ? n.getPackage() == null : pkg.equals(n.getPackage())) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void shareSheetSharesTheDishAndReportsIt() throws Exception {
        signIn();
        openDishes();
        Dish d = dish(0);
        DishProfileActivity p = closeUp(0);
        String image = ApiUtils.getPresetImageUrl(d.getiUrl(), "L");
        // Sharing attaches the dish image, so the wait makes sure the large preset is already in
        // the disk cache.
        await(() -> ImageLoaderMgr.getInstance().getDishImageFetcher().getImageCache().getBitmapFromDiskCache(image) != null);
        p.findViewById(R.id.dish_profile_header_share).performClick();
        View sheet = dialog(p.getSupportFragmentManager(), "ShareDialogFragment");
        Drawable backdrop = ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment"))
                .getDialog().getWindow().getDecorView().getBackground();
        // The sheet's dialog window has a plain color backdrop of this value.
        assertEquals(0x99000000, ((ColorDrawable) backdrop).getColor());

        sheet.findViewById(R.id.share_on_twitter).performClick();
        // With no app registered for the send intent, the Twitter button only shows a toast.
        assertEquals("Twitter is not installed.", ShadowToast.getTextOfLatestToast());
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        shadowOf(p.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), twitter);
        sheet.findViewById(R.id.share_on_twitter).performClick();
        Intent tw = started(p, "com.twitter.android");
        assertTrue(tw.getStringExtra(Intent.EXTRA_TEXT).endsWith("/dishes/" + d.getId()));
        assertNotNull(tw.getParcelableExtra(Intent.EXTRA_STREAM));
        // The sheet closed while the image is read (its fetcher's lock held here): no crash, nothing shared.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        // Holding this lock while tapping and dismissing keeps the image read waiting until the
        // sheet is gone.
        synchronized (ReflectionHelpers.getStaticField(ImageLoaderMgr.class, "DISH_LOCK")) {
            sheet.findViewById(R.id.share_on_twitter).performClick();
            ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment")).dismiss();
            idle();
        }
        // Gives the background work time to finish after the lock is released, then runs whatever
        // it posted to the main looper.
        Thread.sleep(500);
        idle();
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertNull(crash[0]);
        assertNull(shadowOf(p).getNextStartedActivity());
        // The sheet was dismissed above, so it is opened again for the remaining buttons.
        p.findViewById(R.id.dish_profile_header_share).performClick();
        sheet = dialog(p.getSupportFragmentManager(), "ShareDialogFragment");

        sheet.findViewById(R.id.share_on_facebook).performClick();
        // The Facebook share starts an intent with no package that carries the dish link.
        assertTrue(started(p, null).getStringExtra(Intent.EXTRA_TEXT).endsWith("/dishes/" + d.getId()));
        sheet.findViewById(R.id.share_on_mail).performClick();
        // The mail share starts a chooser whose wrapped EXTRA_INTENT holds the subject.
        Intent mail = started(p, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A dish for you", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The server counts every report of the dish, each look of the test's too: the app's is one more.
        int[] looks = {reports(d)};
        sheet.findViewById(R.id.share_on_report).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(p.isFinishing());
        // Every call to reports() also files a report, and ++ counts the call being made now; for
        // example, if the first look gives n and the app's report has landed, the next look gives
        // n + 2 against n + 1 and passes, while without it the look gives n + 1 against n + 1 and
        // the wait continues.
        await(() -> reports(d) > ++looks[0]);
    }

    private int reports(Dish d) {
        // Posts one report for the dish and returns the server's "reports" total as an int.
        return Integer.parseInt(TestServer.post("/api/Manage/ReportPost", mToken, "id", d.getId()).get("reports"));
    }
}
