/*
 * Publishes a report with optional images: it checks the selected images, re-encodes large ones
 * off the main thread, sends the report fields to the server, then uploads each image in turn to
 * OSS using temporary credentials, with a server callback per image. Control runs setData → start
 * → checkImgType → background compression → startUpload → startUpImg → upLoadImg, which calls
 * itself once per page. pathList is the shared state: compression rewrites its entries, and the
 * upload reads them as the page count and the file sources. showProgress must run before start,
 * because publishProgress is created only there and the upload path sets its progress. Results
 * reach the caller through OnPublishResultListener, and dialog dismissal goes through a delayed
 * handler message.
 */
package cn.qualelor.cartoon.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.OssVoucherInfo;
import cn.qualelor.cartoon.bean.ReportUpInfo;
import cn.qualelor.cartoon.bean.ReportUpLoadSucInfo;
import cn.qualelor.cartoon.bean.UpLoadContentInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.dialog.PublishProgressDialog;
import cn.qualelor.cartoon.util2.BitmapDecoder;
import cn.qualelor.cartoon.util2.WaterMarkUtils;
import cn.qualelor.cartoon.qcbean.BaseBean;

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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPublishMethod {
    private Context mContext;
    private ReportUpInfo mData;
    private UpLoadContentInfo upLoadContentInfo;
    private OssVoucherInfo ossInfo;

    private PublishProgressDialog publishProgress;

    private OSS oss;

    private OnPublishResultListener onPublishResultListener;
    private AppContext appContext;
    /**
     * Local image paths in upload order. start fills it from mData, and compression swaps entries
     * for re-encoded copies, so mData's own list is left unchanged.
     */
    private ArrayList<String> pathList = new ArrayList<String>();
    /**
     * Directory for this run's compressed copies, named from the start time in milliseconds so
     * each run gets a separate folder.
     */
    private String root;
    /**
     * Handler message codes: DIALOG_MISS only dismisses, DIALOG_SUCCESS_MISS dismisses and calls
     * onDismiss, and IMAGE_TYPE_ERROR shows a toast and calls onFail.
     */
    public int DIALOG_MISS = 1;
    public int DIALOG_SUCCESS_MISS = 2;
    public int IMAGE_TYPE_ERROR = 3;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so these
     * messages run on that thread even when posted from elsewhere.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == DIALOG_MISS) {
                publishProgress.dismiss();
            } else if (msg.what == DIALOG_SUCCESS_MISS) {
                publishProgress.dismiss();
                if(onPublishResultListener!=null){
                    onPublishResultListener.onDismiss();
                }
            } else if (msg.what == IMAGE_TYPE_ERROR) {
                // obj carries the zero-based index from checkImgType; the toast shows it 1-based,
                // so index 2 is reported as the third image.
                int pos = (Integer) msg.obj;
                AppUtils.showToast(mContext, "你当前选择的第" + (pos +
                        1) + "张图片是webp格式,暂不支持该格式,请重新选择");
                if(onPublishResultListener!=null){
                    onPublishResultListener.onFail();
                }
            }
        }
    };


    /**
     * 使用ossInfo中的临时凭证构造token
     */
    OSSCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
        @Override
        public OSSFederationToken getFederationToken() {
            // The token stays null if ossInfo is unset or construction throws, because the
            // exception is only printed and null is returned.
            OSSFederationToken token = null;
            try {
                // ossInfo is read each time the OSS client asks for credentials, so setData must
                // have supplied it before any upload starts.
                token = new OSSFederationToken(ossInfo.getAccessKeyId(), ossInfo
                        .getAccessKeySecret(), ossInfo
                        .getSecurityToken(), ossInfo.getExpiration());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return token;
        }
    };

    /**
     * The context is used for toasts, the dialog and resources, and it is cast to Activity in the
     * upload callbacks, so it must be an Activity whenever images are uploaded.
     */
    public ReportPublishMethod(Context mContext) {
        this.mContext = mContext;
        appContext = AppContext.getInstance();
    }

    /**
     * Must be called before start, which returns at once while mData is null.
     */
    public void setData(ReportUpInfo mData, OssVoucherInfo ossInfo) {
        this.mData = mData;
        this.ossInfo = ossInfo;
    }

    //检查图片是否为webp图片
    public boolean checkImgType() {
        // A null or empty image list passes the check.
        if (mData.getImgs() != null && mData.getImgs().size() != 0) {
            List<String> bitmapPathList = mData.getImgs();
            for (int i = 0; i < bitmapPathList.size(); i++) {
                String bitmapType = BitmapSaver.getImageType(bitmapPathList.get
                        (i));
                // Stops at the first unrecognised or webp image, so only that one is reported, and
                // start aborts before any network call.
                if (bitmapType.equals("未能识别的图片") || bitmapType.equals("webp")) {
                    Message msg = handler.obtainMessage();
                    msg.what = IMAGE_TYPE_ERROR;
                    msg.obj = i;
                    handler.sendMessage(msg);
                    return false;
                }
            }
        }
        return true;
    }

    public void start() {
        if (mData == null) {
            return;
        }
        if (!checkImgType()) {
            return;
        }
        // The paths are copied into pathList, so later set calls replace entries there rather than
        // in mData's list.
        if (mData.getImgs() != null && mData.getImgs().size() != 0) {
            pathList.clear();
            pathList.addAll(mData.getImgs());
        }
        // With no images there is nothing to compress, so the report request is sent directly on
        // this thread.
        if (pathList.size() == 0) {
            startUpload();
        } else {
            root = BitmapSaver.getDirPath(mContext, System.currentTimeMillis() + "");
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    for (int i = 0; i < pathList.size(); i++) {
                        String bitmapPath = pathList.get(i);
                        // Only files whose converted size is above 1 are re-encoded; the rest keep
                        // their original path.
                        double size = FileUtils.convertFileSize(FileUtils.getFileSize
                                (bitmapPath), 3);
                        if (size > 1) {
                            try {
                                FileInputStream in = new FileInputStream(bitmapPath);
                                Bitmap bitmap;
                                try {
                                    bitmap = BitmapDecoder.decodeSampledBitmap(in, 800,
                                            800);
                                } finally {
                                    // The stream is closed in finally, so it is released even when
                                    // decoding throws.
                                    in.close();
                                }
                                // The copy is named timestamp_index.jpg so pages never collide;
                                // for example, index 2 becomes "<millis>_2.jpg".
                                String path = BitmapSaver.compressAndSave(root,
                                        System
                                                .currentTimeMillis()
                                                + "_" +
                                                String.valueOf(i) +
                                                ".jpg", bitmap, 1024);
                                if (!TextUtils.isEmpty(bitmapPath)) {
                                    // The compressed copy replaces entry i, so the upload sends
                                    // the smaller file.
                                    pathList
                                            .set(i, path);
                                }
                            } catch (IOException e) {
                                // On an IOException the entry keeps its original path and the loop
                                // moves on to the next image.
                                e.printStackTrace();
                            }
                        } else {
                            if (bitmapPath != null) {
                                pathList.set(i, bitmapPath);
                            }
                        }
                    }
                    // The result is always true and onPostExecute ignores it; completion alone
                    // triggers the upload.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    // Runs on the main thread only after every image is processed, so pathList is
                    // final when page_count is taken from it.
                    startUpload();
                }
            }.execute();

        }
    }


    private void addWaterMark(String path, int index) {
        try {
            Bitmap photoBitmap = BitmapDecoder
                    .decodeSampledBitmap(new FileInputStream
                            (path), 800, 800);
            Bitmap markBitmap = WaterMarkUtils.addWaterMark(mContext, appContext
                    .getUserName(), photoBitmap);
            String floderPath = AppConstants.ROOT_DIR+File
                    .separator+"ksPhone"+File.separator+"watermark";
            FileUtils.createDirs(floderPath);
            String fileName = index + path.substring(path
                    .lastIndexOf("."), path.length());
            String localPath = BitmapSaver.saveBitmap(markBitmap,
                    floderPath + File.separator + fileName);
            if (localPath != null) {
                pathList.set(index, localPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The dialog is created once and reused; each call resets the hint and sets progress back to
     * 0.
     */
    public void showProgress() {
        if (publishProgress == null) {
            publishProgress = new PublishProgressDialog
                    (mContext);
            publishProgress.setRotating(true);
        }
        publishProgress.setHint(mContext.getResources().getString(R.string.uploading));
        publishProgress.show();
        publishProgress.setProgress(0);
    }

    public void dismiss() {
        // Dismissal is delayed by 1000 ms so the final hint stays visible briefly.
        handler.sendEmptyMessageDelayed(DIALOG_MISS, 1000);
    }

    public void onSuccessDismiss() {
        // Same 1000 ms delay, after which the handler also calls onDismiss.
        handler.sendEmptyMessageDelayed(DIALOG_SUCCESS_MISS, 1000);
    }

    /**
     * Requires showProgress to have run first, since publishProgress is created only there.
     */
    public void changeProgressHint(boolean isSuccess) {
        if (isSuccess) {
            publishProgress.setHint(mContext.getResources().getString(R.string.advice_report_success));
        } else {
            publishProgress.setHint(mContext.getResources().getString(R.string.advice_report_failed));
        }
    }
    /**
     * Sends the report fields: content and device id go as headers, and the rest go as params,
     * with page_count taken from pathList; for example, three images send "3".
     */
    private void startUpload() {
        Map<String, String> headers = new HashMap<String, String>();
        String android_id = appContext.getAndroidId();

        headers.put("content", mData.getContent());
        headers.put("device", android_id);
        HttpClient.get().url(ApiUrls.REPORT_PUBLISH_URL)
                .addParam("userid", String.valueOf(mData.getUserid()))
                .addParam("page_count", "" + pathList.size())
                .addParam("problem_type", "" +
                        mData.getProblem_type())
                .addParam("contact", mData.getContact())
                .headers(true, headers)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {

                    @Override
                    public void onResponse(String responseBody, int responseCode) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<BaseBean<ReportUpLoadSucInfo>>() {
                        }.getType();
                        // Code 0 proceeds to the image upload. Code 75 shows the server message
                        // and still proceeds. Any other code shows the message and schedules a
                        // delayed dismiss, and only when a listener is set.
                        BaseBean<ReportUpLoadSucInfo> baseBean = gson.fromJson(responseBody, type);
                        int code = baseBean.getCode();
                        //成功
                        if (code == 0) {
                            startUpImg(baseBean, code);
                        } else if (code == 75) {
                            AppUtils.showToast(mContext, baseBean.getMsg());
                            startUpImg(baseBean, code);

                        } else {
                            if(onPublishResultListener!=null){
                                AppUtils.showToast(mContext, baseBean.getMsg());
                                dismiss();
                            }
                        }
                    }

                    @Override
                    public void onError(Call request, Exception e, int responseCode) {
                        // A request error only reports onFail; the dialog is not dismissed here.
                        if(onPublishResultListener!=null){
                            onPublishResultListener.onFail();
                        }
                    }
                });
    }

    private void startUpImg(BaseBean<ReportUpLoadSucInfo> baseBean, int code) {
        final ReportUpLoadSucInfo upLoadContentInfo = baseBean.getData();
        // The OSS client is built once, from the endpoint in the server response and the
        // credential provider, and reused on later calls.
        if(pathList.size()!=0){
            //初始化oss
            if (oss == null) {
                oss = new OSSClient(AppUtils.getAppContext(mContext),
                        upLoadContentInfo.getEndpoint(), credentialProvider);
            }
            // For code 75 the listener gets onDismiss before the uploads start, and the code != 75
            // checks later suppress onFail and onSuccess. Without a listener it returns and
            // uploads nothing.
            if (code == 75) {
                if(onPublishResultListener!=null){
                    onPublishResultListener.onDismiss();
                }else {
                    return;
                }
            }
            // The upload chain starts at index 0 and runs one page at a time.
            upLoadImg(pathList, 0, upLoadContentInfo, code);
        }else {
            // With no images, code 75 shows the message and calls onDismiss. Otherwise progress
            // jumps to 100 and onSuccess receives the report id, default reply and op head.
            if (code == 75) {
                if(onPublishResultListener!=null){
                    AppUtils.showToast(mContext,baseBean.getMsg());
                    onPublishResultListener.onDismiss();
                }else {
                    return;
                }
            } else {
                if (onPublishResultListener != null) {
                    publishProgress.setProgress(100);
                    onPublishResultListener.onSuccess(upLoadContentInfo.getId(),
                            upLoadContentInfo.getDefault_reply(),
                            upLoadContentInfo.getOp_head());
                }
            }
        }
    }

    /**
     * Uploads the image at position (zero-based) as page position + 1. Each successful callback
     * starts the next page, so pages go strictly in order. A position past the end ends the chain.
     */
    private void upLoadImg(final ArrayList<String> pathList, int position,
                           final ReportUpLoadSucInfo upLoadContentInfo, final int code) {
        if (position <= pathList.size() - 1) {
            final int page = position + 1;
            final String bitmapPath = pathList.get(position);
            // The type is checked again on the possibly re-encoded file and then used as the
            // object key's extension.
            final String bitmapType = BitmapSaver.getImageType(bitmapPath);
            if (bitmapType.equals("未能识别的图片") || bitmapType.equals("webp")) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(mContext, "不支持" +
                                bitmapType + "格式的图片上传，请重新选择");
                        if(onPublishResultListener!=null&&code!=75)
                            onPublishResultListener.onFail();
                    }
                });
                return;
            }
            // The image dimensions are read here and sent as the height and width callback
            // variables.
            final BitmapFactory.Options bitmapOptions = BitmapSaver
                    .getBitmapOptions(bitmapPath);
            // Object key = prefix + report id + "_" + page + "." + type; for example, id 42, page
            // 2 and type jpg give "<prefix>42_2.jpg".
            PutObjectRequest put = new PutObjectRequest(upLoadContentInfo.getBucket(),
                    upLoadContentInfo.getObject() + upLoadContentInfo.getId() + "_" + page +
                            "." + bitmapType, bitmapPath);
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize,
                                       long totalSize) {
                    // For example, with 4 pages, position 1 and half of it sent, the progress is
                    // (0.5 + 1) / 4 * 100 = 37.
                    int currentProgress = getCurrentProgress(currentSize,
                            totalSize, position, pathList.size());
                    publishProgress.setProgress(currentProgress);
                }
            });
            // After storing the object, OSS posts callbackBody as JSON to the callback URL. The
            // ${...} fields are filled by OSS, and the ${x:...} fields come from callbackVars.
            Map<String, String> callbackParam = new HashMap<>();
            callbackParam.put("callbackUrl", ApiUrls.REPORT_IMAGE_CALLBACK_URL);
            callbackParam.put("callbackHost", ApiUrls.HOST);
            callbackParam.put("callbackBodyType", "application/json");
            String abody = "{\"bucket\":${bucket},\"object\":${object},"
                    + "\"etag\":${etag},\"mimeType\":${mimeType},"
                    + "\"size\":${size},\"height\":${x:height},\"width\":${x:width},"
                    + "\"format\":${format},\"id\":${x:id},"
                    +"\"page\":${x:page},\"status\":${x:status},\"deviceId\":${x:deviceId}}";
            callbackParam.put("callbackBody", abody);
            Map<String, String> callbackVars = new HashMap<>();
            callbackVars.put("x:id", upLoadContentInfo.getId() + "");
            callbackVars.put("x:page", page + "");
            // Status 1 marks the last page; with 3 pages only page 3 sends 1.
            callbackVars.put("x:status", String.valueOf(page == pathList.size() ? 1 : 0));
            callbackVars.put("x:height", String.valueOf(bitmapOptions.outHeight));
            callbackVars.put("x:width", String.valueOf(bitmapOptions.outWidth));
            callbackVars.put("x:deviceId", appContext.getAndroidId());
            put.setCallbackParam(callbackParam); //设置上传回调参数
            put.setCallbackVars(callbackVars); //设置上传回调自定义变量
            // 异步上传本地图片
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest,
                    PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // A Status of 201 stops the chain and reports failure. Any other Status moves
                    // on to the next page. A body without Status stops the chain with no listener
                    // call, and one that fails to parse stops the chain and reports failure.
                    String serverResult = result.getServerCallbackReturnBody();
                    try {
                        JSONObject jsonObj = new JSONObject(serverResult);
                        int statuesCode;
                        if (jsonObj.has("Status")) {
                            statuesCode = jsonObj.getInt("Status");
                            if (statuesCode == 201) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(onPublishResultListener!=null&&code!=75)
                                            onPublishResultListener.onFail();
                                    }
                                });
                            } else {
                                //最后一页回调
                                if (page == pathList.size()) {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(onPublishResultListener!=null&&code!=75)
                                                onPublishResultListener.onSuccess(upLoadContentInfo
                                                        .getId(),
                                                        upLoadContentInfo.getDefault_reply(),
                                                        upLoadContentInfo.getOp_head());
                                        }
                                    });
                                }
                                // page equals position + 1, so this uploads the next index.
                                upLoadImg(pathList, page, upLoadContentInfo, code);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(onPublishResultListener!=null&&code!=75)
                                    onPublishResultListener.onFail();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                      ServiceException serviceException) {
                    // 请求异常
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(onPublishResultListener!=null&&code!=75)
                                onPublishResultListener.onFail();
                        }
                    });


                }
            });

        }
    }

    /**
     * Callbacks for the publish outcome. For server code 75 only onDismiss is delivered from the
     * upload path.
     */
    public interface OnPublishResultListener{

        void onFail();

        void onSuccess(int reportId, String defaultReply, String opHead);

        void onDismiss();
    }

    /**
     * Overall percent: the fraction of the current file plus the pages already done, divided by
     * the page count, then truncated.
     */
    private int getCurrentProgress(long currentSize, long totalSize,
                                   int position, int pageCount) {
        double page = (double) currentSize / totalSize + position;
        return (int) ((page / (double) pageCount) * 100);
    }

    /**
     * Every listener call is guarded by a null check, so with no listener the outcomes only show
     * toasts or are printed.
     */
    public void setOnPublishResultListener(OnPublishResultListener onPublishResultListener){
        this.onPublishResultListener=onPublishResultListener;
    }
}
