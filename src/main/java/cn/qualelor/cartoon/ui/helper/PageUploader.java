/*
 * Publishes a work in four steps: check image formats, shrink large images on the device, register
 * the work with a signed form POST, then push each page to Alibaba OSS one at a time, where each
 * page's completion callback starts the next. Callers pass the data with setUploadInfo and then
 * call startUpload; showLoading must have run before progress or results reach the dialog. The
 * imagePaths list is shared and rewritten in place by the shrinking step and by the watermark
 * step, and contentInfo from the server supplies the bucket, the object keys and the endpoint. A
 * page that needs a watermark is uploaded to a temp key, fetched back through OSS image processing
 * with the watermark drawn on, and uploaded again under its final key. A server code of 75 still
 * uploads every page but holds back the onSucceeded and onFailed calls.
 */
package cn.qualelor.cartoon.ui.helper;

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
import cn.qualelor.cartoon.bean.OssVoucherInfo;
import cn.qualelor.cartoon.bean.UpLoadContentInfo;
import cn.qualelor.cartoon.bean.UpLoadInfo;
import cn.qualelor.cartoon.event.TaskSuccessEvent;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.dialog.PublishProgressDialog;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.util2.BitmapDecoder;
import cn.qualelor.cartoon.util2.GifUtils;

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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import android.text.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;
import com.http.callback.FileCallBack;

public class PageUploader {
    /**
     * Created only in showLoading, yet the progress callback, the Handler and the success path use
     * it without a null check, so showLoading has to run first.
     */
    private PublishProgressDialog loadingDialog ;
    /**
     * Page files in page order, so index i is page i+1; shrunken copies and downloaded watermarked
     * files replace entries in place.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private UpLoadInfo  uploadInfo ;
    private UpLoadContentInfo contentInfo ;
    /**
     * Built on the first upload that has pages, with the endpoint from that response, and reused
     * after that; an endpoint in a later response is ignored.
     */
    private OSS ossClient ;
    private UploadListener listener  ;
    private OssVoucherInfo voucherInfo ;
    /**
     * Posted on EventBus when the work completes; set from the submit response when there are no
     * pages, and replaced by a page callback reply that has get_score.
     */
    private TaskSuccessEvent uploadEvent ;
    private String uploadDir;
    /**
     * Maps a page index to a GIF of 5 MB or less that went up unconverted; after the last page it
     * is handed to WorksImageUploader.
     */
    private Map<Integer, String> originalPaths = new HashMap<>();

