/*
 * Fetches a JSON object and decodes the body as UTF-8 whatever charset the response declares. Text
 * that is not a JSON object becomes a parse error.
 */
package jp.alvenor.bijinpass.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * 静的なJSONファイルを取得するリクエスト（UTF-8で読む。トークンは送らない）
 */
public class StaticJsonObjectRequest extends JsonObjectRequest {

    public StaticJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Cache metadata is taken from the response headers, so the queue's cache follows the server's
     * cache directives.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");
            // An empty body or a top-level JSON array fails in the JSONObject constructor and
            // becomes a ParseError for the error listener.
            return Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
