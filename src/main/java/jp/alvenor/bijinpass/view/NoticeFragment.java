/*
 * Builds the notice overlay and hides the activity's notice container when the user taps outside
 * its frame. onCreateView stores the host activity and that container, inflates notice_fragment,
 * and wires its outer layout and frame image to onClick. setNorticeDailyCheerText later writes
 * into a view found under the same container, so it needs onCreateView to have run first.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvenor.bijinpass.R;

/**
 * お知らせ画面 フラグメント
 */
public class NoticeFragment extends Fragment implements OnClickListener
{
    /** 本体Activity */
    private Activity _activity;

    /** fragmentレイアウト */
    private FrameLayout _noticeLayout;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        //コンテキスト
        _activity = this.getActivity();

        // This container is looked up in the activity's layout, not in the inflated view; onClick
        // hides it and setNorticeDailyCheerText searches it.
        _noticeLayout = (FrameLayout)_activity.findViewById(R.id.notice_fragment_layout);
        //notice_fragment レイアウト取得
        final RelativeLayout notice_layout = (RelativeLayout)inflater.inflate(
                R.layout.notice_fragment, null, false);

        final RelativeLayout topLayout = (RelativeLayout)notice_layout.findViewById(R.id.notice_top_layout);
        topLayout.setOnClickListener(this);

        final ImageView frameImage = (ImageView)notice_layout.findViewById(R.id.nortice_frame_image);
        // Giving the frame image a listener makes taps on it land in onClick, which ignores them,
        // instead of falling through to the outer layout and closing the notice.
        frameImage.setOnClickListener(this);

        return notice_layout;
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v)
    {
        // 枠外処理
        if(v.getId() != R.id.nortice_frame_image) {
            // Only a visible container is switched to INVISIBLE, which keeps its space in the
            // layout; tapping again leaves it unchanged.
            if(_noticeLayout.getVisibility() == View.VISIBLE) { // 表示
                _noticeLayout.setVisibility(View.INVISIBLE); // 非表示にする
            }
        }
    }

    /**
     * 毎日の応援数を表示する
     * @param cnt 表示する応援数
     */
    public void setNorticeDailyCheerText(final String cnt)
    {
        // _noticeLayout is null before onCreateView, and the lookup finds nothing unless the count
        // view sits inside that container.
        final TextView supportGaugeText = (TextView)_noticeLayout.findViewById(R.id.nortice_daily_cheer_num);
        supportGaugeText.setText(cnt);
    }
}
