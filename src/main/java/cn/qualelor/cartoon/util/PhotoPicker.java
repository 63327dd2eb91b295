/*
 * Lets the user take a photo or pick one from the gallery, then opens EditorMainActivity with the
 * image's file path in a one-element "paths" list. The chooser dialog starts the gallery with
 * request code 2 or the camera with code 1. The camera writes to a timestamped file that
 * createCameraUri also records in photoUri. The host activity must forward results to
 * onActivityResult, which turns the returned or stored URI into a path through resolveFilePath.
 */
package cn.qualelor.cartoon.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.dialog.HeaderSelectDialog;
import cn.qualelor.cartoon.ui.square.EditorMainActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 选取作品上传相关图片辅助类
 * 
 *
 */
public class PhotoPicker {
	private Activity activity;
	private String cameraPath;
	private Uri cameraUri;
	private File cameraFile;
	/**
	 * Camera output of the last capture set up. It is read when the camera result arrives, and it
	 * is set only when storage was mounted.
	 */
	private Uri photoUri;

	private LoadingDialog loadingDialog;

	public PhotoPicker(Activity activity) {
		this.activity = activity;
		loadingDialog = new LoadingDialog(activity);
	}

	public void showPickDialog() {
		final CharSequence[] item = new CharSequence[] { activity.getString(R.string.img_from_album),
				activity.getString(R.string.img_from_camera) };
		showDialog(item);
	}

	public void showDialog(final CharSequence[] item) {
		new HeaderSelectDialog(activity, R.style.AutoChangeDialog, new HeaderSelectDialog.HeaderSourceListener() {
			@Override
			public void onSourceSelected(int source) {
				// Source 1 opens the gallery and 0 the camera. Other values do nothing.
				if (source == 1) {
					pickFromAlbum();// 相册获取
				} else if (source == 0) {
					openCamera();// 拍照选取
				}
			}
		}).show();
	}

	/**
	 * 从照片库选取相片
	 */
	protected void pickFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Code 2 must match the gallery case in onActivityResult.
		activity.startActivityForResult(Intent.createChooser(intent, ""), 2);
	}

	/**
	 * 打开照相选择照片
	 */
	protected void openCamera() {
		// 直接拍照
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Passes the file URI from createCameraUri, which is null when storage is not mounted. The
		// capture starts either way.
		i.putExtra(MediaStore.EXTRA_OUTPUT, createCameraUri());
		activity.startActivityForResult(i, 1);
	}

	protected Uri createCameraUri() {
		String state = Environment.getExternalStorageState(); // 获取SDCard状态
		Uri uri = null;
		String icon_path = AppConstants.PHOTO_DIR;
		if (state.equals(Environment.MEDIA_MOUNTED)) { // 验证SDCard是否存在
			File file = new File(icon_path);
			if (!file.exists()) {
				file.mkdirs();
			}
			// The time is formatted to the second, so two captures in the same second get the same
			// file name.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String iconName = "ksPhone_camera_" + timeStamp + ".jpg";
			cameraPath = icon_path + iconName;
			cameraFile = new File(cameraPath);
			cameraUri = Uri.fromFile(cameraFile);

			photoUri = cameraUri;
			uri = cameraUri;
		} else {
			AppUtils.showToastText(activity, "无法保存图片，请检查SD卡是否挂载");
		}

		return uri;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				Intent intent = new Intent(activity, EditorMainActivity.class);
				ArrayList<String> paths = new ArrayList<String>();
				// photoUri is null only if no capture file has been created by this picker. The
				// user then gets a toast instead of the editor.
				if (photoUri != null) {
					paths.add(resolveFilePath(activity, photoUri));
					intent.putStringArrayListExtra("paths", paths);
					activity.startActivity(intent);
				} else {
					AppUtils.showToast(activity, R.string.take_phone_null);
				}
				break;
			case 2:
				Intent albumIntent = new Intent(activity, EditorMainActivity.class);
				ArrayList<String> albumPaths = new ArrayList<String>();
				// The gallery returns the picked content URI in the result Intent. Its resolved
				// path, possibly null, is the only entry in the list.
				albumPaths.add(resolveFilePath(activity, data.getData()));
				albumIntent.putStringArrayListExtra("paths", albumPaths);
				activity.startActivity(albumIntent);
				break;
			}
		}
	}

	/**
	 * Turns a URI into a file path. It returns the path for file URIs and URIs without a scheme,
	 * so a file URI for "/x/a.jpg" gives "/x/a.jpg". For content URIs it returns the first row's
	 * MediaStore DATA column. It returns null for a null URI, any other scheme, or a query with no
	 * cursor, no row or no such column.
	 */
	public static String resolveFilePath(Context context, Uri data) {
		if (data == null) {
			return null;
		}
		String scheme = data.getScheme();
		String file_path = null;
		if (scheme == null) {
			file_path = data.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			file_path = data.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(data, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						file_path = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return file_path;
	}
}
