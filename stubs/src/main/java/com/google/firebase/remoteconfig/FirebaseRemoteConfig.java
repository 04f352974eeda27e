// Stand-in for Firebase Remote Config (not served here): only the members the app calls. The values
// come from the file remote_config.properties that ships with the stubs, in place of the service.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Properties active = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Reads the values and makes them active; the task's result tells whether any were read. */
    public Task<Boolean> fetchAndActivate() {
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote_config.properties")) {
            if (in == null) return Tasks.forException(new IOException("remote_config.properties missing"));
            Properties fetched = new Properties();
            fetched.load(in);
            synchronized (active) {
                active.clear();
                active.putAll(fetched);
            }
            return Tasks.forResult(!fetched.isEmpty());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** The active value, or "" when the key has none (as the service answers). */
    public String getString(String key) {
        synchronized (active) {
            return active.getProperty(key, "");
        }
    }
}
