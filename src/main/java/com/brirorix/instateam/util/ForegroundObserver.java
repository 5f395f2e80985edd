/*
 * Counts the started activities of the whole app in one shared instance: each start adds one and
 * each stop takes one away. Listeners hear of the foreground when the count goes from zero to one,
 * and of the background when it drops back to zero. A stop caused by a configuration change sets a
 * flag that the next start consumes, so a rotation raises neither event.
 */
package com.brirorix.instateam.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the app comes to the foreground (its first activity starts) and goes to
 * the background (its last activity stops, not counting a configuration change). It watches the
 * activities through the application's lifecycle callbacks, registered with the first listener.
 */
public class ForegroundObserver implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * One per process, built from the application context, so it keeps the Application rather than
     * the activity that asked for it.
     */
    private static ForegroundObserver instance;

    private final Application application;
    private final List<ForegroundListener> listeners = new ArrayList<>();
    /**
     * Keeps the callbacks from being registered twice; it stays true after the last listener is
     * removed.
     */
    private boolean registered;
    /**
     * Activities that started before the first addListener were never counted; the guard in
     * onActivityStopped keeps their stops from pushing this below zero.
     */
    private int startedCount;
    private boolean changingConfigurations;

    private ForegroundObserver(Application application) {
        this.application = application;
    }

    public static synchronized ForegroundObserver getInstance(Context context) {
        if (instance == null) {
            instance = new ForegroundObserver((Application) context.getApplicationContext());
        }
        return instance;
    }

    /** True once a listener was added and the observer watches the activities. */
    public boolean isRegistered() {
        return registered;
    }

    public void addListener(ForegroundListener listener) {
        if (!registered) {
            application.registerActivityLifecycleCallbacks(this);
            registered = true;
        }
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // The flag is read and cleared on every start, so it only affects the start right after
        // the stop that set it. For example, rotating the only activity gives a stop (count 0,
        // flag true, no background event) and then a start (count 1, flag consumed, no foreground
        // event).
        boolean restartedForConfiguration = changingConfigurations;
        changingConfigurations = false;
        if (startedCount == 1 && !restartedForConfiguration) {
            // Iterates over a copy, so a listener may add or remove listeners from inside its
            // callback.
            for (ForegroundListener listener : new ArrayList<>(listeners)) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
        changingConfigurations = activity.isChangingConfigurations();
        if (startedCount == 0 && !changingConfigurations) {
            for (ForegroundListener listener : new ArrayList<>(listeners)) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
