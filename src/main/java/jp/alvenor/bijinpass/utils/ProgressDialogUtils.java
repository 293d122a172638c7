package jp.alvenor.bijinpass.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

import jp.alvenor.bijinpass.R;

/**
 * Each instance owns one Dialog and one ProgressDialog, so repeated create calls reconfigure and
 * return the same objects.
 */
public class ProgressDialogUtils {

    private Dialog dialog;
    private ProgressDialog progressDialog;

    public ProgressDialogUtils(Context context){
        dialog = new Dialog(context);
        // requestWindowFeature must run before setContentView, because Android rejects it once
        // content is set, so it runs once here and not in each createUploadDialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog = new ProgressDialog(context);
    }

    public Dialog createUploadDialog(){
        dialog.setContentView(R.layout.upload_progress_dialog);
        // Neither the back key nor outside taps close it, so the caller must dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 処理中のメッセージを表示するダイアログ
     * @param message 表示するメッセージ
     * @return ダイアログ
     */
    public ProgressDialog createMessageDialog(String message){
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

}
