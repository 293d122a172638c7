/*
 * Shows a pull-to-refresh list of topics fetched with Volley from two endpoints, a worldwide list
 * and an own-area list, chosen by a two-tab radio group. onCreateView builds the views, the tabs
 * and an SSL request queue, then loads the worldwide first page and asks for the notice count.
 * Switching tabs resets that tab's page counter and reloads its first page. setFirstTopicList puts
 * that page into the shared _topicList and builds a new adapter, and pulling up at the list's end
 * fetches the checked tab's next page and appends it. Every request sends the access token read
 * from the auth preferences, and each success handler first checks which tab is checked, so list
 * data for a tab the user has left is not shown.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.adapter.TopicListAdapter;
import jp.alvenor.bijinpass.api.ApiErrorUtils;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.NoticeAPI;
import jp.alvenor.bijinpass.api.data.TopicList;
import jp.alvenor.bijinpass.api.data.TopicModels;
import jp.alvenor.bijinpass.utils.LogUtil;

public class TopicListFragment extends BaseFragment {

    private static final String TAG = TopicListFragment.class.getSimpleName();

    // 表示領域
    private Activity _activity;
    /**
     * Root of the inflated layout; every view lookup in this class searches under it.
     */
    private FrameLayout _topicListLayout;
    /**
     * The spinner and list container that tab switches toggle; the first load toggles the separate
     * loading_progress and topic_list_layout views instead.
     */
    private ProgressBar _topicProgress;
    private LinearLayout _listLayout;

    // ラジオボタン
    private RadioGroup _topicRadio;

    // リスト表示オブジェクト
    private PullToRefreshListView _pullRefreshListView;
    /**
     * Stays null until a first-page reply has been set; each later first-page load replaces it
     * with a new adapter over the same _topicList object.
     */
    private TopicListAdapter _topicListAdapter;

    // リクエスト・キュー
    private RequestQueue _queue;

    // ページング
    private int _ownAreaOffset = 1;
    /**
     * Both counters hold the last page number appended for their tab, starting at 1 for the first
     * page. A pull asks for counter + 1, and the counter moves up only when that page arrives:
     * with 1, a pull requests page=2 and a successful reply sets it to 2.
     */
    private int _globalOffset = 1;

    // リストデータ
    private ArrayList<TopicModels> _topicList = new ArrayList<TopicModels>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // _activity must be set before anything else here, because every request builder reads its
        // strings and preferences through it. createRadioGroup must also run before
        // requestFirstTopicList, because that request's reply reads the checked tab from
        // _topicRadio.
        _activity = getActivity();

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        _topicListLayout = (FrameLayout) inflater.inflate(R.layout.topic_list_fragment, container, false);
        _topicProgress = (ProgressBar) _topicListLayout.findViewById(R.id.topic_list_loading_progress);
        _listLayout = (LinearLayout) _topicListLayout.findViewById(R.id.topic_list_pullrefresh_layout);

        // UTG一覧の読み込みアニメーション表示
        ProgressBar progress = (ProgressBar) _topicListLayout.findViewById(R.id.loading_progress);
        // This first-load spinner stays visible until requestFirstTopicList gets a reply or an
        // error.
        progress.setVisibility(View.VISIBLE);

        // ラジオグループ生成
        createRadioGroup();

        // リクエスト・キュー
        _queue = ApiUtils.newRequestQueueBySSL(_activity);

        // UTG一覧の通信
        requestFirstTopicList();

        // NEWメッセージ数の通信
        NoticeAPI noticeAPI = new NoticeAPI(_activity, _queue, TAG);
        // The notice-count request goes through the same queue under this fragment's TAG.
        noticeAPI.requestNoticeNum();

        return _topicListLayout;
    }

    /**
     * ラジオグループ生成
     */
    private void createRadioGroup()
    {
        _topicRadio = (RadioGroup) _topicListLayout.findViewById(R.id.topic_radio);
        final RadioButton localRadio = (RadioButton) _topicListLayout.findViewById(R.id.topic_radio_local);
        final RadioButton worldWideRadio = (RadioButton) _topicListLayout.findViewById(R.id.topic_radio_worldwide);

        // The initial backgrounds mark the worldwide tab as selected, matching the worldwide list
        // that the first load fetches. Only the images are set here, not the checked state.
        worldWideRadio.setBackgroundResource(R.drawable.tab_l_on);
        localRadio.setBackgroundResource(R.drawable.tab_r);

        // チェック時のイベント処理
        _topicRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int resId)
            {
                // Each branch swaps the two tab images, resets that tab's counter and reloads its
                // first page. Any other id skips both branches but still reaches the
                // refresh-complete step below.
                if (resId == R.id.topic_radio_local) {
                    worldWideRadio.setBackgroundResource(R.drawable.tab_l);
                    localRadio.setBackgroundResource(R.drawable.tab_r_on);
                    // Resetting to 1 means the first pull after this tab's first page arrives asks
                    // for page=2 again.
                    _ownAreaOffset = 1;
                    requestOwnAreaTopicList();
                } else if (resId == R.id.topic_radio_worldwide) {
                    worldWideRadio.setBackgroundResource(R.drawable.tab_l_on);
                    localRadio.setBackgroundResource(R.drawable.tab_r);
                    _globalOffset = 1;
                    requestGlobalTopicList();
                }

                // プルダウン・リフレッシュ終了（リスト未生成時は何もしない）
                if (_topicListAdapter != null) {
                    // The adapter is null when the first load's reply was null or failed, because
                    // setFirstTopicList never ran. Once it exists, this also stops a pull spinner
                    // left running by the tab change.
                    _topicListAdapter.notifyDataSetChanged();
                    _pullRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * UTG一覧の初回取得
     */
    private void requestFirstTopicList()
    {
        // This is the same endpoint as requestGlobalTopicList, sent without a page query, unlike
        // the next-page requests.
        String url = _activity.getString(R.string.get_theme_global_list);
        SharedPreferences mSharedPreferences =
                _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        // When no token is stored, the fixed default string is sent in its place.
        String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

        // Volley delivers both listeners on the main thread, so they may touch views directly.
        GsonRequest<TopicList> gsonRequest = new GsonRequest<TopicList>(
                Request.Method.GET, url, token, TopicList.class,
                new Listener<TopicList>()
                {
                    @Override
                    public void onResponse(TopicList response)
                    {
                        // A null reply ends the first-load animation without building the list, so
                        // _topicListAdapter and _pullRefreshListView stay null until a later
                        // first-page load succeeds.
                        if (response == null) {
                            _topicListLayout.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                            _topicListLayout.findViewById(R.id.topic_list_layout).setVisibility(View.VISIBLE);
                            return;
                        }
                        // Log
                        LogUtil.d(TAG, "Offset : " + response.getOffset());
                        LogUtil.d(TAG, "Request_size : " + response.getRequest_size());
                        LogUtil.d(TAG, "Size : " + response.getSize());
                        LogUtil.d(TAG, "Total : " + response.getTotal());

                        // UTG一覧の設定
                        // Dropped when the own-area tab was checked before this reply came.
                        if (_topicRadio.getCheckedRadioButtonId() == R.id.topic_radio_worldwide) {
                            setFirstTopicList(response);
                        }

                        // UTG一覧の読み込みアニメーション非表示
                        _topicListLayout.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                        // These two lines run whichever tab is checked, so even a reply dropped by
                        // the check above still ends the first-load animation.
                        _topicListLayout.findViewById(R.id.topic_list_layout).setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener()
                {
                    // On failure only the spinner is hidden here; ApiErrorUtils handles the error
                    // itself.
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // UTG一覧の読み込みアニメーション非表示
                        _topicListLayout.findViewById(R.id.loading_progress).setVisibility(View.GONE);

                        // 共通エラーレスポンス
                        ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
                    }
                }
        );
        // リクエスト・キューに追加
        _queue.add(gsonRequest);
    }

    /**
     * UTG一覧の設定
     * @param response_ 取得したUTG一覧
     */
    private void setFirstTopicList(TopicList response_)
    {
        // リストデータ
        _topicList.clear();
        // The list is replaced, not appended to: a 20-model reply arriving after 60 items were
        // loaded leaves exactly 20.
        for (TopicModels data : response_.getModels()) {
            _topicList.add(data);
        }

        // リスト
        _pullRefreshListView = (PullToRefreshListView) _topicListLayout.findViewById(R.id.topic_list_pull_refresh);
        // PULL_FROM_END means only a pull at the bottom of the list triggers onRefresh, which here
        // loads the next page rather than reloading.
        _pullRefreshListView.setMode(Mode.PULL_FROM_END);

        // The listener is installed again on every first-page load. It decides at pull time which
        // tab's next page to fetch; if neither tab is checked, nothing is requested.
        _pullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                if (_topicRadio.getCheckedRadioButtonId() == R.id.topic_radio_local) {
                    nextOwnAreaTopicList();
                } else if (_topicRadio.getCheckedRadioButtonId() == R.id.topic_radio_worldwide) {
                    nextGlobalTopicList();
                }
            }
        });
        ListView listView = _pullRefreshListView.getRefreshableView();
        // Each call builds a new adapter over the same _topicList object, which the next-page
        // handlers later append to.
        _topicListAdapter = new TopicListAdapter(
                _activity.getApplicationContext(), R.layout.topic_list_row, _topicList, _activity);

        // Setting a fresh adapter is what displays the replaced data; the next-page handlers call
        // notifyDataSetChanged on this adapter instead.
        listView.setAdapter(_topicListAdapter);
    }

    /**
     * 同じエリアのUTG一覧取得
     */
    private void requestOwnAreaTopicList()
    {
        // Loads the own-area first page without a page query; its counter was already reset to 1
        // by the tab listener.
        String url = _activity.getString(R.string.get_theme_ownarea_list);
        SharedPreferences mSharedPreferences =
                _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

        // Hides the list but keeps its space while the tab's first page loads; the success, the
        // null and the error paths show it again.
        _topicProgress.setVisibility(View.VISIBLE);
        _listLayout.setVisibility(View.INVISIBLE);

        GsonRequest<TopicList> gsonRequest = new GsonRequest<TopicList>(
                Request.Method.GET, url, token, TopicList.class,
                new Listener<TopicList>()
                {
                    @Override
                    public void onResponse(TopicList response)
                    {
                        // The reply is used only while the local tab is still checked. If the user
                        // switches away and back before replies arrive, both local replies pass
                        // this check and the later one replaces the list.
                        if (_topicRadio.getCheckedRadioButtonId() == R.id.topic_radio_local) {
                            if (response == null) {
                                _topicProgress.setVisibility(View.GONE);
                                _listLayout.setVisibility(View.VISIBLE);
                            } else {
                                // Log
                                LogUtil.d(TAG, "Offset : " + response.getOffset());
                                LogUtil.d(TAG, "Request_size : " + response.getRequest_size());
                                LogUtil.d(TAG, "Size : " + response.getSize());
                                LogUtil.d(TAG, "Total : " + response.getTotal());

                                // UTG一覧の設定
                                setFirstTopicList(response);

                                _topicProgress.setVisibility(View.GONE);
                                _listLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    // The error path shows the list again without touching _topicList, so the
                    // items from the previous tab stay on screen.
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        _topicProgress.setVisibility(View.GONE);
                        _listLayout.setVisibility(View.VISIBLE);

                        // 共通エラーレスポンス
                        ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
                    }
                }
        );
        // リクエスト・キューに追加
        _queue.add(gsonRequest);
    }

    /**
     * 一般一覧取得
     */
    private void requestGlobalTopicList()
    {
        // Same endpoint as the first load, but it uses the tab-switch spinner pair and drops its
        // reply unless the worldwide tab is still checked.
        String url = _activity.getString(R.string.get_theme_global_list);
        SharedPreferences mSharedPreferences =
                _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

        _topicProgress.setVisibility(View.VISIBLE);
        _listLayout.setVisibility(View.INVISIBLE);

        GsonRequest<TopicList> gsonRequest = new GsonRequest<TopicList>(
                Request.Method.GET, url, token, TopicList.class,
                new Listener<TopicList>()
                {
                    @Override
                    public void onResponse(TopicList response)
                    {
                        if (_topicRadio.getCheckedRadioButtonId() == R.id.topic_radio_worldwide) {
                            if (response == null) {
                                _topicProgress.setVisibility(View.GONE);
                                _listLayout.setVisibility(View.VISIBLE);
                                return;
                            } else {
                                // Log
                                LogUtil.d(TAG, "Offset : " + response.getOffset());
                                LogUtil.d(TAG, "Request_size : " + response.getRequest_size());
                                LogUtil.d(TAG, "Size : " + response.getSize());
                                LogUtil.d(TAG, "Total : " + response.getTotal());

                                // UTG一覧の設定
                                setFirstTopicList(response);

                                _topicProgress.setVisibility(View.GONE);
                                _listLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        _topicProgress.setVisibility(View.GONE);
                        _listLayout.setVisibility(View.VISIBLE);

                        // 共通エラーレスポンス
                        ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
                    }
                }
        );
        // リクエスト・キューに追加
        _queue.add(gsonRequest);
    }

    /**
     * 次ページのローカルUTG取得
     */
    private void nextOwnAreaTopicList()
    {
        // ページング
        String url = _activity.getString(R.string.get_theme_ownarea_list) + "?page=" + (_ownAreaOffset + 1);

        SharedPreferences mSharedPreferences =
                _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

        // The URL carries the next page number: with _ownAreaOffset at 3, this requests page=4.
        LogUtil.d(TAG, "url : " + url);

        GsonRequest<TopicList> gsonRequest = new GsonRequest<TopicList>(
                Request.Method.GET, url, token, TopicList.class,
                new Listener<TopicList>()
                {
                    @Override
                    public void onResponse(TopicList response)
                    {
                        // If the user switched to worldwide while this pull was pending, the reply
                        // is ignored entirely.
                        if (_topicRadio.getCheckedRadioButtonId() == R.id.topic_radio_local) {
                            if (response != null) {
                                // Log
                                LogUtil.d(TAG, "Offset : " + response.getOffset());
                                LogUtil.d(TAG, "Request_size : " + response.getRequest_size());
                                LogUtil.d(TAG, "Size : " + response.getSize());
                                LogUtil.d(TAG, "Total : " + response.getTotal());

                                // リスト
                                _ownAreaOffset++;
                                // New models go after the existing ones. The counter above
                                // advances only on a non-null reply, so after a null reply or an
                                // error the next pull asks for the same page again.
                                for (TopicModels data : response.getModels()) {
                                    _topicList.add(data);
                                }
                                // The adapter cannot be null here, because this method is reached
                                // only through the refresh listener that setFirstTopicList
                                // installs after building the adapter.
                                _topicListAdapter.notifyDataSetChanged();

                                // プルダウン・リフレッシュ終了
                                _pullRefreshListView.onRefreshComplete();
                            } else {
                                // A null reply adds nothing but still stops the pull spinner.
                                _pullRefreshListView.onRefreshComplete();
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    // The pull spinner is stopped before the common error handling runs.
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // プルダウン・リフレッシュ終了
                        _pullRefreshListView.onRefreshComplete();

                        // 共通エラーレスポンス
                        ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
                    }
                }
        );
        // リクエスト・キューに追加
        _queue.add(gsonRequest);
    }

    /**
     * 次ページの一般UTG取得
     */
    private void nextGlobalTopicList()
    {
        // ページング
        String url = _activity.getString(R.string.get_theme_global_list) + "?page=" + (_globalOffset + 1);

        SharedPreferences mSharedPreferences =
                _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

        // With _globalOffset at 1, this requests page=2.
        LogUtil.d(TAG, "url : " + url);

        GsonRequest<TopicList> gsonRequest = new GsonRequest<TopicList>(
                Request.Method.GET, url, token, TopicList.class,
                new Listener<TopicList>()
                {
                    @Override
                    public void onResponse(TopicList response)
                    {
                        // Same tab check as the own-area pull: a reply arriving after a switch to
                        // the local tab is ignored.
                        if (_topicRadio.getCheckedRadioButtonId() == R.id.topic_radio_worldwide) {
                            if (response != null) {
                                // Log
                                LogUtil.d(TAG, "Offset : " + response.getOffset());
                                LogUtil.d(TAG, "Request_size : " + response.getRequest_size());
                                LogUtil.d(TAG, "Size : " + response.getSize());
                                LogUtil.d(TAG, "Total : " + response.getTotal());

                                // リスト
                                _globalOffset++;
                                // Appends to the shared list exactly as the own-area pull does,
                                // after the worldwide counter has advanced.
                                for (TopicModels data : response.getModels()) {
                                    _topicList.add(data);
                                }
                                _topicListAdapter.notifyDataSetChanged();

                                // プルダウン・リフレッシュ終了
                                _pullRefreshListView.onRefreshComplete();
                            } else {
                                // A null reply leaves the list and counter unchanged but stops the
                                // pull spinner.
                                _pullRefreshListView.onRefreshComplete();
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // プルダウン・リフレッシュ終了
                        _pullRefreshListView.onRefreshComplete();

                        // 共通エラーレスポンス
                        ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
                    }
                }
        );
        // リクエスト・キューに追加
        _queue.add(gsonRequest);
    }
}
