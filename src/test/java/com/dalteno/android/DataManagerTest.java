/*
 * Tests of the user's collection list on the object from DataManager.getInstance. Update and
 * remove match entries by id, and a dish counts as picked when its categoryId equals one of the
 * listed ids. Each test sets the list first, so neither depends on what the other left behind.
 */
package com.dalteno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalteno.android.data.Collection;
import com.dalteno.android.data.Dish;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DataManagerTest {
    /**
     * Builds a Collection with only an id and a name, which is all the id matching needs.
     */
    private static Collection collection(int id, String name) {
        Collection c = new Collection();
        c.setId(id);
        c.setName(name);
        return c;
    }

    @Test
    public void myCollectionsAreUpdatedAndRemovedById() {
        DataManager dm = DataManager.getInstance();
        // Arrays.asList gives a fixed-size list, so it is copied into a growable ArrayList.
        dm.setMyCollections(new ArrayList<>(Arrays.asList(collection(1, "a"), collection(2, "b"))));

        dm.updateMyCollections(collection(2, "renamed"));
        // Id 3 is not in the list: the size stays 2, so unknown ids are not appended.
        dm.updateMyCollections(collection(3, "unknown"));
        assertEquals(2, dm.getMyCollections().size());
        assertEquals("renamed", dm.getMyCollections().get(1).getName());

        // The name is null, so this removal can only be matching by id.
        dm.removeMyCollections(collection(1, null));
        assertEquals(1, dm.getMyCollections().size());
        assertEquals(2, dm.getMyCollections().get(0).getId());
    }

    @Test
    public void aDishIsPickedWhenItsCategoryIsOneOfMyCollections() {
        DataManager dm = DataManager.getInstance();
        dm.setMyCollections(new ArrayList<>(Arrays.asList(collection(5, "a"))));
        Gson gson = new Gson();
        // Gson fills only id and categoryId; category 5 matches the listed collection and category
        // 6 does not.
        assertTrue(dm.isDishPicked(gson.fromJson("{\"id\":\"d1\",\"categoryId\":5}", Dish.class)));
        assertFalse(dm.isDishPicked(gson.fromJson("{\"id\":\"d2\",\"categoryId\":6}", Dish.class)));
    }
}
