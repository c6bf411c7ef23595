// Stand-in for React Native's ReadableNativeArray, backed by a JSON array.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadableNativeArray implements ReadableArray {
    private final JSONArray json;

    public ReadableNativeArray(JSONArray json) {
        this.json = json;
    }

    @Override
    public int size() {
        return json.length();
    }

    @Override
    public ReadableType getType(int index) {
        // An index past the end gives Null here, because opt returns null for it, whereas React
        // Native's own array throws for such an index.
        Object value = json.opt(index);
        if (value instanceof JSONObject) return ReadableType.Map;
        if (value instanceof JSONArray) return ReadableType.Array;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        return ReadableType.Null;
    }

    @Override
    public ReadableMap getMap(int index) {
        try {
            return new ReadableNativeMap(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
