/*
 * Shows one report that is passed in the starting Intent as a serialized ReportModels. It displays
 * the category in the locale's language, the title, the body and, when there is one, a photo
 * fetched over Volley. The photo is requested scaled to the screen width, and the frame around it
 * is sized to the returned bitmap. The spinner is hidden whether the request succeeds or fails.
 * Every way of closing goes through the overridden finish, so the header back button and the
 * system back key use the same exit animation.
 */
package jp.alvenor.bijinpass.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.data.ReportModels;
import jp.alvenor.bijinpass.utils.ImageUtil;
import jp.alvenor.bijinpass.utils.LocaleCheck;
import jp.alvenor.bijinpass.utils.LogUtil;

import org.apache.http.util.TextUtils;

public class ReportPreviewActivity extends BaseActivity {
    private static final String TAG = ReportPreviewActivity.class.getSimpleName();

    /**
     * Created in onCreate before setReportImage uses it for the photo request.
     */
    private RequestQueue _queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_preview_activity);

        // リクエストキューを生成
        _queue = ApiUtils.newRequestQueueBySSL(this);

        // インテントで渡された通報データを取得
        ReportModels data = (ReportModels) getIntent().getSerializableExtra(getString(R.string.key_reportlist));

        // カテゴリー
        TextView categoryText = (TextView) findViewById(R.id.report_preview_category);
        // The Intent must carry the report, because data is used here without a null check.
        if (LocaleCheck.isJapanLocale()) {
            categoryText.setText(data.getCategory_ja());
        } else {
            categoryText.setText(data.getCategory());
        }

        // 通報タイトル
        TextView titleText = (TextView) findViewById(R.id.report_preview_title);
        // Title and body are shown as they are stored, without any locale choice.
        titleText.setText(data.getTitle());

        // 通報本文
        TextView bodyText = (TextView) findViewById(R.id.report_preview_body);
        bodyText.setText(data.getBody());

        // 通報写真
        setReportImage(data.getImage());

        // 戻るボタン
        ImageButton backImage = (ImageButton) findViewById(R.id.report_preview_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 通報確認画面を閉じる
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        // Setting the animation here, after super.finish, covers both the header back button and
        // the default back key, which also ends in finish.
        super.finish();

        // 画面遷移アニメーション
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    private void setReportImage(String imageHash) {
        final FrameLayout pictLayout = (FrameLayout) findViewById(R.id.report_preview_pict_layout);

        // This TextUtils treats both null and empty as no image. In that case the photo frame is
        // removed from the layout with GONE.
        if(TextUtils.isEmpty(imageHash)) {
            // 写真表示エリアを非表示に
            pictLayout.setVisibility(View.GONE);

        }else{
            final ProgressBar lp = (ProgressBar) findViewById(R.id.loading_progress);

            // 写真を幅でサイズ指定
            ImageUtil imageUtil = new ImageUtil(this);
            // The photo width is the width ImageUtil reports minus 20; for example, 1080 gives
            // 1060. This width is passed to the resize request.
            int layoutWidth = imageUtil.getMobileWidth() - 20;

            ApiUtils.requestResizeImageByWidth(this, _queue, imageHash, layoutWidth,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bm) {
                            // 写真のサイズからレイアウト（画像表示枠）の設定
                            int layoutHeight = bm.getHeight();

                            // The frame takes the requested width and the bitmap's own height. For
                            // example, a bitmap 700 high gives a 1060 by 700 frame.
                            LinearLayout.LayoutParams layoutParams =
                                    new LinearLayout.LayoutParams(layoutWidth, layoutHeight);

                            pictLayout.setLayoutParams(layoutParams);

                            LogUtil.d(TAG, "layoutWidth : " + layoutWidth +
                                    ", layoutHeight : " + layoutHeight);

                            ImageView reportImage = (ImageView) findViewById(R.id.report_preview_pict);
                            reportImage.setImageBitmap(bm);

                            lp.setVisibility(View.GONE);
                            // The image becomes visible only after the bitmap is set and the
                            // spinner is hidden.
                            reportImage.setVisibility(View.VISIBLE);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // INVISIBLE hides the spinner but keeps its space. The toast tells the
                            // user the photo failed to load.
                            lp.setVisibility(View.INVISIBLE);

                            Toast toast = Toast.makeText(ReportPreviewActivity.this,
                                    getString(R.string.error_msg_photo), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
            );
        }
    }
}
