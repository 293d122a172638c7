/*
 * POSTs a multipart body with a bearer token and parses the reply as a JSON object. setParams must
 * be called before the queue sends the request, because both the content type and the body are
 * read from the entity. Without it those calls dereference a null entity.
 */
package jp.alvenor.bijinpass.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 画像をマルチパートでPOSTするリクエスト
 */
public class UploadImageRequest extends Request<JSONObject> {

    private final String _token;

    private final Response.Listener<JSONObject> _listener;

    /**
     * Not final because it is set after construction, before the request is queued.
     */
    private MultipartEntity _entity;

    /**
     * @param url           URL
     * @param token         アクセストークン
     * @param listener      Listener
     * @param errorListener ErrorListener
     */
    public UploadImageRequest(String url, String token, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        _token = token;
        _listener = listener;
    }

    /**
     * 送信するマルチパートエンティティを設定する
     *
     * @param entity マルチパートエンティティ
     */
    public void setParams(MultipartEntity entity) {
        _entity = entity;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's default headers are replaced entirely, and only the Authorization header is
        // sent.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + _token);
        return headers;
    }

    /**
     * The multipart type carries the boundary the body is written with.
     */
    @Override
    public String getBodyContentType() {
        return _entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole multipart body is written into memory on each call, so an image is held in
        // full as a byte array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            _entity.writeTo(bos);
        } catch (IOException e) {
            throw new AuthFailureError("multipart body", e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");
            // The reply is read as UTF-8 JSON, and a reply that is not an object becomes a
            // ParseError.
            return Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Runs on Volley's delivery thread, normally the main thread.
        _listener.onResponse(response);
    }
}
