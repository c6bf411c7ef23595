// Stand-in for React Native's WritableNativeMap: holds an event's keys and prints them as JSON.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class WritableNativeMap extends ReadableNativeMap implements WritableMap {
    public WritableNativeMap() {
        super(new JSONObject());
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        try {
            // A null value is stored as JSONObject.NULL, so the key stays and prints as null, as a
            // null put keeps its key in React Native; a plain JSON put of null would drop the key.
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
