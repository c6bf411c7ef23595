// Stand-in for React Native's ReadableNativeMap, backed by a JSON object instead of the bridge's
// native memory. Reading a missing key fails, as in React Native.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadableNativeMap implements ReadableMap {
    protected final JSONObject json;

    public ReadableNativeMap(JSONObject json) {
        this.json = json;
    }

    @Override
    public boolean hasKey(String name) {
        return json.has(name);
    }

    @Override
    public String getString(String name) {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            // Throws IllegalArgumentException here; React Native throws NoSuchKeyException.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean getBoolean(String name) {
        try {
            return json.getBoolean(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public ReadableArray getArray(String name) {
        try {
            return new ReadableNativeArray(json.getJSONArray(name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
