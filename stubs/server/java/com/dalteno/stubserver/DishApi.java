// Dishes of the stub server (part of the app's REST API stand-in): the feed, dish search, reports, recipe pages and picking.
package com.dalteno.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/** The dish feed and searches, reports, /api/asset/recipeURL/{id}, and saving dishes into my topics. */
public class DishApi implements StubServer.Area {
    /** Dishes per page. */
    static final int PAGE = 6;

    @Override
    public void register(StubServer server) {
        server.on("/api/dishlist/getlist", this::list);
        server.on("/api/search/DishSearch", this::search);
        server.on("/api/search/GetPostsThatMatchKeyword", this::matchKeyword);
        server.on("/api/Manage/ReportPost", this::report);
        server.open("/api/asset/recipeURL/*", this::recipePage);
        server.on("/api/collection/savepost", this::savePost);
        server.on("/api/collection/RemovePost", this::removePost);
        server.on("/api/collection/CreateNewCollection", this::createCollection);
        server.on("/api/collection/GetMyCollections", this::myCollections);
    }

    /** postType 0 all, 1 with recipes, 2 Instagram; newest first, after the timestamp. */
    private Object list(Call c) {
        int type = c.num("postType", 0);
        List<Data.Dish> rows = new ArrayList<>();
        for (Data.Dish d : c.data.dishes) if (shown(d, type)) rows.add(d);
        return byStamp(c, rows, d -> d.time, d -> dish(c, d), PAGE);
    }

