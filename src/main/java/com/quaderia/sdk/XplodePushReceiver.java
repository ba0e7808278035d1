/*
 * Forwards every incoming broadcast that carries extras to XplodePushService under a wake lock.
 */
package com.quaderia.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to XplodePushService. Has to be declared in the manifest.
 */
public class XplodePushReceiver extends WakefulBroadcastReceiver {

    private static final String LOG_TAG = "Xplode.Push";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Explicitly specify that XplodePushService will handle the intent.
        new StringBuilder().append("Received message: ").append(intent);
        // Broadcasts without extras end here, before any wake lock is taken.
        if (intent.getExtras() == null) {
            return;
        }

        ComponentName comp = new ComponentName(context.getPackageName(),
            XplodePushService.class.getName());

        // The lock taken by startWakefulService is released when XplodePushService calls
        // completeWakefulIntent at the end of its handling.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
