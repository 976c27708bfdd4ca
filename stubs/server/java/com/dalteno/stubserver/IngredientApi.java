// Ingredient searches of the stub server (part of the app's REST API stand-in), counted over the dishes' ingredients.
package com.dalteno.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Trending ingredients, the ones that pair with a selection, and the dishes that use a selection. */
public class IngredientApi implements StubServer.Area {
    /** Ingredients per answer. */
    static final int TOP = 10;

    @Override
    public void register(StubServer server) {
        server.on("/api/search/GetTrendingIngredients", c -> rank(c, uses(c.data.dishes, new ArrayList<>())));
        server.on("/api/search/GetTopMatchingIngredients", this::topMatching);
        server.on("/api/search/GetPostsThatMatchIngredients", this::matchingPosts);
    }

    /** The other ingredients of the dishes that hold every id, most often first. */
    private Object topMatching(Call c) {
        List<Integer> ids = c.ids("ids");
        List<Data.Dish> with = new ArrayList<>();
        for (Data.Dish d : c.data.dishes) if (!ids.isEmpty() && d.ingredients.containsAll(ids)) with.add(d);
        return rank(c, uses(with, ids));
    }

    /** Dishes holding any of the ids, the most of them first, then newest; filtered by t, paged by index. */
    private Object matchingPosts(Call c) {
        List<Integer> ids = c.ids("ids");
        int type = c.num("t", 0);
        Map<Data.Dish, Integer> hits = new HashMap<>();
        for (Data.Dish d : DishApi.newestFirst(c.data.dishes)) {
            int n = 0;
            for (int id : ids) if (d.ingredients.contains(id)) n++;
            if (n > 0 && DishApi.shown(d, type)) hits.put(d, n);
        }
        List<Data.Dish> rows = new ArrayList<>(hits.keySet());
        rows.sort(Comparator.comparing((Data.Dish d) -> -hits.get(d)).thenComparing(d -> -d.time));
        return DishApi.byIndex(c, rows, d -> DishApi.dish(c, d), DishApi.PAGE);
    }

    /** How many of the dishes use each ingredient, leaving out the skipped ids. */
    private static Map<Integer, Integer> uses(List<Data.Dish> dishes, List<Integer> skip) {
        Map<Integer, Integer> n = new HashMap<>();
        for (Data.Dish d : dishes) {
            for (int id : d.ingredients) if (!skip.contains(id)) n.merge(id, 1, Integer::sum);
        }
        return n;
    }

    /** The top ingredients by count; ties go to the one more dishes use overall, then by name. */
    private static List<Object> rank(Call c, Map<Integer, Integer> counts) {
        Map<Integer, Integer> all = uses(c.data.dishes, new ArrayList<>());
        List<Data.Ingredient> rows = new ArrayList<>();
        for (Integer id : counts.keySet()) {
            Data.Ingredient i = c.data.ingredient(id);
            if (i != null) rows.add(i);
        }
        rows.sort(Comparator.comparing((Data.Ingredient i) -> -counts.get(i.id))
                .thenComparing(i -> -all.get(i.id)).thenComparing(i -> i.name));
        List<Object> out = new ArrayList<>();
        for (Data.Ingredient i : rows.subList(0, Math.min(TOP, rows.size()))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", i.id);
            m.put("name", i.name);
            m.put("icon", i.icon);
            m.put("count", counts.get(i.id));
            out.add(m);
        }
        return out;
    }
}
