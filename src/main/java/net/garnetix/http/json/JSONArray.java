package net.garnetix.http.json;

import com.google.gson.JsonIOException;

import org.json.JSONException;

/**
 * Thin wrapper over org.json's JSONArray.
 */
public class JSONArray {

    private final org.json.JSONArray array;

    public JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    /**
     * Malformed text throws JsonIOException.
     */
    public JSONArray(String text) {
        try {
            array = new org.json.JSONArray(text);
        } catch (JSONException e) {
            throw new JsonIOException(e);
        }
    }

    public int size() {
        return array.length();
    }

    /**
     * Returns null when the entry is not an object.
     */
    public JSON getJSONObject(int index) {
        org.json.JSONObject object = array.optJSONObject(index);
        return object == null ? null : new JSON(object);
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
