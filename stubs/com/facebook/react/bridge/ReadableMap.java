// Stand-in for React Native's ReadableMap: a JavaScript object handed to a native method.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    boolean getBoolean(String name);

    ReadableArray getArray(String name);
}
