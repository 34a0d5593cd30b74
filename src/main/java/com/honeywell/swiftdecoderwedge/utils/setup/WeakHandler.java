package com.honeywell.swiftdecoderwedge.utils.setup;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its activity weakly, so a pending message does not keep a finished activity
 * alive. Subclasses read the activity through activityRef and must expect null.
 */
public class WeakHandler<T> extends Handler {

    protected final WeakReference<T> activityRef;

    public WeakHandler(final T ref) {
        activityRef = new WeakReference<>(ref);
    }
}
