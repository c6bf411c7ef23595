// Stand-in for React Native's ReactContext: the host (the app, or a test) hands it the current
// activity and the JavaScript side's event emitter. Only the members that this project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
    private final Activity currentActivity;
    private final Object jsModule;

    public ReactContext(Context base, Activity currentActivity, Object jsModule) {
        super(base);
        this.currentActivity = currentActivity;
        this.jsModule = jsModule;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(jsModule);
    }
}
