/*
 * Sends a body by POST with a UTF-8 content type and returns the answer decoded as UTF-8. Any
 * status outside 200 to 299 becomes an IOException; the SOAP client and the user pushes both rely
 * on this to detect failures.
 */
package com.dassault_systemes.i3dx.appsservices.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP calls to the platform services.
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * POSTs the body and returns the answer.
     * @throws IOException when the call fails or the answer is not 2xx
     */
    public static String post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Timeouts are in milliseconds: 10 s to connect and 30 s per read, and either one expiring
        // surfaces as an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above the body comes from getErrorStream, which can be null when
        // there is no body, hence the null check before reading.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(answer);
            }
        }
        // The answer has already been read, but it is discarded here; a 3xx that was not followed
        // also fails.
        if (status < 200 || status > 299) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        return answer.toString(StandardCharsets.UTF_8);
    }
}
