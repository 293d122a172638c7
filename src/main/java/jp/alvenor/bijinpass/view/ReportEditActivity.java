/*
 * Lets the user write or edit a report, attach a photo from the camera or gallery, and send it to
 * the server either as a draft or as a request, then optionally announce a request on Facebook and
 * Twitter. onCreate fills the form from the ReportEditData intent extra and loads the category
 * list. The post and draft buttons each ask for confirmation, upload any new picture first to get
 * its hash, then send the report JSON. For a request the chain goes on to Facebook, then Twitter,
 * then a profile update if either SNS post hit a listed error code, and ends in a result dialog
 * that closes the screen. The fields _imageByte, _imageHash, _topicData and the two SNS error
 * flags carry state between these asynchronous steps.
 */
package jp.alvenor.bijinpass.view;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiErrorUtils;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.StaticJsonObjectRequest;
import jp.alvenor.bijinpass.api.UploadImageRequest;
import jp.alvenor.bijinpass.api.data.Profile;
import jp.alvenor.bijinpass.api.data.ProfileParam;
import jp.alvenor.bijinpass.api.data.ReportModels;
import jp.alvenor.bijinpass.api.data.TopicCreateUpdate;
import jp.alvenor.bijinpass.api.data.TopicModels;
import jp.alvenor.bijinpass.api.data.TopicParam;
import jp.alvenor.bijinpass.api.data.UpdateProfile;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.CategoryDesc;
import jp.alvenor.bijinpass.utils.ImageUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;
import jp.alvenor.bijinpass.utils.ReportEditData;
import jp.alvenor.bijinpass.utils.SelectCameraDialog;
import jp.alvenor.bijinpass.utils.SpinnerDesc;
import jp.alvenor.bijinpass.utils.SpinnerKeyValue;
import jp.alvenor.bijinpass.utils.SpinnerUtility;
import jp.alvenor.bijinpass.utils.TimerUtillity;
import jp.alvenor.bijinpass.utils.TopicData;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * Handles its own button clicks through onClick, which onCreate registers on all four buttons.
 */
