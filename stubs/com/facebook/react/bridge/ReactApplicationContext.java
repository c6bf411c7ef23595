// Stand-in for React Native's ReactApplicationContext (see ReactContext).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context base, Activity currentActivity, Object jsModule) {
        super(base, currentActivity, jsModule);
    }
}
