/*
 * Runs one blocking HTTP exchange described by a QHttpRequest: opens the URL, sets method and
 * headers, writes the body when there is one, and reads the whole reply into an HttpResponse.
 * Replies of status 400 or more are returned too, read from the error stream, so callers must
 * check the status; null means an IOException. The connection is disconnected in every case before
 * returning.
 */
package app.game.sdk.core.http;

import com.xiaomi.gamecenter.sdk.request.QHttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {
    /**
     * Sends the request and reads the whole reply; null when the connection fails. The flag is
     * kept for the callers' form; nothing here reads it.
     */
    public HttpResponse execute(QHttpRequest request, boolean flag) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod(request.getMethod().name());
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.getBody() != null) {
                // getOutputStream refuses to open unless doOutput is set first.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getBody());
                }
            }
            int statusCode = connection.getResponseCode();
            // For example 200 reads the input stream, while 404 or 500 reads the error stream,
            // which may be null when the reply has no body.
            InputStream in = statusCode < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new HttpResponse(statusCode, body.toByteArray());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
