/*
 * Owns one process-wide Volley request queue and builds image downloads on top of it. Each public
 * image method turns its size arguments into a file-name suffix and passes it to requestImagePath.
 * That method first asks the API for the image's storage path using the saved access token, then
 * builds the final image URL from that path and the suffix. requestImage fetches the bitmap,
 * retrying with growing delays, and on its first attempt answers a 307 by requesting the Location
 * URL, whose outcome is only logged. Results and final failures reach the caller's Listener and
 * ErrorListener.
 */
package jp.alvenor.bijinpass.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.data.ImagePath;
import jp.alvenor.bijinpass.utils.LogUtil;

/**
 * APIユーティリティクラス
 */
public class ApiUtils {
    static final String TAG = ApiUtils.class.getSimpleName();
    /**
     * Built once when the class is loaded and shared by every caller; it is already started, so
     * requests can be added at any time.
     */
    private static final RequestQueue requestQueue = createRequestQueue();

    /**
     * 共有のAPIリクエストキューを返す
     *
     * @param context Context
     * @return RequestQueue
     */
    public static RequestQueue newRequestQueueBySSL(Context context) {
        // The context is not used; every call returns the same shared queue, never a new one.
        return requestQueue;
    }


    /**
     * Uses NoCache, so every request goes to the network and nothing is kept between calls, and
     * starts the queue's dispatchers before returning it.
     */
    private static RequestQueue createRequestQueue() {

        // Setup caching.
        Cache cache = new NoCache();

        // Setup Network Stack.
        Network network = new BasicNetwork(new OkHttpStack());

        // new RequestQueue.
        RequestQueue requestQueue = new RequestQueue(cache, network);
        requestQueue.start();

        return requestQueue;
    }

    /**
     * オリジナル画像の取得
     *
     * @param context    Context
     * @param hash       画像ハッシュ値
     * @param listener   Listener
     * @param erlistener ErrorListener
     */
    public static void requestOriginalImage(final Context context, final RequestQueue queue,
                                            final String hash,
                                            final Response.Listener<Bitmap> listener,
                                            final Response.ErrorListener erlistener) {
        // The suffix selects which rendition of the image is fetched once its storage path is
        // known.
        String imagePath = "original.jpg";
        requestImagePath(context, queue, hash, imagePath, listener, erlistener);
    }

    /**
     * トリミング可能画像のリサイズ画像取得
     *
     * @param context  Context
     * @param hash     画像ハッシュ値
     * @param width    横幅(px)
     * @param height   縦幅(px)
     * @param listener Listener
     */
    public static void requestTrimImage(final Context context, final RequestQueue queue, final
    String hash, int width, int height, final Response.Listener<Bitmap> listener, final Response
            .ErrorListener erListener) {
        // For example width 200 and height 100 give trim/200x100.jpg; the numbers are used as
        // given, with no range check.
        String imagePath = "trim/" + width + "x" + height + ".jpg";
        requestImagePath(context, queue, hash, imagePath, listener, erListener);
    }

    /**
     * 画像の横幅をリサイズ
     *
     * @param context  Context
     * @param hash     画像ハッシュ値
     * @param width    横幅(px)
     * @param listener Listener
     */
    public static void requestResizeImageByWidth(final Context context, final RequestQueue queue,
                                                 final String hash, int width, final Response
                                                         .Listener<Bitmap> listener, final
                                                 Response
                                                         .ErrorListener erListener) {
        // For example width 320 gives width/320.jpg.
        String imagePath = "width/" + width + ".jpg";
        requestImagePath(context, queue, hash, imagePath, listener, erListener);
    }

    /**
     * 画像の縦幅をリサイズ
     *
     * @param context  Context
     * @param hash     画像ハッシュ値
     * @param height   縦幅(px)
     * @param listener Listener
     */
    public static void requestResizeImageByHeight(final Context context, final RequestQueue queue,
                                                  final String hash, int height, final Response
                                                          .Listener<Bitmap> listener, final
                                                  Response
                                                          .ErrorListener erListener) {
        // For example height 480 gives height/480.jpg.
        String imagePath = "height/" + height + ".jpg";
        requestImagePath(context, queue, hash, imagePath, listener, erListener);
    }

