/*
 * Supplies ingredient data to listeners. getIngredientList works locally: on a background task it
 * returns the cached IngredientRsp from PrefUtils when that is reported unchanged, and otherwise
 * reads the bundled Ingredients.txt asset, parses it, sorts the ingredients by name, saves the
 * result and updates the stored version. The other two methods ask the server for JSON arrays
 * through sendJsonArrayRequest, using a TypeToken so the reply is parsed into an
 * ArrayList<Ingredient>.
 */
package com.dalteno.android.net;

import android.content.res.AssetManager;

import com.google.gson.reflect.TypeToken;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.data.Ingredient;
import com.dalteno.android.data.IngredientRsp;
import com.dalteno.android.util.AsyncTask;
import com.dalteno.android.util.JsonUtils;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.ApiUtils;
import com.android.volley.Request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngredientDataGetter extends RequestSender {
    private static boolean DEBUG = true;

    /**
     * The result comes only from getIngredient; the listener gets it in onPostExecute, and onError
     * is never called, so a failed asset read arrives as a null response.
     */
    public static void getIngredientList(int type, int timestamp,
                                         final ResponseListener<IngredientRsp> listener) {
        new AsyncTask<Void, Void, IngredientRsp>() {
            @Override
            protected IngredientRsp doInBackground(Void... params) {
                return getIngredient();
            }

            @Override
            protected void onPostExecute(IngredientRsp result) {
                listener.onResponse(result);
            }
        }.execute();
    }

    public static void getTopMatchIngredients(ArrayList<Integer> id, final ResponseListener<ArrayList<Ingredient>> listener) {
        // build request parameters
        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray(id);
        try {
            params.put("ids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Ingredient> at run
        // time so json2Obj can build a typed list.
        sendJsonArrayRequest(ApiUtils.API_GET_TOP_MATCH_INGREDIENTS,
                Request.Method.POST, params, listener, new TypeToken<ArrayList<Ingredient>>(){}.getType());
    }

    public static void getTrendingIngredients(final ResponseListener<ArrayList<Ingredient>> listener) {
        // A GET with an empty JSONObject as body; no parameters are sent.
        sendJsonArrayRequest(ApiUtils.API_GET_TRENDING_INGREDIENTS, Request.Method.GET, new JSONObject(), listener,
                new TypeToken<ArrayList<Ingredient>>(){}.getType());
    }

    private static IngredientRsp getIngredient() {
        IngredientRsp ingredientRsp = null;

        // Fast path: when the stored data is not marked as changed, the asset is not read at all.
        if (!PrefUtils.isIngredientRspChanged()) {
            return PrefUtils.getIngredientRsp();
        }

        // load the bundled ingredient list from assets, sort it by name and cache it
        AssetManager asm = DaltenoApp.getInstance().getAssets();
        InputStream is = null;
        try {
            is = asm.open("Ingredients.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String value;
            StringBuilder builder = new StringBuilder();
            // readLine drops line breaks, so the lines are joined with nothing between them before
            // parsing.
            while ((value = reader.readLine()) != null) {
                builder.append(value);
            }
            reader.close();
            ingredientRsp = JsonUtils.json2Obj(builder.toString(), IngredientRsp.class);
            ArrayList<Ingredient> ingList = ingredientRsp.getUpdateIngredients();
            // The list returned by getUpdateIngredients is sorted in place, so the object saved
            // below holds the sorted order.
            Collections.sort(ingList, new Comparator<Ingredient>() {
                @Override
                public int compare(Ingredient lhs, Ingredient rhs) {
                    // String.compareTo is case-sensitive, so a name starting with an uppercase
                    // letter sorts before one starting with a lowercase letter.
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            // The sorted result is saved before the version is updated.
            PrefUtils.saveIngredientRsp(ingredientRsp);
            PrefUtils.updateIngredientRspVersion();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the raw stream in every case; on success the reader has already closed it
            // once.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return ingredientRsp;
    }

}