    /**
     * Builds STS credentials from voucherInfo each time the OSS SDK asks, so setUploadInfo must
     * have supplied a voucher first; any exception, a missing voucher included, is printed and
     * null is returned.
     */
    OSSCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
        @Override
        public OSSFederationToken getFederationToken() {
            try {
                return new OSSFederationToken(voucherInfo.getAccessKeyId(),
                        voucherInfo.getAccessKeySecret(),
                        voucherInfo.getSecurityToken(),
                        voucherInfo.getExpiration());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    private Context context ;
    private AppContext appContext;

    /**
     * The context must be an Activity, because the upload callbacks cast it to Activity to reach
     * runOnUiThread.
     */
    public PageUploader(Context context){
        this.context = context;
        this.appContext = AppContext.getInstance();
    }

    /**
     * Must come before checkImageFormats and startUpload, which dereference uploadInfo.
     */
    public void setUploadInfo(UpLoadInfo uploadInfo,OssVoucherInfo voucherInfo){
        this.uploadInfo = uploadInfo;
        this.voucherInfo = voucherInfo ;
    }

    /**
     * Stops at the first path whose suffix is the unrecognised-image string or webp and posts
     * MSG_WEBP with its zero-based index, so the Handler shows a toast and calls onFailed.
     */
    public boolean checkImageFormats() {
        // The if has no braces and guards only the for loop, so a null or empty list falls through
        // to return true.
        if (!(uploadInfo.getImgPath() == null ||uploadInfo.getImgPath().size() == 0 ))
        for (int i = 0 ; i < uploadInfo.getImgPath().size() ; i++){
            String suffix = BitmapSaver.getImageSuffix(uploadInfo.getImgPath().get(i));
            if (suffix.equals("未能识别的图片") || suffix.equals("webp")) {
                Message message = handler.obtainMessage();
                message.what = MSG_WEBP;
                message.obj = i;
                handler.sendMessage(message);
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing if any image fails the format check. Clears the state of any earlier run; with
     * no pages the work is submitted at once, otherwise the shrinking runs on an AsyncTask and
     * submitWork follows on the main thread.
     */
    public void startUpload() {
        if ( checkImageFormats() && uploadInfo !=null){
            imagePaths.clear();
            originalPaths = new HashMap<>();
            if (!(uploadInfo.getImgPath() == null ||uploadInfo.getImgPath().size() == 0 )) {
                imagePaths.addAll(uploadInfo.getImgPath());
            }
            if (imagePaths.size() == 0) {
                submitWork() ;
            } else {
                // A new directory named after the current millisecond holds this run's converted
                // copies.
                uploadDir = BitmapSaver.createUploadDir(context ,System.currentTimeMillis()+"");
                AsyncTask asyncTask = new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return processImages((Void[])params);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        handleResult((Boolean) o);
                    }

                    // Rewrites imagePaths entry by entry: a GIF over 5 MB becomes its first frame
                    // as a JPEG; a smaller GIF stays and is recorded in originalPaths; any other
                    // image over 1 MB is decoded down toward 800x800 and saved again compressed;
                    // everything else stays. For example, a 3 MB PNG becomes a JPEG in uploadDir
                    // and a 0.5 MB JPEG is left alone.
                    protected Boolean processImages(Void... params) {
                        Bitmap bitmap;
                        String savePath;
                        for (int i = 0; i < imagePaths.size(); i++) {
                            String path = imagePaths.get(i);
                            double fileM = FileUtils.toMegabytes(FileUtils.getFileSize(path),3);
                            if (me.nereo.multi_image_selector.MediaMimeType.isGifPath(path)){ //如果是Gif图
                                if (fileM > 5) { //文件大于5M需要抽取第一帧
                                    // The name joins the time and the index, so two pages
                                    // processed in the same millisecond still get different files.
                                    savePath = GifUtils.saveFirstFrame(path,uploadDir,System.currentTimeMillis()+"_"+String.valueOf(i)+".jpg");
                                    imagePaths.set(i , savePath);
                                } else {
                                    if (path != null)
                                         imagePaths.set(i , path);
                                    originalPaths.put(i,path);
                                }
                            } else {
                                if (fileM > 1) {

                                        InputStream is = null;
                                        // If an IOException occurs in this block, the page keeps
                                        // its original, unshrunk path.
                                        try {
                                            is = new FileInputStream(path);
                                            bitmap = BitmapDecoder.decodeSampled(is, 800, 800);
                                            if (appContext.isSaveWaterMark()) {
                                            }
                                            savePath = BitmapSaver.saveCompressed(uploadDir, System.currentTimeMillis() + "_" + String.valueOf(i) + ".jpg", bitmap, 1024);
                                            if (!TextUtils.isEmpty(path)) {
                                                imagePaths.set(i, savePath);
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (is != null) {
                                                try {
                                                    is.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                } else {
                                    if (path != null) {
                                        try {
                                            imagePaths.set(i, path);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    // Runs on the main thread after processImages, which only ever returns true,
                    // so the result plays no part and the work is always submitted.
                    protected void handleResult(Boolean result) {
                        super.onPostExecute(result);
                        submitWork();
                    }
                };
                // execute is given a Void[], so the (Void[]) cast in doInBackground holds.
                asyncTask.execute(new Void[0]);
          }

        }
    }

    /**
     * Creates the dialog once, then resets the hint and the progress to zero on every call, so one
     * dialog serves repeated uploads.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new PublishProgressDialog(context);
            loadingDialog.setRotating(true);
        }
        loadingDialog.setHint(context.getResources().getString(R.string.uploading));
        loadingDialog.show();
        loadingDialog.setProgress(0);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds
     * PageUploader, so that thread must have a Looper, and the messages are handled there.
     */
    private Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_DISMISS){
                loadingDialog.dismiss();
            } else if (msg.what == MSG_SUCCESS ){
                loadingDialog.dismiss();
                if (listener !=null){
                    listener.onRetry();
                }
            } else if (msg.what == MSG_WEBP) {
                // obj holds the zero-based index boxed as an Integer; the toast shows it counted
                // from one, so index 0 reads as the first picture.
                int index = (int) msg.obj ;
                AppUtils.showToast(context,"你当前选择的第"+(index+1)+"张图片是webp格式,"+"暂不支持该格式,"+"请重新选择");
                if (listener !=null)
                    listener.onFailed();
            }
        }
    };

    /**
     * Instance fields read by the Handler when it handles each message; the delayed helpers below
     * post them.
     */
    public int MSG_DISMISS = 1;
    public int MSG_SUCCESS = 2 ;
    public int MSG_WEBP = 3;

    /**
     * Leaves the dialog and its current hint on screen for one second before dismissing it.
     */
    public void dismissDelayed(){
        handler.sendEmptyMessageDelayed(MSG_DISMISS,1000);
    }

    /**
     * The same one-second delay as dismissDelayed, after which the Handler also calls
     * listener.onRetry.
     */
    public void dismissAndNotifyDelayed(){
        handler.sendEmptyMessageDelayed(MSG_SUCCESS,1000);
    }

    /**
     * Only swaps the hint text; dismissing the dialog is left to the delayed helpers.
     */
    public void showUploadResult(boolean isSuccess) {
        if (isSuccess) {
            loadingDialog.setHint(context.getResources().getString(R.string.upload_success));
        } else {
            loadingDialog.setHint(context.getResources().getString(R.string.upload_fail));
        }
    }

    /**
     * page_count is the page count after shrinking, which equals the number picked. arr_tag,
     * content and the device id also go to headers(...) alongside the signed form.
     */
    private void submitWork() {
        Map<String, String> upParams = new HashMap<>();
        String android_id = appContext.getAndroidId();
        upParams.put("arr_tag", uploadInfo.getArr_tag());
        upParams.put("content", uploadInfo.getContent());
        upParams.put("deviceId", android_id);
        PostFormBuilder builder = HttpClient.post().url(ApiUrls.SUBMIT_WORK_URL);
        builder.addParam("userid",String.valueOf(uploadInfo.getUserid()))
                .addParam("page_count","" + imagePaths.size())
                .addParam("thid",String.valueOf(uploadInfo.getThid()))
                .addParam("arr_tag",uploadInfo.getArr_tag())
                .headers(true, upParams)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                            handleResponse((String) response ,id);
                    }

                    // With no pages no page callback will produce an event, so the raw response
                    // becomes the success event. Codes 0 and 75 both go on to startOssUpload, and
                    // 75 shows the server message first. Any other code only shows a toast and
                    // schedules the dismissal, and only when a listener is set.
                    public void handleResponse(String response, int id) {
                        if (imagePaths == null || imagePaths.size() == 0)
                            uploadEvent = new TaskSuccessEvent(response,3);
                        Gson gson = new Gson();
                        // The TypeToken keeps the generic type, so data parses as
                        // UpLoadContentInfo rather than a map.
                        BaseBean<UpLoadContentInfo> baseBean = gson.fromJson(response, new TypeToken<BaseBean<UpLoadContentInfo>>() {}.getType());
                        int infoCode = baseBean.getCode();
                        if (infoCode == 0) {
                            startOssUpload(baseBean, infoCode);
                        } else if (infoCode == 75) {
                            AppUtils.showToast(context,baseBean.getMsg());
                            startOssUpload(baseBean,infoCode);
                        } else {
                            //上传失败
                            if (listener !=null ){
                                AppUtils.showToast(context,baseBean.getMsg());
                                dismissDelayed();
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (listener !=null ){
                            listener.onFailed();
                        }
                    }
                });
    }

    /**
     * Stores contentInfo for the page chain. With pages, the upload starts at index 0; for code 75
     * onRetry comes first and the upload starts only if a listener exists. Without pages the work
     * is already complete: 75 calls onRetry, otherwise the event is posted, the dialog shows 100
     * and onSucceeded receives the ticket count.
     */
    private void startOssUpload(BaseBean baseBean ,final int infoCode) {
        contentInfo = (UpLoadContentInfo) baseBean.getData();
        if (imagePaths.size() !=0 ){
            if (ossClient == null) ossClient = new OSSClient(AppUtils.getOssContext(context), contentInfo.getEndpoint(), credentialProvider);
            if (infoCode == 75 ) {
                if (listener !=null ) {
                    listener.onRetry();
                    uploadImage(imagePaths, 0, contentInfo, infoCode);
                }
            }else {
                uploadImage(imagePaths, 0, contentInfo, infoCode);
            }
        } else {
            if (infoCode == 75) {
                if (listener != null) {
                    AppUtils.showToast(context,baseBean.getMsg());
                    listener.onRetry();
                }
            }else if(listener != null) {
                if (uploadEvent !=null)
                    org.greenrobot.eventbus.EventBus.getDefault().post(uploadEvent);
                loadingDialog.setProgress(100);
                listener.onSucceeded(contentInfo.getTicket_nums());
            }
        }
    }

    /**
     * Uploads the page at index i, and its callbacks continue the chain. An index past the end
     * returns without doing anything, which is how the chain ends after the last page.
     */
    private void uploadImage(final ArrayList<String> imagePaths, final int i, final UpLoadContentInfo contentInfo, final int infoCode) {

            if (i <= imagePaths.size() - 1) {
                final int page = i + 1;
                final String path = imagePaths.get(i);

                // A page found here to be unrecognised or webp ends the chain with a toast, plus
                // onFailed unless the code is 75.
                String suffix = BitmapSaver.getImageFormat(path);
                if (suffix.equals("未能识别的图片")||suffix.equals("webp")) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(context,"不支持"+suffix+"格式的图片上传，请重新选择");
                            if (listener !=null && infoCode!=75 ) {
                                listener.onFailed();
                            }
                        }
                    });
                }else {
                    String save_prifix = contentInfo.getPlaza_pic_head();
                    BitmapFactory.Options boundsOptions = BitmapSaver.getImageBounds(path);
                    int width = boundsOptions.outWidth;
                    int height = boundsOptions.outHeight;
                    // Width over height in integer division. A page is watermarked when that ratio
                    // is at most 18, the setting is on and the file is not a GIF. For example,
                    // 1080x1920 gives 0 and 1080x100 gives 10, so both qualify, while 2000x100
                    // gives 20 and is uploaded without a watermark.
                    int boundsNum = width / height;
                    boolean needAddWaterMark;
                    if (boundsNum >= 0 && (width / height) <= 18 && appContext.isSaveWaterMark() && !me.nereo.multi_image_selector.MediaMimeType.isGifPath(path)) { //需要进行加图片水印
                        needAddWaterMark = true;
                    } else {
                        needAddWaterMark = false;
                    }

                    String bucket = contentInfo.getBucket();
                    String save_dir = "";
                    // Watermarked pages first go to plaza/temp/<works_id>.<page>.<suffix>. Other
                    // pages go straight to <object><works_id>_<page>.<suffix>; for example, works
                    // 42, page 3, jpg ends in 42_3.jpg.
                    if (needAddWaterMark) {
                        save_dir = "plaza/temp/";
                        //需要重新命名
                        save_dir += (contentInfo.getWorks_id() + "." + page + "." + suffix);
                    } else {
                        save_dir = contentInfo.getObject() + contentInfo.getWorks_id() + "_" + page + "." + suffix;
                    }
                    final String object = save_dir;
                    PutObjectRequest put = new PutObjectRequest(bucket, object, path);
                    //文件上传进度
                    put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                        @Override
                        public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                            // Turns one page's byte progress into overall progress across all
                            // pages.
                            int progress = calcProgress(currentSize, totalSize, i, imagePaths.size());
                            loadingDialog.setProgress(progress);
                        }
                    });
                    //文件上传Callback配置
                    Map<String, String> params = new HashMap<String, String>();
                    // After storing the object, OSS calls the app server at this URL, filling
                    // ${...} system variables and x: custom variables into callbackBody; the
                    // server's reply comes back as the callback return body that
                    // handleCallbackResult reads.
                    params.put("callbackUrl", ApiUrls.CALLBACK_URL);
                    params.put("callbackHost", ApiUrls.CALLBACK_HOST);
                    params.put("callbackBodyType", "application/json");
                    if (needAddWaterMark) {
                        // The body for the temp upload leaves out height, width, work_id, status
                        // and deviceId.
                        params.put("callbackBody", "{\"bucket\":${bucket},\"object\":${object},\"etag\":${etag},\"mimeType\":${mimeType},\"size\":${size},\"format\":${format},\"page\":${x:page}}");
                    } else {
                        params.put("callbackBody", "{\"bucket\":${bucket},\"object\":${object},\"etag\":${etag},\"mimeType\":${mimeType},\"size\":${size},\"height\":${x:height},\"width\":${x:width},\"format\":${format},\"work_id\":${x:work_id},\"page\":${x:page},\"status\":${x:status},\"deviceId\":${x:deviceId}}");
                    }
                    put.setCallbackParam(params);
                    Map<String, String> varsParams = new HashMap<String, String>();
                    // The full set of custom variables goes only with a final upload; a temp
                    // upload carries just status and deviceId.
                    if (!needAddWaterMark) {
                        varsParams.put("x:work_id", "" + contentInfo.getWorks_id());
                        varsParams.put("x:height", String.valueOf(boundsOptions.outHeight));
                        varsParams.put("x:width", String.valueOf(boundsOptions.outWidth));
                        varsParams.put("x:page", "" + page);

                    }
                    // status is 1 only for the last page, for example page 4 of 4, and 0 for every
                    // other page.
                    varsParams.put("x:status", String.valueOf(page == imagePaths.size() ? 1 : 0));
                    varsParams.put("x:deviceId", appContext.getAndroidId());
                    put.setCallbackVars(varsParams);
                    final boolean finalAddWaterMark = needAddWaterMark;

                    ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                        @Override
                        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                            handleSuccess(request, result);
                        }

                        @Override
                        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                            handleFailure(request, clientException, serviceException);
                        }

                        public void handleSuccess(PutObjectRequest request, PutObjectResult result) {
                            // After a temp upload succeeds, addWatermark gets the full URL of the
                            // temp object; for every other upload, the server's callback reply
                            // decides what comes next.
                            if (finalAddWaterMark && !me.nereo.multi_image_selector.MediaMimeType.isGifPath(path)) {
                                //需要加水印
                                addWatermark(save_prifix + object, page, contentInfo, object, infoCode, imagePaths, boundsOptions);
                            } else {
                                handleCallbackResult(result, infoCode, page, imagePaths, contentInfo);
                            }
                        }

                        // OSS completion callbacks run off the main thread, so the listener call
                        // goes through runOnUiThread. There is no retry, and the chain stops.
                        public void handleFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener !=null && infoCode !=75) {
                                        listener.onFailed();
                                    }
                                }
                            });
                        }
        });
                }


            }


    }


    /**
     * Reads the app server's reply to the OSS callback. Any Status other than 201 counts as
     * success: a reply with get_score replaces the event, and on the last page the event is
     * posted, onSucceeded is queued and the recorded GIFs are passed on. The chain then moves to
     * the next index.
     */
    private void handleCallbackResult(PutObjectResult result, final int infoCode, int page, ArrayList<String> imagePaths, UpLoadContentInfo contentInfo) {
        //这里是回调方法返回的信息
        String json_str = result.getServerCallbackReturnBody();
        try {
            JSONObject obj = new JSONObject(json_str);
            // If the body has no "Status" key the chain stops and no listener method is called; a
            // body that fails to parse stops the chain and reports failure.
            if (obj.has("Status")) {
                // Status 201 ends the chain as a failure.
                if (obj.getInt("Status") == 201) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener !=null && infoCode !=75) {
                                listener.onFailed();
                            }
                        }
                    });

                } else {
                    if (obj.has("get_score")) {
                        uploadEvent = new TaskSuccessEvent(json_str,3);

                    }
                    // page is one-based, so page == size is true only for the last page; for
                    // example, 4 of 4.
                    if (page == imagePaths.size()) {
                        if (uploadEvent != null)
                            org.greenrobot.eventbus.EventBus.getDefault().post(uploadEvent);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener !=null && infoCode !=75) {
                                    listener.onSucceeded(contentInfo.getTicket_nums());
                                }
                            }
                        });
                        // Passes originalPaths and contentInfo, with the same credential provider,
                        // to WorksImageUploader and calls uploadAll.
                        WorksImageUploader imageUploader = new WorksImageUploader(appContext,originalPaths,contentInfo);
                        imageUploader.setCredentialProvider(credentialProvider);
                        imageUploader.uploadAll();

                    }
                    // page equals the next zero-based index; after the last page it is past the
                    // end and uploadImage returns at once.
                    uploadImage(imagePaths, page ,  contentInfo , infoCode); //进行下一页的上传
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener !=null && infoCode !=75) {
                        listener.onFailed();
                    }
                }
            });
        }

    }

    /**
     * Builds an OSS image-processing URL for the temp object that overlays the watermark image
     * from contentInfo and the user's name. It downloads the rendered result and uploads it again
     * as the page's final object. Sizes follow the width; for example, 1080 wide gives size_25,
     * interval_8, x_29 and y_14.
     */
    private void addWatermark(String save_prifix, final int page, final UpLoadContentInfo contentInfo, String object, final int infoCode,final ArrayList<String> imagePaths,BitmapFactory.Options boundsOptions) {
        float out_width = boundsOptions.outWidth;
        float out_height = boundsOptions.outHeight;
        float size = out_width / 8; //注意这里用的是outWidth
        float size1 = size / 4;
        float x = (float) (out_height - size1 - (((out_width / 37) * 0.4)));
        int y = (int) (out_width / 37);

        String w =contentInfo.getWater_mark();
        String type = "type_d3F5LXplbmhlaQ";
        // size1 is width/32; it is scaled by 72/96 and truncated.
        int font_size = (int) (size1 / 96 * 72);
        // The text and the nested image path are Base64 encoded URL-safe without line breaks, so
        // each fits inside one comma-separated processing parameter.
        String name = Base64.encodeToString(("@"+appContext.getUserName()).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        String color = "FFFFFF";
        String text_param = "," + type + ",size_" + font_size + ",text_" + name + ",color_" + color + ",";

        int shadow = 40;
        int order = 0;
        int align = 1;
        float space = (float) (out_width / 125.0);
        String text_style = "shadow_" + shadow + ",order_" + order + ",align_" + align + ",interval_" + (int) space;
        String g = "g_sw"; //这里的坐标是相对于图片的左下角
        // The rotation, the g_sw anchor and offsets of width/37 and half of that (integer
        // division) place the mark.
        String dis = ",t_90,"+g+",x_" + y + ",y_" + ((y / 2));
        // The watermark image URL carries its own resize directive before it is encoded and
        // nested.
        String url = save_prifix + "?x-oss-process=image/watermark,image_" + Base64.encodeToString( (w + "?x-oss-process=image/resize,P_13").getBytes(),Base64.URL_SAFE | Base64.NO_WRAP);
        String target_url = url + text_param + text_style + dis;

        GetRequestBuilder builder = HttpClient.get().url(target_url);
        // The rendered image is saved as <time>_<page>.jpg in a directory named from APP_NAME plus
        // a fixed suffix.
        builder.build().execute(new FileCallBack(AppConstants.APP_NAME+"大角虫", System.currentTimeMillis() + "_" + page + ".jpg") {
            @Override
            public void onResponse(Object response, int id) {
                onDownloaded((File) response ,id);
            }

            public void onDownloaded(File response, int id) {
                // The downloaded file replaces this page's entry, so the final upload sends the
                // watermarked image instead of the temp one.
                imagePaths.set(page - 1, response.getPath());
                uploadNextPage(imagePaths,page-1,contentInfo ,infoCode);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener !=null && infoCode != 75) {
                            listener.onFailed();
                        }
                    }
                });
            }

        });

    }

    /**
     * Uploads the page at index i to its final key with the full callback body, but with no
     * progress updates and no format check. It is called only after a watermark download, and its
     * success runs through handleCallbackResult, which resumes the chain at the next index.
     */
    private void uploadNextPage(final ArrayList<String> imagePaths, int i ,final UpLoadContentInfo contentInfo , final int infoCode) {
        if (i <= imagePaths.size() - 1) {
            final int page = i + 1;
            final String path = imagePaths.get(i);
            String suffix = BitmapSaver.getImageFormat(path);
            BitmapFactory.Options boundsOptions = BitmapSaver.getImageBounds(path);
            String save_dir = contentInfo.getObject() + contentInfo.getWorks_id() + "_" + page + "." + suffix;
            PutObjectRequest put = new PutObjectRequest(contentInfo.getBucket(), save_dir, path);
            //文件上传Callback配置
            Map<String, String> params = new HashMap<String, String>();
            params.put("callbackUrl", ApiUrls.CALLBACK_URL);
            params.put("callbackHost", ApiUrls.CALLBACK_HOST);
            params.put("callbackBodyType", "application/json");
            params.put("callbackBody", "{\"bucket\":${bucket},\"object\":${object},\"etag\":${etag},\"mimeType\":${mimeType},\"size\":${size},\"height\":${x:height},\"width\":${x:width},\"format\":${format},\"work_id\":${x:work_id},\"page\":${x:page},\"status\":${x:status},\"deviceId\":${x:deviceId}}");
            put.setCallbackParam(params);
            Map<String, String> varsParams = new HashMap<String, String>();
            varsParams.put("x:work_id", "" + contentInfo.getWorks_id());
            varsParams.put("x:page", "" + page);
            varsParams.put("x:status", String.valueOf(page == imagePaths.size() ? 1 : 0));
            varsParams.put("x:deviceId", appContext.getAndroidId());
            varsParams.put("x:height", String.valueOf(boundsOptions.outHeight));
            varsParams.put("x:width", String.valueOf(boundsOptions.outWidth));
            put.setCallbackVars(varsParams);

            ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    handleSuccess(request, result);
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    handleFailure(request, clientException, serviceException);
                }

                public void handleSuccess(PutObjectRequest request, PutObjectResult result) {
                    handleCallbackResult(result ,infoCode, page ,imagePaths ,contentInfo);
                }

                public void handleFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener !=null && infoCode != 75) {
                                listener.onFailed();
                            }
                        }
                    });
                }

            });

        }
    }

    /**
     * Whole pages done plus the fraction of the current page, over the page count. For example,
     * i=1 with 50 of 100 bytes and 4 pages gives (1.5/4)*100 = 37.5, truncated to 37.
     */
    private int calcProgress(long currentSize, long totalSize, int i, int imageNum) {
        double percent = (i + (double) currentSize / totalSize) / imageNum * 100;
        return (int) percent;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * onSucceeded receives the ticket count from contentInfo. onRetry is called for code 75 and
     * after dismissAndNotifyDelayed.
     */
    public interface UploadListener {
        void onFailed();

        void onSucceeded(int score);

        void onRetry() ;
    }

    /**
     * Returns the live map, which startUpload replaces with a new one on every run.
     */
    public Map<Integer, String> getOriginalPaths() {
        return originalPaths;
    }
}
