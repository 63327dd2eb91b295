/*
 * Sends every image of a works upload to OSS as a series of frame files, each paired with a server
 * callback that describes it. For each entry, uploadAll has GifUtils.extractFrames write frames
 * into a new temp directory. uploadPages builds the OSSClient on first use and starts that entry
 * at frame 0. uploadPage puts one frame asynchronously, and when the success reply qualifies, it
 * calls itself for the next frame. So each entry's frames go one after another while separate
 * entries overlap. Every entry shares one client and one credential provider.
 */
package cn.qualelor.cartoon.ui.helper;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.UpLoadContentInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.util2.GifUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作品上传工具类
 */
public class WorksImageUploader
{

    private AppContext context;
    /**
     * Each key is the entry index, sent as page key+1. Each value is the path of the source image
     * whose frames get uploaded.
     */
    private Map<Integer , String> images;
    /**
     * Supplies the endpoint, bucket, object prefix and works id used in every request.
     */
    private final UpLoadContentInfo uploadContentInfo;
    /**
     * This provider is captured when the OSSClient is first created. Changing it afterwards does
     * not affect that client.
     */
    private OSSCredentialProvider credentialProvider;



    public WorksImageUploader(AppContext context , Map<Integer , String> images , UpLoadContentInfo uploadContentInfo)
    {
        this.context = context;
        this.images = images;
        this.uploadContentInfo = uploadContentInfo;
    }

    public void setCredentialProvider(OSSCredentialProvider credentialProvider)
    {
        this.credentialProvider = credentialProvider;
    }


    public void uploadAll()
    {
        for (Map.Entry<Integer, String> integerStringEntry : images.entrySet())
        {
            // Every entry gets its own temp directory, named from the current milliseconds, to
            // hold its extracted frames.
            List<String> pages = GifUtils.extractFrames(integerStringEntry.getValue() , 20 , BitmapSaver.createTempDir(context , System.currentTimeMillis()+""));
            uploadPages(integerStringEntry.getKey() , pages);
        }

    }


    private void uploadPages(Integer key, List<String> imagePaths)
    {
        // The client is built once and reused for every entry and every frame.
        if(ossClient == null){
            ossClient = new OSSClient(AppUtils.getApplicationContext(context), uploadContentInfo.getEndpoint(), credentialProvider);
        }
            uploadPage(0, key  , imagePaths);
    }


    /**
     * frameIndex is the zero-based frame position and index is the map key. A frame is sent only after
     * the previous frame succeeds. An empty frame list uploads nothing.
     */
    private void uploadPage(final int frameIndex, final int index, final List<String> imagePaths){

        // The chain ends when frameIndex passes the last index. For example, with 2 frames,
        // frameIndex 2 fails 2 <= 1.
        if(frameIndex <= imagePaths.size()-1){

            final String gifPath = imagePaths.get(frameIndex);
            final String format = BitmapSaver.getImageFormat(gifPath);
            final BitmapFactory.Options options = BitmapSaver.readBounds(gifPath);

            // This one-based frame number goes into the object name and x:frame, and it is also
            // the zero-based index of the next frame.
            final int i = frameIndex + 1;

            // The object name is prefix + works id + "_" + (key+1) + "_" + frame + "." + format.
            // For example, prefix "w/", id 7, key 1, frame 2 and format "jpg" give "w/7_2_2.jpg".
            PutObjectRequest requst = new PutObjectRequest(uploadContentInfo.getBucket(), uploadContentInfo.getObject()+uploadContentInfo.getWorks_id()+"_"+(index+1)+"_"+i+"."+format, gifPath);

            System.out.println("gif  bucket  "+uploadContentInfo.getBucket()+"  object"+uploadContentInfo.getObject()+ "   gifPage"+(index)+"   page"+i);

            HashMap<String, String> callbackParam = new HashMap<String, String>();
            callbackParam.put("callbackUrl", ApiUrls.WORKS_CALLBACK_URL);
            callbackParam.put("callbackHost", ApiUrls.CALLBACK_HOST);
            callbackParam.put("callbackBodyType", "application/json");
            // OSS substitutes each ${...} from its object variables and from the x: variables
            // below. It then posts the JSON to the works callback URL, whose reply comes back in
            // the put result.
            callbackParam.put("callbackBody", "{\"bucket\":${bucket},\"object\":${object},\"etag\":${etag},\"mimeType\":${mimeType},\"size\":${size},\"height\":${x:height},\"width\":${x:width},\"format\":${x:format},\"work_id\":${x:work_id},\"page\":${x:page},\"status\":${x:status},\"deviceId\":${x:deviceId},\"frame\":${x:frame}}");
            requst.setCallbackParam(callbackParam);


            //bucket object etag mimeType size x:width x:height x:deviceid
            HashMap<String, String> callbackVars = new HashMap<String, String>();
            callbackVars.put("x:work_id", uploadContentInfo.getWorks_id() + "");
            callbackVars.put("x:page", (index+1) + "");
            callbackVars.put("x:frame", i + "");
            // Status 1 marks the final frame. With 2 frames, frame 1 sends 0 and frame 2 sends 1.
            callbackVars.put("x:status", String.valueOf(i == imagePaths.size() ? 1 : 0 ));
            callbackVars.put("x:height" , String.valueOf(options.outHeight));
            callbackVars.put("x:width" , String.valueOf(options.outWidth));
            callbackVars.put("x:deviceId", context.getAndroidId());
            callbackVars.put("x:format", format);
            requst.setCallbackVars(callbackVars);


            // The put is asynchronous. The next frame, if any, is started from the success
            // callback rather than from here.
            ossClient.asyncPutObject(requst, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {

                    handleSuccess(request,result);
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {

                  handleFailure(request,clientException,serviceException);

                }

                public void handleSuccess(PutObjectRequest request, PutObjectResult result)
                {
                    // This is the reply the callback URL returned through OSS. It decides whether
                    // the chain goes on.
                    final String mGetCallBackReturnBody = result.getServerCallbackReturnBody();

                    try
                    {
                        JSONObject jsonObject = new JSONObject(mGetCallBackReturnBody);

                        // A reply without a "Status" key ends this entry's chain.
                        if(jsonObject.has("Status"))
                        {
                            // The chain continues only when Status is not 201 and more frames
                            // remain. For example, with 2 frames, the reply after frame 2 stops it
                            // because i == 2.
                            if(jsonObject.getInt("Status")!=201 && i !=imagePaths.size())
                            {

                                // Passing the one-based i as the new frameIndex selects the
                                // following frame.
                                uploadPage(i, index, imagePaths);
                            }
                        }

                    } catch (JSONException e) {
                        // When the reply is not parseable JSON, or Status is not an int, the chain
                        // stops after logging.
                        e.printStackTrace();
                    }
                }

                // Nothing is retried or continued here, so the later frames of this entry stay
                // unsent. The user is told on the main thread.
                public void handleFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException)
                {
                    // The toast is posted to the main looper, so it is shown on the main thread
                    // regardless of the callback's thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(context, "动图上传失败");
                        }
                    });
                }

            });

        }
    }


    /**
     * Null until the first uploadPages call creates it. After that, it is shared by all later
     * uploads from this instance.
     */
    private OSSClient ossClient;
}
