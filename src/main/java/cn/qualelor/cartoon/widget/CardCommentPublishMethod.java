/*
 * Publishes a comment with attached images. First it validates the image types, then shrinks large
 * files on a background thread. It posts the comment text to the server, then uploads each image
 * to Alibaba OSS one at a time. Each upload starts only after the previous one's server callback
 * reports success. Images that get a watermark take a detour: they are uploaded to a temporary
 * object, downloaded back through an OSS image-processing URL, and uploaded again under their
 * final name. A progress dialog, a main-thread Handler and OnPublishResultListener share the
 * outcome, and setData must run before start.
 */
package cn.qualelor.cartoon.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CommentUploadInfo;
import cn.qualelor.cartoon.bean.OssVoucherInfo;
import cn.qualelor.cartoon.bean.SendCommentInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.dialog.PublishProgressDialog;
import cn.qualelor.cartoon.util2.BitmapDecoder;
import cn.qualelor.cartoon.util2.GifUtils;
import cn.qualelor.cartoon.util2.WaterMarkUtils;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.ui.helper.CommentImageUploader;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.http.callback.FileCallBack;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MediaMimeType;

import okhttp3.Call;

import android.text.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CardCommentPublishMethod {

    /**
     * Receives the publish outcome; most result paths skip their callback when this is null.
     */
    private OnPublishResultListener onPublishResultListener;
    private PublishProgressDialog publishProgress;
    private Context mContext;
    private OSS oss;
    private CommentUploadInfo mData;
    private OssVoucherInfo ossInfo;
    /**
     * Per-publish directory, named by timestamp, that holds the re-encoded JPEG copies made in
     * start.
     */
    private String root;
    private AppContext appContext;
    /**
     * Working list of image paths; entries are swapped in place for shrunk copies and later for
     * watermarked downloads, so indexes stay aligned with page numbers minus one.
     */
    private ArrayList<String> pathList = new ArrayList<>();
    /**
     * Message codes for the handler: delayed dismiss, delayed dismiss plus onDismiss, and the
     * unsupported-image toast.
     */
    public int DIALOG_MISS = 1;
    public int DIALOG_SUCCESS_MISS = 2;
    /**
     * Maps a list index to the original path of each GIF kept whole; after the last page this map
     * goes to CommentImageUploader.
     */
    private Map<Integer, String> gifMap = new HashMap<>();
    public int IMAGE_TYPE_ERROR = 3;

    /**
     * The handler field is built during construction with the no-argument Handler constructor, so
     * it binds to the constructing thread's looper; several casts also require the context to be
     * an Activity.
     */
    public CardCommentPublishMethod(Context context) {
        this.mContext = context;
        appContext = AppContext.getInstance();
    }

    /**
     * start only replaces pathList when the data has images, so clearing it here lets a later
     * start with no images send text only.
     */
    public void clearImg() {
        if (pathList != null) {
            pathList.clear();
        }
    }

    /**
     * ossInfo feeds credentialProvider, so it must be set before any upload asks for a token.
     */
    public void setData(CommentUploadInfo data, OssVoucherInfo ossInfo) {
        mData = data;
        this.ossInfo = ossInfo;
    }

    /**
     * Shows the dialog first, so even an early return on a rejected image leaves it visible until
     * the handler's type-error message reports onFail.
     */
    public void start() {
        showProgress();
        if (!checkImgType() || mData == null) {
            return;
        }

        // Copies the requested paths so the in-place replacements below never touch the caller's
        // list.
        if (mData.getImgPath() != null && mData.getImgPath().size() != 0) {
            pathList.clear();
            pathList.addAll(mData.getImgPath());
        }

        // With no images, the text is posted directly and no background work or directory is
        // created.
        if (pathList.size() == 0) {
            sendComment();
        } else {
            gifMap.clear();
            root = BitmapSaver.createImageDir(mContext, "" + System.currentTimeMillis());

            // File reading, decoding and re-encoding happen off the main thread; onPostExecute
            // then posts the comment on the main thread once every path is processed.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    for (int i = 0; i < pathList.size(); i++) {
                        String path = pathList.get(i);
                        // Size is taken in the units FileUtils.formatSize returns, rounded to 3
                        // places, and compared with the thresholds 5 for GIFs and 1 for other
                        // images.
                        double size = FileUtils.formatSize(FileUtils.getFileSize(path), 3);
                        if (MediaMimeType.isGifPath(path)) {
                            // An oversized GIF loses its animation: only its first frame, saved as
                            // a JPEG in root, is uploaded, and it is not added to gifMap.
                            if (size > 5) {
                                //保存第一帧
                                String bitmapPath = GifUtils.saveFirstFrame(path, root,
                                        System.currentTimeMillis() + "_" + String.valueOf(i) + ".jpg");
                                pathList.set(i, bitmapPath);
                            } else {
                                if (path != null) {
                                    pathList.set(i, path);
                                }
                                // A GIF within the limit is uploaded as is, and its index is
                                // remembered for CommentImageUploader.
                                gifMap.put(i, path);
                            }
                        } else {
                            // A large still image is decoded at a sample size aimed at 800x800 and
                            // re-saved as a compressed JPEG; on an IOException the original path
                            // stays in the list.
                            if (size > 1) {
                                try {
                                    FileInputStream fis = new FileInputStream(path);
                                    Bitmap bitmap;
                                    try {
                                        bitmap = BitmapDecoder.decodeSampledBitmap(fis, 800, 800);
                                    } finally {
                                        fis.close();
                                    }
                                    if (appContext.isSaveWaterMark()) {
                                    }
                                    String someBmPath = BitmapSaver.saveCompressedBitmap(root,
                                            System.currentTimeMillis() + "_" + String.valueOf(i) + ".jpg", bitmap, 1024);
                                    if (!TextUtils.isEmpty(path)) {
                                        pathList.set(i, someBmPath);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (path != null) {
                                    try{
                                        pathList.set(i, path);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }


                    }
                    return true;
                }


                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    sendComment();
                }
            }.execute();
        }
    }

    /**
     * Posts the comment text with user id, work id and page count, signed, with the device id as a
     * header. Image uploads start only after the server answers with code 0 or 75.
     */
    public void sendComment() {
        Map<String, String> key = new HashMap<>();
        key.put("deviceId", mData.getDeviceid());
        HttpClient.post().url(ApiUrls.SEND_CARD_COMMENT)
                .addParam("userid", String.valueOf(appContext.getUserId()))
                .addParam("work_id", String.valueOf(mData.getWork_id()))
                .addParam("content", mData.getContent())
                .addParam("page_count", mData.getPage_count() + "")
                .headers(true, key)
                .sign(true, null)
                .tag(this)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network error reports onFail but leaves the dialog open for the
                        // listener to handle.
                        if (onPublishResultListener != null) {
                            onPublishResultListener.onFail();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {

                        Gson gson = new Gson();
                        int code = JsonUtils.getJsonInt(response, "code");
                        BaseBean<SendCommentInfo> maiInfo = null;
                        // Codes 0 and 75 both carry the upload details (bucket, object prefix,
                        // endpoint, comment id); 75 also shows the server's message before
                        // uploading.
                        if (code == 0 || code == 75) {
                            maiInfo = gson.fromJson(response, new TypeToken<BaseBean<SendCommentInfo>>() {
                            }.getType());
                        }
                        if (code == 0) {
                            startUpImg(maiInfo,code);
                        } else if (code == 75) {
                            AppUtils.showToast(mContext, maiInfo.getMsg());
                            startUpImg(maiInfo,code);
                        } else {
                            // Any other code shows the server's message and closes the dialog one
                            // second later, but only when a listener is set.
                            BaseBean errorBean = gson.fromJson(response, new TypeToken<BaseBean>() {
                            }.getType());
                            if (onPublishResultListener != null) {
                                AppUtils.showToast(mContext, errorBean.getMsg());
                                dismiss();
                            }
                        }
                    }
                });
    }


    /**
     * Both dismiss methods wait 1000 ms, so a toast or final progress value stays visible briefly
     * before the dialog closes.
     */
    public void dismiss() {
        handler.sendEmptyMessageDelayed(DIALOG_MISS, 1000);
    }

    public void onSuccessDismiss() {
        handler.sendEmptyMessageDelayed(DIALOG_SUCCESS_MISS, 1000);
    }

    /**
     * Funnels dialog and toast work onto the looper thread, so callers on other threads can post
     * messages here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == DIALOG_MISS) {
                publishProgress.dismiss();
            } else if (msg.what == DIALOG_SUCCESS_MISS) {
                publishProgress.dismiss();
                if (onPublishResultListener != null) {
                    onPublishResultListener.onDismiss();
                }
            } else if (msg.what == IMAGE_TYPE_ERROR) {
                // The message carries the zero-based index, so the toast names it one-based; index
                // 0 appears as picture 1.
                int index = (int) msg.obj;
                AppUtils.showToast(mContext, "你当前选择的第" + (index + 1) + "张图片是webp格式,暂不支持该格式,请重新选择");
                if (onPublishResultListener != null) {
                    onPublishResultListener.onFail();
                }
            }
        }
    };


    /**
     * The OSS SDK calls this whenever it needs credentials; each time it builds a federation token
     * from the current ossInfo values.
     */
    OSSCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
        @Override
        public OSSFederationToken getFederationToken() {
            OSSFederationToken token = null;
            try {
                token = new OSSFederationToken(
                        ossInfo.getAccessKeyId(),
                        ossInfo.getAccessKeySecret(),
                        ossInfo.getSecurityToken(),
                        ossInfo.getExpiration());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If building the token throws, null is returned and the SDK receives no credentials.
            return token;
        }
    };


    /**
     * Chooses between uploading the images and finishing immediately, based on whether pathList
     * has entries and whether the server returned 0 or 75.
     */
    private void startUpImg(BaseBean maiInfo,int code) {
        SendCommentInfo upLoadContentInfo = (SendCommentInfo) maiInfo.getData();
        if (pathList.size() != 0) {
            // The client is built once with the endpoint from the first server reply, and later
            // publishes on this instance reuse it.
            if (oss == null) {
                oss = new OSSClient(AppUtils.getAppContext(mContext), upLoadContentInfo.getEndpoint(), credentialProvider);
            }
            // With code 75 the listener gets onDismiss before any upload begins, and the upload
            // runs only when a listener exists. Later success and failure callbacks in
            // imageUploadSuccess, getWaterImage and upLoadWaterImg are suppressed for this code.
            if(code==75){
                if (onPublishResultListener != null) {
                    onPublishResultListener.onDismiss();
                    upLoadImg(pathList, 0, upLoadContentInfo,code);
                }
            }else{
                upLoadImg(pathList, 0, upLoadContentInfo,code);
            }


        } else {
            // No images and code 75: the message is shown again and onDismiss is called, with no
            // onSuccess.
            if(code==75){
                if (onPublishResultListener != null) {
                    AppUtils.showToast(mContext,maiInfo.getMsg());
                    onPublishResultListener.onDismiss();
                }
            }else{
                // Text-only success: progress jumps to 100 and the listener gets the ticket and
                // comment id.
                if (onPublishResultListener != null) {
                    publishProgress.setProgress(100);
                    onPublishResultListener.onSuccess(upLoadContentInfo.getTicket(), upLoadContentInfo.getId());
                }
            }
        }
    }


    /**
     * Reuses one dialog per instance; progress is reset to 0 on every call.
     */
    public void showProgress() {
        if (publishProgress == null) {
            publishProgress = new PublishProgressDialog(mContext);
            publishProgress.setRotating(true);
        }
        publishProgress.setHint(mContext.getResources().getString(R.string.sending));
        publishProgress.show();
        // setProgress follows show, so a reused dialog never reopens with the last publish's
        // value.
        publishProgress.setProgress(0);
    }

    /**
     * Stops at the first path whose detected type is webp or the unrecognized-type string. The
     * failure is reported through the handler, so the toast and onFail run on the handler's
     * thread.
     */
    public boolean checkImgType() {
        if (mData.getImgPath() != null && mData.getImgPath().size() != 0) {
            List<String> paths = mData.getImgPath();
            for (int i = 0; i < paths.size(); i++) {
                String type = BitmapSaver.getImageType(paths.get(i));
                if (type.equals("未能识别的图片") || type.equals("webp")) {
                    Message message = handler.obtainMessage();
                    message.what = IMAGE_TYPE_ERROR;
                    message.obj = i;
                    handler.sendMessage(message);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uploads the image at index i; the chain advances when imageUploadSuccess calls back with the
     * next index. An index past the end does nothing, which ends the chain.
     */
    private void upLoadImg(final ArrayList<String> paths, int i, final SendCommentInfo upLoadContentInfo,final int code) {
        if (i <= paths.size() - 1) {
            // page is one-based, so for a 3-image list indexes 0 to 2 become pages 1 to 3.
            final int page = i + 1;
            final String path = paths.get(i);
            final String imageType = BitmapSaver.getImageType(path);
            // Types are checked again at upload time, because shrunk copies and GIF frames
            // replaced the original paths.
            if (imageType.equals("未能识别的图片") || imageType.equals("webp")) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(mContext, "不支持" + imageType + "格式的图片上传，请重新选择");
                        if (onPublishResultListener != null) {
                            onPublishResultListener.onFail();
                        }
                    }
                });
                return;
            }
            final String plaza_pic_head = upLoadContentInfo.getPlaza_pic_head();
            // Only the image bounds are read; width and height feed the watermark check and the
            // callback variables.
            BitmapFactory.Options options = BitmapSaver.decodeBounds(path);
            int width = options.outWidth;
            int height = options.outHeight;
            // This is integer division, so the ratio is truncated: 1920x1080 gives 1 and passes,
            // 20000x1000 gives 20 and fails. Watermarking also needs the user setting on and
            // MediaMimeType.isGifPath(path) false.
            final boolean isAddWater = width / height >= 0 && width / height <= 18 && appContext.isSaveWaterMark() && !MediaMimeType.isGifPath(path);
            String object;
            String bucket = upLoadContentInfo.getBucket();
            if (isAddWater) {
                // A watermarked image first goes to a temporary object, e.g. page 2 of a jpg for
                // comment 15 becomes "plaza/temp/15.2.jpg". It is then fetched back processed and
                // re-uploaded under the final name by upLoadWaterImg.
                object = "plaza/temp/" + upLoadContentInfo.getId() + "." + page + "." + imageType;
            } else {
                // The final object name is prefix + comment id + "_" + page + "." + type, e.g.
                // prefix "p/", id 15, page 2, png gives "p/15_2.png".
                object = upLoadContentInfo.getObject() + upLoadContentInfo.getId() + "_" + page + "." + imageType;
            }

            //PustObjectRequest sdk帮用户调的一个对象，里面带有具体路径以及其他参数
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, object, path);

            //进度回调
            putObjectRequest.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // Maps this file's bytes onto the overall bar for all images; see
                    // getCurrentProgress.
                    int currentProgress = getCurrentProgress(currentSize, totalSize, i, paths.size());
                    publishProgress.setProgress(currentProgress);
                }
            });

            //异步回调设置
            HashMap<String, String> callbackParam = new HashMap<String, String>();
            callbackParam.put("callbackUrl", ApiUrls.OSS_CALLBACK_URL);
            callbackParam.put("callbackHost", ApiUrls.HOST);
            callbackParam.put("callbackBodyType", "application/json");
            // The temporary watermark upload asks OSS for a short callback body with only object
            // metadata and page.
            if (isAddWater) {
                callbackParam.put("callbackBody", "{\"bucket\":${bucket},"
                        + "\"object\":${object},"
                        + "\"etag\":${etag},"
                        + "\"mimeType\":${mimeType},"
                        + "\"size\":${size},"
                        + "\"format\":${format},"
                        + "\"page\":${x:page}}");
            } else {
                // A final upload sends OSS's built-in fields plus the custom x: variables, so the
                // server learns the dimensions, comment id, page, last-page flag and device.
                callbackParam.put("callbackBody", "{\"bucket\":${bucket},"
                        + "\"object\":${object},"
                        + "\"etag\":${etag},"
                        + "\"mimeType\":${mimeType},"
                        + "\"size\":${size},"
                        + "\"height\":${x:height},"
                        + "\"width\":${x:width},"
                        + "\"format\":${format},"
                        + "\"comment_id\":${x:comment_id},"
                        + "\"page\":${x:page},"
                        + "\"status\":${x:status},"
                        + "\"deviceId\":${x:deviceId}}");
            }
            //添加param
            putObjectRequest.setCallbackParam(callbackParam);

            //返回包体参数
            HashMap<String, String> callbackVars = new HashMap<String, String>();
            // Comment id, dimensions and page are sent only for final uploads; status and device
            // id are sent either way.
            if (!isAddWater) {
                callbackVars.put("x:comment_id", upLoadContentInfo.getId() + "");
                callbackVars.put("x:height", String.valueOf(options.outHeight));
                callbackVars.put("x:width", String.valueOf(options.outWidth));
                callbackVars.put("x:page", page + "");
            }
            // status is 1 only for the last page, e.g. page 3 of 3, and 0 otherwise.
            callbackVars.put("x:status", String.valueOf(page == paths.size() ? 1 : 0));
            callbackVars.put("x:deviceId", appContext.getAndroidId());
            putObjectRequest.setCallbackVars(callbackVars);

            //开始上传
            final String finalObject = object;
            // The put runs asynchronously, and its callbacks arrive on an SDK thread, which is why
            // UI work below goes through runOnUiThread.
            oss.asyncPutObject(putObjectRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // A final upload goes straight to callback handling; a temporary one is
                    // fetched back with the watermark applied.
                    if (!isAddWater || MediaMimeType.isGifPath(path)) {
                        imageUploadSuccess(result,code, page, paths, upLoadContentInfo);
                    } else {
                        // The download URL is the server-supplied pic head joined with the
                        // temporary object name.
                        getWaterImage(plaza_pic_head + finalObject, page, upLoadContentInfo, finalObject,code,paths,options);
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onPublishResultListener != null) {
                                onPublishResultListener.onFail();
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Reads the JSON that the application server returned through the OSS callback. i is the
     * just-finished one-based page, which is also the zero-based index of the next image.
     */
    private void imageUploadSuccess(PutObjectResult result,final int code, int i, final ArrayList<String> paths, final SendCommentInfo upLoadContentInfo) {
        // The body is whatever the callback URL answered; a malformed body only logs a
        // JSONException, and the chain stops.
        String objectString = result.getServerCallbackReturnBody();
        try {
            JSONObject objectJson = new JSONObject(objectString);
            // A body without "Status" stops the chain with no callback to the listener.
            if (objectJson.has("Status")) {
                // Status 201 is treated as failure and ends the chain.
                if (objectJson.getInt("Status") == 201) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onPublishResultListener != null) {
                                if(code!=75){
                                    onPublishResultListener.onFail();
                                }
                            }
                        }
                    });
                } else {
                    // After the last page the listener gets onSuccess, and the whole-GIF uploads
                    // are handed to CommentImageUploader with the same credential provider.
                    if (i == paths.size()) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onPublishResultListener != null) {
                                    if(code!=75){
                                        onPublishResultListener.onSuccess(upLoadContentInfo.getTicket(), upLoadContentInfo.getId());
                                    }

                                }
                            }
                        });

                        CommentImageUploader uploader = new CommentImageUploader(appContext, gifMap, upLoadContentInfo);
                        uploader.setCredentialProvider(credentialProvider);
                        uploader.uploadAll();
                    }
                    // Starts the next image; after the last page the index equals the list size,
                    // so upLoadImg returns without work.
                    upLoadImg(paths, i, upLoadContentInfo,code);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds an OSS image-processing URL that overlays the server's watermark image and the user's
     * name. It downloads the result and passes the file to upLoadWaterImg.
     */
    private void getWaterImage(String imageUrl, final int page, final SendCommentInfo upLoadContentInfo, String objectName,
                               final int code, final ArrayList<String> paths, BitmapFactory.Options options) {

        float imageWidth = options.outWidth;
        float imageHeight = options.outHeight;

        // Text size scales with width: a 1080-wide image gives 1080 / 8 / 4 = 33.75.
        float TextSize = imageWidth / 8.0f / 4;
        float wordHeight = TextSize;

        float yMargin = (float) (imageHeight - wordHeight - imageWidth / 37.0f * 0.4);
        // Horizontal offset is width / 37, truncated: 1080 gives 29; the vertical offset below is
        // half that, 14.
        int xMargin = (int) (imageWidth / 37.0f);

        String water_mark = upLoadContentInfo.getWater_mark();

        //拼接OSS图片处理参数，叠加水印图片和用户名文字
        String type = ",type_d3F5LXplbmhlaQ";
        // Converts the text size by 72/96, truncated: 33.75 becomes 25.
        String size = ",size_" + (int) ((TextSize / 96) * 72);
        // OSS expects text and image parameters in URL-safe Base64 without line breaks, so the
        // "@name" text is encoded that way.
        String textString = ",text_" + Base64.encodeToString(("@" + appContext.getUserName()).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        String color = ",color_FFFFFF,";
        String shadow = "shadow_" + (int) (5f * 8);
        String order = ",order_0,";
        String align = "align_1,";
        // Text interval is width / 125, truncated: 1080 gives 8.
        float resultSpace = (float) (imageWidth / 125.0);
        String text_space = "interval_" + (int) (resultSpace);


        String sizeAll = type + size + textString + color + shadow + order + align + text_space;

        // These parameters set transparency, the bottom-left anchor (g_sw) and the x and y
        // offsets.
        String degrees = ",t_90,";
        String position = "g_sw,";

        String positionX = "x_" + xMargin;
        String positionY = "y_" + xMargin / 2;

        String poisitionAll = degrees + position + positionX + "," + positionY;

        // The watermark image is itself resized by OSS through a nested process string, and then
        // Base64-encoded into the outer watermark parameter.
        String imagePath = imageUrl + "?x-oss-process=image/watermark,image_"
                + Base64.encodeToString((water_mark + "?x-oss-process=image/resize,P_13").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)
                + sizeAll + poisitionAll;


        // The processed image is saved as a timestamped JPEG named with the page number, e.g.
        // "…_2.jpg".
        HttpClient.get().url(imagePath).build().execute(new FileCallBack(AppConstants.DOWNLOAD_DIR + "大角虫", System.currentTimeMillis() + "_" + page + ".jpg") {
            @Override
            public void onError(Call call, Exception e, int id) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onPublishResultListener != null) {
                            if(code!=75) {
                                onPublishResultListener.onFail();
                            }
                        }
                    }
                });
            }

            @Override
            public void onResponse(File response, int id) {
                // The downloaded file replaces the entry at the same index, so the final upload
                // sends the watermarked image.
                paths.set(page - 1, response.getPath());
                upLoadWaterImg(paths, page - 1, upLoadContentInfo,code);
            }
        });

    }

    /**
     * Uploads a watermarked download under the final object name with the full callback body.
     * Success continues the chain through imageUploadSuccess exactly as a plain upload does.
     */
    private void upLoadWaterImg(final ArrayList<String> paths, int i, final SendCommentInfo upLoadContentInfo,final int code) {
        if (i <= paths.size() - 1) {
            final int page = i + 1;
            final String path = paths.get(i);
            // The type comes from the downloaded file's name via BitmapSaver.getFileSuffix, rather
            // than from content detection.
            final String imageType = BitmapSaver.getFileSuffix(path);
            // Bounds are read from the processed file, so the reported width and height are those
            // of the watermarked image.
            BitmapFactory.Options options = BitmapSaver.decodeBounds(path);

            String bucket = upLoadContentInfo.getBucket();
            String object = upLoadContentInfo.getObject() + upLoadContentInfo.getId() + "_" + page + "." + imageType;

            //PustObjectRequest sdk帮用户调的一个对象，里面带有具体路径以及其他参数
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, object, path);

            //异步回调设置
            HashMap<String, String> callbackParam = new HashMap<String, String>();
            callbackParam.put("callbackUrl", ApiUrls.OSS_CALLBACK_URL);
            callbackParam.put("callbackHost", ApiUrls.HOST);
            callbackParam.put("callbackBodyType", "application/json");
            callbackParam.put("callbackBody", "{\"bucket\":${bucket},"
                    + "\"object\":${object},"
                    + "\"etag\":${etag},"
                    + "\"mimeType\":${mimeType},"
                    + "\"size\":${size},"
                    + "\"height\":${x:height},"
                    + "\"width\":${x:width},"
                    + "\"format\":${format},"
                    + "\"comment_id\":${x:comment_id},"
                    + "\"page\":${x:page},"
                    + "\"status\":${x:status},"
                    + "\"deviceId\":${x:deviceId}}");
            //添加param
            putObjectRequest.setCallbackParam(callbackParam);

            //返回包体参数
            HashMap<String, String> callbackVars = new HashMap<String, String>();

            callbackVars.put("x:comment_id", upLoadContentInfo.getId() + "");
            callbackVars.put("x:page", page + "");
            // status is 1 only for the last page, as in upLoadImg.
            callbackVars.put("x:status", String.valueOf(page == paths.size() ? 1 : 0));
            callbackVars.put("x:height", String.valueOf(options.outHeight));
            callbackVars.put("x:width", String.valueOf(options.outWidth));
            callbackVars.put("x:deviceId", appContext.getAndroidId());
            putObjectRequest.setCallbackVars(callbackVars);

            //开始上传
            oss.asyncPutObject(putObjectRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // page is passed on, so imageUploadSuccess moves to the next index.
                    imageUploadSuccess(result,code, page, paths, upLoadContentInfo);
                }
                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onPublishResultListener != null) {
                                if(code!=75){
                                    onPublishResultListener.onFail();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Requires showProgress to have run at least once, since it uses the dialog without a null
     * check.
     */
    public void changeProgressHint(boolean isSuccess) {
        if (isSuccess) {
            publishProgress.setHint(mContext.getResources().getString(R.string.upload_success));
        } else {
            publishProgress.setHint(mContext.getResources().getString(R.string.upload_fail));
        }
    }


    /**
     * Overall percent = (finished images + fraction of the current one) / image count × 100,
     * truncated: image index 1 at 50 of 100 bytes out of 4 gives (1 + 0.5) / 4 = 0.375, so 37.
     */
    private int getCurrentProgress(long currentSize, long TotalSize, int i, int size) {
        double progress = (i + ((double) currentSize / TotalSize)) / size;
        return (int) (progress * 100);
    }

    /**
     * Set before start; most result paths check for null and skip their callbacks when it is
     * missing.
     */
    public void setOnPublishResultListener(OnPublishResultListener onPublishResultListener) {
        this.onPublishResultListener = onPublishResultListener;
    }


    private void addWaterMark(String path, int page) {
        try {
            FileInputStream fis = new FileInputStream(path);
            Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(fis, 800, 800);
            Bitmap output = WaterMarkUtils.addWaterMark(mContext, appContext.getUserName(), bitmap);
            String dir = AppConstants.CACHE_DIR + File.separator + "ksPhone" + File.separator + "watermark";
            FileUtils.createDir(dir);
            String fileName = page + path.substring(path.lastIndexOf("."), path.length());
            String someBmPath = BitmapSaver.saveBitmap(output, dir + File.separator + fileName);
            if (someBmPath != null) {
                pathList.set(page, someBmPath);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * onFail and onDismiss carry no detail; onSuccess gets the ticket and comment id from the
     * server's reply.
     */
    public interface OnPublishResultListener {
        public void onFail();

        public void onSuccess(int ticket, int comentId);

        public void onDismiss();
    }

}
