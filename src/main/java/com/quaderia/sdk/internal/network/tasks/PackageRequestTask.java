/*
 * Runs one BatchPayload upload as a queued network task. Construction captures the payload and
 * resolves the endpoint once. performRequest does the POST, reports the result through the bus and
 * returns null.
 */
package com.quaderia.sdk.internal.network.tasks;

import com.squareup.otto.Bus;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.analytics.batch.BatchPayload;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.requests.RequestEvents;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.UrlProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

/**
 * Sends a BatchPayload as JSON to analyticsUrl + "/package". performRequest never throws for
 * network failures; the only outcome is what is passed to bus.post: BatchUploadedEvent on 204,
 * BatchUploadFailedEvent otherwise.
 */
public final class PackageRequestTask extends NetworkRequest {
    /**
     * The success event carries this same payload instance back to listeners.
     */
    private BatchPayload request;
    private String url;

    private static final HashSet APP_START_DEPENDENCY = new HashSet();
    static {
        APP_START_DEPENDENCY.add(-1L);
    }

    public PackageRequestTask(BatchPayload request) {
        super(-2L, APP_START_DEPENDENCY);
        this.request = request;
        // Resolved at construction, so a later change to UrlProvider does not affect an already
        // queued task.
        this.url = UrlProvider.getInstance().analyticsUrl + "/package";
    }

    @Override
    public int getPriority() {
        // 1500, against 500 in the promotion tasks.
        return 1500;
    }

    @Override
    public Object performRequest() {
        HttpURLConnection connection = null;
        BufferedOutputStream connectionOutputStream = null;
        Bus bus = BusHolder.getBus();
        try {
            connection = HttpHelper.openConnection(new URL(url), this.createdAt);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", "application/json");
            // Uses sign() rather than signWithPayload, so the body is not passed to the signing
            // helper.
            HttpHelper.sign(connection);
            connection.connect();

            connectionOutputStream = new BufferedOutputStream(connection.getOutputStream());
            // Serialized at send time, not at construction, so changes made to the payload before
            // the task runs are included.
            connectionOutputStream.write(request.toJson().toString().getBytes("UTF-8"));
            connectionOutputStream.close();

            // Any other code, including other 2xx codes, leads to BatchUploadFailedEvent.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                bus.post(new RequestEvents.BatchUploadedEvent(request));
            } else {
                bus.post(new RequestEvents.BatchUploadFailedEvent());
            }
        } catch (MalformedURLException e) {
            bus.post(new RequestEvents.BatchUploadFailedEvent());
        } catch (IOException e) {
            bus.post(new RequestEvents.BatchUploadFailedEvent());
        } finally {
            // Cleanup runs on every path, and an IOException from close is swallowed so it cannot
            // replace the event already posted.
            try {
                if (connectionOutputStream != null) {
                    connectionOutputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Do not report this.
            }
        }

        return null;
    }
}
