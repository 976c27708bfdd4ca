// The shop of the stub server (part of the app's REST API stand-in): providers, bundles, delivery days, orders, payment token.
package com.dalteno.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** Banner, providers and the zip codes they serve, bundles, delivery days, orders and their pages, the payment client token. */
public class ShopApi implements StubServer.Area {
    private static final long DAY = 86400;
    /** Days ahead that GetDeliveryTime lists. */
    private static final int DAYS = 14;

    @Override
    public void register(StubServer server) {
        server.on("/api/Manage/GetBannerTexts", this::banner);
        server.on("/api/bundle/GetProviderList", this::providers);
        server.on("/api/bundle/ZipcodeToServiceIsAvailable", this::zipAvailable);
        server.on("/api/bundle/GetBundleList", this::bundles);
        server.on("/api/bundle/GetDishDetails", c -> DishApi.dish(c, DishApi.dishOf(c, c.num("dishId", -1))));
        server.on("/api/bundle/GetBundleDishs", this::bundleDishes);
        server.on("/api/order/GetDeliveryTime", this::deliveryTime);
        server.on("/api/order/GetBundleOrderList", this::orders);
        server.open("/api/order/NewBundleOrderV2", this::newOrder);
        server.on("/api/order/detail/*", this::orderPage);
        server.on("/api/payment/GenerateClientToken",
                c -> Collections.singletonMap("token", "client-" + UUID.randomUUID().toString().replace("-", "")));
    }

    private Object banner(Call c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", c.data.banner.text);
        m.put("shop_text", c.data.banner.shopText);
        return m;
    }

