/*
 * Tests the stub server's rules for feed paging, collection follow state, ingredient ranking,
 * delivery-day availability and order placing. Each one posts through TestServer.post and reads
 * the JSON reply. Each test works with its own accounts, and the orders test uses an account whose
 * order list must start empty. Helpers at the end pull out the data array, one column as strings,
 * a UTC day number and the available flag.
 */
package com.dalteno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalteno.android.TestServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The stub server's rules the screens rest on, over HTTP. */
public class StubServerEndpointsTest {

    @Test
    public void feedPagesByTimestampUntilNoMore() {
        String token = TestServer.token("ann@example.com");
        // postType 0 with timestamp 0 asks for the first page of the whole feed.
        Reply first = TestServer.post("/api/dishlist/getlist", token, "postType", "0", "timestamp", "0");
        assertTrue(first.json.getAsJsonObject().get("hasMore").getAsBoolean());
        // The feed's first row is expected to be Apple Crumble.
        assertEquals("Apple Crumble", data(first).get(0).getAsJsonObject().get("name").getAsString());
        // The stamp from the first reply is the cursor for the next page.
        Reply next = TestServer.post("/api/dishlist/getlist", token, "postType", "0", "timestamp", first.get("stamp"));
        assertFalse(next.json.getAsJsonObject().get("hasMore").getAsBoolean());
        Set<String> ids = new HashSet<>(values(data(first), "id"));
        ids.addAll(values(data(next), "id"));
        // Twelve distinct ids and twelve rows in all mean the two pages do not overlap and
        // together hold twelve dishes.
        assertEquals(12, ids.size());
        assertEquals(12, data(first).size() + data(next).size());

        // postType 2 returns only rows whose postType is "I".
        Reply instagram = TestServer.post("/api/dishlist/getlist", token, "postType", "2", "timestamp", "0");
        assertEquals(new HashSet<>(Arrays.asList("I")), new HashSet<>(values(data(instagram), "postType")));
    }

    @Test
    public void followStateFollowsTheRequests() {
        String owner = TestServer.token("cara@example.com");
        String fan = TestServer.token("dev@example.com");
        // isPublic is sent as the number 1, because post accepts any value after each key; the new
        // collection starts with no followers.
        Reply made = TestServer.post("/api/collection/CreateNewCollection", owner,
                "firstItemFId", "1", "firstItemId", "1", "name", "Crumbles", "isPublic", 1, "description", "");
        // The new id is taken from the collection object nested in the reply.
        String id = made.json.getAsJsonObject().getAsJsonObject("collection").get("id").getAsString();

        Reply on = TestServer.post("/api/collection/FollowCollection", fan, "id", id);
        // The follow reply carries state and count as strings, here both "1".
        assertEquals("1", on.get("isFollowing"));
        assertEquals("1", on.get("followers"));
        // timestamp 0 fetches the first page of the fan's followed collections.
        assertTrue(values(data(TestServer.post("/api/collection/GetMyFollowingCollections", fan, "timestamp", 0)), "id")
                .contains(id));

        // Unfollowing returns both values to "0" and drops the collection from the fan's list.
        Reply off = TestServer.post("/api/collection/UnfollowCollection", fan, "id", id);
        assertEquals("0", off.get("isFollowing"));
        assertEquals("0", off.get("followers"));
        assertFalse(values(data(TestServer.post("/api/collection/GetMyFollowingCollections", fan, "timestamp", 0)), "id")
                .contains(id));
    }

    @Test
    public void trendingAndMatchingIngredientsRankByDishes() {
        String token = TestServer.token("ben@example.com");
        JsonArray trending = TestServer.post("/api/search/GetTrendingIngredients", token).json.getAsJsonArray();
        // Garlic leads the trending list.
        assertEquals("Garlic", trending.get(0).getAsJsonObject().get("name").getAsString());

        // Rice is in four dishes, three of them with ginger; the selection itself is left out.
        List<String> withRice = values(TestServer.post("/api/search/GetTopMatchingIngredients", token,
                "ids", Arrays.asList(20)).json.getAsJsonArray(), "name");
        // The most frequent co-ingredient leads.
        assertEquals("Ginger", withRice.get(0));
        // The selected ingredient itself is never listed.
        assertFalse(withRice.contains("Rice"));
        // Only the curry holds rice and chicken: its others, ties broken by use over all dishes, then name.
        assertEquals(Arrays.asList("Garlic", "Ginger", "Onion", "Tomato"), values(TestServer.post(
                "/api/search/GetTopMatchingIngredients", token, "ids", Arrays.asList(20, 9)).json.getAsJsonArray(), "name"));
        // Two ingredients that no dish holds together give an empty array, not an error.
        assertEquals(0, TestServer.post("/api/search/GetTopMatchingIngredients", token,
                "ids", Arrays.asList(1, 21)).json.getAsJsonArray().size());
    }

