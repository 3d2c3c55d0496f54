/*
 * Stand-in for Firebase Analytics, which no registry here serves: it writes each event to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        for (String key : new TreeSet<>(params.keySet())) {
            event.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", event.toString());
    }
}
