/*
 * Lets the user take a photo with the camera or pick one from the gallery, then turns the chosen
 * image into bytes. select shows a three-item list and records _context. The camera path writes to
 * a timestamped JPEG in external storage and keeps its Uri in _bitmapUri; the gallery path leaves
 * the picked Uri in the result Intent. Once the result comes back, getCameraImageData rotates the
 * camera file in place by a given angle, asks the media scanner to index it and reads it back.
 * getGallaryImageData only reads the picked data. select must run first, because the later methods
 * rely on _context and, for the camera, _bitmapUri.
 */
package jp.alvenor.bijinpass.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.alvenor.bijinpass.R;

public class SelectCameraDialog {
	public  byte[] test	=	null;

	private static final String	TAG              =	SelectCameraDialog.class.getSimpleName();

	/**
	 * Set only by the camera branch of select and null until then, so getCameraImageData and test
	 * throw NullPointerException if called earlier.
	 */
	private Uri	  _bitmapUri;
	private String fileName;
	/**
	 * Filled by select; every method that reads files or resources uses it.
	 */
	private Context	_context;

	/**
	 * The activity wins when both are given; if both are null, _context keeps its earlier value
	 * (null on the first call) and getString fails.
	 */
	public void select(final Activity activity,final Fragment fragment){
		if(activity != null){
			_context	=	activity;
		}else if(fragment != null){
			_context	=	fragment.getActivity();
		}

		//選択リスト
		String[] message	= {	_context.getString(R.string.picture_take),
				_context.getString(R.string.picture_select),
				_context.getString(R.string.cancel) };

		new AlertDialog.Builder(_context).setItems(message,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the item index: 0 opens the camera, 1 the gallery; 2, Cancel, matches
				// no case and the list just closes.
				switch(which){
				case 0:
					wakeUpCamera();
					break;
				case 1:
					wakeUpGallery();
					break;
				}
			}
			private void wakeUpCamera() {
				String sdState	= Environment.getExternalStorageState();
				if(sdState.equals(Environment.MEDIA_MOUNTED)){
					// The storage root plus a path taken from a string resource; if that path has
					// several levels, mkdir below makes only the last, so the others must already
					// exist.
					String	sdcardPath	= Environment.getExternalStorageDirectory().getAbsolutePath() + _context.getString(R.string.sd_image_file_path);
					File sdcardDir	= new File(sdcardPath);
					if(!sdcardDir.exists()){
						sdcardDir.mkdir();
					}
					// The name is a timestamp to the second, so two shots in the same second share
					// one file and the second overwrites the first.
					String now	= new SimpleDateFormat("yyyMMddHHmmss",Locale.JAPANESE).format(new Date());
					fileName   =  now+".JPG";
					File mediaFile	= new File(sdcardDir.getPath() + File.separator + now +".JPG");
					_bitmapUri		= Uri.fromFile(mediaFile);

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT makes the camera app write the full-size photo to this file
					// instead of returning a small thumbnail in the result Intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, _bitmapUri);
					LogUtil.d(TAG, "URI = " + _bitmapUri.getPath());

					if (fragment != null) {
						// Request code 1 marks a camera result; starting from the fragment sends
						// the result to the fragment's onActivityResult rather than the
						// activity's.
						fragment.startActivityForResult(intent,1);
					}else{
						activity.startActivityForResult(intent,1);
					}
				}else{
					// With no mounted storage, only a toast is shown and no camera is started, so
					// _bitmapUri keeps its previous value.
					Toast.makeText(_context, _context.getString(R.string.top_photo_confirm_sd_error), Toast.LENGTH_LONG).show();
				}
			}
			private void wakeUpGallery() {
				Intent intent	= new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				if(fragment != null){
					// Request code 2 marks a gallery result, so onActivityResult can tell the two
					// paths apart.
					fragment.startActivityForResult(Intent.createChooser(intent, "Select Picture"),2);
				}else {
					activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"),2);
				}
			}
		}).show();
	}

    /**
     * テスト用
     * @param degree 回転角度
     * @return カメラのイメージデータ
     */
    public byte[] test(int degree){
        //画像を回転させて保存
        rotateSave(_bitmapUri.getPath(), degree);

		//メディアスキャンをかけて強制的にギャラリーに保存
		String[] paths  = new String[]{_bitmapUri.getPath()};
		String[] mines  = new String[]{"image/*"};

		// Same steps as getCameraImageData, but the scan callback does nothing.
		MediaScannerConnection.scanFile(_context, paths, mines, new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri url) {
			}
		});
	return uriToByte(_bitmapUri);
	}

    /**
     * カメライメージのデータ取得
     * @param degree 回転角度
     * @return カメラのイメージデータ
     */
	public byte[]	getCameraImageData(final int degree){
		
		//画像を回転させて保存
		// The rotation runs before the bytes are read, so they hold the rotated picture.
		rotateSave(_bitmapUri.getPath(), degree);

		String[] paths  = new String[]{_bitmapUri.getPath()};
		String[] mines  = new String[]{"image/*"};

		// The scan runs asynchronously: the callback only logs, and the bytes below are read and
		// returned without waiting for indexing to finish.
		MediaScannerConnection.scanFile(_context, paths, mines, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri url) {
                LogUtil.d(TAG, "path:" + path);
				// A failed scan reports a null uri.
				LogUtil.d(TAG, "url:" + (url == null ? null : url.getPath()));
                LogUtil.d(TAG, "getCameraImageData degree=" + degree);
            }
        });

		// Reads the rotated file; file Uris are opened by the ContentResolver too. Returns null if
		// it can't be opened or read.
		return uriToByte(_bitmapUri);
	}

	/**
	 *  画像を回転させて保存
	 */
	public void rotateSave(String path, int deg){
		// -1 is the failure value of both rotate-degree methods, so an unknown angle leaves the
		// file as it is; 0 passes and still re-encodes the file.
		if(deg != -1){
            LogUtil.d(TAG, "degree != -1");

			// 画像の大きさを求める
			BitmapFactory.Options options	= new BitmapFactory.Options();
			// Decodes only the header, filling the size fields of options without allocating
			// pixels.
			options.inJustDecodeBounds		= true;
			if(path != null){
				BitmapFactory.decodeFile(path, options);
			}

			// 画像の読み込み
			options.inSampleSize			= 1;
			// inSampleSize 1 decodes at full size; with the default ARGB_8888 that costs width ×
			// height × 4 bytes, e.g. 4000×3000 needs 48,000,000 bytes.
			options.inJustDecodeBounds		= false;
			Bitmap bmp						= null;
			if(path != null){
				bmp	= BitmapFactory.decodeFile(path, options);
			}

			// A picture that can't be decoded is left as it is.
			if(bmp == null){
				return;
			}

			// 向きを設定
			Matrix m						= new Matrix();
			// createBitmap shifts the rotated image back into positive coordinates, so 90 or 270
			// swaps the sides, e.g. 4000×3000 becomes 3000×4000.
			m.postRotate(deg);

            LogUtil.d(TAG, "file create");

			FileOutputStream fos			= null;
			try {
				// The rotated bitmap is made before the stream is opened, because opening it
				// truncates the file at path.
				bmp								= Bitmap.createBitmap(	bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true	);
				fos								= new FileOutputStream(path);

				// ファイル出力
				// The file is re-encoded from pixels at quality 100, so the original Exif data is
				// not written back.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos	);
				bmp.recycle();
				fos.close();
			} catch (FileNotFoundException e) {
				// Errors are printed, not rethrown, so the method returns normally either way.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
            LogUtil.d(TAG, "ContentResolver finish");
		}
	}

	/**
	 * ギャラリーイメージのデータ取得
	 * @param intent
	 * @return ギャラリーのイメージデータ
	 */
	public byte[]	getGallaryImageData(final Intent intent){
		// getData() is the Uri the picker returned, usually a content Uri; a null Intent throws
		// NullPointerException.
		return	uriToByte(intent.getData());
	}

	/**
	 * UriをByteへ
	 * @param uri
	 * @return 読み込んだデータ、失敗時はnull
	 */
	public byte[]	uriToByte(final Uri uri){
		byte[] bs						= null;
		// The stream is copied 1,024 bytes at a time into a growing in-memory buffer, so the whole
		// image ends up in memory.
		byte[] buf						= new byte[ 1024 ];
		InputStream	in					= null;
		BufferedInputStream ins			= null;
		ByteArrayOutputStream bos		= null;
		int count						= -1;

		try {
			// A missing file or an unknown provider raises FileNotFoundException, which makes the
			// method return null.
			in	= _context.getContentResolver().openInputStream(uri);
			ins	= new BufferedInputStream (in);
			bos	= new ByteArrayOutputStream();
			// read(byte[]) on a non-empty buffer blocks until at least one byte arrives or returns
			// -1 at end of stream, so > 0 stops exactly at the end.
			while ((count = ins.read(buf)) > 0) {
				bos.write(buf, 0, count);
			}
			in.close();

			// Closing a ByteArrayOutputStream has no effect, so size() and toByteArray() still
			// work after it.
			bos.close();

			LogUtil.d(TAG, "画像byteサイズ : " + bos.size());
			bs = bos.toByteArray();
			
		}catch (FileNotFoundException e) {
			// bs is still null here, so a failure gives null, never a partial array.
			return bs;
		} catch (IOException e) {
			return bs;
		} finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bs;
	}

	@SuppressWarnings("deprecation")
	public Uri	getFileUri(final Activity activity,final Intent intent){
		final String[] projection	= { MediaStore.Images.Media.DATA };
		// managedQuery is deprecated, hence the annotation; it ties the cursor to the activity's
		// lifecycle. The DATA column holds the picked image's file-system path.
		Cursor cursor 				= activity.managedQuery( intent.getData(), projection, null, null, null);
		cursor.moveToFirst();
		// With no rows, getString throws; with a null path, new File throws NullPointerException.
		return Uri.fromFile(new File(cursor.getString(0)));
	}

	public Uri	getBitmapUri(){
		// The camera output Uri, null until the camera branch of select has run.
		return _bitmapUri;
	}

    /**
     * 画像の回転方向を取得
     * @param orientation Exifの向きコード
     * @return 画像処理に必要な回転角度
     */
	private int getRotateDegree(int orientation){
        // Maps Exif orientation to an angle: ROTATE_90 gives 90, ROTATE_180 gives 180, ROTATE_270
        // gives 270; every other code, flips included, only logs and gives 0.
        int degree = 0;

        //90度
        if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
            LogUtil.d(TAG, "ORIENTATION_ROTATE_90");
            degree =90;
        //180度
        }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
            LogUtil.d(TAG, "ORIENTATION_ROTATE_180");
            degree =180;
        //270度
        }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
            LogUtil.d(TAG, "ORIENTATION_ROTATE_270");
            degree =270;
        //その他
        }else{
            if(orientation == ExifInterface.ORIENTATION_NORMAL){
                LogUtil.d(TAG, "ORIENTATION_NORMAL");
            }else if(orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL){
                LogUtil.d(TAG, "ORIENTATION_FLIP_HORIZONTAL");
            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                LogUtil.d(TAG, "ORIENTATION_ROTATE_180");
            }else if(orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL){
                LogUtil.d(TAG, "ORIENTATION_FLIP_VERTICAL");
            }else if(orientation == ExifInterface.ORIENTATION_TRANSPOSE){
                LogUtil.d(TAG, "ORIENTATION_TRANSPOSE");
            }else if(orientation == ExifInterface.ORIENTATION_TRANSVERSE){
                LogUtil.d(TAG, "ORIENTATION_TRANSVERSE");
            }
        }
        return degree;
    }
	
	/**
	 * カメラ画像の回転方向を取得
	 * @param path カメラ写真のパス
	 * @return 画像処理に必要な回転角度、失敗時は-1
	 */
	public int getCameraRotateDegree(final String path){
        LogUtil.d("getCameraRotateDegree", "filePath=" + path);

		// Stays -1 only when ExifInterface throws IOException; a file with no orientation tag
		// reads as UNDEFINED and so maps to 0.
		int degree	= -1;
		try{
			//Exifの向き情報を取得
			ExifInterface exifInterface	= new ExifInterface(path);
			int orientation 			= exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            LogUtil.d("getCameraRotateDegree", "orientation=" + orientation);

            degree = getRotateDegree(orientation);

            LogUtil.d("getCameraRotateDegree", "degree=" + degree);

            // Only a non-zero angle rewrites the tag. For example, a first call reading ROTATE_90
            // returns 90 and stores "0"; a second call on that file reads 0 and returns 0.
            if(degree != 0) {
                LogUtil.d("getCameraRotateDegree", "exifInterface.saveAttributes()");
                //0度以外の時は 0に書き換える
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                //Exifを保存
                exifInterface.saveAttributes();
            }
		}catch(IOException e){
			// Also reached when saveAttributes fails after a good read, so the angle is dropped
			// and rotateSave then leaves the file alone.
			degree = -1;
			e.printStackTrace();
		}
		return degree;
	}

    /**
     * Same mapping as getCameraRotateDegree but never writes the file's Exif; path must be a
     * file-system path, such as one from getFileUri, and -1 means reading failed.
     */
    public int getGallaryRotateDegree(final String path){
        LogUtil.d("getCameraRotateDegree", "filePath=" + path);
        int degree	= -1;
        try{
            ExifInterface exifInterface	= new ExifInterface(path);
            int orientation 			= exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            LogUtil.d("getCameraRotateDegree", "orientation=" + orientation);

            degree = getRotateDegree(orientation);

            LogUtil.d("getCameraRotateDegree", "degree=" + degree);

        }catch(IOException e){
            e.printStackTrace();
        }
        return degree;
    }
}
