/*
 * Describes one request, URL, method, body bytes and headers, fixed at creation through create
 * since the constructor is private. POST is the only method defined. HttpClient sends no body when
 * body is null and adds no headers when headers is null; the map is kept as passed.
 */
package com.xiaomi.gamecenter.sdk.request;

import java.util.Map;

public class QHttpRequest {
    public enum RequestMethod {
        POST
    }

    private final String url;
    private final RequestMethod method;
    private final byte[] body;
    private final Map<String, String> headers;

    private QHttpRequest(String url, RequestMethod method, byte[] body,
            Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    /**
     * The last argument is kept for the callers' form; nothing here reads it.
     */
    public static QHttpRequest create(String url, RequestMethod method, byte[] body,
            Map<String, String> headers, boolean flag) {
        return new QHttpRequest(url, method, body, headers);
    }

    public String getUrl() {
        return url;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public byte[] getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
