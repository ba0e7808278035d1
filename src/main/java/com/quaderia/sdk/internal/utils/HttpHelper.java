package com.quaderia.sdk.internal.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.internal.Session;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.utils.network.ConnectionFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * A helper class to create {@link HttpURLConnection} objects that have been pre-configured
 * to your needs.
 *
 */
final public class HttpHelper {
    private static ConnectionFactory connectionFactory;
    private static TimeZone timeZone;
    private static Locale locale;
    /**
     * English symbols keep the decimal separator a dot on every device locale.
     */
    private static DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
    /**
     * One decimal and an explicit sign, for example 5.5 gives "+5.5" and -3 gives "-3.0".
     */
    private static DecimalFormat offsetFormat = new DecimalFormat("+#0.0;-#0.0", decimalSymbols);

    static {
        // Time zone and locale are captured once at class load. Later changes to the device
        // defaults are not seen.
        timeZone = TimeZone.getDefault();
        locale = Locale.getDefault();
        connectionFactory = ConnectionFactory.getDefault();
    }


    public static HttpURLConnection openConnection(URL url, Long nonce) throws IOException {
        // Uses the pending store's current session. Without one, the call fails with IOException
        // before any connection is opened.
        Session session = SdkCore.getInstance().getSessionManager().getCurrentSession();
        if (session == null) {
            throw new IOException("Server did not respond to start request.");
        }
        return openSessionConnection(url, nonce, session);
    }

    public static HttpURLConnection openSessionConnection(URL url,
                                                          Long nonce,
                                                          Session session) throws IOException {
        if (session == null) {
            throw new IOException("Missing current session.");
        }

        // Session headers are added on top of the base headers so that signing can read all of
        // them back.
        HttpURLConnection connection = createConnection(url, nonce);
        connection.addRequestProperty("X-Quaderia-Idid",
                SdkDataProvider.getInstance().getIdid());
        connection.addRequestProperty("X-Quaderia-Session",
                session.sessionId);

        return connection;
    }

