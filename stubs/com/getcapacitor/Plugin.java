// Stand-in for Capacitor's Android runtime (no registry serves one that runs here): the base of a native plugin.
package com.getcapacitor;

import android.app.Activity;

public class Plugin {
    Activity activity;

    public Activity getActivity() {
        return activity;
    }
}
