// Stand-in for React Native's WritableMap: an object sent to JavaScript with an event.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);
}