    /**
     * Configure an {@link HttpURLConnection} to be ready for use with the API.
     * This method will obtain a new connection from the connection factory,
     * and add the required request headers for the API.
     * <p/>
     * This method needs access to an instance of {@link SdkDataProvider} and {@link DeviceInfo},
     * so make sure they have been properly configured before calling this.
     *
     * @param url the URL to open a connection to
     * @param nonceDate if this is not null, it is used as the nonce and sent as the request time
     * @return a fresh connection that only requires a request method and a payload source before it's ready
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    public static HttpURLConnection createConnection(URL url, Long nonceDate) {
        try {
            HttpURLConnection connection = HttpHelper.connectionFactory.openConnection(url);
            SdkDataProvider dataProvider = SdkDataProvider.getInstance();

            // Encoded only for the User-Agent. X-Quaderia-App below carries the raw key.
            String encodedAppKey = URLEncoder.encode(dataProvider.appKey, "UTF-8");
            Object[] userAgentArgs = {
                    encodedAppKey,
                    dataProvider.buildNumber,
                    Xplode.SDK_VERSION,
                    Build.VERSION.SDK_INT
            };
            // For example, key "abc" with build 12 on API 28 gives "abc/12 PromoSDK/30 Android/28
            // (gzip)".
            connection.addRequestProperty("User-Agent", String.format(Locale.US, "%s/%d PromoSDK/%d Android/%d (gzip)", userAgentArgs));
            connection.addRequestProperty("Accept-Encoding", "gzip");
            connection.addRequestProperty("Accept", "application/json;version=3");
            connection.addRequestProperty("X-Quaderia-App", dataProvider.appKey);
            connection.addRequestProperty("X-Quaderia-Secret", dataProvider.appSecret);
            connection.addRequestProperty("X-Quaderia-Build", "30");

            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            Context context = dataProvider.context;
            String framework = dataProvider.framework;
            String deviceDescription;
            // The description is built once and stored in DeviceInfo. Later calls reuse it, so
            // framework or screen changes after the first build are not reflected.
            if (deviceInfo.deviceDescription != null) {
                deviceDescription = deviceInfo.deviceDescription;
            } else {
                StringBuilder builder = new StringBuilder(400);
                builder.append("platform=android; ");
                String screenClass = "unknown";
                // Keeps the low four bits, the screen size class. 0 stays "unknown", and values
                // above 4 become "unknown-N".
                int screenLayout = context.getResources().getConfiguration().screenLayout & 0xf;
                if (screenLayout == 1) {
                    screenClass = "small";
                } else if (screenLayout == 2) {
                    screenClass = "normal";
                } else if (screenLayout == 3) {
                    screenClass = "large";
                } else if (screenLayout == 4) {
                    screenClass = "xlarge";
                } else if (screenLayout != 0) {
                    screenClass = "unknown-" + screenLayout;
                }
                builder.append(String.format("class=%s;", screenClass));
                builder.append(String.format(Locale.US, "api=%d/%s; ", Build.VERSION.SDK_INT, Build.VERSION.RELEASE));
                builder.append(String.format("vendor=%s; ",
                        Build.MANUFACTURER == null ? "unknown" : Build.MANUFACTURER.toLowerCase(Locale.US)));
                builder.append(String.format("model=%s/%s; ", Build.DEVICE == null ? "unknown" : Build.DEVICE,
                        Build.MODEL == null ? "unknown" : Build.MODEL));
                float density = context.getResources().getDisplayMetrics().density;
                DeviceInfo.DisplaySize size = DeviceInfo.getDisplaySize(context);
                // report the smaller side first
                if (size.width > size.height) {
                    int height = size.height;
                    size.height = size.width;
                    size.width = height;
                }
                builder.append(String.format(Locale.US, "screen=%s/%dx%d; ", ((DecimalFormat) DeviceInfo.densityFormat.clone()).format(density),
                        size.width, size.height));
                builder.append(String.format("framework=%s", framework));
                deviceInfo.deviceDescription = builder.toString();
                deviceDescription = deviceInfo.deviceDescription;
            }
            connection.addRequestProperty("X-Quaderia-Device", deviceDescription);
            connection.addRequestProperty("X-Quaderia-Android", "stores=Google;");
            // Offset at the current instant, so daylight saving is included. For example, 19800000
            // ms / 3600000 = 5.5, which is sent as "+5.5". Each call formats with its own copy,
            // since a DecimalFormat is not thread-safe.
            float timeZoneOffsetHours = timeZone.getOffset(new Date().getTime()) / 3600000F;
            connection.addRequestProperty("X-Quaderia-Timezone", ((DecimalFormat) offsetFormat.clone()).format(timeZoneOffsetHours));
            connection.addRequestProperty("X-Quaderia-Locale", locale.toString() + "/" + locale.getLanguage());

            // Without nonceDate the current time in milliseconds is the nonce, and no
            // X-Quaderia-Time header is sent.
            long nonce = nonceDate != null ? nonceDate.longValue() : System.currentTimeMillis();
            connection.addRequestProperty("X-Quaderia-Nonce", String.valueOf(nonce));

            if (nonceDate != null) {
                connection.addRequestProperty("X-Quaderia-Time", String.valueOf(nonceDate));
            }

            return connection;
        } catch (Throwable throwable) {
            // Checked exceptions from the factory or the encoder leave this method undeclared and
            // unwrapped.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Fetch the data from a remote API.
     * This is a blocking call and should therefore be executed in a background thread.
     *
     * @param connection the pre-configured connection
     * @return an HTTP response received from the server
     * @throws com.quaderia.sdk.internal.utils.ResponseException if the connection fails for any reason
     */
    public static HttpResponse fetchResponse(HttpURLConnection connection) throws ResponseException {
        HttpResponse response = null;

        try {
            int statusCode = connection.getResponseCode(); // perform immediate I/O operation and return status

            Map headers = connection.getHeaderFields();
            // HttpURLConnection throws IOException here for status 400 and above, which routes
            // such responses to the catch block.
            InputStream stream = connection.getInputStream();
            boolean gzip = isGzipResponse(connection);

            String body = readBody(stream, gzip);
            response = new HttpResponse(statusCode, headers, body);
        } catch (IOException e) {
            // Status stays 0 and body stays empty when the error stream cannot be read. A null
            // error stream becomes an IOException in readBody.
            int statusCode = 0;
            String errorBody = "";

            try {
                int code = connection.getResponseCode();
                new StringBuilder().append("Error code while retrieving URL ").append(code);
                InputStream stream = connection.getErrorStream();
                boolean gzip = isGzipResponse(connection);

                errorBody = readBody(stream, gzip);
                statusCode = connection.getResponseCode();
            } catch (IOException e2) {
            }

            response = new HttpResponse(statusCode, connection.getHeaderFields(), errorBody);
            // Every failure ends in ResponseException, carrying whatever status and body could be
            // recovered.
            throw new ResponseException(response);
        }
        return response;
    }