    private Object providers(Call c) {
        List<Object> data = new ArrayList<>();
        for (Data.Provider p : c.data.providers) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", String.valueOf(p.id));
            m.put("name", p.name);
            m.put("key", p.key);
            m.put("logoUrl", c.imageUrl(p.logo));
            m.put("isDefault", p.isDefault);
            m.put("zipcodes", p.zips);
            data.add(m);
        }
        return Collections.singletonMap("data", data);
    }

    /** Whether the provider sent (else any provider) delivers to zipCode. */
    private Object zipAvailable(Call c) {
        String zip = c.str("zipCode");
        boolean ok = false;
        for (Data.Provider p : c.data.providers) {
            if (c.str("providerId") == null || p.id == c.num("providerId", -1)) ok |= serves(p, zip);
        }
        return Collections.singletonMap("IsAvailable", ok);
    }

    /** The bundles of providerId (else of every provider) that deliver to zipcode (if sent). */
    private Object bundles(Call c) {
        String zip = c.str("zipcode");
        Data.Provider only = c.str("providerId") == null ? null : provider(c, c.num("providerId", -1));
        List<Object> data = new ArrayList<>();
        for (Data.Bundle b : c.data.bundles) {
            Data.Provider p = c.data.provider(b.provider);
            if ((only == null || p == only) && (zip == null || serves(p, zip))) data.add(bundle(c, b, p));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("providerName", only == null ? null : only.name);
        m.put("hasMore", false);
        m.put("data", data);
        return m;
    }

    private Object bundleDishes(Call c) {
        Data.Bundle b = c.data.bundle(c.num("id", -1));
        if (b == null) throw new StubServer.Fail(404, "No such bundle.");
        List<Object> data = new ArrayList<>();
        for (int id : b.dishes) if (c.data.dish(id) != null) data.add(DishApi.dish(c, c.data.dish(id)));
        return DishApi.page(data, 0, false);
    }

    /**
     * The provider's delivery days in the next two weeks of the user's calendar (localGMTOffset seconds from UTC).
     * date is noon of the day in local wall-clock seconds; a day sooner than the provider's lead days, or any day
     * when it does not deliver to zipcode, is unavailable (0).
     */
    private Object deliveryTime(Call c) {
        Data.Provider p = provider(c, c.num("providerId", -1));
        boolean served = serves(p, c.str("zipcode"));
        long today = Math.floorDiv(System.currentTimeMillis() / 1000 + c.num("localGMTOffset", 0L), DAY);
        List<Object> data = new ArrayList<>();
        for (long day = today; day < today + DAYS; day++) {
            int weekday = (int) Math.floorMod(day + 3, 7L) + 1; // day 0, 1 Jan 1970, was a Thursday (4)
            if (!p.deliveryDays.contains(weekday)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("date", String.valueOf(day * DAY + DAY / 2));
            m.put("available", served && day - today >= p.leadDays ? 1 : 0);
            data.add(m);
        }
        return Collections.singletonMap("data", data);
    }

    /** My orders, newest first (a JSON array). */
    private Object orders(Call c) {
        List<Object> out = new ArrayList<>();
        for (int i = c.data.orders.size() - 1; i >= 0; i--) {
            Data.Order o = c.data.orders.get(i);
            if (o.user != c.user.id) continue;
            List<Object> lines = new ArrayList<>();
            for (Data.Line l : o.lines) {
                Data.Bundle b = c.data.bundle(l.bundle);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("bundleName", b.name);
                m.put("bundleImageLink", c.imageUrl(b.image));
                m.put("servings", l.servings);
                lines.add(m);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("orderId", String.valueOf(o.id));
            m.put("orderNo", o.orderNo);
            m.put("createTime", String.valueOf(o.time));
            m.put("status", status(o));
            m.put("detailLink", c.base() + "/api/order/detail/" + o.orderNo);
            m.put("bundles", lines);
            out.add(m);
        }
        return out;
    }

    /**
     * Places the order AsyncHttpPost sends. It reads the reply's error (0: placed) whatever the status, so refusals
     * come as 200 with an error code and message; hence an open route that checks the token itself.
     */
    private Object newOrder(Call c) {
        if (c.user == null) return orderReply(401, "Sign in first.", null);
        if (c.str("paymentNonce") == null || c.str("paymentNonce").trim().isEmpty()) {
            return orderReply(1, "The payment was not made.", null);
        }
        String zip = c.str("shippingAddressZipcode");
        Data.Order o = new Data.Order();
        JsonElement items = c.body.get("bundles");
        for (JsonElement e : items != null && items.isJsonArray() ? (JsonArray) items : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            Data.Bundle b = item.has("id") ? c.data.bundle(item.get("id").getAsInt()) : null;
            int servings = item.has("servings") ? item.get("servings").getAsInt() : 0;
            Data.Price price = null;
            for (Data.Price pr : b == null ? new ArrayList<Data.Price>() : b.prices) if (pr.servings == servings) price = pr;
            if (price == null || b.soldOut) return orderReply(2, "That bundle cannot be ordered.", null);
            Data.Provider p = c.data.provider(b.provider);
            if (!serves(p, zip)) return orderReply(3, p.name + " does not deliver to " + zip + ".", null);
            Data.Line l = new Data.Line();
            l.bundle = b.id;
            l.servings = servings;
            o.lines.add(l);
            o.total += price.price * (1 + p.taxRate) + p.deliveryFee;
        }
        if (o.lines.isEmpty()) return orderReply(2, "The order holds no bundle.", null);
        o.id = c.data.nextId();
        o.user = c.user.id;
        o.orderNo = "D" + (100000 + o.id);
        o.firstName = c.str("firstName");
        o.lastName = c.str("lastName");
        o.email = c.str("email");
        o.phone = c.str("phone");
        o.street = c.str("shippingAddressStreet1");
        o.city = c.str("shippingAddressCity");
        o.zip = zip;
        o.instructions = c.str("shippingAddressInstructions");
        o.nonce = c.str("paymentNonce");
        o.time = System.currentTimeMillis() / 1000;
        o.delivery = c.num("deliveryTimeUTC", 0L);
        c.data.orders.add(o);
        for (Data.Line l : o.lines) c.data.bundle(l.bundle).bought++;
        return orderReply(0, "Order placed.", o);
    }

    /** An order's page, for its owner only. */
    private Object orderPage(Call c) {
        Data.Order o = null;
        for (Data.Order x : c.data.orders) if (x.orderNo.equalsIgnoreCase(c.rest()) && x.user == c.user.id) o = x;
        if (o == null) throw new StubServer.Fail(404, "No such order.");
        SimpleDateFormat f = new SimpleDateFormat("EEEE, MMM d", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder lines = new StringBuilder();
        for (Data.Line l : o.lines) {
            lines.append("<li>").append(DishApi.esc(c.data.bundle(l.bundle).name)).append(", ")
                    .append(l.servings).append(" servings</li>");
        }
        String[] status = {"", "", "Confirmed", "On the way", "Cancelled", "Delivered"};
        return StubServer.Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Order " + o.orderNo
                + "</title></head><body><h1>Order " + o.orderNo + "</h1><p>" + status[status(o)] + "</p><ul>" + lines
                + "</ul><p>Total $" + String.format(Locale.US, "%.2f", o.total) + "</p><p>Delivery "
                + f.format(new Date(o.delivery * 1000)) + " (UTC) to " + DishApi.esc(o.firstName + " " + o.lastName)
                + ", " + DishApi.esc(o.street) + ", " + DishApi.esc(o.city) + " " + DishApi.esc(o.zip) + "</p></body></html>");
    }

    /** 2 confirmed, 3 on the way (the day before delivery), 5 delivered. */
    private static int status(Data.Order o) {
        long now = System.currentTimeMillis() / 1000;
        return now >= o.delivery ? 5 : now >= o.delivery - DAY ? 3 : 2;
    }

    private static Object orderReply(int error, String message, Data.Order o) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("message", message);
        m.put("orderId", o == null ? null : String.valueOf(o.id));
        m.put("orderNo", o == null ? null : o.orderNo);
        return m;
    }

    /** The app's Bundle; servingPricings hold text, as the app reads them. */
    private static Map<String, Object> bundle(Call c, Data.Bundle b, Data.Provider p) {
        List<Object> pricings = new ArrayList<>();
        int dishes = Math.max(1, b.dishes.size());
        for (Data.Price pr : b.prices) {
            double tax = pr.price * p.taxRate;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("servings", String.valueOf(pr.servings));
            m.put("bundlePrice", money(pr.price));
            m.put("pricePerMealPerPeople", money(pr.price / dishes / pr.servings));
            m.put("tax", money(tax));
            m.put("deliveryFee", money(p.deliveryFee));
            m.put("total", money(pr.price + tax + p.deliveryFee));
            pricings.add(m);
        }
        Data.Price first = b.prices.isEmpty() ? new Data.Price() : b.prices.get(0);
        Data.Price last = b.prices.isEmpty() ? first : b.prices.get(b.prices.size() - 1);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(b.id));
        m.put("iUrl", c.imageUrl(b.image));
        m.put("name", b.name);
        m.put("unitPrice", first.servings == 0 ? 0 : first.price / first.servings);
        m.put("priceOfDefaultServings", first.price);
        m.put("taxRate", p.taxRate);
        m.put("providerId", String.valueOf(p.id));
        m.put("providerKey", p.key);
        m.put("providerName", p.name);
        m.put("startupServings", first.servings);
        m.put("maxServings", last.servings);
        m.put("servingIncrement", b.prices.size() > 1 ? b.prices.get(1).servings - first.servings : 0);
        m.put("ingredients", b.ingredients);
        m.put("pantryIngredients", b.pantry);
        m.put("description", b.description);
        m.put("dishCount", b.dishes.size());
        m.put("detailImageUrl", c.imageUrl(b.image));
        m.put("coverImageUrl", c.imageUrl(b.image));
        m.put("ingredientListImageUrl", c.imageUrl(b.image));
        m.put("tags", b.tags);
        m.put("toolsNeeded", b.tools);
        m.put("abstract", b.summary);
        m.put("bought", b.bought);
        m.put("soldOut", b.soldOut ? 1 : 0);
        m.put("servingPricings", pricings);
        return m;
    }

    private static Data.Provider provider(Call c, int id) {
        Data.Provider p = c.data.provider(id);
        if (p == null) throw new StubServer.Fail(404, "No such provider.");
        return p;
    }

    private static boolean serves(Data.Provider p, String zip) {
        return p != null && zip != null && p.zips.contains(zip.trim());
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
