package net.garnetix.http.json;

import com.google.gson.JsonIOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin wrapper over org.json's JSONObject whose getters answer null or 0 for absent keys.
 */
public class JSON {

    private final JSONObject object;

    public JSON(JSONObject object) {
        this.object = object;
    }

    /**
     * An empty string gives an empty object. Malformed text throws JsonIOException.
     */
    public JSON(String text) {
        try {
            object = new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            throw new JsonIOException(e);
        }
    }

    public String getString(String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    public int getInt(String key) {
        return object.optInt(key);
    }

    public JSONArray getArray(String key) throws JSONException {
        return new JSONArray(object.getJSONArray(key));
    }

    /**
     * The returned JSON shares the nested object, so changes to it show in this one.
     */
    public JSON getJSONObject(String key) {
        JSONObject child = object.optJSONObject(key);
        return child == null ? null : new JSON(child);
    }

    public void setString(String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new JsonIOException(e);
        }
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
