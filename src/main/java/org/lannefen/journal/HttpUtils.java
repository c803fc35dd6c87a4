/*
 * Fetches a URL with a GET and returns the whole body as UTF-8 text, then disconnects; any
 * IOException, including HttpURLConnection's for a 4xx or 5xx status, is rethrown as an unchecked
 * RuntimeException.
 */
package org.lannefen.journal;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

    public static String getContents(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
