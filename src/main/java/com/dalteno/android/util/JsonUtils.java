/*
 * Wraps Gson and org.json parsing so that a failure prints a stack trace and returns null instead
 * of throwing.
 */
package com.dalteno.android.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static <T> T json2Obj(String content, Type tp) {
        Gson gson = new Gson();
        T rt = null;
        try {
            rt = gson.fromJson(content, tp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rt;
    }

    public static String getErrorMessage(String jsonString, String key) {
        String errorMsg = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws when the key is absent, so that case also ends with null being
            // returned.
            errorMsg = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorMsg;
    }
}
