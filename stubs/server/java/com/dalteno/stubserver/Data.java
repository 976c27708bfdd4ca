// The stub server's data (part of the app's REST API stand-in): seeded from stubs/server/seed.json, kept in memory.
package com.dalteno.stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the server knows. The seed file's keys are the field names below; what requests add
 * or change lives here too, so each reply is computed from this.
 */
public class Data {

    public static class User {
        public int id;
        public String email, password, name, image, location, description, site;
        public int locationOn;
        /** Set for accounts made by OAuthRegister: the sign-in service and its user id. */
        public String service, uid;
    }

    public static class Ingredient {
        public int id;
        public String name, icon;
    }

    public static class Dish {
        public int id, user;
        public String image, name, cook;
        public List<Integer> ingredients = new ArrayList<>();
        public List<String> tags = new ArrayList<>();
        public boolean recipe, instagram;
        /** Posted at, in Unix seconds. */
        public long time;
    }

    /** A collection of dishes (the app calls it a topic). */
    public static class Topic {
        public int id, user;
        public String name, description, cover;
        public boolean isPublic;
        public List<Integer> dishes = new ArrayList<>();
        public List<Integer> followers = new ArrayList<>();
        public long time;
    }

    public static class Provider {
        public int id;
        public String name, key, logo;
        public boolean isDefault;
        public List<String> zips = new ArrayList<>();
        public double taxRate, deliveryFee;
        /** Weekdays it delivers on (1 Monday .. 7 Sunday), and the days an order needs ahead. */
        public List<Integer> deliveryDays = new ArrayList<>();
        public int leadDays;
    }

    public static class Price {
        public int servings;
        public double price;
    }

    public static class Bundle {
        public int id, provider, bought;
        public String name, summary, description, image, tools;
        public List<String> tags = new ArrayList<>();
        public List<Integer> ingredients = new ArrayList<>(), pantry = new ArrayList<>(), dishes = new ArrayList<>();
        public boolean soldOut;
        public List<Price> prices = new ArrayList<>();
    }

    public static class Banner {
        public String text, shopText;
    }

    /** To user, from user: "follow" (a topic of user's) or "pick" (from's dish into a topic). */
    public static class Note {
        public int id, user, from, dish, topic;
        public String action;
        public long time;
    }

    /** An order placed through NewBundleOrderV2: who, which bundles, where and when. */
    public static class Order {
        public int id, user;
        public String orderNo, firstName, lastName, email, phone, street, city, zip, instructions, nonce;
        public List<Line> lines = new ArrayList<>();
        public double total;
        /** Placed at and delivery, in Unix seconds. */
        public long time, delivery;
    }

    public static class Line {
        public int bundle, servings;
    }

    /** A dish reported by a user. */
    public static class Report {
        public int user, dish;
        public long time;
    }

    public List<User> users = new ArrayList<>();
    public List<Ingredient> ingredients = new ArrayList<>();
    public List<Dish> dishes = new ArrayList<>();
    public List<Topic> topics = new ArrayList<>();
    public List<Provider> providers = new ArrayList<>();
    public List<Bundle> bundles = new ArrayList<>();
    public Banner banner = new Banner();
    public List<Note> notifications = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Report> reports = new ArrayList<>();

    /** Bearer token to user id. */
    public transient Map<String, Integer> tokens = new HashMap<>();
    /** Uploaded images by id. */
    public transient Map<String, byte[]> images = new HashMap<>();
    private transient int mLastId = 1000;

    /** A fresh id for anything created at run time (seed ids stay below 1000). */
    public int nextId() {
        return ++mLastId;
    }

    /** Reads the seed: the file named by -Ddalteno.seed, else stubs/server/seed.json under the project. */
    public static Data load() throws IOException {
        File f = new File(System.getProperty("dalteno.seed", "stubs/server/seed.json"));
        if (!f.exists()) {
            // run from elsewhere: find the project from the compiled classes (target/classes)
            try {
                File classes = new File(Data.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                f = new File(classes.getParentFile().getParentFile(), "stubs/server/seed.json");
            } catch (Exception e) {
                throw new IOException("seed.json not found", e);
            }
        }
        return new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Data.class);
    }

    public User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public User userByEmail(String email) {
        for (User u : users) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public Dish dish(int id) {
        for (Dish d : dishes) if (d.id == id) return d;
        return null;
    }

    public Topic topic(int id) {
        for (Topic t : topics) if (t.id == id) return t;
        return null;
    }

    public Ingredient ingredient(int id) {
        for (Ingredient i : ingredients) if (i.id == id) return i;
        return null;
    }

    public Provider provider(int id) {
        for (Provider p : providers) if (p.id == id) return p;
        return null;
    }

    public Bundle bundle(int id) {
        for (Bundle b : bundles) if (b.id == id) return b;
        return null;
    }

    /** True for an uploaded image and for every image id the data names (served as placeholders). */
    public boolean knowsImage(String id) {
        if (images.containsKey(id)) return true;
        for (User u : users) if (id.equals(u.image)) return true;
        for (Dish d : dishes) if (id.equals(d.image)) return true;
        for (Topic t : topics) if (id.equals(t.cover)) return true;
        for (Ingredient i : ingredients) if (id.equalsIgnoreCase(i.icon)) return true;
        for (Provider p : providers) if (id.equals(p.logo)) return true;
        for (Bundle b : bundles) if (id.equals(b.image)) return true;
        return false;
    }
}
