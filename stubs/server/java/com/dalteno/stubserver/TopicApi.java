// Topics of the stub server (part of the app's REST API stand-in): browsing, following, editing, covers, and notifications.
package com.dalteno.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Topics (the API calls them collections): lists, a topic's dishes, follow state, edits, covers, search; my notifications. */
public class TopicApi implements StubServer.Area {
    /** Topics per page. */
    static final int PAGE = 3;

    @Override
    public void register(StubServer server) {
        server.on("/api/collection/DefaultList", this::defaultList);
        server.on("/api/collection/GetDishesForCategoryId", this::dishes);
        server.on("/api/collection/FollowCollection", c -> follow(c, true));
        server.on("/api/collection/UnfollowCollection", c -> follow(c, false));
        server.on("/api/collection/UpdateCollecion", this::update);
        server.on("/api/collection/RemoveCollection", this::remove);
        server.on("/api/collection/GetCoverIdsForCollectionId", this::coverIds);
        server.on("/api/collection/GetMyFollowingCollections", c -> following(c, c.user.id));
        server.on("/api/collection/GetCollectionForUserId", this::userCollections);
        server.on("/api/collection/GetFollowingCollectionsForUserId", c -> following(c, c.num("id", -1)));
        server.on("/api/search/CollectionSearch", this::search);
        server.on("/api/NotificationList/GetMyNotifications", this::notifications);
    }

    /** Public topics, newest first, paged by timestamp. */
    private Object defaultList(Call c) {
        List<Data.Topic> rows = new ArrayList<>();
        for (Data.Topic t : c.data.topics) if (t.isPublic) rows.add(t);
        return DishApi.byStamp(c, rows, t -> t.time, t -> collection(c, t), PAGE);
    }

    /** A topic's dishes, the last put in first, paged by index. */
    private Object dishes(Call c) {
        Data.Topic t = seen(c, c.num("id", -1));
        List<Data.Dish> rows = new ArrayList<>();
        for (int id : t.dishes) {
            Data.Dish d = c.data.dish(id);
            if (d != null) rows.add(0, d);
        }
        return DishApi.byIndex(c, rows, d -> DishApi.dish(c, d), DishApi.PAGE);
    }

    private Object follow(Call c, boolean on) {
        Data.Topic t = seen(c, c.num("id", -1));
        Integer me = c.user.id;
        if (on && !t.followers.contains(me)) {
            t.followers.add(me);
            if (t.user != me) note(c, t.user, "follow", 0, t.id);
        } else if (!on) {
            t.followers.remove(me);
        }
        return collection(c, t);
    }

    /** Changes the fields sent (a name only when not empty). */
    private Object update(Call c) {
        Data.Topic t = mine(c, c.num("id", -1));
        String name = c.str("name");
        if (name != null && !name.trim().isEmpty()) t.name = name.trim();
        if (c.str("description") != null) t.description = c.str("description");
        if (c.str("coverId") != null) t.cover = c.str("coverId");
        if (c.str("isPublic") != null) t.isPublic = c.flag("isPublic");
        return collection(c, t);
    }

    private Object remove(Call c) {
        Data.Topic t = mine(c, c.num("id", -1));
        c.data.topics.remove(t);
        return Collections.singletonMap("id", t.id);
    }

    /** The pictures of the topic's dishes, each once: what its cover may be. */
    private Object coverIds(Call c) {
        Data.Topic t = seen(c, c.num("id", -1));
        List<String> ids = new ArrayList<>();
        for (int id : t.dishes) {
            Data.Dish d = c.data.dish(id);
            if (d != null && !ids.contains(d.image)) ids.add(d.image);
        }
        return Collections.singletonMap("ids", ids);
    }

    /** The topics the user follows that I may see, paged by timestamp. */
    private Object following(Call c, int user) {
        List<Data.Topic> rows = new ArrayList<>();
        for (Data.Topic t : c.data.topics) if (t.followers.contains(user) && visible(c, t)) rows.add(t);
        return DishApi.byStamp(c, rows, t -> t.time, t -> collection(c, t), PAGE);
    }

