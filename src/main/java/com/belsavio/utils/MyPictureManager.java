/*
 * Lets the user take a photo with the camera or pick one from the gallery, crops it to a square of
 * at most 512×512 pixels in a cache folder, and can upload a local file to cloud storage with a
 * cancellable upload. init must run first, because every later call uses the stored activity and
 * cache folder. The host activity must pass its onActivityResult calls here. Control goes from
 * genPicture through onActivityResult to cropPhoto, then back through onActivityResult to
 * handleCrop, which raises the Unity event. Uploads share one cancel flag that cancelUploadPhoto
 * sets and the SDK polls.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.qiniu.android.common.AutoZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.json.JSONObject;

public class MyPictureManager {
	/**
	 * Created eagerly, so every caller shares one cache folder, one activity, one upload manager
	 * and one cancel flag.
	 */
	private static MyPictureManager instance = new MyPictureManager();

	public static MyPictureManager getInstance() {
		return instance;
	}

	private MyPictureManager() {
	}

	/**
	 * Appended straight to appDir, so appDir must end with a separator: "/data/app/" gives
	 * "/data/app/cachephoto/".
	 */
	private static final String CachePath = "cachephoto/"; // path
	private String m_cacheDir = ""; // path
	private Activity m_activity = null;

	/**
	 * Equals Activity.RESULT_CANCELED, so onActivityResult drops cancelled results of any request.
	 */
	public static final int NONE = 0; // Cancel
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult; they must not
	 * equal Crop.REQUEST_CROP or the branches would overlap.
	 */
	public static final int TakePhotoIntent = 101; // take photo
	public static final int PickPhotoIntent = 102; // pick photo

	private static final String MyTakePhotoUriName = "photo.jpg";
	private static final String MyCropPhotoUriName = "cropped.jpg";
	public static final String IMAGEUNSPECIFIED = "image/*";
	public static final int CropPhotoIntent = 103;

	public static final int MaxWidth = 512;
	public static final int MaxHeight = 512;

	/**
	 * Any failure of mkdirs is only logged, and later file writes into the folder may then fail.
	 */
	public void init(String appDir, Activity activity) {
		Log.d(Common.TAG, "MyPictureManager.init ");
		m_cacheDir = appDir + CachePath;
		m_activity = activity;
		File dataPath = new File(m_cacheDir);
		if (!dataPath.exists()) {
			boolean retvalue = dataPath.mkdirs();
			if (!retvalue) {
				Log.e(Common.TAG, String.format(
						"MyPictureManager.init: fail to makedir for %s", m_cacheDir));
			}
		}
	}

	// 系统的
	public void genPicture(int type) {
		Log.d(Common.TAG, "GenPhoto " + type);
		// The folder is made again in case it was removed after init; the result is ignored.
		new File(m_cacheDir).mkdirs();
		// type is a Common command code, not one of the request codes above; any other value does
		// nothing.
		if (type == Common.SDKCOMMAND_UploadPhotoByTake) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String photoUri = m_cacheDir + MyTakePhotoUriName;
			File f = new File(photoUri);
			Uri imageUri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				String authority = m_activity.getPackageName()
						+ ".myfileprovider";
				imageUri = FileProvider.getUriForFile(m_activity, authority, f);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				imageUri = Uri.fromFile(f);
			}
			// The camera writes the full image to this file, and onActivityResult rebuilds the
			// same path instead of reading the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			m_activity.startActivityForResult(intent, TakePhotoIntent);
		} else if (type == Common.SDKCOMMAND_UploadPhotoByPick) {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					IMAGEUNSPECIFIED);
			m_activity.startActivityForResult(intent, PickPhotoIntent);
		}
	}

	public void uploadPhotoToCloud(String picturePath, String serverFile,
			String token) {
		Log.d(Common.TAG, "UpdateloadPhotoToCloud 111");

		String tempPhotoUri = picturePath.substring("file://".length());
		Log.d(Common.TAG, "UpdateloadPhotoToCloud " + tempPhotoUri + "\r\n"
				+ serverFile);

		Configuration config = null;
		// Built once with automatic zone selection and reused for all later uploads.
		if (null == m_uploadManager) {
			// 重用uploadManager。一般地，只需要创建一个uploadManager对象
			config = new Configuration.Builder().zone(AutoZone.autoZone)
					.build();
			m_uploadManager = new UploadManager(config);
		}

		if (m_uploadManager != null) {
			// Cleared so that a cancel from an earlier upload does not stop this one.
			m_isCancelled = false;
			m_uploadManager.put(tempPhotoUri, // data
					serverFile, // key
					token, // uploadToken
					new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject res) {
							// 上传完成后会调用此处
							if (info.isOK()) {
								Log.i(Common.TAG, "Upload Success");
								// Only a successful upload raises the Unity event; a failure is
								// only logged.
								Common.getInstance().callUnityEvent(Common.SDKEVENT_PhotoUplaoded);
								// 成功回调
							} else {
								Log.i(Common.TAG, "Upload Fail");
							}
							Log.i(Common.TAG, key + ",\r\n " + info + ",\r\n "
									+ res);
						}
					}, new UploadOptions(null, null, false,
							new UpProgressHandler() {
								public void progress(String key, double percent) {
									Log.i(Common.TAG, key + ": " + percent);
									// 进度调用回调处理
								}
							}, new UpCancellationSignal() {
						public boolean isCancelled() {
							return m_isCancelled;
							// 上传是否需要中断
						}
					}
					));
		}
	}

	/**
	 * Takes effect the next time the SDK polls the cancellation signal during the current upload.
	 */
	public void cancelUploadPhoto() {
		m_isCancelled = true;
	}

	/**
	 * Writes to the fixed file cropped.jpg and overwrites the last crop; the crop screen returns
	 * with Crop.REQUEST_CROP. A null source is ignored.
	 */
	private void cropPhoto(Uri source) {
		Log.d(Common.TAG, "MyPictureManager.CropPhoto " + source);
		if (null != source) {
			String desFilePath = m_cacheDir + MyCropPhotoUriName;// 指定裁剪后的文件名
			Uri destination = Uri
					.fromFile(new File(desFilePath));
			Crop.of(
					source,
					destination).asSquare().withMaxSize(MaxWidth, MaxHeight)
					.start(m_activity);
		}
	}

	private UploadManager m_uploadManager = null;
	/**
	 * volatile so that a cancel set on one thread is seen by whatever thread the SDK polls the
	 * signal on.
	 */
	private volatile boolean m_isCancelled = false;

	/**
	 * RESULT_OK sends the cropped file's URI string and Crop.RESULT_ERROR sends "Error"; any other
	 * code sends nothing.
	 */
	private void handleCrop(int resultCode, Intent result) {
		Log.d(Common.TAG, "MyPictureManager.handleCrop " + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			Uri cropUri = Crop.getOutput(result);
			Common.getInstance().callUnityEvent(Common.SDKEVENT_PhotoCropped,
					cropUri.toString());
		} else if (resultCode == Crop.RESULT_ERROR) {
			Common.getInstance()
					.callUnityEvent(Common.SDKEVENT_PhotoCropped, "Error");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(Common.TAG, "MyPictureManager.onActivityResult " + requestCode);
		if (resultCode == NONE) {
			return;
		}

		// 拍照完成后裁剪照片
		Uri uri = null;
		// Runs before the null check on data, because the camera may return no intent; the photo
		// is read from the EXTRA_OUTPUT file instead.
		if (requestCode == TakePhotoIntent && resultCode == Activity.RESULT_OK) {
			String photoUri = m_cacheDir + MyTakePhotoUriName;
			File picture = new File(photoUri);
			uri = Uri.fromFile(picture);
			cropPhoto(uri);
		}

		// Pick and crop results both read their URI from the intent.
		if (data == null) {
			return;
		}
		// 处理结果
		if (requestCode == PickPhotoIntent) {
			uri = data.getData();
			cropPhoto(uri);
		}

		// get cropped callback
		if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, data);
		}
	}
}
