/*
 * Loads bitmaps from a file path or a drawable resource at reduced memory cost, and converts
 * density units using the held Activity's display. Each loader first decodes bounds only, picks a
 * power-free integer inSampleSize from the max width and height, then decodes for real. getImage
 * additionally rotates. The Activity supplies resources, window manager and display metrics, so
 * instances must not outlive it. A separate helper wraps JPEG bytes and a text field into a
 * multipart HTTP entity.
 */
package jp.alvenor.bijinpass.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class ImageUtil {
	/** ロガータグ */
	private final static String TAG = ImageUtil.class.getSimpleName();

	/** アクティビティ */
	private  Activity _activity;	
		
	/**
	 * The activity is kept for resources and display access by every instance method.
	 */
	public ImageUtil(Activity activity){
		this._activity = activity;
	}
	/**
	 * スクリーン幅の取得
	 */
	public int getMobileWidth() {
		// Point.x is the usable width in pixels as the default display reports it.
		Display display = _activity.getWindowManager().getDefaultDisplay();
		Point p = new Point();
		display.getSize(p);
		return p.x;
	}
	

	/**
	 * 画像リサイズ
	 * 
	 * @param imagePath 入力ファイルパス（nullの場合はリソースから読み込む）
	 * @param img 画像リソースID
	 * @param maxWidth 変換後の最大幅
	 * @param maxHeight 変換後の最大高さ
	 * @return Bitmap
	 */
	public Bitmap getImageTrim(String imagePath, int img, int maxWidth, int maxHeight) {
		
		Bitmap srcImg = null;
		//画像の実サイズを取得する。
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// allocated.
		options.inJustDecodeBounds = true;
		if (imagePath != null) {
			BitmapFactory.decodeFile(imagePath, options);
		} else {
			BitmapFactory.decodeResource(_activity.getResources(), img, options);
		}

		//画像の縮小率を取得する。
		int scale = 1;
		// A bound of 0 or less means unconstrained. With both unconstrained, the scale stays 1 and
		// the image decodes at full size.
		if (maxWidth > 0 && maxHeight > 0) {			
			scale = calculateInSampleSize(options, maxWidth, maxHeight);
		} else if (maxWidth <= 0 && maxHeight > 0) {
			// The int overload always returns at least 1 more than the ratio, so one constrained
			// side still shrinks even when the image already fits.
			scale = calculateInSampleSize(options.outHeight, maxHeight);
		} else if (maxWidth > 0 && maxHeight <= 0) {
			scale = calculateInSampleSize(options.outWidth, maxWidth);
		} 
		options.inSampleSize = scale;
		// The flag must be cleared or the second decode would again return no bitmap.
		options.inJustDecodeBounds = false;
		if (imagePath != null) {
			srcImg = BitmapFactory.decodeFile(imagePath, options);
		} else {
			srcImg = BitmapFactory.decodeResource(_activity.getResources(), img, options);
		}
		return srcImg;
	}

	/**
	 * 画像リサイズ
	 *
	 * @param imagePath 入力ファイルパス（nullの場合はリソースから読み込む）
	 * @param img 画像リソースID
	 * @param maxWidth 変換後の最大幅
	 * @param maxHeight 変換後の最大高さ
	 * @param degree 回転角度（-1の場合は回転しない）
	 * @return Bitmap
	 */
	public Bitmap getImage(String imagePath, int img, int maxWidth, int	maxHeight, int degree) {
		Bitmap srcImg = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		//サイズをチェック
		if (imagePath != null) {
			 BitmapFactory.decodeFile(imagePath, options);
		} else {
			BitmapFactory.decodeResource(_activity.getResources(), img, options);
		}
		int scale = 1;
		if (maxWidth > 0 && maxHeight > 0) {
			scale = calculateInSampleSize(options, maxWidth,
					maxHeight);
		} else if (maxWidth <= 0 && maxHeight > 0) {
			scale = calculateInSampleSize(options.outHeight, maxHeight);
		} else if (maxWidth > 0 && maxHeight <= 0) {
			scale = calculateInSampleSize(options.outWidth, maxWidth);
		}
		//BitmapFactory.Optionsのスケール
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		if (imagePath != null) {
			srcImg = BitmapFactory.decodeFile(imagePath, options);
		} else {
			srcImg = BitmapFactory.decodeResource(_activity.getResources(), img, options);
		}
		LogUtil.d(TAG,"getImage degree:" + degree);
		// Rotation happens after sampling, so the smaller bitmap is the one copied. A rotated copy
		// replaces srcImg; a null decode would throw here.
		if (degree != -1) {
			Matrix mat = new Matrix();
			mat.postRotate(degree);
			// The final true filters pixels while rotating, which smooths angles that are not
			// multiples of 90.
			srcImg = Bitmap.createBitmap(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(), mat, true);
		}
		return srcImg;
	}
	/**
	 * 画像リサイズ
	 * 
	 * @param imagePath 入力ファイルパス（nullの場合はリソースから読み込む）
	 * @param img 画像リソースID
	 * @param maxWidth 変換後の最大幅
	 * @param maxHeight 変換後の最大高さ
	 * @return Bitmap
	 */
	public Bitmap getCameraImage(String imagePath, int img, int maxWidth, int maxHeight) {
		
		Bitmap srcImg = null;
		//画像の実サイズを取得する。
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (imagePath != null) {
			BitmapFactory.decodeFile(imagePath, options);
		} else {
			BitmapFactory.decodeResource(_activity.getResources(), img, options);
		}

		//画像の縮小率を取得する。
		int scale = 1;
		if (maxWidth > 0 && maxHeight > 0) {			
			scale = calculateInSampleSize(options, maxWidth, maxHeight);
		} else if (maxWidth <= 0 && maxHeight > 0) {
			scale = calculateInSampleSize(options.outHeight, maxHeight);
		} else if (maxWidth > 0 && maxHeight <= 0) {
			scale = calculateInSampleSize(options.outWidth, maxWidth);
		} 
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		if (imagePath != null) {
			srcImg = BitmapFactory.decodeFile(imagePath, options);
		} else {
			srcImg = BitmapFactory.decodeResource(_activity.getResources(), img, options);
		}
		return srcImg;
	}

	/**
	 * 画像の縮小率を計算するメソッド
	 * 
	 * @param options Optionsインスタンス
	 * @param reqWidth 変換後の最大幅
	 * @param reqHeight 変換後の最大高さ
	 * @return scale 縮小率
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
							int reqWidth, int reqHeight) {

		// 実サイズを取得する
		final int height = options.outHeight;
		final int width = options.outWidth;
		int scale = 1;
	
		// Scale follows the shorter side: a 4000x3000 image with a 1000x1000 limit gives
		// round(3000/1000) = 3. Images within both limits, or with a ratio below 0.5, keep 1.
		if (height > reqHeight || width > reqWidth) {
			
			// 高さ・横幅が大きい場合のみ縮小する
			if (width > height) {
				
				// 横長の画像
				scale = Math.round((float) height / (float)reqHeight);
			} else {
					
				// 縦長の画像
				scale = Math.round((float) width / (float)reqWidth);
			}
		}
	
		return scale;	
	}
	
	public int calculateInSampleSize(int length, int reqLength) {
		// Integer division plus one: 1000 over 500 gives 3, and 400 over 500 gives 1. A reqLength
		// of 0 would throw, but the callers only pass positive ones.
		return length/reqLength + 1;
	}	
	
	public int convertDpToPx(int dp) {
		
		DisplayMetrics metrics = new DisplayMetrics();
		_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 1.5 gives 15.
		int px = (int) (dp * metrics.density + 0.5f);
		LogUtil.d("ImageUtility", "px" + px);
		return px;
	}			
			
		/**
		 * マルチパートエンティティを生成する
		 * @param image イメージ
		 * @param segment マルチパートボディ
		 * @return マルチパートエンティティ
		 */
		public MultipartEntity getMultiparEntity(byte[] image, String segment) {

			// The file name is the current epoch milliseconds plus .jpg, so each upload gets a new
			// name.
			ByteArrayBody bab = new ByteArrayBody(image, ""
			+ System.currentTimeMillis() + ".jpg");
			MultipartEntity mEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			mEntity.addPart("image", bab);

			try {
				mEntity.addPart("segment", new StringBody(segment));
			} catch (UnsupportedEncodingException e) {
				// A failed text part returns null instead of a partial entity, so callers must
				// check for null.
				mEntity = null;
			}

			return mEntity;
		}	
}
