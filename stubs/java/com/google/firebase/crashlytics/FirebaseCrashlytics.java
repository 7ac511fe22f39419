package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics: log messages and recorded exceptions
 * go to android.util.Log; recorded exceptions are also kept in RECORDED, which tests read.
 */
public class FirebaseCrashlytics {
    public static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    public static final List<Throwable> RECORDED = new CopyOnWriteArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "recordException", throwable);
        RECORDED.add(throwable);
    }
}
