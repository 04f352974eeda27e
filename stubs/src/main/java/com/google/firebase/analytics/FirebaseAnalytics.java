// Stand-in for Firebase Analytics (not served here): only the members the app calls. Events go to the
// Android log instead of the analytics service; none go while analytics storage is denied.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);

    public void logEvent(String name, Bundle params) {
        if (consent.get(ConsentType.ANALYTICS_STORAGE) == ConsentStatus.DENIED) return;
        Log.i("Analytics", name + " " + params);
    }

    /** Sets the given consent types; the others keep their state. */
    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
        Log.i("Analytics", "consent " + consent);
    }
}
