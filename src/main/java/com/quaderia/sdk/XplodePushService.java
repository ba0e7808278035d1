/*
 * Handles two kinds of intents on an IntentService worker thread: GCM receive intents, from which
 * it builds and posts a notification, and its own Xplode.Open intents, sent when that notification
 * is clicked. A push is shown only when its GCM message type is gcm, its type extra is quaderia,
 * and it carries both title and tickerTitle. Optional extras add a big picture or big text, a
 * count, and a large icon loaded through the image loader. The click intent carries the
 * customScheme and tracking extras back here, where the URI or the app's launch activity is opened
 * and a push click event is recorded. The wake lock taken by XplodePushReceiver is released in a
 * finally block on every path.
 */
package com.quaderia.sdk;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.util.Log;

import com.quaderia.sdk.dependencies.imageloader.core.request.ImageDisplayRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageScaleType;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;
import android.support.v4.app.NotificationCompat;
import com.quaderia.sdk.internal.PreferencesProvider;
import com.quaderia.sdk.internal.analytics.AnalyticsEvents;
import com.quaderia.sdk.internal.analytics.AnalyticsAgent;
import com.quaderia.sdk.internal.utils.google.AdvertisingIdHelper;
import com.quaderia.sdk.internal.utils.ImageLoaderHolder;

import java.util.HashMap;