    /** s 1: dish names holding the keyword, 2: hashtags; each with how many dishes carry it. */
    private Object search(Call c) {
        int s = c.num("s", 1);
        String k = key(c.str("keyword"));
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Data.Dish d : newestFirst(c.data.dishes)) {
            for (String term : terms(d, s)) {
                if (!term.toLowerCase(Locale.US).contains(k)) continue;
                Map<String, Object> row = rows.computeIfAbsent(term.toLowerCase(Locale.US), x -> new LinkedHashMap<>());
                if (row.isEmpty()) {
                    row.put("dishName", term);
                    row.put("dishCount", 0);
                    row.put("iUrl", c.imageUrl(d.image));
                }
                row.put("dishCount", (int) row.get("dishCount") + 1);
            }
        }
        return Collections.singletonMap("data", new ArrayList<>(rows.values()));
    }

    /** The dishes whose name (s 1) or a hashtag (s 2) holds the keyword, filtered by t, paged by index. */
    private Object matchKeyword(Call c) {
        int s = c.num("s", 1), type = c.num("t", 0);
        String k = key(c.str("keyword"));
        List<Data.Dish> rows = new ArrayList<>();
        for (Data.Dish d : newestFirst(c.data.dishes)) {
            if (!shown(d, type)) continue;
            for (String term : terms(d, s)) {
                if (term.toLowerCase(Locale.US).contains(k)) {
                    rows.add(d);
                    break;
                }
            }
        }
        return byIndex(c, rows, d -> dish(c, d), PAGE);
    }

    private Object report(Call c) {
        Data.Dish d = dishOf(c, c.num("id", -1));
        Data.Report r = new Data.Report();
        r.user = c.user.id;
        r.dish = d.id;
        r.time = System.currentTimeMillis() / 1000;
        c.data.reports.add(r);
        int n = 0;
        for (Data.Report x : c.data.reports) if (x.dish == d.id) n++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(d.id));
        m.put("reports", n);
        return m;
    }

    /** A plain page of the dish: picture, cook, level, ingredients and hashtags. */
    private Object recipePage(Call c) {
        Data.Dish d = null;
        try {
            d = c.data.dish(Integer.parseInt(c.rest()));
        } catch (NumberFormatException ignored) {
            // not a dish id
        }
        if (d == null) throw new StubServer.Fail(404, "No such dish.");
        Data.User u = c.data.user(d.user);
        StringBuilder ings = new StringBuilder();
        for (int id : d.ingredients) {
            Data.Ingredient i = c.data.ingredient(id);
            if (i != null) ings.append("<li>").append(esc(i.name)).append("</li>");
        }
        return StubServer.Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(d.name)
                + "</title></head><body><h1>" + esc(d.name) + "</h1><img src=\"" + c.imageUrl(d.image)
                + "?preset=L\" width=\"100%\"><p>By " + esc(u == null ? "" : u.name) + " &middot; " + esc(d.cook)
                + "</p><h2>Ingredients</h2><ul>" + ings + "</ul><p>#" + esc(String.join(" #", d.tags))
                + "</p></body></html>");
    }

    /** Puts dish id into my topic cid. */
    private Object savePost(Call c) {
        Data.Dish d = dishOf(c, c.num("id", -1));
        Data.Topic t = TopicApi.mine(c, c.num("cid", -1));
        if (!t.dishes.contains(d.id)) {
            t.dishes.add(d.id);
            if (t.cover == null) t.cover = d.image;
            if (d.user != c.user.id) TopicApi.note(c, d.user, "pick", d.id, t.id);
        }
        return picked(c, t, d);
    }

    /** Takes dish id out of my topic cid; a cover that was its picture passes to the next dish. */
    private Object removePost(Call c) {
        Data.Dish d = dishOf(c, c.num("id", -1));
        Data.Topic t = TopicApi.mine(c, c.num("cid", -1));
        t.dishes.remove((Integer) d.id);
        if (d.image.equals(t.cover)) t.cover = t.dishes.isEmpty() ? null : c.data.dish(t.dishes.get(0)).image;
        return picked(c, t, d);
    }

    /** A new topic of mine holding dish firstItemId. */
    private Object createCollection(Call c) {
        Data.Dish d = dishOf(c, c.num("firstItemId", -1));
        Data.Topic t = new Data.Topic();
        t.id = c.data.nextId();
        t.user = c.user.id;
        t.name = c.need("name");
        t.description = c.str("description");
        t.isPublic = c.flag("isPublic");
        t.cover = d.image;
        t.dishes.add(d.id);
        t.time = TopicApi.newTime(c.data);
        c.data.topics.add(t);
        if (d.user != c.user.id) TopicApi.note(c, d.user, "pick", d.id, t.id);
        return picked(c, t, d);
    }

    /** All my topics, newest first. */
    private Object myCollections(Call c) {
        List<Object> data = new ArrayList<>();
        long last = 0;
        for (Data.Topic t : newestTopics(c.data.topics)) {
            if (t.user != c.user.id) continue;
            data.add(TopicApi.collection(c, t));
            last = t.time;
        }
        return page(data, last, false);
    }

    /** The app's Dish for the signed-in user: categoryId is the first of the user's topics holding it (0: not picked). */
    static Map<String, Object> dish(Call c, Data.Dish d) {
        String page = c.base() + "/api/asset/recipeURL/" + d.id;
        int picked = 0, picks = 0;
        for (Data.Topic t : c.data.topics) {
            if (!t.dishes.contains(d.id)) continue;
            picks++;
            if (picked == 0 && c.user != null && t.user == c.user.id) picked = t.id;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(d.id));
        m.put("fId", String.valueOf(d.id));
        m.put("categoryId", picked);
        m.put("name", d.name);
        m.put("postType", d.instagram ? "I" : d.recipe ? "R" : "P");
        m.put("iUrl", c.imageUrl(d.image));
        m.put("lUrl", page);
        m.put("detailImageUrl", c.imageUrl(d.image));
        m.put("recipeURL", d.recipe ? page : null);
        m.put("cookLevel", d.cook);
        m.put("ingredientCount", d.ingredients.size());
        m.put("pickCount", picks);
        Data.User u = c.data.user(d.user);
        m.put("user", named(d.user, u == null ? null : u.name));
        List<Object> ings = new ArrayList<>();
        for (int id : d.ingredients) {
            Data.Ingredient i = c.data.ingredient(id);
            if (i != null) ings.add(named(id, i.name));
        }
        m.put("ingredients", ings);
        return m;
    }

    static Data.Dish dishOf(Call c, int id) {
        Data.Dish d = c.data.dish(id);
        if (d == null) throw new StubServer.Fail(404, "No such dish.");
        return d;
    }

    /** Post type 1: dishes with a recipe, 2: Instagram posts, else all. */
    static boolean shown(Data.Dish d, int type) {
        return type == 1 ? d.recipe : type != 2 || d.instagram;
    }

    static List<Data.Dish> newestFirst(List<Data.Dish> dishes) {
        List<Data.Dish> rows = new ArrayList<>(dishes);
        rows.sort(Comparator.comparingLong((Data.Dish d) -> d.time).reversed());
        return rows;
    }

    static List<Data.Topic> newestTopics(List<Data.Topic> topics) {
        List<Data.Topic> rows = new ArrayList<>(topics);
        rows.sort(Comparator.comparingLong((Data.Topic t) -> t.time).reversed());
        return rows;
    }

    /** A page of rows, newest first, older than the request's "timestamp" (0: from the newest); stamp is its last row's time. */
    static <T> Map<String, Object> byStamp(Call c, List<T> rows, ToLongFunction<T> time, Function<T, Object> view, int size) {
        long stamp = c.num("timestamp", 0L);
        rows = new ArrayList<>(rows);
        rows.sort(Comparator.comparingLong(time).reversed());
        int i = 0;
        while (stamp > 0 && i < rows.size() && time.applyAsLong(rows.get(i)) >= stamp) i++;
        List<Object> data = new ArrayList<>();
        long last = stamp;
        for (; i < rows.size() && data.size() < size; i++) {
            data.add(view.apply(rows.get(i)));
            last = time.applyAsLong(rows.get(i));
        }
        return page(data, last, i < rows.size());
    }

    /** Page "index" (from 0) of the rows; stamp is the next index. */
    static <T> Map<String, Object> byIndex(Call c, List<T> rows, Function<T, Object> view, int size) {
        int index = Math.max(0, c.num("index", 0));
        List<Object> data = new ArrayList<>();
        for (int i = index * size; i < rows.size() && i < (index + 1) * size; i++) data.add(view.apply(rows.get(i)));
        return page(data, index + 1, (index + 1) * size < rows.size());
    }

    static Map<String, Object> page(List<Object> data, long stamp, boolean hasMore) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", data);
        m.put("stamp", stamp);
        m.put("hasMore", hasMore);
        return m;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> picked(Call c, Data.Topic t, Data.Dish d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("collection", TopicApi.collection(c, t));
        m.put("dish", dish(c, d));
        return m;
    }

    private static Map<String, Object> named(int id, String name) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        return m;
    }

    private static List<String> terms(Data.Dish d, int s) {
        return s == 2 ? d.tags : Collections.singletonList(d.name);
    }

    /** A search keyword in lower case, without a hashtag's #. */
    private static String key(String keyword) {
        return keyword == null ? "" : keyword.replace("#", "").trim().toLowerCase(Locale.US);
    }
}
