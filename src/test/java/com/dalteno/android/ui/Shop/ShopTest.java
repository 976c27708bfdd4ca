/*
 * Drives the Shop tab end to end under Robolectric against the stub server: listing bundles,
 * changing the zip code and provider, the learn-more and recipe pages, bundle detail pricing,
 * checkout, placing orders and order history. Each test here starts from main(), which registers a
 * fresh user with no orders, stores its token both in PrefUtils and in DataManager, and waits
 * until the list and banner have loaded. Screens are followed with next(), which takes the intent
 * Robolectric recorded and builds that activity, since started activities are only recorded, not
 * run. The static helpers are shared with ShopRulesTest, and sMain keeps the main screen's
 * controller so tests can pause and resume it.
 */
package com.dalteno.android.ui.Shop;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.dalteno.android.DataManager;
import com.dalteno.android.R;
import com.dalteno.android.TestServer;
import com.dalteno.android.data.Bundle;
import com.dalteno.android.ui.MainActivity;
import com.dalteno.android.util.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** The Shop tab from the main screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
    static {
        TestServer.url();
    }

    /**
     * Counts users made in this JVM. Together with nanoTime it keeps each e-mail unused, so
     * token() fails to log in and registers a new user.
     */
    static int sUsers;
    /**
     * Controller of the latest main screen, kept so tests can pause and resume it and rerun its
     * onResume work.
     */
    static ActivityController<MainActivity> sMain;

    @After
    public void unpaid() {
        Braintree.sPaid = false;
    }

    /** The main screen for a new user (no orders yet), on the Shop tab with its bundles and banner loaded. */
    static MainActivity main() throws Exception {
        // The address takes the form shop, counter, nanoTime, then @example.com, for example shop1
        // followed by the clock reading.
        String token = TestServer.token("shop" + (++sUsers) + System.nanoTime() + "@example.com");
        PrefUtils.saveToken(token);
        DataManager.getInstance().setToken(token); // as sign-in does; the in-memory token outlives a test
        // setup() takes the activity through create, start and resume and makes it visible.
        sMain = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = (ListView) sMain.get().findViewById(R.id.shop_listview);
        // The wait ends when the list has more than two rows and a banner text has been stored,
        // meaning both requests have answered.
        await(() -> list.getAdapter().getCount() > 2 && PrefUtils.getShopText() != null);
        return sMain.get();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity also removes the intent from the recorded list, so a later call
        // sees the next one. It fails unless the intent targets cls.
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    static TextView text(Object parent, int id) {
        // Looks the id up in an Activity, a Dialog or a View. Any other parent fails the cast.
        return (TextView) (parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id));
    }

    /** A bundle's row in the list, as its adapter binds it, and its position in the list. */
    static View row(MainActivity main, String name, int[] pos) {
        View v = find(main, name, pos);
        assertNotNull("no row " + name, v);
        return v;
    }

    /** The row as row() finds it, or null while the list has none of that name. */
    static View find(MainActivity main, String name, int[] pos) {
        ListView list = (ListView) main.findViewById(R.id.shop_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each position gets a freshly bound view with no recycled view, so the row is exactly
            // as the adapter builds it.
            View v = list.getAdapter().getView(i, null, list);
            TextView n = text(v, R.id.bundle_list_item_name);
            // Rows without a name view, such as any non-bundle rows, are skipped.
            if (n != null && name.contentEquals(n.getText())) {
                // pos is a one-element array used to hand back the matched position.
                pos[0] = i;
                return v;
            }
        }
        return null;
    }

    static BundleDetailActivity openBundle(MainActivity main, String name) {
        int[] pos = new int[1];
        row(main, name, pos);
        ListView list = (ListView) main.findViewById(R.id.shop_listview);
        // Goes through the list's own item-click path with the adapter's id for that position,
        // then follows the activity it starts.
        list.performItemClick(null, pos[0], list.getAdapter().getItemId(pos[0]));
        return next(main, BundleDetailActivity.class);
    }

    @Test
    public void browseBundles() throws Exception {
        MainActivity main = main();
        assertEquals("Meal kits delivered to your door", text(main, R.id.shop_header_text).getText().toString());
        assertEquals("Meal kits delivered to your door", PrefUtils.getShopText());
        assertEquals("Green Crate", text(main, R.id.shop_provider_name).getText().toString());
        assertEquals("1", PrefUtils.getBundleProvider().getId());
        View r = row(main, "Weeknight Classics", new int[1]);
        assertEquals("$39.99 / 3", text(r, R.id.bundle_list_item_price).getText().toString());
        assertEquals("2", text(r, R.id.bundle_list_item_servings).getText().toString());
        assertEquals("Three quick dinners.", text(r, R.id.bundle_list_item_abstract).getText().toString());
        // The row shows two tag views.
        assertEquals(2, ((ViewGroup) r.findViewById(R.id.bundle_list_item_tags_layout)).getChildCount());
        assertEquals(View.GONE, text(r, R.id.bundle_list_item_sold_out).getVisibility());
        int[] pos = new int[1];
        View soldOut = row(main, "Brunch Pack", pos);
        // A sold-out row shows its label in place of the price layout.
        assertEquals(View.VISIBLE, text(soldOut, R.id.bundle_list_item_sold_out).getVisibility());
        assertEquals(View.GONE, soldOut.findViewById(R.id.bundle_list_item_price_layout).getVisibility());
        ListView list = (ListView) main.findViewById(R.id.shop_listview);
        list.performItemClick(null, pos[0], list.getAdapter().getItemId(pos[0]));
        // Null means the click on the sold-out row started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void zipCode() throws Exception {
        MainActivity main = main();
        text(main, R.id.shop_header_zip_code).performClick();
        final Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        final View save = d.findViewById(R.id.shop_zip_code_save_btn);
        ((EditText) d.findViewById(R.id.shop_zip_code_edit)).setText("10001");
        // The stub server does not serve 10001: the message shows and Save stays disabled.
        await(() -> d.findViewById(R.id.shop_zip_code_msg).getVisibility() == View.VISIBLE);
        assertFalse(save.isEnabled());
        ((EditText) d.findViewById(R.id.shop_zip_code_edit)).setText("97201");
        // The stub server serves 97201, so Save becomes enabled once that lookup returns.
        await(save::isEnabled);
        save.performClick();
        assertFalse(d.isShowing());
        // Saving stores the zip and shows it in the header.
        assertEquals("97201", PrefUtils.getZipCode());
        assertEquals("97201", text(main, R.id.shop_header_zip_code).getText().toString());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.shop_swipe_refresh_layout);
        assertTrue(swipe.isRefreshing()); // the bundles for the new zip are asked for
        await(() -> !swipe.isRefreshing());
        // Green Crate does not serve 98101: its empty reply leaves the rows shown, and they still open.
        text(main, R.id.shop_header_zip_code).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog fills in 97201 as it shows
        ((EditText) d.findViewById(R.id.shop_zip_code_edit)).setText("98101");
        // Save enables for 98101 as well, since the dialog's check passes it.
        await(save::isEnabled);
        save.performClick();
        await(() -> !swipe.isRefreshing());
        openBundle(main, "Weeknight Classics");
        // Pull to refresh asks for the bundles again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The listener is called through reflection because setRefreshing alone does not notify
        // it. The spinner keeps showing until the new reply lands.
        assertTrue(swipe.isRefreshing());
        await(() -> !swipe.isRefreshing());
    }

    @Test
    public void pickProvider() throws Exception {
        MainActivity main = main();
        text(main, R.id.shop_provider_name).performClick();
        final BundleProviderPickActivity pick = next(main, BundleProviderPickActivity.class);
        final AdapterView<?> grid = (AdapterView<?>) pick.findViewById(R.id.bundle_provider_pick_grid);
        await(() -> grid.getAdapter() != null);
        // The stub server offers three providers; picking position 1 closes the pick screen.
        assertEquals(3, grid.getCount());
        grid.performItemClick(null, 1, 1);
        assertTrue(pick.isFinishing());
        // After a pause and resume, the main screen shows the new provider. The wait ends when a
        // bundle that only that provider lists appears.
        sMain.pause().resume();
        await(() -> find(main, "Harvest Table", new int[1]) != null);
        assertEquals("Harvest Box", text(main, R.id.shop_provider_name).getText().toString());
    }

    @Test
    public void learnMore() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.shop_header_learn_more_btn).performClick();
        LearnMoreActivity page = next(main, LearnMoreActivity.class);
        WebView web = (WebView) page.findViewById(R.id.bundle_learn_more_web_content);
        // The learn-more page loads the address the app builds, with its query as shown.
        assertEquals("https://recipes.example/how-it-works?channel=4", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bundleDetailAndRecipe() throws Exception {
        MainActivity main = main();
        final BundleDetailActivity detail = openBundle(main, "Weeknight Classics");
        final ListView ings = (ListView) detail.findViewById(R.id.bundle_detail_ingredient_list);
        final ListView recipes = (ListView) detail.findViewById(R.id.bundle_detail_recipe_list);
        // The ingredient and recipe lists load separately, so both adapters are awaited.
        await(() -> ings.getAdapter() != null && recipes.getAdapter() != null);
        assertEquals("Weeknight Classics", text(detail, R.id.bundle_detail_title).getText().toString());
        assertEquals(6, ings.getAdapter().getCount());
        View ing = ings.getAdapter().getView(0, null, ings);
        assertEquals("Beef", text(ing, R.id.bundle_ingredient_list_title).getText().toString());
        final ImageView icon = (ImageView) ing.findViewById(R.id.bundle_ingredient_list_img);
        await(() -> !icon.getDrawable().getClass().getSimpleName().equals("AsyncDrawable")); // the icon came
        assertEquals("Make these 3 recipes", text(detail, R.id.bundle_detail_recipe_header).getText().toString());
        assertEquals("$39.99", text(detail, R.id.bundle_detail_price).getText().toString());
        // Each Add or Minus click updates the count and price at once.
        for (int i = 0; i < 3; i++) detail.findViewById(R.id.bundle_detail_add_btn).performClick();
        // After three adds, the count reads 6 and the price $95.99, not three times $39.99. The
        // price follows the server's pricing list rather than scaling the base price.
        assertEquals("$95.99", text(detail, R.id.bundle_detail_price).getText().toString());
        assertEquals("6", text(detail, R.id.bundle_detail_peoples_count).getText().toString());
        detail.findViewById(R.id.bundle_detail_minus_btn).performClick();
        // One minus brings the price to $69.99.
        assertEquals("$69.99", text(detail, R.id.bundle_detail_price).getText().toString());

        // The first recipe opens a web page titled with the bundle's name and loading that
        // recipe's asset URL from the stub server.
        recipes.performItemClick(null, 0, 0);
        DishDetailWebActivity web = next(detail, DishDetailWebActivity.class);
        assertEquals("Weeknight Classics", text(web, R.id.bundle_dish_detail_title).getText().toString());
        assertEquals(TestServer.url() + "/api/asset/recipeURL/3",
                shadowOf((WebView) web.findViewById(R.id.bundle_dish_detail_web_content)).getLastLoadedUrl());

        // A bundle with no pricings: Buy starts no checkout.
        Bundle b = detail.getIntent().getParcelableExtra(BundleDetailActivity.EXTRA_DATA);
        // The copied bundle has no pricings, and a saved zip means Buy would skip the dialog. The
        // missing pricing is then the only reason nothing starts.
        b.setServingPricings(new ArrayList<>());
        PrefUtils.setZipCode("97201");
        BundleDetailActivity none = Robolectric.buildActivity(BundleDetailActivity.class,
                new Intent(detail.getIntent()).putExtra(BundleDetailActivity.EXTRA_DATA, b)).setup().get();
        none.findViewById(R.id.bundle_detail_buy_btn).performClick();
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    /** Fills the three sections of the checkout screen with valid details. */
    static void fill(final CheckOutActivity c) throws Exception {
        // Each id takes the value at the same index in values.
        int[][] ids = {{R.id.bundle_checkout_contact_first_name}, {R.id.bundle_checkout_contact_last_name},
                {R.id.bundle_checkout_contact_email}, {R.id.bundle_checkout_contact_phone},
                {R.id.bundle_checkout_street_address}, {R.id.bundle_checkout_address_city},
                {R.id.bundle_checkout_payment_card_number}, {R.id.bundle_payment_credit_card_cvv},
                {R.id.bundle_checkout_address_zip_code}};
        String[] values = {"Ann", "Baker", "ann@example.com", "5035550100", "1 Main St", "Portland",
                "4111111111111111", "123", "97201"};
        for (int i = 0; i < ids.length; i++) ((EditText) c.findViewById(ids[i][0])).setText(values[i]);
        ((Spinner) c.findViewById(R.id.bundle_payment_credit_card_month)).setSelection(5);
        ((Spinner) c.findViewById(R.id.bundle_payment_credit_card_year)).setSelection(3);
        // The spinner picks complete the card's expiry. The zip check is asynchronous, so the wait
        // ends when its message reads the passing text.
        await(() -> text(c, R.id.bundle_checkout_street_zip_code_invalid).getText().toString()
                .equals(c.getString(R.string.bundle_address_zip_code_validation)));
    }

    /** From a bundle's Buy (with no saved zip, through the zip dialog): the checkout screen, its delivery days loaded. */
    static CheckOutActivity checkout(BundleDetailActivity detail, boolean fill) throws Exception {
        // Buy shows the zip dialog only when no zip is stored; tests that store one first go
        // straight to checkout.
        detail.findViewById(R.id.bundle_detail_buy_btn).performClick();
        if (PrefUtils.getZipCode() == null) {
            final Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.shop_zip_code_edit)).setText("97201");
            await(() -> d.findViewById(R.id.shop_zip_code_save_btn).isEnabled());
            d.findViewById(R.id.shop_zip_code_save_btn).performClick();
        }
        // Checkout is started for a result, so its intent is read with
        // getNextStartedActivityForResult; the detail screen can later be handed that result.
        final CheckOutActivity c = Robolectric.buildActivity(CheckOutActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        final Spinner days = (Spinner) c.findViewById(R.id.bundle_checkout_delivery_link);
        // The delivery-day spinner gets its adapter once the days load, so later checks see a real
        // list.
        await(() -> days.getAdapter() != null);
        if (fill) fill(c);
        return c;
    }

    @Test
    public void placeOrderUnpaid() throws Exception {
        MainActivity main = main();
        final CheckOutActivity c = checkout(openBundle(main, "Weeknight Classics"), true);
        final View place = c.findViewById(R.id.bundle_checkout_bundle_place_order_btn);
        // With sPaid false, the button is disabled while payment runs and enabled again
        // afterwards. The screen stays open and the server has no order.
        place.performClick();
        assertFalse(place.isEnabled());
        await(place::isEnabled);
        assertFalse(c.isFinishing());
        assertEquals("[]", TestServer.post("/api/order/GetBundleOrderList", PrefUtils.getToken()).json.toString());
    }

    /** Draws the history icon's badge layer and tells whether it shows a red count. */
    static boolean badgeShown(MainActivity main) {
        Toolbar bar = (Toolbar) main.findViewById(R.id.toolbar_layout);
        LayerDrawable icon = (LayerDrawable) bar.getMenu().findItem(R.id.menu_item_shop_history).getIcon();
        // Only the badge layer is drawn, into a 48 by 48 bitmap. The pixel at 40, 8, near the top
        // right, is red only when the badge shows.
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.findDrawableByLayerId(R.id.ic_badge).setBounds(0, 0, 48, 48);
        icon.findDrawableByLayerId(R.id.ic_badge).draw(new Canvas(b));
        return b.getPixel(40, 8) == Color.RED;
    }

    @Test
    public void placeOrderPaidThenHistoryAndDetail() throws Exception {
        MainActivity main = main();
        // With sPaid true, payment succeeds and the order is placed.
        Braintree.sPaid = true;
        BundleDetailActivity detail = openBundle(main, "Garden Box");
        final CheckOutActivity c = checkout(detail, true);
        c.findViewById(R.id.bundle_checkout_bundle_place_order_btn).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new user's first and only order is read from the server, and the success dialog must
        // name its number.
        String orderNo = TestServer.post("/api/order/GetBundleOrderList", PrefUtils.getToken())
                .json.getAsJsonArray().get(0).getAsJsonObject().get("orderNo").getAsString();
        assertTrue(shadowOf(done).getMessage().toString().contains(orderNo));
        // Confirming closes checkout. Robolectric does not deliver results, so the result is
        // handed to the detail screen by hand, and it finishes too.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.isFinishing());
        shadowOf(detail).receiveResult(shadowOf(detail).peekNextStartedActivity(), shadowOf(c).getResultCode(), null);
        assertTrue(detail.isFinishing());
        // After a resume, the main screen shows the badge for the new order.
        sMain.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(badgeShown(main));

        shadowOf(main).clickMenuItem(R.id.menu_item_shop_history);
        final BundleOrderHistoryActivity history = next(main, BundleOrderHistoryActivity.class);
        // Opening history clears the badge, as the next resume shows.
        sMain.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(badgeShown(main));
        final ListView list = (ListView) history.findViewById(R.id.bundle_order_history_list);
        await(() -> list.getAdapter() != null);
        View r = list.getAdapter().getView(0, null, list);
        assertEquals("Garden Box", text(r, R.id.bundle_order_history_list_item_name).getText().toString());
        // The order date reads today's weekday, a comma, then the month and day, since the order
        // was placed today.
        assertEquals(new SimpleDateFormat("EEEE,MMM d").format(new Date()),
                text(r, R.id.bundle_order_history_order_data).getText().toString());
        assertEquals("Confirmed", text(r, R.id.bundle_order_history_order_status).getText().toString());
        // A confirmed order's status is drawn in the light green colour.
        assertEquals(main.getResources().getColor(R.color.com_text_color_green_light),
                text(r, R.id.bundle_order_history_order_status).getCurrentTextColor());
        // A status the list has no name for shows none in that recycled row.
        ReflectionHelpers.setField(list.getAdapter().getItem(0), "status", 1);
        // getView reuses r here, so the test sees whether the old status text is cleared for a
        // status with no name.
        assertEquals("", text(list.getAdapter().getView(0, r, list), R.id.bundle_order_history_order_status).getText().toString());

        list.performItemClick(r, 0, 0);
        BundleOrderDetailActivity page = next(history, BundleOrderDetailActivity.class);
        WebView web = (WebView) page.findViewById(R.id.bundle_order_history_detail_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The detail page loads the order's URL from the server, ending in its order number.
        assertTrue(url.endsWith("/api/order/detail/" + orderNo));
        String auth = shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization");
        // The web view sends the stored token as a bearer header.
        assertEquals("Bearer " + PrefUtils.getToken(), auth);
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestProperty("Authorization", auth);
        // Fetching the same URL with that header returns the page naming the bundle and its
        // servings.
        assertTrue(new String(http.getInputStream().readAllBytes(), "UTF-8").contains("Garden Box, 2 servings"));
    }
}
