/*
 * Uploads one page image of a works item to a given URL and reports the page number and status the
 * server returns. buildRequest shrinks non-PNG images into a copy under the temp directory and
 * posts the file with the user, page, works id and key through HttpClient. It returns a fixed JSON
 * string at once, while the real reply arrives in the HttpClient callback, which parses the body
 * into a Message and posts it to the task's handler. After a successful reply, the compressed copy
 * can be deleted on a background thread.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.editor.BitmapUtil;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.util2.FileHelper;
import com.http.HttpClient;

public class PageUploadRequest extends RequestTask {

	private UploadCallback listener;
	private File headFile;
	private int page;
	private int userId;
	private String worksId;
	private String key;
	private String testTag;
	/**
	 * Set only when a non-PNG image was re-saved. onSuccess uses it to decide what to delete.
	 */
	private File compressedFile;
	private String srcServerId;
	private String uploadUrl;
	/**
	 * Stays false when the first constructor is used, so the compressed copy is then kept.
	 */
	private boolean deleteAfterUpload;

	public PageUploadRequest(Context context, int userId, int page, String worksId,
			File headFile, String url, String testTag, String srcServerId,
			UploadCallback callback) {
		super(context);
		this.page = page;
		this.worksId = worksId;
		this.userId = userId;
		this.headFile = headFile;
		this.uploadUrl = url;
		this.testTag = testTag;
		this.srcServerId = srcServerId;
		this.listener = callback;

		// key is the encryption of a string concatenation, not a sum: userId 5, worksId "w1" and
		// page 3 give "5w13" followed by the fixed suffix.
		key = CryptoUtils2.encrypt(userId + worksId + page + "UPLOAD_SALT_PLACEHOLDER");
	}
	
	public PageUploadRequest(Context context, int userId, int page, String worksId,
			File headFile, String url, String testTag, String srcServerId,
			boolean deleteAfterUpload, UploadCallback callback) {
		super(context);
		this.page = page;
		this.worksId = worksId;
		this.userId = userId;
		this.headFile = headFile;
		this.uploadUrl = url;
		this.testTag = testTag;
		this.srcServerId = srcServerId;
		this.deleteAfterUpload = deleteAfterUpload;
		this.listener = callback;

		key = CryptoUtils2.encrypt(userId + worksId + page + "UPLOAD_SALT_PLACEHOLDER");
	}

	public interface UploadCallback {
		void onSuccess(int page, int status);

		void onFailure();
	}
	
	@Override
	protected void onResponse(Message msg) {
		// Does not call super, and reports failure for any message that reaches it.
		if (listener != null) {
			listener.onFailure();
		}
	}
	
	@Override
	protected void onError(Message msg) {
		super.onError(msg);
		if (listener != null) {
			listener.onFailure();
		}
	}

	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject json = holder.getJson();
			if (json.has("data")) {
				JSONObject data = json.getJSONObject("data");
				int pageResult = data.isNull("page") ? 0 : data.getInt("page");
				int status = data.isNull("status") ? 0 : data.getInt("status");
				// A missing, null or zero page counts as no result: the callback and the deletion
				// are skipped, but reset still runs.
				if (listener != null && pageResult > 0) {
					listener.onSuccess(pageResult, status);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Deletion runs on a new thread after the callback, and only for the
							// re-saved copy recorded in compressedFile.
							if (deleteAfterUpload && compressedFile != null && compressedFile.exists()) {
								compressedFile.delete();
							}
						}
					}).start();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		File file = headFile;
		try {
			if (file != null) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("ui", 0);
				params.put("ui_id", 0);
				params.put("userid", userId);
				params.put("page", page);
				params.put("works_id", worksId);
				params.put("key", key);
				params.put("test", testTag);
				params.put("src_server_id", srcServerId);

				Map<String, File> files = new HashMap<String, File>();
				// Non-PNG images are scaled down and re-saved before upload
				if (!isPngFile(headFile)) {
					FileHelper.prepareFile(headFile.getAbsolutePath(), 2);
					// Decodes with sampling bounded by 800 by 800, then saves under the temp
					// directory with the original file name.
					Bitmap bitmap = BitmapUtil.decodeSampledBitmap(headFile.getPath(), 800, 800);
					String path = EditorFileUtils.saveBitmap(AppConstants.TEMP_DIR, headFile.getName(), bitmap);
					// If saving fails or the saved file is missing, headFile is left as it is and
					// the original, uncompressed image is uploaded.
					if (!TextUtils.isEmpty(path)) {
						compressedFile = new File(path);
						if (compressedFile.exists()) {
							files.put("userhead", compressedFile);
							// Reassigning the field makes the upload below send the compressed
							// copy.
							headFile = compressedFile;
						}
					}
				} else {
					files.put("userhead", headFile);
				}
				// The file part is sent as application/octet-stream.
				MediaType MEDIA_TYPE_MARKDOWN
		        = MediaType.parse("application/octet-stream");
				HttpClient.post().url(uploadUrl)
				.addParam("userid", String.valueOf(userId))
				.addParam("page", String.valueOf(page))
				.addParam("works_id", worksId)
				.addParam("key", key)
				.addParam("test", testTag)
				.addParam("src_server_id", srcServerId)
				.addFile("userhead", headFile.getName(),
	                    headFile)
	            .mediaType(MEDIA_TYPE_MARKDOWN)
				.build().execute(new com.http.callback.ResultCallback2() {
					

					@Override
					public void onResponse(Object response, int id) {
						  // The raw body goes through the same handleResponse path as the other
						  // requests, via handleBody.
						  handleBody((String)response,id);
						 
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// A network error posts a message with what set to MSG_RESPONSE and no
						// payload.
						Message msg = new Message();
                        msg.what = MSG_RESPONSE;
                        handler.sendMessage(msg);
						
					}

					public void handleBody(String data, int id){
						try {
							Message msg = new Message();
							// The new message is handed to handleResponse with the body, then
							// posted to handler. An ApiException from parsing posts a MSG_RESPONSE
							// message instead.
							handleResponse(data,msg);
							handler.sendMessage(msg);
						} catch (ApiException e) {
						    e.printStackTrace();
						    Message errMsg = new Message();
						    errMsg.what = MSG_RESPONSE;
						    handler.sendMessage(errMsg);
						}
					}
				});
			}
			// The upload result is delivered asynchronously through the handler
			return "{\n" + "    \"code\":0,\n" + "    \"msg\":\"123\",\n"
					+ "    \"data\":{\n" + "    }\n" + "}";
		} catch (Exception e) {
			// An ApiException passes through unchanged; anything else is wrapped by
			// ApiException.fromException.
			if (e instanceof ApiException) {
				throw (ApiException) e;
			} else {
				throw ApiException.fromException(e);
			}
		}
	}

	/**
	 * Matches by substring, not by extension: "a.PNG" and "x.png.jpg" both count as PNG, while
	 * "a.Png" does not. A file that does not exist is never PNG, so it goes through the
	 * compression branch.
	 */
	private boolean isPngFile(File file) {
		if (file!= null && file.exists()) {
			String name = file.getName();
			if (name.contains(".PNG") || name.contains(".png")) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String handleResponse(String response, Message msg)
			throws ApiException {
		return parseResponse(response, msg);
	}
}
