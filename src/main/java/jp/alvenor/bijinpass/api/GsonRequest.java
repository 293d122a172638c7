package jp.alvenor.bijinpass.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * JSONのレスポンスをGsonでクラスに変換するリクエスト
 *
 * @param <T> レスポンスのクラス
 */
public class GsonRequest<T> extends Request<T> {

    private final Gson _gson = new Gson();

    private final Class<T> _clazz;

    private final Map<String, String> _headers;

    private final Response.Listener<T> _listener;

    /**
     * アクセストークンつきのリクエスト
     *
     * @param method        メソッド
     * @param url           URL
     * @param token         アクセストークン（nullなら送らない）
     * @param clazz         レスポンスのクラス
     * @param listener      Listener
     * @param errorListener ErrorListener
     */
    public GsonRequest(int method, String url, String token, Class<T> clazz,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, createTokenHeaders(token), listener, errorListener);
    }

    /**
     * ヘッダーを指定するリクエスト
     *
     * @param method        メソッド
     * @param url           URL
     * @param clazz         レスポンスのクラス
     * @param headers       ヘッダー
     * @param listener      Listener
     * @param errorListener ErrorListener
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _clazz = clazz;
        _headers = headers;
        _listener = listener;
    }

    private static Map<String, String> createTokenHeaders(String token) {
        Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (_headers != null) ? _headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    /**
     * Reads the body as UTF-8 JSON. Gson gives null for an empty body and for "null".
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");
            return Response.success(_gson.fromJson(json, _clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