    @Test
    public void deliveryDaysBeforeLeadTimeAreUnavailable() {
        String token = TestServer.token("ann@example.com");
        // Today's day number in UTC matches localGMTOffset "0" and the day helper, which divides
        // UTC seconds by 86400.
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        // Pantry Run delivers every day, one day ahead.
        JsonArray daily = TestServer.post("/api/order/GetDeliveryTime/", token,
                "providerId", "3", "zipcode", "94103", "localGMTOffset", "0").json.getAsJsonObject().getAsJsonArray("data");
        // Fourteen rows: two weeks starting today.
        assertEquals(14, daily.size());
        assertEquals(today, day(daily.get(0)));
        // Today falls inside the one-day lead time, so only tomorrow onward is available.
        assertEquals(0, available(daily.get(0)));
        assertEquals(1, available(daily.get(1)));
        // Green Crate: Tuesdays, Thursdays and Saturdays, two days ahead.
        JsonArray crate = TestServer.post("/api/order/GetDeliveryTime/", token,
                "providerId", "1", "zipcode", "97201", "localGMTOffset", "0").json.getAsJsonObject().getAsJsonArray("data");
        for (JsonElement e : crate) {
            DayOfWeek dow = LocalDate.ofEpochDay(day(e)).getDayOfWeek();
            assertTrue(dow == DayOfWeek.TUESDAY || dow == DayOfWeek.THURSDAY || dow == DayOfWeek.SATURDAY);
            // With a two-day lead, a Tuesday row seen on a Monday (gap 1) is 0 and Thursday (gap
            // 3) is 1.
            assertEquals(day(e) - today >= 2 ? 1 : 0, available(e));
        }
        // A zip the provider does not serve has no available day.
        for (JsonElement e : TestServer.post("/api/order/GetDeliveryTime/", token, "providerId", "1", "zipcode",
                "94103", "localGMTOffset", "0").json.getAsJsonObject().getAsJsonArray("data")) {
            // Provider 1 does not serve zip 94103 (provider 3 does), so every row is 0.
            assertEquals(0, available(e));
        }
    }

    @Test
    public void placedOrderAppearsInOrderList() {
        // An account whose order list the test expects to start empty.
        String token = TestServer.token("orders@example.com");
        JsonObject bundle = new JsonObject();
        bundle.addProperty("id", "1");
        bundle.addProperty("servings", 2);
        bundle.addProperty("providerId", "1");
        JsonArray bundles = new JsonArray();
        bundles.add(bundle);
        // Five days from now in unix seconds, at 86400 seconds a day.
        long delivery = System.currentTimeMillis() / 1000 + 5 * 86400;
        Reply unpaid = TestServer.post("/api/order/NewBundleOrderV2", token, "shippingAddressZipcode", "97201",
                "deliveryTimeUTC", delivery, "paymentNonce", "", "bundles", bundles);
        // An empty paymentNonce gives a nonzero error, and no order is stored.
        assertNotEquals("0", unpaid.get("error"));
        assertEquals(0, TestServer.post("/api/order/GetBundleOrderList", token).json.getAsJsonArray().size());

        Reply placed = TestServer.post("/api/order/NewBundleOrderV2", token, "shippingAddressZipcode", "97201",
                "deliveryTimeUTC", delivery, "paymentNonce", "nonce-1", "bundles", bundles);
        assertEquals("0", placed.get("error"));
        JsonArray orders = TestServer.post("/api/order/GetBundleOrderList", token).json.getAsJsonArray();
        assertEquals(1, orders.size());
        JsonObject order = orders.get(0).getAsJsonObject();
        // The detail link ends with the orderNo from the placing reply.
        assertTrue(order.get("detailLink").getAsString().endsWith("/" + placed.get("orderNo")));
        // A newly placed paid order is expected to have status 2.
        assertEquals(2, order.get("status").getAsInt());
        // Bundle id 1 is expected to be named Weeknight Classics.
        assertEquals("Weeknight Classics",
                order.getAsJsonArray("bundles").get(0).getAsJsonObject().get("bundleName").getAsString());
    }

    private static JsonArray data(Reply r) {
        // Throws if the reply is a bare array instead of an object.
        return r.json.getAsJsonObject().getAsJsonArray("data");
    }

    private static List<String> values(JsonArray rows, String key) {
        List<String> out = new ArrayList<>();
        // getAsString turns numbers into text, so numeric ids compare as strings.
        for (JsonElement e : rows) out.add(e.getAsJsonObject().get(key).getAsString());
        return out;
    }

    private static long day(JsonElement e) {
        // Converts UTC seconds to a day number: 172800 gives day 2.
        return e.getAsJsonObject().get("date").getAsLong() / 86400;
    }

    private static int available(JsonElement e) {
        // The available flag, 0 or 1 in these replies.
        return e.getAsJsonObject().get("available").getAsInt();
    }
}
