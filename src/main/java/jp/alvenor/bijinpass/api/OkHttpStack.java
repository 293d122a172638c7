/*
 * Adapts Volley's HttpStack to OkHttp. Each Volley request becomes an OkHttp request with its
 * headers, method and body, and runs synchronously on the calling thread. The OkHttp response is
 * then rewrapped as an Apache HttpResponse with status line, body entity and headers, which is the
 * form Volley's network layer reads. The shared client is cloned for each call so that per-request
 * timeouts stay on that call.
 */
package jp.alvenor.bijinpass.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * OkHttpで通信するVolleyのHttpStack（レスポンスはHurlStackと同じ形に変換する）
 */
public class OkHttpStack implements HttpStack {

    /**
     * Base client whose settings each call copies; it is only cloned here and never changed
     * itself.
     */
    private final OkHttpClient _client;

    public OkHttpStack() {
        _client = new OkHttpClient();
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Each request gets a copy of the client with its own timeouts.
        OkHttpClient client = _client.clone();
        // A single Volley timeout value applies to connect, read and write alike. For example,
        // 10000 ms gives each phase up to 10 seconds.
        int timeoutMs = request.getTimeoutMs();
        client.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        builder.url(request.getUrl());

        // Request headers go in first and additional headers second, so when a name appears in
        // both, the additional value wins. builder.header then replaces any earlier value rather
        // than adding another one.
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(request.getHeaders());
        map.putAll(additionalHeaders);
        for (String headerName : map.keySet()) {
            builder.header(headerName, map.get(headerName));
        }
        // Sets the method and body; an unknown method code throws here, before any network call.
        setConnectionParametersForRequest(builder, request);

        // Blocks until the response headers arrive; network failures reach Volley as IOException.
        Response okResponse = client.newCall(builder.build()).execute();

        StatusLine responseStatus = new BasicStatusLine(parseProtocol(okResponse.protocol()),
                okResponse.code(), okResponse.message());
        BasicHttpResponse response = new BasicHttpResponse(responseStatus);
        // Responses with no body get no entity, and their body is closed at once so the connection
        // is released.
        if (hasResponseBody(request.getMethod(), okResponse.code())) {
            response.setEntity(entityFromOkHttpResponse(okResponse));
        } else {
            okResponse.body().close();
        }

        // Headers are copied one by one, so repeated names, such as several Set-Cookie values, are
        // all kept.
        Headers responseHeaders = okResponse.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            response.addHeader(new BasicHeader(responseHeaders.name(i), responseHeaders.value(i)));
        }
        return response;
    }

    /**
     * HEAD, 1xx, 204 and 304 responses have no body.
     */
    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        // For example, a GET answered with 200 has a body, while a GET answered with 304 or a HEAD
        // answered with 200 does not.
        return requestMethod != Request.Method.HEAD
                && !(HttpStatus.SC_CONTINUE <= responseCode && responseCode < HttpStatus.SC_OK)
                && responseCode != HttpStatus.SC_NO_CONTENT
                && responseCode != HttpStatus.SC_NOT_MODIFIED;
    }

    private static HttpEntity entityFromOkHttpResponse(Response okResponse) throws IOException {
        BasicHttpEntity entity = new BasicHttpEntity();
        ResponseBody body = okResponse.body();
        // The content is streamed rather than buffered here, and the content length may be -1 when
        // it is unknown.
        entity.setContent(body.byteStream());
        entity.setContentLength(body.contentLength());
        entity.setContentEncoding(okResponse.header("Content-Encoding"));
        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString());
        }
        return entity;
    }

    private static void setConnectionParametersForRequest(
            com.squareup.okhttp.Request.Builder builder, Request<?> request)
            throws IOException, AuthFailureError {
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // A non-null post body makes this a POST; otherwise it stays a GET.
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(
                            MediaType.parse(request.getPostBodyContentType()), postBody));
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(createRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createRequestBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE are sent with no body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(createRequestBody(request));
                break;
            default:
                // Reached for any method code not listed above.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * OkHttp needs a body for POST, PUT and PATCH, so a request without one sends an empty body.
     */
    private static RequestBody createRequestBody(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            body = new byte[0];
        }
        // The content type comes from the request, so a custom request controls how the server
        // reads the body.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    private static ProtocolVersion parseProtocol(Protocol protocol) {
        // SPDY/3 is reported as version 3.1 in the status line, and any protocol not listed
        // throws.
        switch (protocol) {
            case HTTP_1_0:
                return new ProtocolVersion("HTTP", 1, 0);
            case HTTP_1_1:
                return new ProtocolVersion("HTTP", 1, 1);
            case SPDY_3:
                return new ProtocolVersion("SPDY", 3, 1);
            case HTTP_2:
                return new ProtocolVersion("HTTP", 2, 0);
            default:
                throw new IllegalStateException("Unknown protocol.");
        }
    }
}
