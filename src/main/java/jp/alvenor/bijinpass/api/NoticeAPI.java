/*
 * Fetches the notice list and the unread notice count from URLs held in string resources, and
 * draws the results straight into the owning activity's views. Both requests go through the shared
 * Volley queue and send the access token from shared preferences as a bearer header. Both report
 * failures through the common error handler under the caller's tag. Results arrive on the listener
 * callbacks, so the activity's layout must still hold the list and badge views when a response is
 * delivered.
 */
package jp.alvenor.bijinpass.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.adapter.NoticeAdapter;
import jp.alvenor.bijinpass.api.data.NoticeModels;
import jp.alvenor.bijinpass.view.NoticeDetailActivity;

/**
 * お知らせAPI（一覧と未読数）
 */
public class NoticeAPI {

    /**
     * Supplies string resources, preferences and views, and is the context used to start the
     * detail screen.
     */
    private Activity _activity;

    private RequestQueue _queue;

    /** エラーログのタグ（呼び出し元のもの） */
    private String _tag;

    /**
     * お知らせ数APIのレスポンス
     */
    private static class NoticeNum {
        /**
         * Unread count read from the JSON body; it stays 0 when the key is missing.
         */
        int count;
    }

    /**
     * @param activity Activity（お知らせ一覧と未読数のViewを持つ）
     * @param queue    RequestQueue
     * @param tag      タグ
     */
    public NoticeAPI(Activity activity, RequestQueue queue, String tag) {
        _activity = activity;
        _queue = queue;
        _tag = tag;
    }

    /**
     * お知らせ一覧を取得してリストに表示する
     */
    public void requestNoticeList() {
        String url = _activity.getString(R.string.get_notice_list);

        // The body is parsed as a JSON array of notices.
        _queue.add(new GsonRequest<NoticeModels[]>(Request.Method.GET, url, getToken(),
                NoticeModels[].class,
                new Response.Listener<NoticeModels[]>() {
                    @Override
                    public void onResponse(NoticeModels[] response) {
                        // A null body, from an empty reply or a literal null, becomes an empty
                        // list, so the list view still gets an adapter with no rows.
                        List<NoticeModels> notices = new ArrayList<NoticeModels>();
                        if (response != null) {
                            notices.addAll(Arrays.asList(response));
                        }
                        setNoticeList(notices);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApiErrorUtils.commonErrorResponse(error, _activity, _tag);
                    }
                }));
    }

    /**
     * お知らせの未読数を取得してバッジに表示する
     */
    public void requestNoticeNum() {
        String url = _activity.getString(R.string.get_notice_num);

        _queue.add(new GsonRequest<NoticeNum>(Request.Method.GET, url, getToken(),
                NoticeNum.class,
                new Response.Listener<NoticeNum>() {
                    @Override
                    public void onResponse(NoticeNum response) {
                        // A null response counts as zero, which hides the badge.
                        setNoticeNum((response != null) ? response.count : 0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApiErrorUtils.commonErrorResponse(error, _activity, _tag);
                    }
                }));
    }

    /**
     * The token is read again on every request, so a token saved after this object was built is
     * used by the next call.
     */
    private String getToken() {
        SharedPreferences mSharedPreferences = _activity.getSharedPreferences(
                _activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        return mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");
    }

    /**
     * Rows with a url open the notice in NoticeDetailActivity; rows without one do nothing.
     */
    private void setNoticeList(List<NoticeModels> notices) {
        ListView listView = (ListView) _activity.findViewById(R.id.notice_list);
        // A new adapter is built on each call and replaces whatever the list showed before.
        final NoticeAdapter adapter = new NoticeAdapter(_activity, R.layout.notice_list_item,
                notices, _activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NoticeModels notice = adapter.getItem(position);
                // isEmpty covers both a null url and an empty one.
                if (!TextUtils.isEmpty(notice.getUrl())) {
                    Intent intent = new Intent(_activity, NoticeDetailActivity.class);
                    // The link is passed under the URL_LINK extra key.
                    intent.putExtra("URL_LINK", notice.getUrl());
                    _activity.startActivity(intent);
                    // Android requires this call right after startActivity for the slide animation
                    // to apply to this transition.
                    _activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                }
            }
        });
    }

    /**
     * 0 hides the badge; any other count is shown.
     */
    private void setNoticeNum(int count) {
        TextView numText = (TextView) _activity.findViewById(R.id.notice_num_text);
        if (count == 0) {
            // INVISIBLE, unlike GONE, keeps the badge's space in the layout.
            numText.setVisibility(View.INVISIBLE);
        } else {
            // A count of 3, for example, shows the text "3".
            numText.setText(String.valueOf(count));
            numText.setVisibility(View.VISIBLE);
        }
    }
}