public class ReportEditActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = ReportEditActivity.class.getSimpleName();

	/**
	 * Single Volley queue created in onCreate and used for every request here: thumbnail, category
	 * JSON, image upload, report post and profile update.
	 */
	private RequestQueue _queue;
	/**
	 * Read from the intent in onCreate. It supplies the report or topic being edited, the profile
	 * tags, the division and the SNS settings and tokens, and it is read again each time a request
	 * body is built.
	 */
	private ReportEditData _reportEditData;
	/**
	 * Upload progress dialog shown after a confirmed post or draft. Success dismisses it through
	 * resultShowMessage, and failures dismiss it in the error listeners.
	 */
	private Dialog _progress;
	private SelectCameraDialog _cameraDialog = new SelectCameraDialog();
	/**
	 * Starts with a null topic, which makes a send create a new entry with POST. initReport swaps
	 * in a topic with the flag false, which switches sends to PUT on the report's hash. initTopic
	 * swaps in one with the flag true, which keeps POST but adds the theme.
	 */
	private TopicData _topicData = new TopicData("", null, false);
	/**
	 * Set only once a picture is picked in onActivityResult; while it is set, a send uploads it
	 * first through postImage. It is cleared after a failed report post and when the result dialog
	 * is confirmed.
	 */
	private byte[] _imageByte = null;
	/**
	 * Image hash placed in the report body. It is seeded from the report being edited, so an edit
	 * without a new picture keeps its image, and it is replaced by the hash returned from the
	 * image upload.
	 */
	private String _imageHash = "";

	private com.facebook.Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Set during a requested send when the Facebook or Twitter post fails with one of the codes
	 * checked below. Together they decide whether the profile update runs and which finish message
	 * is shown. Each is reset at the start of its own post step.
	 */
	private boolean _facebookPostErrorFlg = false;
	private boolean _twitterPostErrorFlg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_edit_activity);

		// Must exist before the thumbnail and category requests below, which both go through it.
		_queue = ApiUtils.newRequestQueueBySSL(this);

		Button cancelButton = (Button) findViewById(R.id.report_edit_cancel_button);
		cancelButton.setOnClickListener(this);
		Button postButton = (Button) findViewById(R.id.report_edit_post_button);
		postButton.setOnClickListener(this);
		Button draftButton = (Button) findViewById(R.id.report_edit_draft_button);
		draftButton.setOnClickListener(this);

		ImageButton pictureButton = (ImageButton)findViewById(R.id.report_edit_picture_button);
		pictureButton.setOnClickListener(this);

		CategoryDesc category = new CategoryDesc("", true);

		// The calls that follow dereference this object without a null check, so the activity
		// expects the extra to be present.
		_reportEditData = (ReportEditData) getIntent().getSerializableExtra(
				getString(R.string.key_report_edit_data));

		if (_reportEditData != null){
			LogUtil.d(TAG,"getTwitterToken:" + !TextUtils.isEmpty(_reportEditData.getTwitterToken()));
			LogUtil.d(TAG,"getTwitterSecret:" + !TextUtils.isEmpty(_reportEditData.getTwitterSecret()));
		}

		// init report&topic
		ReportModels reportModels = _reportEditData
				.getReportModels();
		// When editing an existing report, its image is fetched as a 100 dp square thumbnail for
		// the picture button, and the form and _topicData are filled from the report.
		if (reportModels != null) {
			ImageUtil imageUtility = new ImageUtil(this);

			// Define success listener.
			com.android.volley.Response.Listener<Bitmap> bitmapListener = new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					ImageButton reportButton = (ImageButton)findViewById(R.id.report_edit_picture_button);
					reportButton.setBackgroundDrawable(new BitmapDrawable(response));
				}
			};

			// The error listener is null, so a failed thumbnail leaves the button's default
			// background.
			ApiUtils.requestTrimImage(this, _queue,
					reportModels.getImage(),
					imageUtility.convertDpToPx(100),
					imageUtility.convertDpToPx(100), bitmapListener, null);

			category = initReport(reportModels);
		}
		TopicModels topicModels = _reportEditData
				.getTopicModels();
		// When topic models are present too, this runs after initReport, and its category and
		// _topicData replace the report's.
		if (topicModels != null) {
			category = initTopic(topicModels);
		}
		//category spinner
		LogUtil.d(TAG, "post_category=" + category);
		// With neither report nor topic this passes the default CategoryDesc with an empty key.
		// For a report whose status is not draft, initReport returns null and that null is passed
		// on.
		initCategorySpinner(category);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogUtil.d(TAG, "onConfigurationChanged:picture rotate IN");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick changes nothing. For an OK result, the picture button's image is
		// replaced by bm below.
		if (resultCode == RESULT_OK) {
			Bitmap bm = null;
			ImageUtil imageUtil = new ImageUtil(this);
			ImageButton image = (ImageButton)findViewById(R.id.report_edit_picture_button);

			LogUtil.d(TAG, "RESULT_OK IN:" + requestCode);
			int degree;
			switch (requestCode) {
			case 2:

				// Gallery pick: the DATA column of the returned URI gives the file path used to
				// read the rotation, and the raw image bytes are kept for upload. A preview scaled
				// to the button's current size and rotated by that degree is then decoded.
				ContentResolver cr = getContentResolver();
				String[] columns = { MediaStore.MediaColumns.DATA };
				Cursor c = cr.query(data.getData(), columns, null, null, null);
				c.moveToFirst();

				//画像回転
				degree = _cameraDialog.getGallaryRotateDegree(c.getString(0));
				c.close();
				LogUtil.d(TAG, "degree="+degree);
				//サーバPOST用
				_imageByte = _cameraDialog.getGallaryImageData(data);

				//ギャラリーから画像取得
				bm = imageUtil.getImage(_cameraDialog.getFileUri(this,data).getPath(),
										R.drawable.picture,image.getWidth(),image.getHeight(),degree);

				break;
			case 1: // CAMERA
				// Without the camera output URI nothing is read, so bm stays null and the button
				// image is cleared below. Unknown request codes end the same way.
				if (_cameraDialog.getBitmapUri() == null) {
					LogUtil.d(TAG, " camera NULL");
					break;
				}
				//画像回転
				degree = _cameraDialog.getCameraRotateDegree(_cameraDialog.getBitmapUri().getPath());
				//サーバPOST用
				_imageByte = _cameraDialog.test(degree);

				//カメラから画像取得
				bm = imageUtil.getCameraImage(_cameraDialog.getBitmapUri().getPath(),
												R.drawable.picture,image.getWidth(), image.getHeight());

				break;
			default:
				break;
			}

			// Runs for every OK result, including the cases that leave bm null.
			image.setImageBitmap(bm);
		}
	}

    /**
     * Builds one "tag: value" line. A missing attribute yields the text null, because string
     * concatenation renders a null reference that way.
     */
    private String getExifString(ExifInterface ei, String tag) {
        return tag + ": " + ei.getAttribute(tag);
    }

    /**
     * Writes the listed EXIF fields, one per line, to the debug log.
     */
    private void showExif(ExifInterface ei) {
        String text = getExifString(ei, ExifInterface.TAG_DATETIME) + "\n";
        text += getExifString(ei, ExifInterface.TAG_FLASH) + "\n";
        text += getExifString(ei, ExifInterface.TAG_GPS_LATITUDE) + "\n";
        text += getExifString(ei, ExifInterface.TAG_GPS_LONGITUDE) + "\n";
        text += getExifString(ei, ExifInterface.TAG_IMAGE_LENGTH) + "\n";
        text += getExifString(ei, ExifInterface.TAG_IMAGE_WIDTH) + "\n";
        text += getExifString(ei, ExifInterface.TAG_MODEL) + "\n";
        text += getExifString(ei, ExifInterface.TAG_ORIENTATION) + "\n";
        text += getExifString(ei, ExifInterface.TAG_WHITE_BALANCE) + "\n";
        LogUtil.d(TAG, text);
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		InputMethodManager imm = (InputMethodManager) getSystemService(
												Context.INPUT_METHOD_SERVICE);
		// Every button is gated by this check, so a click it rejects does nothing, not even hiding
		// the keyboard.
		if (TimerUtillity.isClickEvent()) {
			if (resId == R.id.report_edit_cancel_button) {
				imm.hideSoftInputFromWindow(v.getWindowToken() ,0);

				cancelDialog();

			} else if (resId == R.id.report_edit_post_button) {
				imm.hideSoftInputFromWindow(v.getWindowToken() ,0);

				DialogInterface.OnClickListener okListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {

								// Validation runs only after the user confirms. On failure it has
								// already shown its own dialog, and no progress dialog or request
								// is started.
								if (isPostValidation()) {

									_progress = new ProgressDialogUtils(
											ReportEditActivity.this)
											.createUploadDialog();
									_progress.show();

									// Create path, taken when no topic is loaded or when the topic
									// came from initTopic. A picture still to upload goes first
									// through postImage, which calls postReportData with the same
									// status, URL and method once the hash is back.
									if ( _topicData.getTopic() == null || _topicData.isTopicFlg()) {
										//topic prev null
										LogUtil.d(TAG,"topic NULL");
										if (_imageByte != null) {
											postImage("requested", getString(R.string.create_topic), com.android.volley.Request.Method.POST);
										} else {
											postReportData("requested", getString(R.string.create_topic), com.android.volley.Request.Method.POST);
										}
									} else {
										if (_topicData.getTopic() != null) {
											LogUtil.d(TAG,"topic NOT NULL");
											// Update path for a loaded report: the report hash is
											// inserted into the upload_topic format string and the
											// report is sent with PUT.
											String url = String.format(
													getString(R.string.upload_topic),_topicData.getReport_hash());
											LogUtil.d(TAG, "url=" + url);
											if (_imageByte != null) {
												postImage("requested", url, com.android.volley.Request.Method.PUT);
											} else {
												postReportData("requested", url, com.android.volley.Request.Method.PUT);
											}
										} else {
											LogUtil.d(TAG,"ReportEditPostDataTask:else");
										}
									}
								}
							}
						};
				// Nothing is sent until the user confirms; cancel leaves the form untouched.
				AlertDialogUtil.showYesCancelDialog(this, null,
						getString(R.string.report_edit_dialog_upload),
						okListener, null);


			} else if (resId == R.id.report_edit_draft_button) {
				imm.hideSoftInputFromWindow(v.getWindowToken() ,0);

				DialogInterface.OnClickListener okListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {

									// A draft uses the same create-or-update choice as a post but
									// skips isPostValidation, so an empty title, body or category
									// key can be saved.
									_progress = new ProgressDialogUtils(
											ReportEditActivity.this)
											.createUploadDialog();
									_progress.show();

									if ( _topicData.getTopic() == null || _topicData.isTopicFlg()) {
										//topic prev null
										if (_imageByte != null) {
											postImage("draft", getString(R.string.create_topic), com.android.volley.Request.Method.POST);
										} else {
											postReportData("draft", getString(R.string.create_topic), com.android.volley.Request.Method.POST);
										}
									} else {
										if (_topicData.getTopic() != null) {
											String	urlTopicUpload = String.format(
													getString(R.string.upload_topic),_topicData.getReport_hash());
											if (_imageByte != null) {
												postImage("draft", urlTopicUpload, com.android.volley.Request.Method.PUT);
											} else {
												postReportData("draft", urlTopicUpload, com.android.volley.Request.Method.PUT);
											}
										} else {
											LogUtil.d(TAG,"ReportEditPostDataTask:else");
										}
									}
							}
						};
				AlertDialogUtil.showYesCancelDialog(this, null,
						getString(R.string.report_edit_dialog_draft),
						okListener, null);

			} else if (resId == R.id.report_edit_picture_button) {
				imm.hideSoftInputFromWindow(v.getWindowToken() ,0);

				// Opens the source chooser; the chosen picture comes back through
				// onActivityResult.
				_cameraDialog.select(this,null);
			}
		}
	}

	@Override
	public void onBackPressed() {
		cancelDialog();
	}

	/**
	 * Closes at once when title, body and detail are all empty; otherwise it asks first. The back
	 * key uses the same path.
	 */
	public void cancelDialog() {
		if (isInputEmpty()) {
			finish();
		} else {
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};

			AlertDialogUtil.showYesCancelDialog(this, null,
					getString(R.string.report_edit_dialog_cancel), okListener,
					null);
		}
	}

	// ******************************
	// Get category and init spinner
	// ******************************
	private void initCategorySpinner(final CategoryDesc category) {

		// The form and footer stay hidden until this succeeds, so the category spinner exists
		// whenever a send reads it.
		Response.Listener<JSONObject> resultListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				ProgressBar loading = (ProgressBar) findViewById(R.id.report_edit_loading_progress);
				loading.setVisibility(View.INVISIBLE);

				// An empty response is handled like a failed request: an error dialog, then the
				// screen closes.
				if (response != null && !TextUtils.isEmpty(response.toString())) {
					RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.report_edit_top_layout);

					SpinnerDesc categoryDesc = new SpinnerDesc(
							getString(R.string.report_edit_category_first),
							R.id.report_edit_category_spinner,
							R.layout.report_edit_category_text_item,
							R.layout.report_edit_category_drop,
							category);

					SpinnerUtility spinnerUtility = new SpinnerUtility();
					spinnerUtility.createSpinner(getApplicationContext(), topLayout, categoryDesc, response, null);

					// This is the only place where the form and footer are revealed.
					findViewById(R.id.report_edit_scroll).setVisibility(View.VISIBLE);
					findViewById(R.id.report_edit_footer_layout).setVisibility(View.VISIBLE);

				} else {
					LogUtil.d(TAG, "JSON enmpty");
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};

					AlertDialogUtil.showSimpleOkDialog(ReportEditActivity.this,
							getString(R.string.error),
							getString(R.string.error_msg_unexpected),
							okListener);

				}
			}
		};

		// Every error closes the screen after its dialog. Network, no-connection and timeout
		// errors get the network message, and anything else gets the generic one.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.d(TAG, "JSON ERROR");

				ProgressBar loading = (ProgressBar) findViewById(R.id.report_edit_loading_progress);
				loading.setVisibility(View.INVISIBLE);

				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};

				if ((error instanceof NetworkError)
						|| (error instanceof NoConnectionError)
						|| (error instanceof TimeoutError)) {
					// ネットワークエラーでサーバに接続できない場合
					AlertDialogUtil.showSimpleOkDialog(
							ReportEditActivity.this,
							getString(R.string.error_network),
							getString(R.string.error_msg_network), okListener);
				} else {
					Log.e("TEST:", error.toString());
					AlertDialogUtil.showSimpleOkDialog(
							ReportEditActivity.this,
							getString(R.string.error),
							getString(R.string.error_msg_unexpected), okListener);
				}
			}
		};

		// Fetches the category list with GET and no body. The response is handed to SpinnerUtility
		// together with the preselected category.
		StaticJsonObjectRequest caategoryJson = new StaticJsonObjectRequest(
				com.android.volley.Request.Method.GET,
				getString(R.string.report_edit_category_json), null,
				resultListener, errorListener);
		_queue.add(caategoryJson);
	}

	// ******************************
	// Topic init
	// ******************************
	private CategoryDesc initTopic(TopicModels topicModel) {
		// The topic's category is returned with the flag false, as for a draft report that has a
		// theme.
		CategoryDesc categoryDesc = new CategoryDesc(topicModel.getCategory(),false);

		// Only the title is copied. The body field starts empty, and the description goes into the
		// stored topic instead.
		initText(topicModel.getTitle(),"");

		TopicCreateUpdate topic = new TopicCreateUpdate();
		topic.setStatus(topicModel.getStatus());
		topic.setTitle(topicModel.getTitle());
		topic.setBody(topicModel.getDescription());
		topic.setSubbody("");
		topic.setCategory(topicModel.getCategory());
		topic.setImage("");
		topic.setTheme(topicModel.getHash());
		topic.setTags(topicModel.getTags());

		// The flag true keeps sends on the create path and makes getBody copy this topic's theme,
		// which is set above to the topic hash.
		_topicData = new TopicData(topicModel.getHash(), topic, true);

		LogUtil.d(TAG, "hash=" + topicModel.getHash());
		LogUtil.d(TAG, "status=" + topicModel.getStatus());
		LogUtil.d(TAG, "title=" + topicModel.getTitle());
		LogUtil.d(TAG, "description=" + topicModel.getDescription());
		LogUtil.d(TAG, "category=" + topicModel.getCategory());
		LogUtil.d(TAG, "division=" + topicModel.getDivision());
		LogUtil.d(TAG, "group=" + topicModel.getGroup());
		LogUtil.d(TAG, "tags=" + topicModel.getTags().size());
		LogUtil.d(TAG, "created_at=" + topicModel.getCreated_at());
		LogUtil.d(TAG, "updated_at=" + topicModel.getUpdated_at());

        return categoryDesc;
	}

	// ******************************
	// Report init
	// ******************************
	private CategoryDesc initReport(ReportModels report) {
		// Fills title and body, then picks the category descriptor from status and theme. A draft
		// with a theme gets the flag false, a draft without one gets true, and any other status
		// returns null.
		initText(report.getTitle(),report.getBody());

		CategoryDesc categoryDesc = null;
		String status = report.getStatus();
		String theme = report.getTheme();
		String category = report.getCategory();

		LogUtil.d(TAG, "data=" + report.getTitle());
		LogUtil.d(TAG, "status=" + status);
		LogUtil.d(TAG, "theme="	+ theme);
		LogUtil.d(TAG, "category=" + category);
		LogUtil.d(TAG, "hash=" + report.getHash());
		LogUtil.d(TAG, "author=" + report.getAuthor());
		LogUtil.d(TAG, "body=" + report.getBody());
		LogUtil.d(TAG, "category=" + report.getCategory());
		LogUtil.d(TAG, "category_ja=" + report.getCategory_ja());
		LogUtil.d(TAG, "group=" + report.getGroup());
		LogUtil.d(TAG, "division=" + report.getDivision());
		LogUtil.d(TAG, "image=" + report.getImage());
		LogUtil.d(TAG, "tags=" + report.getTags().size());
		LogUtil.d(TAG, "published_at=" + report.getPublished_at());
		LogUtil.d(TAG, "created_at=" + report.getCreated_at());
		LogUtil.d(TAG, "updated_at=" + report.getUpdated_at());

		boolean themeFlg;
		if (!TextUtils.isEmpty(theme)) {
			themeFlg =true;
		} else {
			themeFlg = false;
		}

		// Example: status "draft" with theme "" gives themeFlg false and so falls to the next
		// branch, CategoryDesc(category, true).
		if( status.equals("draft") && themeFlg) {
			LogUtil.d(TAG, "spinnear:select=false");
			categoryDesc = new CategoryDesc(category,false);

		} else if (status.equals("draft") && !themeFlg){
			LogUtil.d(TAG, "spinnear:select=true");
			categoryDesc = new CategoryDesc(category,true);
		} else {
			LogUtil.d(TAG, " no list");
		}

		// The detail field is hidden for reports, so getBody sends an empty subbody for them.
		LinearLayout detail = (LinearLayout)findViewById(R.id.report_edit_detail_layout);
		detail.setVisibility(View.GONE);

		TopicCreateUpdate topic = new TopicCreateUpdate();
		topic.setStatus(report.getStatus());
		topic.setTitle(report.getTitle());
		topic.setBody(report.getBody());
		topic.setSubbody("");
		topic.setCategory(report.getCategory());
		topic.setImage(report.getImage());
		// Kept so an edit without a new picture resends the report's existing image hash.
		_imageHash = report.getImage();
		topic.setTheme(report.getTheme());
		topic.setTags(report.getTags());

		// The flag false with a non-null topic sends the next post or draft down the PUT branch,
		// using this report hash.
		_topicData = new TopicData(report.getHash(), topic, false);

		return categoryDesc;
	}

	private void initText(String title, String body) {
		EditText titleText = (EditText)findViewById(R.id.report_edit_title);
		titleText.setText(title);

		EditText bodyText = (EditText)findViewById(R.id.report_edit_body);
		bodyText.setText(body);
	}

	//******************************
    //* 画像をポスト                *
    //******************************
	private void postImage(final String status, final String urlReport, final int method) {

		// Uploads _imageByte as a multipart entity with part name "topic" and the stored access
		// token. The report is posted only from the success listener, so it carries the new hash.
		String url = getString(R.string.upload_image_api);

		SharedPreferences mSharedPreferences = getSharedPreferences(
				getString(R.string.key_auth_info), Context.MODE_PRIVATE);

		// The token is read from private preferences on every call; the second argument is
		// returned when no token is stored.
		String token = mSharedPreferences.getString(
				getString(R.string.key_access_token), "xxxx");

		ImageUtil imageUtil = new ImageUtil(this);
		MultipartEntity mEntity = imageUtil.getMultiparEntity(_imageByte, "topic");

		//success
		Response.Listener<JSONObject> imageListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LogUtil.d(TAG, "*** redirect response:" + response.toString());
				try {
					// A response without a hash key ends here without posting the report.
					_imageHash = response.getString("hash");
				} catch (JSONException e) {
					return;
				}

				// An empty hash is only logged, and the report is not posted.
				if (TextUtils.isEmpty(_imageHash)) {
					LogUtil.d(TAG, "imagehash empty");
				} else {
					LogUtil.d(TAG, "hash=" + _imageHash);
					postReportData(status, urlReport, method);
				}
			}
		};

		// On upload failure the progress dialog is closed and the shared upload error handling
		// reports the error. _imageByte is kept, so another send retries the upload.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				_progress.dismiss();
				ApiErrorUtils.commonUploadErrorResponse(error,	ReportEditActivity.this, TAG);
			}
		};

		UploadImageRequest req = new UploadImageRequest(url, token,
				imageListener, errorListener);

		req.setParams(mEntity);

		_queue.add(req);
	}

	//******************************
	//* report post                 *
	//******************************
	private void postReportData(final String status, String url, final int method) {

		// Sends the report as JSON with the given method to url. The status is either requested or
		// draft and decides what follows a successful send.
		LogUtil.d(TAG,"url : " + url);

		SharedPreferences sharedPreferences = getSharedPreferences(
				getString(R.string.key_auth_info), Context.MODE_PRIVATE);

		final String token = sharedPreferences.getString(
				getString(R.string.key_access_token), "xxxx");

		//success
		Response.Listener<TopicParam> resultListener = new Response.Listener<TopicParam>() {
			@Override
			public void onResponse(TopicParam response) {
				LogUtil.d(TAG, "result");
				// A requested report starts the SNS chain with Facebook, which leads on to
				// Twitter. A draft goes straight to the result dialog.
				if (status.equals("requested")) {

					//facebook
					postFacebookNew();

				} else if (status.equals("draft")) {
					resultShowMessage(getString(R.string.report_edit_ok_draft));
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (_progress != null) {
					_progress.dismiss();
				}
				// Clears both image fields. After a failed send, the next attempt neither uploads
				// the picked picture nor reattaches the earlier image hash.
				if (_imageByte != null) {
					LogUtil.d(TAG, "image release");
					_imageByte = null;
				}
				_imageHash = "";
				ApiErrorUtils
						.commonUploadErrorResponse(error,
								ReportEditActivity.this, TAG);
			}
		};

		_queue.add(new GsonRequest<TopicParam>(method, url, token,
						TopicParam.class, resultListener, errorListener) {
					@Override
					public String getBodyContentType() {
						return "application/json";
					}

					// Built when Volley asks for the body, so it reads the form as it stands then
					// rather than the values loaded at start.
					@Override
					public byte[] getBody() throws AuthFailureError {

						TopicCreateUpdate topic = new TopicCreateUpdate();
						topic.setStatus(status);

						EditText title = (EditText) findViewById(R.id.report_edit_title);
						topic.setTitle(title.getText().toString());

						EditText body = (EditText) findViewById(R.id.report_edit_body);
						topic.setBody(body.getText().toString());

						LinearLayout detailLayout = (LinearLayout) findViewById(R.id.report_edit_detail_layout);
						// Detail text is sent only while its layout is visible, which initReport
						// prevents for reports.
						if (detailLayout.getVisibility()==View.VISIBLE) {
							EditText subbody = (EditText) findViewById(R.id.report_edit_detail);
							topic.setSubbody(subbody.getText().toString());
						} else {
							topic.setSubbody("");
						}

						// The key of the selected spinner entry becomes the category.
						// isPostValidation rejects an empty key for requests, but drafts may carry
						// one.
						Spinner s = (Spinner) findViewById(R.id.report_edit_category_spinner);
						SpinnerKeyValue k = (SpinnerKeyValue) s
								.getSelectedItem();
						topic.setCategory(k.getKey());
						LogUtil.d(TAG, "k=" + k.getKey() + " v="
								+ k.getValue());

						topic.setImage(_imageHash);
						LogUtil.d(TAG, "hash=" + _imageHash);

						// Only a topic loaded through initTopic has the flag set, so only then is
						// its theme added.
						if ( _topicData.getTopic() != null && _topicData.isTopicFlg() ) {
							LogUtil.d(TAG, "theme IN");
							topic.setTheme(_topicData.getTopic().getTheme());
						}
						// Keeps only profile tags starting with in and strips those two letters:
						// the list ["inyoga", "outrun"] gives the tags ["yoga"]. With no profile
						// tags, the tag field is left unset.
						if (_reportEditData.getProfileTags() != null) {
							List<String> resultTags = new ArrayList<String>();
							for ( int i =0; i < _reportEditData.getProfileTags().size(); i++) {
								String nowTag = _reportEditData.getProfileTags().get(i);
								if (nowTag.startsWith("in")) {
									resultTags.add(nowTag.substring(2,nowTag.length()));
								}
							}
							topic.setTags(resultTags);
						}
						// The group is the division prefixed with "topic.", so division "abc"
						// gives group "topic.abc".
						topic.setDivision(_reportEditData.getDivision());
						topic.setGroup("topic."
								+ _reportEditData.getDivision());

						TopicParam topicParam = new TopicParam();
						topicParam.setParam(topic);
						Gson gson = new Gson();
						String jsonTopic = gson.toJson(topicParam);
						LogUtil.d(TAG, "json=" + jsonTopic);

						// The Gson output of the TopicParam wrapper becomes the request body,
						// encoded with the platform default charset.
						return jsonTopic.getBytes();
					}
				});
	}

	//******************************
	//* Facebook post               *
	//******************************
	private void postFacebookNew() {

		//エラーFlGリセット
		_facebookPostErrorFlg = false;

		//facebook
		if (	_reportEditData .getFacebookEnable() != null
			&&	_reportEditData .getFacebookEnable().equals("enable") ) {
			// Facebook is tried only when the enable value is exactly "enable" and a token is
			// stored. Every other case moves straight to Twitter, so the chain always reaches
			// postTwitterNew.
			if (TextUtils.isEmpty(_reportEditData.getFacebookToken())) {
				postTwitterNew();
			} else {

				// Must run before getActiveSession below, since it creates and opens the active
				// session from the stored token.
				createFacebookToken();

				Session session = Session.getActiveSession();

				LogUtil.d(TAG,"postFacebook testpost:state="+session.getState());
				LogUtil.d(TAG,"postFacebook testpost:token="+!TextUtils.isEmpty(session.getAccessToken()));
				LogUtil.d(TAG,"postFacebook else");

				// The message fills nickname, area and user hash into the report_edit_sns_message
				// format.
				final String mes = String.format(getString(R.string.report_edit_sns_message),
						_reportEditData .getNicknameJa(),
						_reportEditData .getArea(),
						_reportEditData .getUserHash());

				LogUtil.d(TAG, "state=" + session.getState());

				// The time is appended without zero padding: at 9:05:07 the status ends with
				// ":9:5:7".
				Calendar now = Calendar.getInstance();
				int h = now.get(Calendar.HOUR_OF_DAY);
				int m = now.get(Calendar.MINUTE);
				int s = now.get(Calendar.SECOND);

				Request request = Request.newStatusUpdateRequest(session, mes+":"+h+":"+m+":"+s,
						new Request.Callback() {

							@Override
							public void onCompleted(com.facebook.Response response) {

								// Only error codes 2500 and 190 mark Facebook as failed for the
								// profile update. Other errors are logged, and the chain goes on
								// as if the post had worked.
								if (response.getError() != null) {
									if (response.getError().getErrorCode() == 2500 || response.getError().getErrorCode() == 190) {
										_facebookPostErrorFlg = true;
									}

									LogUtil.d(TAG, "facebook errorType"
											+ response.getError()
													.getErrorType());
									LogUtil.d(TAG, "facebook errorCode="
											+ response.getError()
													.getErrorCode());
									LogUtil.d(TAG, "facebook errorMessage="
											+ response.getError()
													.getErrorMessage());
								}
								// Called whether or not the post failed, so Twitter always follows
								// Facebook.
								postTwitterNew();
							}
						});

				request.executeAsync();

				LogUtil.d(TAG, "postFacebook");
			}
		} else {
			postTwitterNew();
			LogUtil.d(TAG, "postFacebook facebook no post return");
		}
	}


	//******************************
	//* Facebook Token作成           *
	//******************************
	private void createFacebookToken() {

		// Adds access tokens to the Facebook SDK log output.
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		Session session = Session.getActiveSession();

		// Reuses an existing active session, or else creates one and makes it active, then
		// registers the logging callback on it.
		if (session == null) {
			session = new Session(this);
			LogUtil.d("onCreate", "if (session == null)");
			Session.setActiveSession(session);
		}
		Session.getActiveSession().addCallback(statusCallback);

		// Builds an access token from the stored string alone, with no expiry, permissions or
		// source given, and opens the active session with it.
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(
									_reportEditData .getFacebookToken(),
									null, null, null, null);

		Session.openActiveSessionWithAccessToken(this, accessToken,
												 statusCallback);
	}

	//******************************
	//* Twitter post                *
	//******************************
	private void postTwitterNew() {

		// Reset before each attempt so a result from an earlier send does not carry over.
		_twitterPostErrorFlg = false;
		//twitter post
		if (	_reportEditData .getTwitterEnable() != null
			&&	_reportEditData .getTwitterEnable().equals("enable") ) {

			// When Twitter is enabled but the token or secret is missing, the tweet is skipped and
			// the flow goes straight to the final check.
			if (	TextUtils.isEmpty(_reportEditData .getTwitterToken())
				||	TextUtils.isEmpty(_reportEditData .getTwitterSecret())) {
				snsFlgProcessCheack();
			} else {
				LogUtil.d(TAG, "twitter post");

				// Loosens the StrictMode thread policy for this thread so that the blocking
				// updateStatus network call below can run here.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);

				twitter4j.auth.AccessToken token = new twitter4j.auth.AccessToken(
														_reportEditData .getTwitterToken(),
														_reportEditData .getTwitterSecret());
				LogUtil.d(TAG, "val=" + Long.toString(token.getUserId()));

				Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(getString(R.string.twitter_api_key), getString(R.string.twitter_api_secret));
				twitter.setOAuthAccessToken(token);

				try {
					twitter.updateStatus(
							String.format(getString(R.string.report_edit_sns_message),
									_reportEditData .getNicknameJa(),
									_reportEditData .getArea(),
									_reportEditData .getUserHash()));
				} catch (TwitterException e) {
					// Only codes -1 and 220 mark Twitter as failed; other exceptions are only
					// logged.
					if (e.getErrorCode() == -1 || e.getErrorCode() == 220) {
						_twitterPostErrorFlg = true;
					}

					LogUtil.d(TAG,"ErrorCode="+e.getErrorCode());
					LogUtil.d(TAG,"getErrorMessage="+e.getErrorMessage());
					LogUtil.d(TAG,"getExceptionCode="+e.getExceptionCode());
				}finally {
					// Runs after both success and a caught failure, ending the SNS chain.
					snsFlgProcessCheack();
				}
			}
		} else {
			LogUtil.d(TAG,"twitter no post return:");
			snsFlgProcessCheack();
		}
	}

	//******************************
	//* 工程終了チェック            *
	//******************************
	private void snsFlgProcessCheack() {
		// A set flag first triggers the profile update, which shows the finish message when it
		// succeeds. With no flag set, the message is shown at once.
		if (_facebookPostErrorFlg || _twitterPostErrorFlg ) {
			updatePostSns();
		} else {
			resultShowMessage(selectFinishMessage());
		}
	}

	//******************************
	//* プロフィール更新            *
	//******************************
	private void updatePostSns() {

		// Posts an UpdateProfile to update_profile with the stored access token. On success it
		// shows the finish message; on failure it runs only the shared upload error handling, and
		// the screen stays open.
		String url = getString(R.string.update_profile);

		SharedPreferences mSharedPreferences = getSharedPreferences(
				getString(R.string.key_auth_info), Context.MODE_PRIVATE);
		String token = mSharedPreferences.getString(
				getString(R.string.key_access_token), "xxxx");

		//success
		Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				if (_progress != null) {
					_progress.dismiss();
				}
				resultShowMessage(selectFinishMessage());
			}
		};

		Response.ErrorListener errorProfileListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (_progress != null) {
					_progress.dismiss();
				}
				ApiErrorUtils.commonUploadErrorResponse(error,
						ReportEditActivity.this, TAG);
			}
		};

		_queue.add(new GsonRequest<Profile>(com.android.volley.Request.Method.POST, url, token,
				Profile.class, resultProfileListener, errorProfileListener) {
			@Override
			public String getBodyContentType() {
				return "application/json";
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				UpdateProfile upProfile = new UpdateProfile();
				// Only the fields of a failed service are set to empty strings. A service that
				// posted without a listed error is left as UpdateProfile initialises it.
				if(_facebookPostErrorFlg) {
					upProfile.facebookId = "";
					upProfile.facebookAccessToken = "";
				}
				if (_twitterPostErrorFlg) {
					upProfile.twitterId = "";
					upProfile.twitterAccesssToken = "";
					upProfile.twitterAccesssSecret = "";
				}

				ProfileParam postProfile = new ProfileParam();
				postProfile.setParam(upProfile);
				Gson gson = new Gson();
				String jsonProfile = gson.toJson(postProfile);
				LogUtil.d(TAG, "json=" + jsonProfile);

				return jsonProfile.getBytes();
			}
		});
	}

	//******************************
	//* 結果画面表示                *
	//******************************
	private void resultShowMessage(String message) {

		// Shows the message and closes the activity once OK is pressed, clearing the image fields
		// first.
		if (_progress != null) {
			_progress.dismiss();
		}

		DialogInterface.OnClickListener okListener
			= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {

						if (_imageByte != null) {
							LogUtil.d(TAG, "image release");
							_imageByte = null;
						}
						_imageHash = "";

						finish();
					}
				};

		AlertDialogUtil.showSimpleOkDialog(this, null ,message ,okListener);

	}

	//******************************
	//* 送信成功文言決定            *
	//******************************
	private String selectFinishMessage() {
		// Picks the finish message from both flags. Both set gives the combined message, then
		// Facebook alone, then Twitter alone, and neither set gives the normal requested message.
		return (_facebookPostErrorFlg && _twitterPostErrorFlg) ? getString(R.string.report_edit_facebook_twitter_error_message)
				: (_facebookPostErrorFlg) ? getString(R.string.report_edit_facebook_error_message)
						: (_twitterPostErrorFlg) ? getString(R.string.report_edit_twitter_error_message)
								: getString(R.string.report_edit_ok_requested);
	}

	private boolean isInputEmpty() {
		EditText titleText = (EditText) findViewById(R.id.report_edit_title);
		EditText bodyText = (EditText) findViewById(R.id.report_edit_body);
		EditText subbodyText = (EditText) findViewById(R.id.report_edit_detail);

		// True only if all three fields are empty. The detail field counts even though it is
		// hidden for reports.
		return TextUtils.isEmpty(titleText.getText().toString())
				&& TextUtils.isEmpty(bodyText.getText().toString())
				&& TextUtils.isEmpty(subbodyText.getText().toString());
	}

	private boolean isPostValidation() {
		boolean valid = false;

		Spinner s = (Spinner) findViewById(R.id.report_edit_category_spinner);
		SpinnerKeyValue k = (SpinnerKeyValue) s.getSelectedItem();
		// Checks category key, title and body in that order, and stops at the first empty one with
		// its own dialog. It returns true only if all three are filled.
		if (TextUtils.isEmpty(k.getKey())) {
			AlertDialogUtil.showSimpleOkDialog(
					this,
					getString(R.string.validation_report_edit_title),
					getString(R.string.validation_report_edit_category), null);
		} else {
			EditText titleText = (EditText) findViewById(R.id.report_edit_title);
			if (TextUtils.isEmpty(titleText.getText().toString())) {
				AlertDialogUtil
						.showSimpleOkDialog(
								this,
								getString(R.string.validation_report_edit_title),
								getString(R.string.validation_report_edit_report_title),
								null);
			} else {

				EditText bodyText = (EditText) findViewById(R.id.report_edit_body);
				if (TextUtils.isEmpty(bodyText.getText().toString())) {
					AlertDialogUtil
							.showSimpleOkDialog(
									this,
									getString(R.string.validation_report_edit_title),
									getString(R.string.validation_report_edit_body),
									null);
				} else {
					valid = true;
				}
			}
		}

		return valid;
	}

	//******************************
	//* FBSDKセッションコール       *
	//******************************
	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * Only logs the session state. Nothing waits on it, since postFacebookNew builds its
		 * request right after createFacebookToken returns.
		 */
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			LogUtil.d("SessionStatusCallback", "call");
			LogUtil.d("sessionState", "state=" + session.getState());
		}
	}

}
