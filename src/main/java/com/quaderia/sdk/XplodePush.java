/*
 * Registers the device for GCM push. The public register call captures its arguments and hands the
 * work to TaskExecutor, where the task checks for Google Play Services and the required
 * permissions, resolves and saves the notification icon, obtains or reuses a GCM ID, and finally
 * enqueues a RegisterPushTask on the RequestQueue. All state lives in the SDK's shared preferences
 * under GCM.* keys, which XplodePushService later reads for the small icon. The string overload
 * resolves a drawable name to a resource ID and defers to the integer form.
 */
package com.quaderia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.quaderia.sdk.internal.events.GcmRegistrationListener;
import com.quaderia.sdk.internal.network.RequestQueue;
import com.quaderia.sdk.internal.network.tasks.RegisterPushTask;
import com.quaderia.sdk.internal.PreferencesProvider;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.utils.google.AdvertisingIdHelper;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.quaderia.sdk.internal.utils.SdkDataProvider;

import java.io.IOException;
import java.util.ArrayList;

/**
 * <p>
 * Provides means of registering devices for push notifications.
 * <p/>
 */
public class XplodePush {

    /**
     * Registers the device for push notifications with Google Cloud Messaging.
     * <p/>
     * The icon is the resource ID of the image that will show up in the notification area.
     * If 0 is provided, the application icon will be used.
     *
     * @param gcmProjectNumber The GCM registered project ID.
     * @param icon The resource id of the icon that will appear on push notification.
     */
    public static void register(final String gcmProjectNumber, int icon) {
        final SdkCore sdk = SdkCore.getInstance();
        final GcmRegistrationListener gcmListener = sdk.getGcmRegistrationListener();

        // Everything from here on runs inside the task, so problems are only logged and never
        // reach the caller.
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                String GCM_ID = null;
                final GcmRegistrationListener listener = gcmListener;
                final String projectID = gcmProjectNumber;
                int iconResId = icon;

                SdkCore sdk = SdkCore.getInstance();
                final Context context = sdk.getContext();

                // Return if Google Play Services is missing
                boolean GPlayServices = AdvertisingIdHelper.isPlayServicesAvailable(context);
                // Without Play Services no GCM ID can be obtained, so the task ends before
                // touching preferences.
                if (!GPlayServices) {
                    Log.e("Xplode.Push", "No Google Play Services present on device, push registration is not possible.");
                    return;
                }

                // Check if there are any permission issues
                Context checkCtx = context;
                ArrayList<String> issues = new ArrayList<String>();
                // The checks form an else-if chain, so at most one problem is logged: if both
                // RECEIVE and WAKE_LOCK are missing, only the RECEIVE message appears until that
                // permission is added.
                if (checkCtx.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE") != PackageManager.PERMISSION_GRANTED) {
                    issues.add("Missing com.google.android.c2dm.permission.RECEIVE permission, Xplode push WILL NOT FUNCTION!");
                } else if (checkCtx.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
                    issues.add("Missing android.permission.GET_ACCOUNTS permission, Xplode push WILL NOT FUNCTION!");
                } else if (checkCtx.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") != PackageManager.PERMISSION_GRANTED) {
                    issues.add("Missing android.permission.WAKE_LOCK permission, Xplode push WILL NOT FUNCTION!");
                }

                boolean canRegister = true;
                if (issues.size() > 0) {
                    Log.e("Xplode.Push", "========= XPLODE ERROR =========");
                    for (String issue : issues) {
                        Log.e("Xplode.Push", issue);
                    }
                    canRegister = false;
                }

                // There are no permission issues
                if (canRegister) {
                    SharedPreferences prefs = PreferencesProvider.getPreferences(context);

                    // Try to retrieve GCM ID from preferences
                    int appVersion = prefs.getInt("GCM.AppVersion", -1);
                    GCM_ID = prefs.getString("GCM.ID", null);
                    boolean registered = prefs.getBoolean("GCM.registered", false);

                    // Save notification icon
                    int previousIcon = prefs.getInt("GCM.icon", -1);
                    // The stored icon is compared with the raw requested ID, not a resolved one: a
                    // call with 0 stores the application icon's ID, and on the next call with 0
                    // the stored value differs from 0, so the icon is resolved and written again.
                    if (previousIcon != iconResId) {

                        if (iconResId == 0) {
                            // Fall back to use the application icon
                            iconResId = context.getApplicationInfo().icon;
                        }

                        // Check validity of icon
                        try {
                            Resources r = context.getResources();
                            // getDrawable serves only as a validity probe; an ID that does not
                            // resolve throws NotFoundException, and the application icon is stored
                            // instead.
                            Drawable iconDrawable = r.getDrawable(iconResId);
                        } catch (Resources.NotFoundException e) {
                            Log.e("Xplode.Push", "Notification icon passed in XplodePush.register() " +
                                    "is NOT a valid drawable, falling back to application icon!");
                            iconResId = context.getApplicationInfo().icon;
                        }

                        prefs.edit().putInt("GCM.icon", iconResId).commit();
                    }

                    // Don't get id from Google Play Services if we have it already
                    if (!(appVersion == SdkDataProvider.getInstance().buildNumber && GCM_ID != null)) {
                        // A saved ID is reused only when it is non-null and was obtained under the
                        // current build number; GCM.AppVersion defaults to -1, so a first run, or
                        // an update from build 12 to 13, always fetches a new ID.
                        try {
                            // Retrieve new GCM ID
                            GCM_ID = AdvertisingIdHelper.register(context, projectID);
                        } catch (IOException e) {
                            Log.e("Xplode.Push", "Failed to retrieve GCM ID for this device.", e);
                            // A failed fetch leaves preferences untouched and skips server
                            // registration.
                            return;
                        }

                        // Store it in preferences and reset registration status
                        registered = false;
                        // A new ID is saved with the current build number and with GCM.registered
                        // forced to false, so the server is told about it below.
                        prefs.edit()
                            .putString("GCM.ID", GCM_ID)
                            .putInt("GCM.AppVersion", SdkDataProvider.getInstance().buildNumber)
                            .putBoolean("GCM.registered", false).commit();

                        new StringBuilder()
                            .append("GCM ID [Version: ").append(SdkDataProvider.getInstance().buildNumber)
                            .append("]: ").append(GCM_ID);
                    }

                    // Register device if necessary
                    if (!registered) {
                        // This method only ever writes false to GCM.registered; the request is
                        // enqueued whenever the stored flag is not true.
                        RegisterPushTask registerTask = new RegisterPushTask(GCM_ID);
                        RequestQueue.getInstance().enqueue(registerTask);
                    }
                }
            }
        });
    }

    /**
     * Calls {@link #register(String, int)} with the drawable resource of the given name as
     * the push notification icon.
     */
    static void register(String gcmProjectNumber, String iconResourceName) {
        SdkCore sdk = SdkCore.getInstance();
        // getIdentifier returns 0 for a name with no matching drawable, which register treats like
        // an explicit 0 and replaces with the application icon.
        int iconResId = sdk.getContext().getResources().getIdentifier(
                iconResourceName, "drawable", sdk.getContext().getPackageName());
        register(gcmProjectNumber, iconResId);
    }
}
