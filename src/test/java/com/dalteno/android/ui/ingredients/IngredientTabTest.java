/*
 * Checks the Ingredients tab of the main screen against the stub server: the letter index built
 * from the asset, the trending row, the side bar, name search, selection chips with pairings, OK
 * leading to matching dishes, and pull-to-refresh. Before each test, openTab signs in, taps drawer
 * row 1, waits for 26 rows, and keeps the header view built at position 0 for later reads. Rows
 * are read through the adapter's getView rather than as laid-out children, so rows that are off
 * screen can be checked too. Trending and pairing expectations are fetched from the same server
 * endpoints and compared with what the tab shows.
 */
package com.dalteno.android.ui.ingredients;

import static com.dalteno.android.TestServer.await;
import static com.dalteno.android.ui.widget.PinnedHeaderListView.PinnedHeaderAdapter.PINNED_HEADER_GONE;
import static com.dalteno.android.ui.widget.PinnedHeaderListView.PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP;
import static com.dalteno.android.ui.widget.PinnedHeaderListView.PinnedHeaderAdapter.PINNED_HEADER_VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.dalteno.android.DataManager;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.TestServer;
import com.dalteno.android.data.Dish;
import com.dalteno.android.data.IngredientRsp;
import com.dalteno.android.ui.MainActivity;
import com.dalteno.android.ui.dishes.DishMainFragment;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.ImageCache;
import com.dalteno.android.util.PrefUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Ingredients tab from the main screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class IngredientTabTest {
    static {
        // Touches TestServer once when the class loads, before any test runs.
        TestServer.url();
    }

    private MainActivity mActivity;
    private ListView mList;
    /**
     * Trending or pairings row built from adapter position 0; its children, one per ingredient,
     * are read again after selections.
     */
    private ViewGroup mHeader;

    /** Signs in, starts the main screen and opens the Ingredients tab from the drawer. */
    @Before
    public void openTab() throws Exception {
        String token = TestServer.token("ann@example.com");
        PrefUtils.saveToken(token);
        DataManager.getInstance().setToken(token);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) mActivity.findViewById(R.id.drawer_listview);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        mList = (ListView) mActivity.findViewById(R.id.list);
        // 26 rows are the trending row plus the 25 ingredients that the index test finds cached.
        await(() -> mList.getAdapter().getCount() == 26);
        mHeader = (ViewGroup) mList.getAdapter().getView(0, null, mList); // the trending row
        await(() -> mHeader.getChildCount() > 0);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Hidden text counts as empty, so a section title only appears in a row where it is shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Name of list row i (header views counted), with its section title if shown: "A Apple". */
    private String row(int i) {
        View row = mList.getAdapter().getView(i, null, mList);
        // The trim drops the space when a row has no section title, giving "Avocado" rather than "
        // Avocado".
        return (text(row, R.id.list_item_header) + " " + text(row, R.id.ingredient_list_title)).trim();
    }

    private List<String> headerNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mHeader.getChildCount(); i++) {
            names.add(text(mHeader.getChildAt(i), R.id.ingredient_list_title));
        }
        return names;
    }

    private String headerTitle() {
        return text(mHeader.getChildAt(0), R.id.list_item_header);
    }

    private static List<String> names(JsonArray array) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : array) {
            names.add(e.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    private void tap(int i) throws Exception {
        // Clicks with a view from the adapter at list position i, then idles so the selection's
        // posted work runs.
        mList.performItemClick(mList.getAdapter().getView(i, null, mList), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> pairs(Integer... ids) {
        // Asks the server's pairing endpoint for the given ids and returns the names in the order
        // of its reply.
        return names(TestServer.post("/api/search/GetTopMatchingIngredients", DataManager.getInstance().getToken(),
                "ids", Arrays.asList(ids)).json.getAsJsonArray());
    }

    private MenuItem searchItem() {
        return ((Toolbar) mActivity.findViewById(R.id.toolbar_layout)).getMenu().findItem(R.id.menu_item_search);
    }

    private void search(String text) {
        // The SearchView is the item's action view, so the item is expanded first; submit is
        // false, so only the text changes and the tab filters as it types.
        searchItem().expandActionView();
        ((SearchView) searchItem().getActionView()).setQuery(text, false);
    }

    @Test
    public void indexGroupsByLetterFromTheAssetAndCachesIt() {
        assertEquals("A Apple", row(1));
        assertEquals("Avocado", row(2));
        assertEquals("B Basil", row(3));
        assertEquals("Z Zucchini", row(25));
        IngredientListAdapter adapter = (IngredientListAdapter) ((WrapperListAdapter) mList.getAdapter())
                .getWrappedAdapter();
        assertEquals(PINNED_HEADER_VISIBLE, adapter.getPinnedHeaderState(0));
        assertEquals(PINNED_HEADER_PUSHED_UP, adapter.getPinnedHeaderState(1)); // Avocado ends A: the next title pushes it up
        assertEquals(PINNED_HEADER_GONE, adapter.getPinnedHeaderState(-1)); // the trending row on top
        // The index read from the asset is also saved in preferences, holding all 25 ingredients.
        assertEquals(25, PrefUtils.getIngredientRsp().getUpdateIngredients().size());
    }

    @Test
    public void trendingRowShowsTheServersTrendingWithIcons() throws Exception {
        assertEquals("Trending Now", headerTitle());
        // Trending is fetched from the server here, and the header cells must list the same names
        // in the same order.
        JsonArray trending = TestServer.post("/api/search/GetTrendingIngredients", DataManager.getInstance().getToken())
                .json.getAsJsonArray();
        assertEquals(names(trending), headerNames());
        // the icon named in the asset, fetched from the stub server
        final String url = ApiUtils.MAIN_IMG_URL + "/api/asset/imagefile/"
                + trending.get(0).getAsJsonObject().get("icon").getAsString() + "?preset=S";
        final ImageCache cache = ImageLoaderMgr.getInstance().getIngredientImageFetcher().getImageCache();
        // The icon counts as loaded once its URL is in the ingredient fetcher's memory cache.
        await(() -> cache.getBitmapFromMemCache(url) != null);
    }

    @Test
    public void sideBarJumpsToALettersSection() {
        View side = mActivity.findViewById(R.id.mSideBar);
        assertEquals(View.VISIBLE, side.getVisibility());
        touch(side, 3); // '#', A, B, C
        assertEquals("C Carrot", row(mList.getFirstVisiblePosition()));
        touch(side, 17); // Q: no ingredient, the list stays
        assertEquals("C Carrot", row(mList.getFirstVisiblePosition()));
    }

    private void touch(View side, int letter) {
        long t = SystemClock.uptimeMillis();
        // The touch lands at the middle of a letter's band, with the side bar split into 27 equal
        // bands; for example, letter 3 on a bar 270 high gives y = 35.
        side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5,
                side.getHeight() * (letter + 0.5f) / 27, 0));
        // Measures and lays out the list again at its current size, so the jump made by the touch
        // shows in getFirstVisiblePosition.
        mList.measure(View.MeasureSpec.makeMeasureSpec(mList.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mList.getHeight(), View.MeasureSpec.EXACTLY));
        mList.layout(mList.getLeft(), mList.getTop(), mList.getRight(), mList.getBottom());
    }

    @Test
    public void searchFiltersByNameAndHidesTheIndex() throws Exception {
        search("CH");
        // Searching "CH" filters the list to 5 names, with no trending header and no section
        // titles.
        await(() -> mList.getAdapter().getCount() == 5);
        assertEquals(0, mList.getHeaderViewsCount());
        assertEquals("Cheddar", row(0)); // no section titles
        assertEquals(View.GONE, mActivity.findViewById(R.id.mSideBar).getVisibility());
        // Collapsing the search restores the full 26 rows and shows the side bar again.
        searchItem().collapseActionView();
        await(() -> mList.getAdapter().getCount() == 26);
        assertEquals("A Apple", row(1));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.mSideBar).getVisibility());
    }

    @Test
    public void selectingShowsChipsAndPairings() throws Exception {
        // Chips for the selected ingredients are added under this container.
        final ViewGroup chips = (ViewGroup) mActivity.findViewById(R.id.ingredient_select_items);
        tap(2); // Avocado
        assertEquals(1, chips.getChildCount());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ingredient_topbar_container).getVisibility());
        // After a selection, the header changes from trending to pairings once the server replies.
        await(() -> "Pairs well with".equals(headerTitle()));
        assertEquals(pairs(2), headerNames());
        tap(1); // Apple: no dish holds both
        await(() -> "Trending Now".equals(headerTitle()));
        chips.getChildAt(0).performClick(); // Avocado's chip unselects it
        await(() -> "Pairs well with".equals(headerTitle()) && headerNames().equals(pairs(1)));
        assertEquals(1, chips.getChildCount());
        // The clear button removes every chip, hides the top bar, and brings trending back.
        mActivity.findViewById(R.id.search_clear).performClick();
        assertEquals(0, chips.getChildCount());
        assertEquals(View.GONE, mActivity.findViewById(R.id.ingredient_topbar_container).getVisibility());
        assertEquals("Trending Now", headerTitle());
        assertEquals("A Apple", row(1)); // no selection mark left
    }

    @Test
    public void selectingWhileSearchingStillShowsPairings() throws Exception {
        search("avo");
        await(() -> mList.getAdapter().getCount() == 1);
        // The single match is data position 0, since the search list has no header row.
        tap(0); // collapses the search: the list comes back after the filter's delay, keeping the pairings
        await(() -> mList.getHeaderViewsCount() == 1 && "Pairs well with".equals(headerTitle()));
    }

    @Test
    public void okShowsTheDishesThatMatchOnThisTab() throws Exception {
        tap(2); // Avocado
        // The side bar's hint view is taken before OK, so the test can check afterwards that it is
        // detached along with the tab.
        View hint = ReflectionHelpers.getField(mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.drawer_content_ingredient), "mPositionHint");
        mActivity.findViewById(R.id.search_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK replaces the tab's content with DishMainFragment in the same container.
        Fragment page = mActivity.getSupportFragmentManager().findFragmentById(R.id.drawer_content_ingredient);
        assertTrue(page instanceof DishMainFragment);
        assertFalse(hint.isAttachedToWindow()); // the side bar's hint window goes with the tab's view
        GridView grid = (GridView) page.getView().findViewById(R.id.dishes_gridView);
        final ListAdapter dishes = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        // Expected dishes come from the same matching endpoint, for id 2 with the saved filter
        // type and index 0, and must appear in the same order.
        JsonArray expected = TestServer.post("/api/search/GetPostsThatMatchIngredients", DataManager.getInstance()
                .getToken(), "ids", Arrays.asList(2), "t", PrefUtils.getFilterType(), "index", 0).json
                .getAsJsonObject().getAsJsonArray("data"); // the saved filter type applies
        await(() -> dishes.getCount() == expected.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).getAsJsonObject().get("name").getAsString(), ((Dish) dishes.getItem(i)).getName());
        }
        Menu menu = ((Toolbar) mActivity.findViewById(R.id.toolbar_layout)).getMenu();
        // The toolbar switches to the dish menu: the recipe filter is there and search is not.
        assertTrue(menu.findItem(R.id.menu_item_with_recipies) != null && menu.findItem(R.id.menu_item_search) == null);
    }

    @Test
    public void pullToRefreshReloadsTheCachedList() throws Exception {
        IngredientRsp cached = PrefUtils.getIngredientRsp();
        // Apple is removed from the cached copy only, so a refresh that shows 25 rows proves the
        // tab reloads from the cache.
        cached.getUpdateIngredients().remove(0); // Apple
        PrefUtils.saveIngredientRsp(cached);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) mActivity.findViewById(R.id.ingredient_refresh_layout);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.drawer_content_ingredient)).onRefresh();
        await(() -> mList.getAdapter().getCount() == 25);
        // Section A now starts with Avocado, and the indicator stops once the list is shown.
        assertEquals("A Avocado", row(1));
        assertFalse(refresh.isRefreshing());
    }
}
