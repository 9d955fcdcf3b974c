/*
 * Base for JSON-backed models, giving package-private readers that fall back to 0 or an empty
 * string when a key is missing or its value cannot be converted.
 */
package com.valretor.visi.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {

    int readInt(JSONObject jsonObject, String key){
        int val = 0;
        try {
            val = jsonObject.getInt(key);
        } catch (JSONException e) {
        }
        return val;
    }

    String readString(JSONObject jsonObject, String key){
        String val = "";
        try {
            val = jsonObject.getString(key);
        } catch (JSONException e) {
        }
        return val;
    }

}
