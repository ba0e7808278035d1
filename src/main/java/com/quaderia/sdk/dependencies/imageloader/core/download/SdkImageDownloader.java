/*
 * Changes how Universal Image Loader opens HTTP connections for network images: they go through
 * ConnectionFactory, and the loader's own timeouts are kept.
 */
package com.quaderia.sdk.dependencies.imageloader.core.download;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.quaderia.sdk.internal.utils.network.ConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's image downloader: network images are fetched over connections opened by the SDK's
 * {@link ConnectionFactory}, so they get the same connection setup as the SDK's own requests.
 */
public class SdkImageDownloader extends BaseImageDownloader {

    public SdkImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        // Characters outside ALLOWED_URI_CHARS are percent-encoded, so URLs with spaces or
        // non-ASCII characters still parse into a URL.
        String encodedUrl = Uri.encode(url, ALLOWED_URI_CHARS);
        HttpURLConnection connection = ConnectionFactory.getDefault().openConnection(new URL(encodedUrl));
        // The timeouts held by the base downloader are applied here because this override opens
        // the connection in place of the base class.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }
}
