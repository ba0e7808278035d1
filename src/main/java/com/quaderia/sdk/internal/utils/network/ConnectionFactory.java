/*
 * Opens URL connections through one shared instance from getDefault. openConnection lets
 * URL.openConnection choose the connection type, then swaps in the pinned socket factory only when
 * the result is HTTPS; plain HTTP connections come back untouched. Nothing is connected here, so
 * callers still set up and connect the connection themselves.
 */
package com.quaderia.sdk.internal.utils.network;

import com.quaderia.sdk.internal.utils.PinnedSslSocketFactoryProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the SDK's HTTP connections. HTTPS connections use the pinned socket factory from
 * PinnedSslSocketFactoryProvider; when that factory could not be built they keep the platform's
 * default one.
 */
public class ConnectionFactory {

	private static final ConnectionFactory DEFAULT = new ConnectionFactory();

	public static ConnectionFactory getDefault() {
		return DEFAULT;
	}

	public HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		if (connection instanceof HttpsURLConnection) {
			SSLSocketFactory socketFactory = PinnedSslSocketFactoryProvider.getSocketFactory();
			// A null factory leaves the connection's existing socket factory in place instead of
			// failing the open.
			if (socketFactory != null) {
				((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
			}
		}

		return connection;
	}
}
