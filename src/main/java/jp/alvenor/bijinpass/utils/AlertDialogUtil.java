/*
 * Shows modal alert dialogs with the app's own OK, yes, no and cancel button labels, all built the
 * same way: configure an AlertDialog.Builder, create, then show at once. The two OK-only variants
 * place the message in a hand-built TextView so that web URLs in it are auto-linked. The
 * confirmation variants use the builder's plain message area instead. Every method needs a Context
 * that can host a dialog, and none returns the dialog, so callers cannot dismiss it themselves.
 * Results reach the caller only through the listeners passed in.
 */
package jp.alvenor.bijinpass.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.widget.TextView;

import jp.alvenor.bijinpass.R;

/**
 * 
 * 	ダイアログユーティリティ
 * 
 *
 */
public class AlertDialogUtil {

	
	/**
	 * 
	 * 	判定の無い簡単なＯＫダイアログを表示する（タイトルと内容を指定）
	 * 
	 * 	@param context コンテキスト
	 * 	@param title タイトル
	 * 	@param msg 内容
	 */
	public static void showSimpleOkDialog(Context context, String title, String msg) {

		// A custom TextView is used instead of setMessage so the text can carry link detection,
		// its own size and its own padding.
		TextView msgLink = new TextView(context);

		msgLink.setAutoLinkMask(Linkify.WEB_URLS);//リンクタグ
		msgLink.setText(msg);
		msgLink.setTextSize(17.0f);
		// The extra spacing is 65 and the multiplier is 0, so each line's height is a flat 65
		// pixels whatever the font size.
		msgLink.setLineSpacing(65, 0.0f);
		msgLink.setPadding(40, 30, 40, 40);

		// ダイアログビルダーを生成.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// Cancelable with an empty OK handler: the back key or the OK button simply closes the
		// dialog, and the caller is never told.
		alertDialogBuilder.setTitle(title).setView(msgLink).setCancelable(true)
							.setPositiveButton(context.getString(R.string.ok), 
									new DialogInterface.OnClickListener () {
										// OKを選んだ時の動作.
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
					             });

		// ダイアログ作成.
		AlertDialog alertDialog = alertDialogBuilder.create();

		// ダイアログ表示.
		alertDialog.show();
	}
	

	/**
	 * 
	 * 	判定の無い簡単なＯＫダイアログを表示する（タイトルと内容とボタンを指定）
	 * 
	 * 	@param context コンテキスト
	 * 	@param title タイトル
	 * 	@param msg 内容
	 * 	@param okListener OKボタンのリスナー
	 */
	public static void showSimpleOkDialog(Context context, String title,
			String msg, DialogInterface.OnClickListener okListener) {

		TextView msgLink = new TextView(context);

		msgLink.setAutoLinkMask(Linkify.WEB_URLS);//リンクタグ
		msgLink.setText(msg);
		msgLink.setTextSize(17.0f);
		msgLink.setLineSpacing(65, 0.0f);
		msgLink.setPadding(40, 30, 40, 40);

		// ダイアログビルダーを生成.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// Not cancelable, so the back key does nothing, and the OK button is the only way out; the
		// caller's okListener is therefore the single continuation point.
		alertDialogBuilder.setTitle(title).setView(msgLink).setCancelable(false)
							.setPositiveButton(context.getString(R.string.ok), okListener);

		// ダイアログ作成.
		AlertDialog alertDialog = alertDialogBuilder.create();
		// Set on the created dialog rather than the builder, this also blocks closing by a tap
		// outside, which completes the no-escape behaviour.
		alertDialog.setCanceledOnTouchOutside(false);    

		// ダイアログ表示.
		alertDialog.show();
	}

	/**
	 * 
	 * 	ＹＥＳ・ＣＡＮＣＥＬボタンのメッセージアラートを表示する
	 *  
	 * 	@param context コンテキスト
	 * 	@param title タイトル
	 * 	@param message メッセージ
	 * 	@param okListener OKボタンのリスナー
	 * 	@param cancelListener キャンセルボタンのリスナー
	 */
	public static void showYesCancelDialog(Context context, String title,
			String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {

		// Only the cancel listener gets a do-nothing default; the button still closes the dialog
		// because AlertDialog dismisses on any button press. okListener is passed through as
		// given.
		if (cancelListener == null) {
			// キャンセルボタンのリスナーが未指定の場合の空リスナー
			cancelListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 空処理.
				}
			};
		}

		// ダイアログビルダーを生成.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setTitle(title).setMessage(message).setCancelable(true)
							.setPositiveButton(context.getString(R.string.yes), okListener)
							.setNegativeButton(context.getString(R.string.cancel), cancelListener);

		// ダイアログ作成.
		AlertDialog alertDialog = alertDialogBuilder.create();

		// ダイアログ表示.
		alertDialog.show();
	}

	/**
	 * 
	 * 	ＹＥＳ・ＮＯボタンのメッセージアラートを表示する
	 * 
	 * 	@param context コンテキスト
	 * 	@param title タイトル
	 * 	@param message メッセージ
	 * 	@param okListener OKボタンのリスナー
	 * 	@param cancelListener キャンセルボタンのリスナー
	 */
	public static void showYesNoDialog(Context context, String title, String message,
										DialogInterface.OnClickListener okListener,
										DialogInterface.OnClickListener cancelListener) {
		// Same default as the yes/cancel dialog; only the negative label differs.
		if (cancelListener == null) {
			// キャンセルボタンのリスナーが未指定の場合の空リスナー
			cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 空処理.
				}
			};
		}

		// ダイアログビルダーを生成.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setTitle(title).setMessage(message).setCancelable(true)
							.setPositiveButton(context.getString(R.string.yes), okListener)
							.setNegativeButton(context.getString(R.string.no), cancelListener);

		// ダイアログ作成.
		AlertDialog alertDialog = alertDialogBuilder.create();

		// ダイアログ表示.
		alertDialog.show();
	}
	
	/**
	 * Shows a tappable list of the given strings; the listener receives the tapped item's
	 * zero-based index as which, and the builder's show() creates and shows the dialog in one
	 * step.
	 */
	public static void showItemsDialog(Context context, String title,
			String[] message,
			DialogInterface.OnClickListener listener) {
		// ダイアログビルダーを生成.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title).setItems(message, listener).show();
	}
}
