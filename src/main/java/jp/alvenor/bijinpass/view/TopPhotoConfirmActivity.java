/*
 * Shows a profile photo fetched by the hash passed in the profile_image extra and lets the user
 * save it to external storage or go on to edit the profile. onCreate starts the asynchronous image
 * request and wires three buttons. The response listener stores the bitmap in _bitmap, which
 * downloadPicture needs, so saving before the image arrives does nothing. Cancel, back and edit
 * each start a new TopActivity and finish this one; the edit path adds the "activity" extra that
 * TopActivity reads to open profile editing. A failed load shows an error dialog and closes the
 * screen.
 */
package jp.alvenor.bijinpass.view;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.ImageUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;

public class TopPhotoConfirmActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = TopPhotoConfirmActivity.class.getSimpleName();

    private RequestQueue _queue;
    private ImageUtil _imageUtil;
    /**
     * Null until the image response arrives; recycled by the cancel button just before this screen
     * finishes.
     */
    private Bitmap _bitmap = null;
    /**
     * Recreated on each save and dismissed on every exit path of sdSave.
     */
    private Dialog _progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_photo_confirm_activity);
        _queue = ApiUtils.newRequestQueueBySSL(this);
        _imageUtil = new ImageUtil(this);

        //Intent
        String profileImage = getIntent().getStringExtra("profile_image");
        // The request runs asynchronously; the photo area stays hidden until the response listener
        // makes it visible.
        requestImagePathNew(profileImage);
        
        // 戻る
        Button cancelButton = (Button) findViewById(R.id.photo_cancel_button);
        cancelButton.setOnClickListener(this);
        
        // ダウンロード/保存
        Button downloadButton = (Button) findViewById(R.id.photo_download_button);
        downloadButton.setOnClickListener(this);

        // 変更する
        Button profileEditButton = (Button) findViewById(R.id.profile_edit_button);
        profileEditButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.photo_cancel_button) {
            // Recycled here because this screen finishes right after and no longer draws it.
            if (_bitmap != null) {
                _bitmap.recycle();
            }
            //戻る場合は強制的にホームFragmentにする
            Intent top = new Intent(this , TopActivity.class);
            startActivity(top);
            finish();
        } else if (v.getId() == R.id.photo_download_button) {
            //画像download
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    downloadPicture();
                }
            };
            // Saving happens only after the user confirms in this dialog.
            AlertDialogUtil.showYesCancelDialog(this, "", getString(R.string.top_photo_confirm_dialog_message), okListener, null);
        } else if (v.getId() == R.id.profile_edit_button) {
            Intent top = new Intent(this , TopActivity.class);
            // TopActivity only checks that this value is a non-empty string, then opens
            // ProfileEditFragment.
            top.putExtra("activity", "TopPhotoConfirmActivity");
            startActivity(top);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        //戻る場合は強制的にホームFragmentにする
        Intent top = new Intent(this , TopActivity.class);
        startActivity(top);
        finish();
    }

    private void requestImagePathNew(final String hash) {
        Response.Listener<Bitmap> resultBitmapListener = new Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap response) {
                // Progress bar and header change on every response, null or not, but the photo
                // area is sized and shown only for a non-null bitmap.
                ProgressBar bar = (ProgressBar) findViewById(R.id.loading_progress);
                bar.setVisibility(View.GONE);
                RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.photo_header_layout);
                headerLayout.setVisibility(View.VISIBLE);

                if(response != null) {
                    _bitmap = response;
                    // Width is screen width minus 20, and height keeps the image's aspect ratio,
                    // multiplying before dividing so integer division loses less. Example: a 1080
                    // screen and an 800×600 image give width 1060 and height 1060*600/800 = 795.
                    int layoutHeight = (_imageUtil.getMobileWidth() -20) * response.getHeight() / response.getWidth();
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_imageUtil.getMobileWidth()-20, layoutHeight);
                    LinearLayout lay = (LinearLayout) findViewById(R.id.top_photo_layout);
                    lay.setLayoutParams(layoutParams);
                
                ImageView image = (ImageView) findViewById(R.id.top_photo);
                image.setImageBitmap(response);
                
                ScrollView mainScrolView = (ScrollView) findViewById(R.id.photo_main_layout);
                mainScrolView.setVisibility(View.VISIBLE);
                }
            }
        };
        
        Response.ErrorListener errorBitmapListener  = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On any load failure the user can only acknowledge, and the dialog's button
                // closes this screen.
                AlertDialogUtil.showSimpleOkDialog(TopPhotoConfirmActivity.this, null, getString(R.string.error_msg_photo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TopPhotoConfirmActivity.this.finish();
                    }
                });
            }
        };
        
        ApiUtils.requestOriginalImage(this, _queue ,hash, resultBitmapListener, errorBitmapListener);
    }

    public void downloadPicture() {
        // Does nothing until the image has loaded.
        if (_bitmap != null) {
            sdSave(_bitmap);
        }
    }

    // SDカードに画像を保存する
    private void sdSave(Bitmap bitmap) {
        // ダイアログの出力
        _progress = new ProgressDialogUtils(this).createUploadDialog();
        _progress.show();

        LogUtil.d(TAG, "w=" + bitmap.getWidth() + "  h=" + bitmap.getHeight());

        // External storage must be mounted; otherwise only an error toast is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            String sdcardDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + getString(R.string.sd_image_file_path);
            File sdcardDir = new File(sdcardDirPath);
            if (!sdcardDir.exists()) {
                // mkdir creates only the last directory of the path; if a parent is missing, the
                // FileOutputStream below fails and lands in the IOException branch.
                sdcardDir.mkdir();
            }

            // 日時取得
            long msec = System.currentTimeMillis();
            // The name is local time down to the second, with kk giving the hour from 1 to 24; two
            // saves within the same second use the same path, and the second overwrites the first.
            String fname = DateFormat.format("yyyy-MM-dd_kk.mm.ss", msec).toString();

            fname = sdcardDir.getAbsolutePath() + "/" + fname + ".png";

            try {
                // ファイルOutputStreamの生成
                FileOutputStream outstream = new FileOutputStream(fname);

                // ファイルに出力 out～で出力
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                // The quality value 100 has no effect, because PNG is lossless.
                outstream.flush();
                outstream.close();
            } catch (IOException ie) {
                // On a write failure the media store step is skipped and the progress dialog is
                // closed before returning.
                LogUtil.d(TAG, "ERROR ie= " + ie);
                _progress.dismiss();
                Toast.makeText(getBaseContext(), getString(R.string.top_photo_confirm_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // 保存した画像をメディアに登録
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // Registering the absolute path in DATA makes the new file visible to media queries on
            // external images.
            contentValues.put(MediaStore.Images.Media.DATA, fname);
            ContentResolver contentResolver = getContentResolver();

            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            _progress.dismiss();
            Toast.makeText(getBaseContext(), getString(R.string.top_photo_confirm_ok), Toast.LENGTH_LONG).show();

        } else {
            _progress.dismiss();
            Toast.makeText(getBaseContext(), getString(R.string.top_photo_confirm_sd_error), Toast.LENGTH_LONG).show();
        }
    }

}
