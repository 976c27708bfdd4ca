/*
 * Checks the checkout rules of CheckOutActivity against the stub server, reusing ShopTest's
 * helpers to reach checkout from the main screen. One test submits an empty form, then single bad
 * fields, then a valid form; it collapses the sections and rebuilds the activity from the same
 * intent to see what was stored, and ends by racing a zip lookup against a shorter zip. The others
 * check which delivery days the adapter disables, and that a refused or day-less order shows the
 * failure dialog. Braintree.sPaid is static, so @After clears it for later tests.
 */
package com.dalteno.android.ui.Shop;

import static com.dalteno.android.TestServer.await;
import static com.dalteno.android.ui.Shop.ShopTest.checkout;
import static com.dalteno.android.ui.Shop.ShopTest.main;
import static com.dalteno.android.ui.Shop.ShopTest.openBundle;
import static com.dalteno.android.ui.Shop.ShopTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.dalteno.android.R;
import com.dalteno.android.TestServer;
import com.dalteno.android.data.BundleProvider;
import com.dalteno.android.util.PrefUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules checkout rests on: each section's checks, saving and restoring, delivery days, a refused order. */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {
    static {
        TestServer.url();
    }

    @After
    public void unpaid() {
        Braintree.sPaid = false;
    }

    static boolean shown(CheckOutActivity c, int id) {
        return c.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void type(CheckOutActivity c, int id, String s) {
        ((EditText) c.findViewById(id)).setText(s);
    }

    @Test
    public void sectionChecksSaveAndRestore() throws Exception {
        // Passing false skips fill, so every field starts empty.
        final CheckOutActivity c = checkout(openBundle(main(), "Weeknight Classics"), false);
        View place = c.findViewById(R.id.bundle_checkout_bundle_place_order_btn);
        // An empty form does not submit: the button stays enabled and every section's message
        // shows.
        place.performClick();
        assertTrue(place.isEnabled());
        int[] messages = {R.id.bundle_checkout_contact_first_name_invalid, R.id.bundle_checkout_contact_last_name_invalid,
                R.id.bundle_checkout_contact_email_invalid, R.id.bundle_checkout_contact_phone_invalid,
                R.id.bundle_checkout_street_address_invalid, R.id.bundle_checkout_street_city_invalid,
                R.id.bundle_checkout_street_zip_code_invalid, R.id.bundle_payment_credit_no_invalid,
                R.id.bundle_payment_cvv_validation, R.id.bundle_payment_month_validation, R.id.bundle_payment_year_validation};
        for (int id : messages) assertTrue(shown(c, id));
        assertEquals("Please enter a card number.", text(c, R.id.bundle_payment_credit_no_invalid).getText().toString());

        // Starting from a valid form and spoiling single fields lets each message be checked on
        // its own; the first name keeps its valid value.
        ShopTest.fill(c);
        type(c, R.id.bundle_checkout_contact_email, "ann@example");
        type(c, R.id.bundle_checkout_payment_card_number, "4111");
        type(c, R.id.bundle_payment_credit_card_cvv, "12");
        // The stub server does not serve 10001, so the zip message becomes visible once its lookup
        // returns.
        type(c, R.id.bundle_checkout_address_zip_code, "10001");
        await(() -> shown(c, R.id.bundle_checkout_street_zip_code_invalid));
        place.performClick();
        assertTrue(shown(c, R.id.bundle_checkout_contact_email_invalid));
        assertFalse(shown(c, R.id.bundle_checkout_contact_first_name_invalid));
        assertEquals(c.getString(R.string.bundle_zip_code_not_available),
                text(c, R.id.bundle_checkout_street_zip_code_invalid).getText().toString());
        assertEquals("This card number is not valid.", text(c, R.id.bundle_payment_credit_no_invalid).getText().toString());
        assertEquals("This CVV is not valid.", text(c, R.id.bundle_payment_cvv_validation).getText().toString());

        // Refill with valid values, then click each section's bar; the payment section is then
        // collapsed.
        ShopTest.fill(c);
        int[] bars = {R.id.bundle__checkout_contact_bar, R.id.bundle_checkout_address_bar, R.id.bundle_checkout_payment_bar};
        for (int id : bars) c.findViewById(id).performClick();
        assertEquals(View.GONE, c.findViewById(R.id.bundle_checkout_payment_layout).getVisibility());
        // A new activity built from the same intent has only stored data to show, not the old
        // views' contents.
        CheckOutActivity again = Robolectric.buildActivity(CheckOutActivity.class, c.getIntent()).setup().get();
        assertEquals("Ann Baker", text(again, R.id.bundle_checkout_contact_link).getText().toString());
        assertEquals("1 Main St", text(again, R.id.bundle_checkout_address_link).getText().toString());
        assertEquals("************1111", text(again, R.id.bundle_checkout_pay_with_link).getText().toString());
        // Position 5 is the month fill chose.
        assertEquals(5, ((Spinner) again.findViewById(R.id.bundle_payment_credit_card_month)).getSelectedItemPosition());
        assertNull(PrefUtils.getCreditCardInfo().getCvv()); // neither the CVV nor the full number is kept
        // Only a masked number is kept: twelve asterisks and the last four of the 16-digit number.
        assertEquals("************1111", PrefUtils.getCreditCardInfo().getCardNumber());

        // A zip check still out when the zip is cut to "972" does not mark "972" available.
        final Spinner days = (Spinner) again.findViewById(R.id.bundle_checkout_delivery_link);
        final TextView zipMsg = text(again, R.id.bundle_checkout_street_zip_code_invalid);
        // Before the race, the restored zip's check must have passed and the delivery days must
        // have loaded.
        await(() -> days.getAdapter() != null && zipMsg.getText().toString()
                .equals(c.getString(R.string.bundle_address_zip_code_validation)));
        type(again, R.id.bundle_checkout_address_zip_code, "97202");
        // The loop sleeps while the main looper has nothing queued, for at most 3000 turns of 10
        // ms. It stops once the 97202 reply is posted but before it runs.
        for (int i = 0; i < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10); // its reply waits
        type(again, R.id.bundle_checkout_address_zip_code, "972");
        // The zip text changes while the reply is still queued; idle then runs that stale reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(c.getString(R.string.bundle_zip_code_not_available), zipMsg.getText().toString());
    }

    @Test
    public void unavailableDeliveryDays() throws Exception {
        // Pantry Run delivers every day but needs a day ahead: today is listed, unavailable.
        PrefUtils.setBundleProvider(new Gson().fromJson("{id: '3', name: 'Pantry Run'}", BundleProvider.class));
        // A stored provider and zip make checkout skip the zip dialog.
        PrefUtils.setZipCode("94103");
        CheckOutActivity c = checkout(openBundle(main(), "City Quick"), false);
        Spinner days = (Spinner) c.findViewById(R.id.bundle_checkout_delivery_link);
        DeliveryDateAdapter adp = (DeliveryDateAdapter) days.getAdapter();
        // Position 0 is today and is disabled. The spinner's selection sits on the first enabled
        // day, position 1, and the disabled row's text is gray.
        assertFalse(adp.isEnabled(0));
        assertTrue(adp.isEnabled(1));
        assertEquals(1, days.getSelectedItemPosition());
        assertEquals(Color.GRAY, text(adp.getView(0, null, days), android.R.id.text1).getCurrentTextColor());
    }

    @Test
    public void refusedOrderShowsFailure() throws Exception {
        // With sPaid true, payment succeeds, so the failure comes from the order request.
        Braintree.sPaid = true;
        CheckOutActivity c = checkout(openBundle(main(), "Weeknight Classics"), true);
        // Harvest Box delivers to 98101, so the zip passes, but Green Crate does not: the server refuses.
        type(c, R.id.bundle_checkout_address_zip_code, "98101");
        await(() -> text(c, R.id.bundle_checkout_street_zip_code_invalid).getText().toString()
                .equals(c.getString(R.string.bundle_address_zip_code_validation)));
        View place = c.findViewById(R.id.bundle_checkout_bundle_place_order_btn);
        place.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(c.getString(R.string.bundle_order_failed),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // After the failure, the button can be pressed again and checkout stays open.
        assertTrue(place.isEnabled());
        assertFalse(c.isFinishing());
        // The new user still has no orders on the server.
        assertEquals("[]", TestServer.post("/api/order/GetBundleOrderList", PrefUtils.getToken()).json.toString());

        // With no delivery days (their request fails: the stored provider is unknown) the order fails too.
        PrefUtils.setBundleProvider(new Gson().fromJson("{id: '99'}", BundleProvider.class));
        // Rebuilt after the stored provider changed, so its delivery-day request uses id 99.
        CheckOutActivity d = Robolectric.buildActivity(CheckOutActivity.class, c.getIntent()).setup().get();
        ShopTest.fill(d);
        // The earlier failure dialog is still the latest, so it is kept to tell when a new one
        // appears.
        Dialog refused = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.bundle_checkout_bundle_place_order_btn).performClick();
        await(() -> ShadowDialog.getLatestDialog() != refused);
        assertEquals(c.getString(R.string.bundle_order_failed),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