    private static void requestImagePath(final Context context, final RequestQueue queue, final
    String hash, final String imagePath, final Response.Listener<Bitmap> listener, final Response
            .ErrorListener erListener) {
        // A null or empty hash makes the call a no-op: nothing is queued and neither listener is
        // invoked.
        if (!TextUtils.isEmpty(hash)) {
            // get_image_url is formatted with the hash to form the metadata request whose response
            // carries the image's path.
            String url = String.format(context.getString(R.string.get_image_url), hash);
            SharedPreferences mSharedPreferences;
            mSharedPreferences = context.getSharedPreferences(context.getString(R.string
                    .key_auth_info), Context.MODE_PRIVATE);
            // Reads the token from the same preferences that ApiErrorUtils blanks on an invalid
            // token; the fallback string is sent only when the key was never written.
            String token = mSharedPreferences.getString(context.getString(R.string
                    .key_access_token), "xxxx");

            // The token and ImagePath.class go to GsonRequest so the JSON arrives parsed; a
            // failure of this metadata call goes straight to the caller's erListener, without the
            // image retries.
            queue.add(new GsonRequest<ImagePath>(
                    Request.Method.GET,
                    url,
                    token,
                    ImagePath.class,
                    new Response.Listener<ImagePath>() {
                        @Override
                        public void onResponse(ImagePath response) {
                            // A null parsed response ends the chain silently, with neither
                            // listener called.
                            if (response != null) {
                                LogUtil.d(TAG, "hash : " + response.getHash());
                                LogUtil.d(TAG, "path : " + response.getPath());
                                // get_image_api is formatted with the returned path and then the
                                // size suffix, such as width/320.jpg, in that order.
                                String url = String.format(context.getString(
                                        R.string.get_image_api), response.getPath(), imagePath);
                                requestImage(context, queue, url, REQUEST_IMAGE_RETRY_CNT, listener,
                                        erListener);
                            }
                        }
                    },
                    erListener));
        }
    }

    /**
     * Worked through: starting from 10 retries and 1000 ms, an image that keeps failing is tried
     * 11 times, with waits of 1000, 2000 and so on up to 10000 ms between tries, about 55 seconds
     * in all, before the error listener is called.
     */
    private static final int REQUEST_IMAGE_RETRY_CNT = 10;
    private static final int REQUEST_IMAGE_RETRY_INTERVAL = 1000;
    /*
     * 画像のリクエストをおこなう。失敗しても複数回の再取得をおこなう。
     */
    private static void requestImage(final Context context, final RequestQueue queue, final
    String url, int retryCnt, final Response.Listener<Bitmap> listener, final Response
            .ErrorListener erListener) {
        // Entry point for requestImagePath, with redirect handling on for this first attempt only.
        requestImage(context, queue, url, retryCnt, REQUEST_IMAGE_RETRY_INTERVAL, true, listener,
                erListener);
    }


    static void requestImage(final Context context, final RequestQueue queue, final String url,
                             final
                             int retryCnt, final int intervalTime, final boolean redirect, final
                             Response
                                     .Listener<Bitmap> listener, final Response.ErrorListener
                                     erListener) {
        // Max width and height of 0 tell ImageRequest not to scale the decoded bitmap, and
        // ARGB_8888 uses four bytes per pixel; a success goes straight to the caller's listener.
        ImageRequest request = new ImageRequest(url,
                listener,
                0, 0,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // 307の場合はheaderのLocationへリクエストする
                        if (error.networkResponse != null) {
                            // Status and every header are logged for any error that carries a
                            // response.
                            int statusCode = error.networkResponse.statusCode;
                            LogUtil.d(TAG, "get image error : status = " + statusCode);
                            Map<String, String> headers = error.networkResponse.headers;
                            for (Object key : headers.keySet()) {
                                LogUtil.d(TAG, "Header " + key + " : " + headers.get(key));
                            }
                            // Retries pass redirect=false, so a 307 triggers the Location request
                            // at most once; the image is still fetched again from the original url
                            // by the retry below.
                            if (statusCode == 307 && redirect) {
                                LogUtil.d(TAG, "header Location=" + headers.get("Location"));
                                requestNotFound(context, queue, headers.get("Location"));
                            }
                        }
                        // Every failure, a 307 included, takes this retry path until retryCnt
                        // reaches 0.
                        if (retryCnt > 0) {

                            // 待機時間を延ばしながら再リクエストしていく
                            final Handler _handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // An interrupted sleep is ignored, so the retry simply
                                        // runs early.
                                        Thread.sleep(intervalTime);
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                    _handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtil.d(TAG, "request image retry : retry count = "
                                                    + retryCnt);
                                            // Each retry lowers the count by one, adds 1000 ms to
                                            // the next wait and turns redirect handling off.
                                            requestImage(context, queue, url, retryCnt - 1,
                                                    intervalTime + 1000,
                                                    false, listener, erListener);
                                        }
                                    });
                                }
                            }).start();

                        } else {
                            // Only the final failure reaches the caller, and only when an error
                            // listener was given; earlier failures are reported only in the log.
                            if (erListener != null) {
                                erListener.onErrorResponse(error);
                            }
                        }
                        return;
                    }
                });
        // Each attempt also gets ExRetryPolicy, which governs its timeout and any retries inside
        // Volley before this error callback runs.
        request.setRetryPolicy(new ExRetryPolicy());
        queue.add(request);
    }

    /**
     * Sends a plain GET to the redirect target and only logs the outcome; nothing is passed back
     * to the image request or its listeners.
     */
    static void requestNotFound(Context context, RequestQueue queue, String url) {
        Request<String> request = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            LogUtil.d(TAG, "*** redirect response:" + response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.d(TAG, "ERROR");
                        if (error.networkResponse != null) {

                            // Decoded with the platform default charset.
                            LogUtil.d(TAG, "data : " + new String(error.networkResponse.data));
                        }
                    }
                });
        request.setRetryPolicy(new ExRetryPolicy());
        queue.add(request);
    }
}