    private static boolean isGzipResponse(HttpURLConnection connection) {
        Map headers = connection.getHeaderFields();

        if (headers == null) {
            return false;
        }

        if (headers.containsKey("Content-Encoding")) {
            for (String encoding : (List<String>)headers.get("Content-Encoding")) {
                // Any listed encoding equal to "gzip", ignoring case, marks the body as
                // compressed.
                if (encoding.equalsIgnoreCase("gzip")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String readBody(InputStream inputStream, boolean gzip) throws IOException {
        if (inputStream == null) {
            throw new IOException("Missing input stream!");
        }

        try {
            if (gzip) {
                inputStream = new GZIPInputStream(inputStream);
            }

            BufferedReader bis = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();

            String line;
            // readLine drops line breaks, so "a\nb" becomes "ab".
            while ((line = bis.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        } finally {
            inputStream.close();
        }
    }

    public static void sign(HttpURLConnection connection) {
        // Signs with an empty payload, for requests without a body.
        signWithPayload(connection, "");
    }

    /**
     * Inspect the properties of a given {@link HttpURLConnection}
     * and add an "X-Quaderia-Signature" request property based on them and
     * the payload. The headers should already have been configured.
     *
     * @param connection a preconfigured web connection
     * @param payload the request payload included in the signature
     */
    public static void signWithPayload(HttpURLConnection connection, String payload)  {
        // Must run after every X-Quaderia header is set and before connecting, because the
        // signature reads the headers back and getRequestProperty throws IllegalStateException
        // once connected.
        String method = connection.getRequestMethod();
        String path = connection.getURL().getPath();
        String query = connection.getURL().getQuery();
        if (query != null && query.length() > 0) {
            query = "?" + query;
        } else {
            query = "";
        }

        String application = connection.getRequestProperty("X-Quaderia-App");
        String secret = connection.getRequestProperty("X-Quaderia-Secret");
        String build = connection.getRequestProperty("X-Quaderia-Build");
        String idid = connection.getRequestProperty("X-Quaderia-Idid");
        if (idid == null) {
            // A missing Idid is signed as "NEW", and the same value goes into the salted string.
            idid = "NEW";
        }
        String session = connection.getRequestProperty("X-Quaderia-Session");
        String device = connection.getRequestProperty("X-Quaderia-Device");
        String nonce = connection.getRequestProperty("X-Quaderia-Nonce");

        // Fields are joined without separators in this fixed order, and the other side must
        // rebuild the same string. A missing header is appended as "null".
        String raw = new StringBuilder()
                .append(method)
                .append(path)
                .append(query)
                .append(application)
                .append(secret)
                .append(build)
                .append(idid)
                .append(session)
                .append(device)
                .append(nonce)
                .append(payload)
                .toString();

        // The payload hash is wrapped with idid between fixed strings and hashed again.
        StringBuilder string2Sign = new StringBuilder()
                .append("SIGNING_SALT_A")
                .append(idid)
                .append("SIGNING_SALT_B")
                .append(Digest.hashPayload(raw))
                .append("SIGNING_SALT_C");
        String signature = Digest.hashSignature(string2Sign.toString());
        connection.addRequestProperty("X-Quaderia-Signature", signature);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable is thrown unchanged. The return type
        // only lets callers write "throw".
        throw (T) thrown;
    }
}
