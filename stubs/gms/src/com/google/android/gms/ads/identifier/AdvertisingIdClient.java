/*
 * Stand-in for Google Play services' AdvertisingIdClient, on the test and example class path only
 * (Play services are not served). Gives each install one random advertising id, kept in a
 * SharedPreferences file; ad tracking is never limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFERENCES = "gms_stub_advertising_id";
    private static final String KEY_ID = "id";

    /** Reads (or on first use makes and stores) this install's advertising id. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Unlike Play services, which throws IllegalStateException when called on the main thread,
        // this stub does no thread check and runs on any thread.
        SharedPreferences preferences =
                context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = preferences.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id, false);
        }
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
