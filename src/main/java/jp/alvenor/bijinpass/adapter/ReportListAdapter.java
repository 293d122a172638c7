/*
 * Binds the user's reports to list rows and sets the action each row offers by report status. A
 * draft opens the editor, a requested report can be pulled back to draft through a confirm dialog
 * and an authorized PUT, and a published one opens its preview URL. Thumbnails are fetched through
 * the shared Volley queue at 100x70 dp and kept in a per-adapter map keyed by image path, so
 * scrolling back to a row reuses the bitmap. After a successful pull-back, an OK dialog asks the
 * owning fragment to reload the list.
 */
package jp.alvenor.bijinpass.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiErrorUtils;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.data.ReportModels;
import jp.alvenor.bijinpass.api.data.TopicCreateUpdate;
import jp.alvenor.bijinpass.api.data.TopicParam;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.ImageUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;
import jp.alvenor.bijinpass.utils.ReportEditData;
import jp.alvenor.bijinpass.view.ReportEditActivity;
import jp.alvenor.bijinpass.view.ReportListFragment;

public class ReportListAdapter extends ArrayAdapter<ReportModels> {

  private static final String TAG = ReportListFragment.class.getSimpleName();

  /**
   * Caches a row's child views in the row's tag, so findViewById runs only when the row is first
   * inflated.
   */
  private static class ViewHolder {
    ImageView reportImage;
    TextView dateText;
    TextView titileText;
    TextView bodyText;
    ImageView statusImage;
    ImageView buttonImage;
    TextView buttonText;
    LinearLayout buttonLayout;
  }

  private Activity _activity;

  private int _layout;

  /**
   * Thumbnail cache keyed by image path. Entries are added only from successful image responses
   * and stay until clearBitmap swaps in a new map.
   */
  private Map<String, Bitmap> _bitmapCash = new HashMap<String, Bitmap>();

  private ImageUtil _imageUtil;

  private ReportListFragment _fragment;
  
  /**
   * One queue is shared by both the thumbnail requests and the status requests.
   */
  private RequestQueue _queue;
  
  public ReportListAdapter(Context context, int textViewResourceId, List<ReportModels> objects,
      Activity activity, ReportListFragment fragment, RequestQueue queue) {
    super(context, textViewResourceId, objects);
    _layout = textViewResourceId;
    _activity = activity;
    _imageUtil = new ImageUtil(_activity);
    _fragment = fragment;
    _queue = queue;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A new row has its holder built and stored as its tag. A recycled row already carries one,
    // because it was produced by this method.
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(_activity.getApplicationContext());
      convertView = inflater.inflate(_layout, parent, false);

      holder = new ViewHolder();
      holder.reportImage = (ImageView) convertView.findViewById(R.id.report_list_photo);
      holder.dateText = (TextView) convertView.findViewById(R.id.report_list_date);
      holder.titileText = (TextView) convertView.findViewById(R.id.report_list_title);
      holder.bodyText = (TextView) convertView.findViewById(R.id.report_list_body);
      holder.statusImage = (ImageView) convertView.findViewById(R.id.report_list_status);
      holder.buttonImage = (ImageView) convertView.findViewById(R.id.report_list_button_icon);
      holder.buttonText = (TextView) convertView.findViewById(R.id.report_list_button_text);
      holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.report_list_button);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final ReportModels data = getItem(position);

    // Keeps characters 0-9 and 11-18 of the creation timestamp, joined by a space. A value shorter
    // than 19 characters makes substring throw.
    String date = data.getCreated_at().substring(0, 10) + " " + data.getCreated_at().substring(11,19);
    holder.dateText.setText(date);
    holder.titileText.setText(data.getTitle());
    holder.bodyText.setText(data.getBody());

    setReportStatus(holder, data);

