package com.quaderia.sdk.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaderia.sdk.internal.PreferencesProvider;

/**
 * Single point of access to all the data that can be needed during SDK
 * lifecycle.
 *
 * Keeps track of the values from configuration, and existing session, and
 * other data that is partially available during process lifecycle.
 *
 */
final public class SdkDataProvider {

    /* Singleton */

    static SdkDataProvider instance = null;
    /**
     * Guards both creation and lookup of instance.
     */
    static final Object lock = new Object();

    /**
     * Initialize the singleton instance. Required with parameters before usage
     * and only once.
     *
     * @param framework an identifier of the framework the SDK runs in.
     */
    public static void initialize(Context context,
                                  String appKey,
                                  String appSecret,
                                  int buildVersion,
                                  String framework) {
        synchronized (lock) {
            // Later calls are ignored, so the values from the first initialize call are kept for
            // the whole process.
            if (instance != null) {
                return;
            }

            instance = new SdkDataProvider(context,
                                           appKey,
                                           appSecret,
                                           buildVersion,
                                           framework);
        }
    }

    /**
     * Retrieve the singleton instance previously initialized by 'initialize()'
     */
    public static SdkDataProvider getInstance() {
        // Throws IllegalStateException until initialize has run at least once.
        synchronized (lock) {
            if (instance == null) {
                throw new IllegalStateException("SDKDataProvider has not been" +
                        " initialized! Call initialize() before use." );
            }
        } // synchronized
        return instance;
    }

    /* From the parameters used at initialization */

    public String appKey;
    String appSecret;
    public int buildNumber;
    Context context;
    String framework;

    /* From the session data */

    public String idid;

    /**
     * Loaded lazily from the preferences.
     */
    public synchronized String getIdid() {
        // If no "idid" is stored, the value stays null and the preferences are read again on the
        // next call.
        if (idid == null) {
            SharedPreferences preferences =
                    PreferencesProvider.getPreferences(this.context);
            idid = preferences.getString("idid", null);
        }

        return idid;
    }
    /**
     * Don't instantiate directly! Singleton!
     */
    private SdkDataProvider(Context context,
                            String appKey,
                            String appSecret,
                            int buildNumber,
                            String framework) {
        // The context is kept for later preference reads and device description building.
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.buildNumber = buildNumber;
        this.context = context;
        this.framework = framework;
    }

}
