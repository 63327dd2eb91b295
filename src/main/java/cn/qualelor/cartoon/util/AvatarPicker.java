/*
 * Lets the user pick an avatar from the gallery or the camera, crops it to a 200-pixel square
 * through the system crop screen, uploads it as a multipart request and then refreshes the stored
 * user and the avatar view. The dialog methods start either the permission-checking
 * pickFromAlbum/openCamera or the direct variants, and each starts an activity for a result. The
 * host activity must pass every result to onActivityResult, which sends camera and gallery images
 * to cropImage and starts uploadAvatar once a crop returns. The steps share state through the
 * fields: photoFile and mediaUri hold the capture target, and imagePath/imageFile hold the crop
 * output that AvatarUploadTask later reads.
 */
package cn.qualelor.cartoon.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.ImageFileUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.HeaderSelectDialog;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户头像获取
 * 
 */
public class AvatarPicker {
	public static final int THUMB_SIZE = 100;
	private static final int CROP_SIZE = 200;// 裁剪输出的图片大小
	// 裁剪
	public static final int REQUEST_CROP = 0;
	/**
	 * Request code for the capture activity; onActivityResult crops its picture. Gallery picks use
	 * the literal code 2.
	 */
	public static final int REQUEST_CAMERA = 1;
	/**
	 * Request code for the camera permission prompt. The grant result goes to the activity's
	 * permission callback, not to onActivityResult here.
	 */
	public static final int REQUEST_CAMERA_PERMISSION = 110;
	
	/**
	 * Request code for the storage permission prompt made by pickFromAlbum.
	 */
	public static final int REQUEST_STORAGE_PERMISSION = 140;
	/**
	 * Used as context and to start every picker, capture and crop activity. Their results return
	 * to this activity, which must forward them to onActivityResult.
	 */
	private Activity activity;
	private SimpleDraweeView avatarView;

	private Uri cameraUri;
	/**
	 * Path of the last file built by createCameraUri or createCropOutputUri. After a crop starts
	 * it names the crop output that the upload sends.
	 */
	private String imagePath;
	/**
	 * Capture target from openCamera or openCameraDirect. Below Android N the camera result crops
	 * this file.
	 */
	private File photoFile;
	private File imageFile;

	private Uri outputUri;

	/**
	 * Capture output URI. On N and later openCamera sets it to a MediaStore content URI and the
	 * camera result crops it. openCameraDirect sets it to a file URI.
	 */
	private Uri mediaUri;

	private LoadingDialog loadingDialog;

	public AvatarPicker(Activity activity, SimpleDraweeView avatarView) {
		this.activity = activity;
		this.avatarView = avatarView;
		loadingDialog = new LoadingDialog(activity);
	}

	/**
	 * Shows the source chooser that routes to the permission-checking pickFromAlbum and
	 * openCamera.
	 */
	public void showAvatarDialog() {
		final CharSequence[] item = new CharSequence[] {
				activity.getString(R.string.img_from_album),
				activity.getString(R.string.img_from_camera) };
		showPermissionDialog();
	}

	/**
	 * Shows the source chooser that routes to pickFromAlbumDirect and openCameraDirect, which
	 * check no permissions.
	 */
	public void showDefaultDialog() {
		final CharSequence[] item = new CharSequence[] {};
		showDialog(item);
	}
	
	public void showPermissionDialog() {
		new HeaderSelectDialog(activity, R.style.AutoChangeDialog,new HeaderSelectDialog.HeaderSourceListener() {
			@Override
			public void onSourceSelected(int source) {
				// Source 1 means gallery and 0 means camera. Any other value does nothing.
				if (source == 1) {
					pickFromAlbum();// 相册获取
				} else if (source == 0) {
					openCamera();// 拍照选取
				} 
			}
		}).show();
	}
	
	public void showDialog(final CharSequence[] item) {
		new HeaderSelectDialog(activity, R.style.AutoChangeDialog,new HeaderSelectDialog.HeaderSourceListener() {
			@Override
			public void onSourceSelected(int source) {
				if (source == 1) {
					pickFromAlbumDirect();// 相册获取
				} else if (source == 0) {
					openCameraDirect();// 拍照选取
				} 
			}
		}).show();
	}

