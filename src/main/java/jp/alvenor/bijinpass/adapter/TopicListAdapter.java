/*
 * Binds topic items to list rows showing creation time, title and description. Each row's continue
 * text opens TopicDetailActivity for that topic, passing the topic inside a ReportEditData extra,
 * with a right-to-left slide transition.
 */
package jp.alvenor.bijinpass.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.data.TopicModels;
import jp.alvenor.bijinpass.utils.ReportEditData;
import jp.alvenor.bijinpass.view.TopicDetailActivity;

public class TopicListAdapter extends ArrayAdapter<TopicModels> {

  
  private Activity _activity;

  private int _layout;


  public TopicListAdapter(Context context, int textViewResourceId, List<TopicModels> objects,
      Activity activity) {
    super(context, textViewResourceId, objects);
    _activity = activity;
    _layout = textViewResourceId;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows are reused as they come. The views are found again and the click listener is
    // replaced on every call, so a reused row opens the topic it currently shows.
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(_activity.getApplicationContext());
      convertView = inflater.inflate(_layout, parent, false);
    }

    final TopicModels data = getItem(position);
    if(data == null){
      convertView= null;
    }else{
    
    TextView dateText = (TextView) convertView.findViewById(R.id.topic_list_date);
    // Keeps characters 0-9 and 11-18 of the creation timestamp, joined by a space, so the string
    // must be at least 19 characters long.
    String date =
        data.getCreated_at().substring(0, 10) + " "
            + data.getCreated_at().substring(11, 19);
    dateText.setText(date);
    
    TextView titileText = (TextView) convertView.findViewById(R.id.topic_list_title);
    titileText.setText(data.getTitle());

    TextView bodyText = (TextView) convertView.findViewById(R.id.topic_list_body);
    bodyText.setText(data.getDescription());
    
    TextView continueText = (TextView) convertView.findViewById(R.id.topic_list_continue);
    continueText.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(_activity, TopicDetailActivity.class);
        // The report slot of ReportEditData is left null, so only the topic is carried.
        intent.putExtra(_activity.getString(R.string.key_report_edit_data), new ReportEditData(_activity, null, data));
        _activity.startActivity(intent);
        _activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);  
      }
    });
    }
    return convertView;
  }
}
