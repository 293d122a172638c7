/*
 * Binds notice items to list rows. Each row shows the notice title and its update time cut down to
 * date plus hour and minute. It also shows a link area only when the notice has a URL.
 */
package jp.alvenor.bijinpass.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.data.NoticeModels;

public class NoticeAdapter extends ArrayAdapter<NoticeModels> {

  private Activity _activity;

  private int _layout;

  public NoticeAdapter(Context context, int textViewResourceId, List<NoticeModels> objects,
      Activity activity) {
    super(context, textViewResourceId, objects);
    _activity = activity;
    _layout = textViewResourceId;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Rows are inflated only when no recycled view is passed in, and the child views are looked up
    // again on every call.
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(_activity.getApplicationContext());
      convertView = inflater.inflate(_layout, parent, false);
    }

    NoticeModels notice = getItem(position);
    
    TextView messageText = (TextView) convertView.findViewById(R.id.notice_message_list_item);
    messageText.setText(notice.getTitle());

    TextView dateText = (TextView) convertView.findViewById(R.id.notice_day_list_item);
    // Keeps characters 0-9 and 11-15 of the timestamp, joined by a space, and drops character 10
    // and anything past the minutes. The string must be at least 16 characters long or substring
    // throws.
    String date = notice.getUpdated_at().substring(0, 10) + " " + notice.getUpdated_at().substring(11,16);
    dateText.setText(date);
    
    RelativeLayout linkLayout = (RelativeLayout)convertView.findViewById(R.id.notice_right_layout);
    if(!TextUtils.isEmpty(notice.getUrl())){
      linkLayout.setVisibility(View.VISIBLE);
    }else{
      // INVISIBLE still reserves the link area's space in the layout, unlike GONE.
      linkLayout.setVisibility(View.INVISIBLE);
    }
    return convertView;

  }
}