	/**
	 * 从照片库选取相片
	 */
	public void pickFromAlbum() {
		// Without storage permission only the prompt is shown and no picker starts, so the user
		// must choose again after granting.
		if (ContextCompat.checkSelfPermission(activity,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					REQUEST_STORAGE_PERMISSION);
		} else {
			// 在相册里面选择
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Code 2 must match the gallery case in onActivityResult.
			activity.startActivityForResult(
					Intent.createChooser(intent, ""), 2);
		}

	}

	protected void pickFromAlbumDirect() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(
				Intent.createChooser(intent, ""), 2);
	}

	/**
	 * 打开照相选择照片
	 */
	public void openCamera() {
		int sdkVersion = Build.VERSION.SDK_INT;
		String permission = (sdkVersion < Build.VERSION_CODES.N) ? "" : "";
		// If the check fails, no capture starts. A rationale dialog or the system prompt appears
		// instead, and the user must retry after granting.
		int ret = ContextCompat.checkSelfPermission(activity, permission);
		if (ret != PackageManager.PERMISSION_GRANTED) {
             requestPermissionWithRationale(permission, activity.getString(R.string.isOpenPermission), REQUEST_CAMERA_PERMISSION);    
         }else{
        	// 直接拍照
         	Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         	// A null result means no app can take pictures, so only the toast is shown.
         	if (i.resolveActivity(activity.getPackageManager()) != null) {
     			try {
     				photoFile = ImageFileUtils.createImageFile(activity);
     			} catch (IOException e) {
     				e.printStackTrace();
     			}
     			// The capture starts only when a target file was created and exists on disk.
     			if (photoFile != null && photoFile.exists()) {
     				// android7.0及以上
     				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
     				      ContentValues contentValues = new ContentValues(1);
     				      contentValues.put(MediaStore.Images.Media.DATA, photoFile.getAbsolutePath());

     				      mediaUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
     				      i.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
     				      activity.startActivityForResult(i, REQUEST_CAMERA);
     				 } else {
     					// Below N the plain file URI is accepted. The result branch rebuilds it
     					// with Uri.fromFile(photoFile).
     					i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
     		 			activity.startActivityForResult(i, REQUEST_CAMERA);
     				 }
     			}
     		} else {
     			Toast.makeText(activity, R.string.mis_msg_no_camera, Toast.LENGTH_SHORT).show();
     		}
         }
		
	}

	/**
	 * Activity.shouldShowRequestPermissionRationale and requestPermissions exist only from API 23,
	 * hence the target annotation. If the system suggests a rationale, the request is made only
	 * when the user taps OK, and Cancel asks nothing. Otherwise the system prompt is shown at
	 * once. Both paths report under requestCode.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionWithRationale(final String permission, String rationale, final int requestCode) {
        final String requestPermission = permission;
        if (activity.shouldShowRequestPermissionRationale(requestPermission)) {
            new AlertDialog.Builder(activity)
                .setTitle(R.string.mis_permission_dialog_title)
                .setMessage(rationale)
                .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, requestCode);
                    }
                })
                .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                .create()
                .show();
        } else {
        	activity.requestPermissions(new String[]{requestPermission}, requestCode);
        }
    }

	/**
	 * Starts the capture with a file URI from createCameraUri on every API level. There is no
	 * permission check and no check that a camera app exists.
	 */
	protected void openCameraDirect() {
		// 直接拍照
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 拍照结果按 photoFile / mediaUri 取图, 这里指向本次的文件
		mediaUri = createCameraUri();
		// imageFile is the file createCameraUri just built, so the pre-N camera result crops
		// exactly that file.
		photoFile = mediaUri == null ? null : imageFile;
		i.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
		activity.startActivityForResult(i,
				REQUEST_CAMERA);
	}

	/**
	 * Builds a timestamped .jpg file in AppConstants.PHOTO_DIR, creating the directory if needed.
	 * It stores the file in imagePath, imageFile, cameraUri and outputUri and returns its URI. If
	 * external storage is not mounted, it shows a toast and returns null, leaving the fields
	 * unchanged.
	 */
	protected Uri createCameraUri() {
		String state = Environment.getExternalStorageState(); // 获取SDCard状态
		Uri uri = null;
		String icon_path = AppConstants.PHOTO_DIR;
		if (state.equals(Environment.MEDIA_MOUNTED)) { // 验证SDCard是否存在
			File file = new File(icon_path);
			if (!file.exists()) {
				file.mkdirs();
			}
			String timeStamp = new SimpleDateFormat("").format(new Date());
			String iconName = "ksPhone_camera_" + timeStamp + ".jpg";
			// The directory and name are joined without a separator, so PHOTO_DIR must end with
			// one.
			imagePath = icon_path + iconName;
			imageFile = new File(imagePath);
			cameraUri = Uri.fromFile(imageFile);

			outputUri = cameraUri;
			uri = cameraUri;
		} else {
			AppUtils.showToastText(activity, "无法保存上传的头像，请检查SD卡是否挂载");
		}

		return uri;
	}
	
	/**
	 * 返回保存图片地址
	 */
	protected Uri createCropOutputUri(Uri uri) {
		System.out.println("url======"+uri);
		String state = Environment.getExternalStorageState(); // 获取SDCard状态
		Uri cropUri = null;
		String icon_path = AppConstants.PHOTO_DIR;
		if (state.equals(Environment.MEDIA_MOUNTED)) { // 验证SDCard是否存在
			File file = new File(icon_path);
			if (!file.exists()) {
				file.mkdirs();
			}
			String timeStamp = new SimpleDateFormat("").format(new Date());
			String path=BitmapSaver.getPath(uri);
			// The extension comes from BitmapSaver.getPath, or from BitmapSaver.queryPath when
			// that gives no path.
			String suffix=FileUtils.getExtension(StringUtils.isEmpty(path)?BitmapSaver.queryPath(activity, uri):path);
			String iconName = "ksPhone_camera_" + timeStamp +"."+(StringUtils.isEmpty(suffix)?"jpg":suffix);
			imagePath = icon_path + iconName;
			imageFile = new File(imagePath);
			cameraUri = Uri.fromFile(imageFile);
			cropUri = cameraUri;
		} else {
			AppUtils.showToastText(activity, "无法保存上传的头像，请检查SD卡是否挂载");
		}
		return cropUri;
	}

	/**
	 * Dispatches on request code. Crop results start the upload, and camera and gallery results
	 * start a crop. The crop case checks only that an Intent came back, not resultCode.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 裁剪完成
		case REQUEST_CROP:
			if (data != null) {
				uploadAvatar();
			}
			break;
		case REQUEST_CAMERA:
			// Chooses the branch the same way openCamera chose the output form: photoFile below N,
			// mediaUri from N on.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				//7.0以下走老流程
				if (resultCode == activity.RESULT_OK) {
					System.out.println("origUri------"+cameraUri);
					if (photoFile != null) {
						cropImage(Uri.fromFile(photoFile), 1);
					}
				} else {
					// 删除掉无效的或取消了的空文件
					if (imageFile != null && imageFile.exists()) {
						// The field is cleared only when the delete succeeds.
						if (imageFile.delete()) {
							imageFile = null;
						}
					}
				}
			}else {
				//7.0及以上处理
				if (resultCode == activity.RESULT_OK) {
					System.out.println("origUri------"+cameraUri);
					cropImage(mediaUri, 1);
				} else {
					// 删除掉无效的或取消了的空文件
					if (imageFile != null && imageFile.exists()) {
						if (imageFile.delete()) {
							imageFile = null;
						}
					}
				}
			}
			break;
		// 从相册中获得
		case 2:
			if (data != null) {
				Uri mImageCaptureUri = data.getData();
				cropImage(mImageCaptureUri,0);
			}
			break;
		}
	}

	/**
	 * 剪切
	 * @param data 待裁剪图片
	 * @param checkCode 0为相册图片，1为拍照图片
	 */
	private void cropImage(Uri data, int checkCode) {
		// "com.android.camera.action.CROP" is not a public platform action, so a device may have
		// no handler. That case is caught below and shown as an upload failure. A null URI starts
		// nothing.
		if (data != null) {
			Intent intent = new Intent(
					"com.android.camera.action.CROP");
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//7.0以下
				intent.setDataAndType(data,
						"image/*");
			}else {
				// Lets the crop app read the content URI passed to it on N and later.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if(checkCode==0) {
					intent.setDataAndType(data,
							"image/*");
				}else {
					intent.setDataAndType(data,
							"image/*");
				}
			}
			// 发送裁剪信号
			intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropOutputUri(data));
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", CROP_SIZE);
			intent.putExtra("outputY", CROP_SIZE);
			// With return-data false the crop app writes to EXTRA_OUTPUT instead of returning a
			// bitmap in the Intent. The upload therefore reads the file.
			intent.putExtra("return-data", false);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			try {
				activity.startActivityForResult(intent, REQUEST_CROP);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(activity, R.string.upload_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 上传头像
	 * 
	 */
	private void uploadAvatar() {
		if (loadingDialog != null) {
			loadingDialog.setLoadText("正在上传头像···");
			loadingDialog.show();
		}
		new AvatarUploadTask(activity).start();// 完成上传头像处理
	}
	
	/**
	 * Inner class, so it uses the picker's imagePath, imageFile, avatarView and loadingDialog
	 * directly. Both onResponse and onError hide the dialog.
	 */
	class AvatarUploadTask extends RequestTask {

		public AvatarUploadTask(Context context) {
			super(context);
		}


		@Override
		protected void onResponse(Message msg) {
			super.onResponse(msg);
			loadingDialog.setLoadText("");
			loadingDialog.hide();
		}


		@Override
		protected void onError(Message msg) {
			super.onError(msg);
			loadingDialog.setLoadText("");
			loadingDialog.hide();
		}


		@Override
		protected void onSuccess(Message msg) {
			// Reads the new name from "data". A non-empty get_score shows a reaction message. A
			// JSONException only stops parsing: the user update below still runs with whatever
			// name was read.
			super.onSuccess(msg);
			ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
			String userName="";
			try {
				JSONObject json = holder.getJson();
				if(json.has("data")){
					JSONObject data = json.getJSONObject("data");
					if(data.has("name")){
						userName = data.getString("name");
					}
					if(data.has("extra")){
						JSONObject extraObject = json.getJSONObject("extra");
						if(extraObject.has("get_score")){
							String power = extraObject.getString("get_score");
							if (!TextUtils.isEmpty(power)) {
								new ReactionHelper().showMessage(power, context);
							}
						}
						
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Rebuilds the stored user, sets the new name and saves it. The avatar then reloads
			// from the user's head URL.
			AppContext ac = AppUtils.getAppContext(context);
			UserInfo2 user = ac.buildUserBean();
			user.updateUserName(userName);
			ac.updateUser(user);// 跟新成功，那么将本地的做相应的更新
			Uri uri = Uri.parse(user.getHeadUrl());
			avatarView.setImageURI(uri);
			// 改变图片的大小
			ImageRequest request = ImageRequestBuilder
					.newBuilderWithSource(uri)
					.setResizeOptions(new ResizeOptions(180, 180)).build();
			// Fresco自动管理Bitmap对象，它Bitmap的创建和内存的分配都是会在底层中特殊处理，
			// 不会使用java中分配Dalvik heap的内存，
			// 可以减小OOM的发生。这样做的代价就是这个Bitmap内存不在heap上分配，那么就不能使用java的一些辅助工具类
			PipelineDraweeController controller = (PipelineDraweeController) ((PipelineDraweeControllerBuilder) Fresco
					.newDraweeControllerBuilder()
					.setOldController(avatarView.getController()))
					.setImageRequest(request).build();

			// The controller decodes the head image resized to 180x180 and reuses the view's old
			// controller.
			avatarView.setController(controller);
			loadingDialog.dismiss();
			holder.reset();
		}

		@Override
		protected String buildRequest() throws ApiException {
			String json = null;
			String url = ApiUrls.UPLOAD_HEAD_URL;

			if (!StringUtils.isEmpty(imagePath)
					&& imageFile.exists()) {
				try {
					AppContext ac = getAppContext();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("userid", ac.getUserId());
					Map<String, File> files = new HashMap<String, File>();
					files.put("userhead", imageFile);

					json = sendMultipart(url, params, files);
				} catch (Exception e) {
					if (e instanceof ApiException) {
						throw (ApiException) e;
					}
					throw ApiException.wrap(e);
				}
			}
			return json;
		}
		@Override
		protected String handleResponse(String json, Message msg)
				throws ApiException {
			return parseResponse(json, msg);
		}

	}


	
}