    /** The user's topics that I may see, paged by timestamp. */
    private Object userCollections(Call c) {
        int user = c.num("id", -1);
        List<Data.Topic> rows = new ArrayList<>();
        for (Data.Topic t : c.data.topics) if (t.user == user && visible(c, t)) rows.add(t);
        return DishApi.byStamp(c, rows, t -> t.time, t -> collection(c, t), PAGE);
    }

    /** The topics I may see whose name holds the keyword, newest first (a JSON array). */
    private Object search(Call c) {
        String k = c.str("keyword") == null ? "" : c.str("keyword").trim().toLowerCase(Locale.US);
        List<Object> rows = new ArrayList<>();
        for (Data.Topic t : DishApi.newestTopics(c.data.topics)) {
            if (visible(c, t) && t.name.toLowerCase(Locale.US).contains(k)) rows.add(collection(c, t));
        }
        return rows;
    }

    /** What others did to my topics and dishes, newest first, paged by timestamp. */
    private Object notifications(Call c) {
        List<Data.Note> rows = new ArrayList<>();
        for (Data.Note n : c.data.notifications) if (n.user == c.user.id) rows.add(n);
        return DishApi.byStamp(c, rows, n -> n.time, n -> notification(c, n), 10);
    }

    private static Map<String, Object> notification(Call c, Data.Note n) {
        Data.User from = c.data.user(n.from);
        Data.Topic t = c.data.topic(n.topic);
        Data.Dish d = c.data.dish(n.dish);
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", n.action);
        action.put("userId", n.from);
        action.put("topicId", n.topic);
        action.put("dishId", n.dish);
        List<Object> messages = new ArrayList<>();
        messages.add(Collections.singletonMap("text", from == null ? "Someone" : from.name));
        messages.add(Collections.singletonMap("text", "follow".equals(n.action) ? " follows your topic "
                : " picked your dish " + (d == null ? "" : d.name) + " into "));
        messages.add(Collections.singletonMap("text", t == null ? "a topic" : t.name));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.id);
        m.put("action", action);
        m.put("dishImageUrl", d == null ? null : c.imageUrl(d.image));
        m.put("messages", messages);
        m.put("uUrl", from == null ? null : c.imageUrl(from.image));
        m.put("utcTimestamp", String.valueOf(n.time));
        return m;
    }

    /** The app's Collection for the signed-in user. */
    static Map<String, Object> collection(Call c, Data.Topic t) {
        Data.User u = c.data.user(t.user);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put("name", t.name);
        m.put("description", t.description);
        m.put("coverId", t.cover);
        m.put("count", t.dishes.size());
        m.put("followers", t.followers.size());
        m.put("isFollowing", t.followers.contains(c.user.id) ? 1 : 0);
        m.put("isMine", t.user == c.user.id ? 1 : 0);
        m.put("isPublic", t.isPublic ? 1 : 0);
        m.put("userId", t.user);
        m.put("userName", u == null ? null : u.name);
        return m;
    }

    static boolean visible(Call c, Data.Topic t) {
        return t.isPublic || t.user == c.user.id;
    }

    /** A topic I may see, else 404. */
    static Data.Topic seen(Call c, int id) {
        Data.Topic t = c.data.topic(id);
        if (t == null || !visible(c, t)) throw new StubServer.Fail(404, "No such topic.");
        return t;
    }

    /** A topic of mine, else 404 or 403. */
    static Data.Topic mine(Call c, int id) {
        Data.Topic t = seen(c, id);
        if (t.user != c.user.id) throw new StubServer.Fail(403, "That topic is not yours.");
        return t;
    }

    /** Now, or just after the newest topic, so each topic's time pages it apart. */
    static long newTime(Data data) {
        long time = System.currentTimeMillis() / 1000;
        for (Data.Topic t : data.topics) time = Math.max(time, t.time + 1);
        return time;
    }

    /** Tells user "to" what the signed-in user did. */
    static void note(Call c, int to, String action, int dish, int topic) {
        Data.Note n = new Data.Note();
        n.id = c.data.nextId();
        n.user = to;
        n.from = c.user.id;
        n.action = action;
        n.dish = dish;
        n.topic = topic;
        n.time = System.currentTimeMillis() / 1000;
        c.data.notifications.add(n);
    }
}
