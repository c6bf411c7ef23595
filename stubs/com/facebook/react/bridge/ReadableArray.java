// Stand-in for React Native's ReadableArray: a JavaScript array handed to a native method.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    ReadableMap getMap(int index);
}
