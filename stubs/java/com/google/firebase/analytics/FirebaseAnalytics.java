// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), an outside analytics
// service that the registry here does not serve. It has only what the app's Firebase logger calls:
// with no service behind it, each logged event is written to the log and dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        Log.debug("Firebase Analytics stand-in: " + name + " " + params);
    }
}
