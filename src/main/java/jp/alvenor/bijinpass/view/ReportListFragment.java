/*
 * Shows the current profile's report list inside TopActivity. The screen has a header with the
 * profile picture, nickname and area, a button that opens the report editor, and a pull-to-refresh
 * list that pages in more reports. Each onResume builds a new Volley queue and calls
 * requestReportList, which fetches the first page and passes it to setReportList. setReportList
 * wires up the list, its item clicks and its pull-from-end listener. Pulling the list calls
 * nextReportList, which asks for the page after _offset and appends the results to _reportModels,
 * the list given to the adapter.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.adapter.ReportListAdapter;
import jp.alvenor.bijinpass.api.ApiErrorUtils;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.NoticeAPI;
import jp.alvenor.bijinpass.api.data.Location;
import jp.alvenor.bijinpass.api.data.Profile;
import jp.alvenor.bijinpass.api.data.ReportList;
import jp.alvenor.bijinpass.api.data.ReportModels;
import jp.alvenor.bijinpass.utils.LocaleCheck;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ReportEditData;

public class ReportListFragment extends BaseFragment {

    private static final String TAG = ReportListFragment.class.getSimpleName();

    /**
     * _activity is set in onCreateView and used by every callback afterwards. _queue is replaced
     * on each onResume.
     */
    private Activity _activity;
    private RequestQueue _queue;

    // 通報一覧
    private FrameLayout _reportListAllLayout;
    private RelativeLayout _viewLayout;
    private PullToRefreshListView _pullRefreshListView;
    private ReportListAdapter _reportListAdapter;
    private ProgressBar _progress;
    /**
     * Holds the last page number loaded. It is 1 after a first-page load, and after each extra
     * page it becomes the offset the server reports.
     */
    private int _offset = 1;
    /**
     * Holds the models the adapter shows. setReportList replaces it with the first page's list,
     * and nextReportList appends to it.
     */
    private List<ReportModels> _reportModels = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _activity = getActivity();
        // This cast requires the host to be TopActivity. Any other host fails here with a
        // ClassCastException.
        TopActivity ta = (TopActivity)_activity;


        // 通報一覧レイアウト
        _reportListAllLayout = (FrameLayout) inflater.inflate(R.layout.report_list_fragment, container, false);
        _progress = (ProgressBar) _reportListAllLayout.findViewById(R.id.loading_progress);
        _viewLayout = (RelativeLayout) _reportListAllLayout.findViewById(R.id.report_list_layout);

        // 通報一覧ユーザーイメージ
        ImageView reportImage = (ImageView) _reportListAllLayout.findViewById(R.id.report_list_pict);
        // With no small profile bitmap, a placeholder is used. The entry variant is chosen only
        // when a profile exists and its level equals entry; otherwise the plain placeholder is
        // used.
        if(ta.getProfImageS() == null){
            if(ta.getProfile() != null && ta.getProfile().bijin_pass_level.equals("entry")){
                reportImage.setImageResource(R.drawable.noimg_entry);
            }else{
                reportImage.setImageResource(R.drawable.noimg);
            }

        }else{
            reportImage.setImageBitmap(ta.getProfImageS());
        }

        // 通報一覧ユーザー名
        Profile profile = ta.getProfile();
        TextView nameText = (TextView) _reportListAllLayout.findViewById(R.id.report_list_name);
        if (profile != null) {
            // The nickname is shown with a san suffix. When there is no profile, the name view
            // keeps the text from its layout.
            nameText.setText(profile.nickname_ja + "san");
        }

        // 通報一覧ユーザー居住地
        Location location = ta.getLocation();
        TextView areaText = (TextView) _reportListAllLayout.findViewById(R.id.report_list_area);
        if (location != null) {
            // A Japanese locale shows the location's short label. Any other locale shows its name.
            if (LocaleCheck.isJapanLocale()) {
                areaText.setText(location.getLabel_short());
            } else {
                areaText.setText(location.getName());
            }
        }

        // 通報書き込みボタン
        ImageButton reportWriteButton = (ImageButton) _reportListAllLayout.findViewById(R.id.report_write_button);
        reportWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 通報編集画面へ遷移
                Intent intent = new Intent(_activity, ReportEditActivity.class);
                // A new report starts from a ReportEditData built with the activity and two null
                // arguments.
                intent.putExtra(_activity.getString(R.string.key_report_edit_data), new ReportEditData(_activity, null, null));
                startActivity(intent);
            }
        });

        return _reportListAllLayout;
    }


    @Override
    public void onResume() {
        // Each resume creates a new request queue and reloads the first page, so coming back to
        // this screen always fetches the list and the notice count again.
        super.onResume();

        // ボリーレキューをインスタンス化
        _queue = ApiUtils.newRequestQueueBySSL(_activity);

        // 通報一覧リクエスト
        requestReportList();

        // 通知取得
        NoticeAPI noticeApi = new NoticeAPI(_activity, _queue, TAG);
        noticeApi.requestNoticeNum();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_reportListAdapter != null) {
            // Releases the adapter's bitmaps. The adapter exists only if a non-empty first page
            // was loaded.
            _reportListAdapter.clearBitmap();
        }
    }

    // 通報一覧リクエスト
    public void requestReportList() {
        // ロードマーク表示、通報一覧レイアウト消す
        _progress.setVisibility(View.VISIBLE);
        // The list stays hidden until a first page arrives. On error only the spinner is hidden,
        // so the list area stays gone.
        _viewLayout.setVisibility(View.GONE);
        // URL生成
        String url = _activity.getString(R.string.get_report_list);

        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        // The token is read on every call instead of being cached. It falls back to a fixed
        // default when the key is absent.
        final String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

        LogUtil.d(TAG, "url : " + url);

        GsonRequest<ReportList> req = new GsonRequest<>(Request.Method.GET, url, token, ReportList.class,
                new Response.Listener<ReportList>() {
                    @Override
                    public void onResponse(final ReportList response) {
                        // ロードマーク隠す
                        _reportListAllLayout.findViewById(R.id.loading_progress).setVisibility(View.GONE);

                        // A null response leaves the spinner hidden and the list invisible.
                        if (response != null) {
                            LogUtil.d(TAG, "Offset : " + response.getOffset());
                            LogUtil.d(TAG, "Request_size : " + response.getRequest_size());
                            LogUtil.d(TAG, "Size : " + response.getSize());
                            LogUtil.d(TAG, "Total : " + response.getTotal());

                            // 通報一覧を設定
                            _offset = 1;
                            // The offset is reset before setReportList so that a reload restarts
                            // paging. The next pull then requests page 2.
                            setReportList(response);

                            // 通報一覧レイアウト表示
                            _reportListAllLayout.findViewById(R.id.report_list_layout).setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // ロードマーク隠す
                _reportListAllLayout.findViewById(R.id.loading_progress).setVisibility(View.GONE);

                ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
            }
        }
        );
        // The request goes onto the queue created in onResume, and the views come from
        // onCreateView, so this method depends on both having run.
        _queue.add(req);
    }

    // 次の通報一覧リクエスト
    private void nextReportList() {

        // URL生成
        String url = _activity.getString(R.string.get_report_list);

        // Asks for the page after the last one loaded. For example, with _offset at 1 this appends
        // ?page=2 to the list URL.
        url = url + "?page=" + (_offset + 1);

        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        final String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

        LogUtil.d(TAG, "url : " + url);

        GsonRequest<ReportList> req = new GsonRequest<>(Request.Method.GET, url, token, ReportList.class,
                new Response.Listener<ReportList>() {
                    @Override
                    public void onResponse(final ReportList response) {

                        if (response != null) {
                            LogUtil.d(TAG, "Offset : " + response.getOffset());
                            LogUtil.d(TAG, "Request_size : " + response.getRequest_size());
                            LogUtil.d(TAG, "Size : " + response.getSize());
                            LogUtil.d(TAG, "Total : " + response.getTotal());

                            // New models are added to _reportModels, the list passed to the
                            // adapter, and the adapter is then told to redraw.
                            for (ReportModels report : response.getModels()) {
                                _reportModels.add(report);
                            }
                            _reportListAdapter.notifyDataSetChanged();
                            // Closes the pull indicator once the new rows are in.
                            _pullRefreshListView.onRefreshComplete();

                            // Paging continues from the offset the server reports. For example, an
                            // offset of 2 makes the next pull request page 3.
                            _offset = response.getOffset();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The indicator is also closed on error. _offset is not changed, so the next pull
                // asks for the same page again.
                _pullRefreshListView.onRefreshComplete();

                ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
            }
        }
        );
        _queue.add(req);
    }

    // 通報一覧を取得したデータからセット
    private void setReportList(final ReportList response){
        // An empty first page leaves the list unwired. No pull listener is attached, so
        // nextReportList cannot be triggered.
        if(!response.getModels().isEmpty()){
            //プルリフレッシュ
            _pullRefreshListView = (PullToRefreshListView) _reportListAllLayout.findViewById(R.id.report_list_pull_refresh);
            // Only pulling from the end of the list is enabled, so a pull loads the next page
            // instead of refreshing from the top.
            _pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            _pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    nextReportList();
                }
            });
            ListView pullRefresh = _pullRefreshListView.getRefreshableView();

            // リスト選択時のイベント
            pullRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 通報内容確認画面へ遷移
                    Intent intent = new Intent(_activity, ReportPreviewActivity.class);
                    // The position counts the list's leading header row, so one is subtracted
                    // before indexing this response's models.
                    intent.putExtra(_activity.getString(R.string.key_reportlist), response.getModels().get(position-1));
                    startActivity(intent);
                    // Overriding the transition right after startActivity slides the preview in
                    // from the right.
                    _activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                }
            });

            // Keeps the first page's list so that nextReportList can append to it.
            _reportModels = response.getModels();

            // 通報一覧リストアダプター
            _reportListAdapter = new ReportListAdapter(_activity, R.layout.report_list_row, _reportModels, _activity, this, _queue);

            // A new adapter is made on every first-page load. It is given this fragment and the
            // current queue.
            pullRefresh.setAdapter(_reportListAdapter);
        }
    }
}
