/*
 * Sends one POST or GET per call over a fresh HttpURLConnection with 15 s connect and read
 * timeouts. It then passes the connection to answer, which checks the status before reading the
 * body as UTF-8 text. Each connection is disconnected in a finally block whatever the outcome.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP over HttpURLConnection. A status outside 2xx throws HttpResponseException; a server
 * that can't be reached throws IOException.
 */
public final class HttpTools {
    private static final int TIMEOUT_MS = 15000;

    private HttpTools() {}

    /**
     * Posts data and returns the answer's body; with readResponse false the body is not read and
     * an empty string is returned.
     */
    public static String postData(Context context, String url, byte[] data, String contentType,
                                  Boolean readResponse) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends a Content-Length of data.length and streams the body without
            // buffering it; writing a different number of bytes fails.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            // readResponse is unboxed here, so it must not be null.
            return answer(connection, readResponse);
        } finally {
            connection.disconnect();
        }
    }

    /** Gets a URL and returns the answer's body. */
    public static String getData(Context context, String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            return answer(connection, true);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String answer(HttpURLConnection connection, boolean readBody) throws IOException {
        // getResponseCode completes the request if needed and blocks until the status line arrives
        // or the read timeout passes.
        int status = connection.getResponseCode();
        // Any status outside 200-299, such as 304 or 500, throws with the server's reason text.
        if (status < 200 || status > 299) {
            throw new HttpResponseException(status, String.valueOf(connection.getResponseMessage()));
        }
        if (!readBody) {
            return "";
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString(StandardCharsets.UTF_8.name());
        }
    }
}