/**
 * Builds the visible push notification and handles clicks on it by opening the given URI or
 * the application.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class XplodePushService extends IntentService {

    /**
     * IntentService uses this name for its worker thread, on which intents are handled one at a
     * time.
     */
    public XplodePushService() {
        super("X");
    }

    @Override
    protected void onHandleIntent(Intent inputIntent) {
        Intent intent = inputIntent;
        Context context = this;
        try {
            if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                Intent pushIntent = intent;
                Context pushContext = context;
                Bundle extras = pushIntent.getExtras();

                // An empty bundle ends handling early; the finally block still releases the wake
                // lock.
                if (extras.isEmpty()) {
                    return; // Nothing to show for an empty message
                }

                String messageType = AdvertisingIdHelper.getMessageType(context, pushIntent);
                // Other message types, and pushes without the quaderia type, are ignored without
                // logging.
                if (("gcm".equals(messageType)) && ("quaderia".equals(extras.getString("type")))) {

                    String title = extras.getString("title");
                    String tickerTitle = extras.getString("tickerTitle");
                    String description = extras.getString("description");
                    String bigDescription = extras.getString("bigDescription");
                    String bigImageUrl = extras.getString("bigImageUrl");
                    String imageUrl = extras.getString("imageUrl");
                    int count = -1;

                    // count stays -1 when the extra is absent or not an integer, such as abc or
                    // 3.5, and only values above 0 reach setNumber below.
                    if (extras.containsKey("count")) {
                        try {
                            count = Integer.parseInt(extras.getString("count"));
                        } catch (NumberFormatException e) {
                            count = -1;
                        }
                    }

                    // Both fields are required; description may be null and is passed through as
                    // the content text.
                    if ((title != null) && (tickerTitle != null)) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(pushContext);

                        NotificationCompat.Builder notificationBuilder = builder;
                        NotificationCompat.Builder presetBuilder = builder;

                        // Presets
                        // DEFAULT_ALL includes DEFAULT_LIGHTS, so this also sets FLAG_SHOW_LIGHTS
                        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

                        notificationBuilder.setContentTitle(title);
                        notificationBuilder.setTicker(tickerTitle);
                        notificationBuilder.setContentText(description);

                        // Auto-cancel removes the notification from the shade once the user taps
                        // it.
                        notificationBuilder.setAutoCancel(true);

                        // The image loader is started only when some image URL is present, before
                        // either bitmap is requested below.
                        if ((bigImageUrl != null) || (imageUrl != null)) {
                            Context initContext = getApplicationContext();
                            ImageLoaderHolder.initImageLoaderAsync(initContext);
                        }

                        // Set big image or description if available
                        if (bigImageUrl != null) {

                            ImageRequest imageRequest = new ImageRequest.Builder(bigImageUrl).build();

                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

                            if (bigDescription != null) {
                                bigPictureStyle.setSummaryText(bigDescription);
                            } else {
                                bigPictureStyle.setSummaryText(description);
                            }
                            ImageDisplayRequest displayRequest = new ImageDisplayRequest(
                                imageRequest, ImageScaleType.FIT);

                            Bitmap bigImageBmp;
                            // If the big image cannot be loaded, no style is set and the
                            // notification keeps its plain layout; the summary text falls back to
                            // description when bigDescription is absent.
                            if ((bigImageBmp = ImageLoaderHolder.getImageLoader().loadBitmap(displayRequest)) != null) {
                                bigPictureStyle.bigPicture(bigImageBmp);
                                notificationBuilder.setStyle(bigPictureStyle);
                            }
                        } else if (bigDescription != null) {
                            // The BigTextStyle constructor that takes a builder attaches the style
                            // to that builder, so no separate setStyle call is needed here.
                            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                            bigStyle.bigText(bigDescription);
                            bigStyle.setBigContentTitle(title);
                        }

                        // Set the count of notifications
                        if (count > 0) {
                            notificationBuilder.setNumber(count);
                        }

                        // Small app icon stored at registration
                        SharedPreferences prefs = PreferencesProvider.getPreferences(context);
                        // The icon ID was resolved and saved by XplodePush.register; the default 0
                        // applies only if that has never run.
                        int iconId = prefs.getInt("GCM.icon", 0);
                        notificationBuilder.setSmallIcon(iconId);

                        if (imageUrl != null) {
                            ImageRequest imageRequest = new ImageRequest.Builder(imageUrl).build();
                            // The large icon is 64dp converted to pixels: at density 2.0 this
                            // gives 128, and at 1.5 it gives 96.
                            int largeIconSize = (int) (64.0f * pushContext.getResources()
                                .getDisplayMetrics().density);

                            ImageDisplayRequest displayRequest = new ImageDisplayRequest(
                                imageRequest, largeIconSize, largeIconSize, ImageScaleType.FIT);

                            Bitmap largeIconBmp;
                            if ((largeIconBmp = ImageLoaderHolder.getImageLoader().loadBitmap(displayRequest)) != null) {

                                notificationBuilder.setLargeIcon(largeIconBmp);
                            }
                        }

                        // Create an intent to deliver when the notification is clicked
                        Intent notificationIntent = new Intent(pushContext,
                            com.quaderia.sdk.XplodePushService.class);
                        // The click intent targets this same service, so the Xplode.Open branch
                        // below runs when the user taps the notification.
                        notificationIntent.setAction("Xplode.Open");
                        notificationIntent.putExtra("Xplode.Open.Uri",
                            extras.getString("customScheme"));
                        notificationIntent.putExtra("Xplode.Open.T", extras.getString("tracking"));

                        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares
                        // one PendingIntent whose extras are replaced by the latest push; together
                        // with the fixed notification ID 0, each new push replaces the previous
                        // notification.
                        PendingIntent contentIntent = PendingIntent.getService(pushContext, 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.setContentIntent(contentIntent);

                        // Notify
                        ((NotificationManager) pushContext
                            .getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(0, notificationBuilder.build());
                    } else {
                        Log.e("Xplode.Push", "Malformed push message, missing title and/or ticker title!");
                    }
                }
            } else if ("Xplode.Open".equals(intent.getAction())) {
                /*
                 * Runs when the push notification is clicked
                 */
                Intent pushIntent = intent;
                Context pushContext = context;

                // A customScheme URI takes precedence; without one, or with no extras at all, the
                // app's launch activity is opened.
                Bundle extras = pushIntent.getExtras();

                // Open a custom url if present
                if ((extras != null) && (extras.getString("Xplode.Open.Uri") != null)) {
                    Uri uri = Uri.parse(extras.getString("Xplode.Open.Uri"));

                    Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(uri);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // A missing handler for the URI is logged and skipped; the click is still
                        // tracked below.
                        pushContext.startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("Xplode.Push", "User does not have selected activity " +
                                "installed, skipping....");
                    }
                } else {
                    // Open the application
                    PackageManager pm = pushContext.getPackageManager();
                    Intent launchIntent = pm.getLaunchIntentForPackage(pushContext
                        .getPackageName());

                    try {
                        if (launchIntent == null) {
                            // A null launch intent is turned into ActivityNotFoundException so
                            // that both missing-activity cases share one log path.
                            throw new ActivityNotFoundException();
                        }
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        pushContext.startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("Xplode.Push", "Cannot open activity from push, " +
                                "missing MAIN Activity!");
                    }
                }

                // Track click
                if (!AnalyticsAgent.isInitialized()) {
                    // AnalyticsAgent is initialized on demand so the click can be tracked even
                    // when nothing else in this process has initialized it.
                    AnalyticsAgent.initialize(pushContext.getApplicationContext());
                }

                String trackingId = null;
                if (extras != null) {
                    trackingId = extras.getString("Xplode.Open.T");
                }

                // The tracking value from the push is passed under the key tracking; without it,
                // the event is sent with no options.
                if (trackingId != null) {
                    HashMap<String, Object> options = new HashMap<String, Object>();
                    options.put("tracking", trackingId);

                    // Track with options
                    AnalyticsEvents.trackEvent("__/push/click", options);
                } else {
                    AnalyticsEvents.trackEvent("__/push/click", null);
                }
            }
        } finally {
            // Runs for every intent, including early returns and exceptions; for the Xplode.Open
            // intent, which did not come through startWakefulService, it finds no wake lock to
            // release and does nothing.
            XplodePushReceiver.completeWakefulIntent(inputIntent);
        }
    }
}