    final String path = data.getImage();
    // Tags the image view with the path it should show now, and a late response checks this tag
    // before drawing. A null path stores a null tag and skips the request.
    holder.reportImage.setTag(path);
    if (path == null) {
      holder.reportImage.setImageResource(R.drawable.picture);
    } else {
      if (_bitmapCash.containsKey(path)) {
        holder.reportImage.setImageBitmap(_bitmapCash.get(path));
      } else {
        holder.reportImage.setImageResource(R.drawable.picture);
        requestImage(holder.reportImage, path);
      }
    }
    return convertView;
  }

  /**
   * Each branch sets the status tag, the button icon and text, and replaces the click listener, so
   * a recycled row keeps none of the previous report's settings. The status must be non-null,
   * because equals is called on it.
   */
  private void setReportStatus(ViewHolder holder, final ReportModels data) {
    String status = data.getStatus();

    if (status.equals("draft")) {
      holder.statusImage.setImageResource(R.drawable.tag_draft);
      holder.buttonImage.setImageResource(R.drawable.icon_edit);
      holder.buttonImage.setVisibility(View.VISIBLE);
      holder.buttonText.setText(R.string.report_list_edit);
      holder.buttonLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent intent = new Intent(_activity, ReportEditActivity.class);
          // Carries this report, with a null topic slot, under the edit-data key.
          intent.putExtra(_activity.getString(R.string.key_report_edit_data), new ReportEditData(
              _activity, data, null));
          _activity.startActivity(intent);
        }
      });
    } else if (status.equals("requested")) {
      holder.statusImage.setImageResource(R.drawable.tag_requested);
      holder.buttonImage.setImageResource(R.drawable.icon_cancel);
      holder.buttonImage.setVisibility(View.VISIBLE);
      holder.buttonText.setText(R.string.report_list_cancel);
      holder.buttonLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          removeReportDialog(data);
        }
      });
    } else if (status.equals("published")) {
      holder.statusImage.setImageResource(R.drawable.tag_published);
      holder.buttonImage.setVisibility(View.GONE);
      holder.buttonText.setText(R.string.preview);
      holder.buttonLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The preview URL is the url_report_preview format string filled with the report hash.
          // It opens in whatever handles ACTION_VIEW.
          String urlStr = String.format(_activity.getString(R.string.url_report_preview), data.getHash());
          _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
              .parse(urlStr)));
        }
      });
    } else {
      holder.statusImage.setImageBitmap(null);
      holder.buttonImage.setVisibility(View.GONE);
      holder.buttonText.setText("");
      // A recycled row drops the action of the report it showed before.
      holder.buttonLayout.setOnClickListener(null);
    }
  }


  /**
   * Drops every cached thumbnail by replacing the map. Responses still in flight write to the
   * field, so they fill the new map.
   */
  public void clearBitmap() {
    _bitmapCash = null;
    _bitmapCash = new HashMap<String, Bitmap>();
  }
  
  /**
   * Requests the thumbnail trimmed to 100x70 dp, converted to pixels. The tag captured now records
   * which path this ImageView was bound to when the request was made.
   */
  private void requestImage(final ImageView imageView, final String path) {
    final String tag = imageView.getTag().toString();

    ApiUtils.requestTrimImage(_activity, _queue, path,
        _imageUtil.convertDpToPx(100), _imageUtil.convertDpToPx(70),
        new Response.Listener<Bitmap>() {
          @Override
          public void onResponse(Bitmap bm) {
            // Draws only if the view still carries the same path, because a recycled row may now
            // show a different report. A null bitmap resets the placeholder and is not cached.
            if (tag.equals(imageView.getTag())) {
              if (bm != null) {
                imageView.setImageBitmap(bm);
                _bitmapCash.put(path, bm);
              } else {
                imageView.setImageDrawable(_activity.getResources().getDrawable(
                    R.drawable.picture));
              }
            }
          }
        }, null);
  }

  /**
   * Asks for confirmation first, and only the positive button's listener calls removeReport.
   */
  private void removeReportDialog(final ReportModels data) {
    AlertDialogUtil.showYesCancelDialog(_activity, null,
        _activity.getString(R.string.report_list_draft_dialog_message), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            removeReport(data);
          }
        }, null);
  }

  private void removeReport(final ReportModels data) {
    // The progress dialog is dismissed by whichever listener, success or error, runs for this
    // request.
    final Dialog progress = new ProgressDialogUtils(_activity).createUploadDialog();
    progress.show();
    // The target URL is the upload_topic format string filled with the report hash, so the PUT
    // addresses this report.
    final String url = String.format(_activity.getString(R.string.upload_topic),data.getHash());

    SharedPreferences mSharedPreferences =
        _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info),
            Context.MODE_PRIVATE);
    // The access token stored under the auth-info preferences is handed to GsonRequest. A fixed
    // default string is used when none is stored.
    final String token =
        mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

    final Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json");
    headers.put("Authorization", "Bearer " + token);

    Response.Listener<TopicParam> resultListener = new Response.Listener<TopicParam>() {
      @Override
      public void onResponse(TopicParam response) {
        progress.dismiss();
        // On success the finish message is shown, and the list reloads once the user presses OK.
        reportStatusDraftFinith();
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progress.dismiss();
        // Error display is handed to the shared upload-error helper, labelled with TAG.
        ApiErrorUtils.commonUploadErrorResponse(error, _activity, TAG);      }
    };

    GsonRequest<TopicParam> statusRequest =
        new GsonRequest<TopicParam>(Request.Method.PUT, url, token, TopicParam.class, resultListener,
            errorListener) {
          @Override
          public byte[] getBody() throws AuthFailureError {
            // The body is a TopicParam wrapping a TopicCreateUpdate whose only set field is status
            // "draft". It is serialized with Gson and sent as JSON bytes in the platform default
            // charset.
            TopicCreateUpdate topic = new TopicCreateUpdate();
            topic.setStatus("draft");
            TopicParam topicParam = new TopicParam();
            topicParam.setParam(topic);
            Gson gson = new Gson();
            String jsonTopic = gson.toJson(topicParam);
            LogUtil.d(TAG, "json=" + jsonTopic);
            return jsonTopic.getBytes();
          }

          @Override
          public String getBodyContentType() {
            return "application/json";
          }
        };
    _queue.add(statusRequest);
  }

  private void reportStatusDraftFinith() {
    AlertDialogUtil.showSimpleOkDialog(_activity, null,
        _activity.getString(R.string.report_list_draft_dialog_finish), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Reloads the list through the owning fragment so that the row shows its new status.
            _fragment.requestReportList();
          }
        });
  }
}
