/*
 * Shows one topic's date, title and description, taken from the ReportEditData passed in the
 * intent, and forwards that same object to ReportEditActivity when the user chooses to write about
 * it. The back image closes the screen with a slide-out animation.
 */
package jp.alvenor.bijinpass.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.data.TopicModels;
import jp.alvenor.bijinpass.utils.ReportEditData;

public class TopicDetailActivity extends BaseActivity implements View.OnClickListener {
    
    private ReportEditData _reportEditData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_detail_activity);
        
        // intent
        _reportEditData = (ReportEditData) getIntent().getSerializableExtra(
                getString(R.string.key_report_edit_data));
        // Assumes the extra is present and holds a topic model; either being null throws here.
        TopicModels model = _reportEditData.getTopicModels();
        
        // 日時
        TextView dateText = (TextView) findViewById(R.id.topic_detail_date);
        // Keeps characters 0–9 and 11–18 of updated_at, joined by a space, dropping the separator
        // at index 10 and anything after index 18; the string must be at least 19 characters long.
        String date = model.getUpdated_at().substring(0, 10) + " " + model.getUpdated_at().substring(11, 19);
        dateText.setText(date);
        
        // Title
        TextView titileText = (TextView) findViewById(R.id.topic_detail_title);
        titileText.setText(model.getTitle());

        // Body
        TextView bodyText = (TextView) findViewById(R.id.topic_detail_body);
        bodyText.setText(model.getDescription());
        
        // つづける
        LinearLayout continueText = (LinearLayout) findViewById(R.id.topic_detail_write);
        continueText.setOnClickListener(this);
        
        // 戻る
        ImageButton backImage = (ImageButton) findViewById(R.id.topic_detail_back);
        backImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topic_detail_back:
                finish();
                break;
            
            case R.id.topic_detail_write:
                // 次画面遷移
                Intent intent = new Intent(getApplicationContext(), ReportEditActivity.class);
                // The same ReportEditData is forwarded, and this screen stays on the back stack
                // behind the editor.
                intent.putExtra(getString(R.string.key_report_edit_data), _reportEditData);
                startActivity(intent);
                break;
    
            default:
                break;
        }
    }
    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the back image, so leaving this screen always plays
        // the same slide animation.
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

}
