/*
 * Uploads the images attached to a comment to an OSS bucket, one frame file at a time. For each
 * map entry, uploadAll has GifUtils.extractFrames write frame files into a new temp directory.
 * uploadPages then creates the OSSClient on first use and starts that entry at frame 0. uploadPage
 * puts a single frame asynchronously, and its success handler may call uploadPage again for the
 * following frame. So the frames of one entry go out in sequence, while the chains of different
 * entries, started back to back by uploadAll, overlap. All entries share the single OSSClient and
 * the credential provider.
 */
package cn.qualelor.cartoon.ui.helper;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SendCommentInfo;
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

public class CommentImageUploader
{
    private AppContext context;
    /**
     * Each key is the entry's index, sent to the server as page key+1. Each value is the source
     * image path that GifUtils.extractFrames splits into frames.
     */
    private Map<Integer, String> images;
    /**
     * This provider is read only when the OSSClient is first built. Calling setCredentialProvider
     * after that point does not change the client already in use.
     */
    private OSSCredentialProvider credentialProvider;
    /**
     * Supplies the endpoint, bucket, object-name prefix and comment id used in every request.
     */
    private final SendCommentInfo commentInfo;

    public CommentImageUploader(AppContext context, Map<Integer, String> images, SendCommentInfo commentInfo)
    {
        this.context = context;
        this.images = images;
        this.commentInfo = commentInfo;
    }

    public void setCredentialProvider(OSSCredentialProvider credentialProvider)
    {
        this.credentialProvider = credentialProvider;
    }

    public void uploadAll()
    {
        for (Map.Entry<Integer, String> integerStringEntry : images.entrySet())
        {
            // Each entry gets a fresh temp directory whose name comes from the current time in
            // milliseconds, so one entry's frames are kept apart from another's.
            List<String> pages = GifUtils.extractFrames(integerStringEntry.getValue(), 20, BitmapSaver.createTempDir(context , System.currentTimeMillis()+""));
            uploadPages(integerStringEntry.getKey(), pages);
        }

    }


    private void uploadPages(Integer key, List<String> imagePaths)
    {
        // The client is created lazily and then reused by every later entry and frame.
        if(ossClient == null){
            ossClient = new OSSClient(AppUtils.getApplicationContext(context), commentInfo.getEndpoint(), credentialProvider);
        }
            uploadPage(0, key , imagePaths);
    }


    /**
     * frameIndex is the zero-based frame position and index is the map key. The next frame is requested
     * only from the previous frame's success callback, so frames go up in order. An empty list
     * sends nothing.
     */
    private void uploadPage(final int frameIndex, final int index, final List<String> imagePaths){

        // This bound is what ends a chain. For example, with 3 frames, frameIndex 3 fails the test
        // 3 <= 2, so nothing more is sent.
        if(frameIndex <= imagePaths.size()-1){

            final String gifPath = imagePaths.get(frameIndex);
            final String format = BitmapSaver.getImageFormat(gifPath);
            final BitmapFactory.Options options = BitmapSaver.readBounds(gifPath);
            // The one-based frame number appears in the object name and in x:frame. It is also
            // passed as the next frameIndex, which selects the following frame.
            final int i = frameIndex + 1;

            // The object name is prefix + comment id + "_" + (key+1) + "_" + frame + "." + format.
            // For example, prefix "c/", id 42, key 0, frame 1 and format "png" give
            // "c/42_1_1.png".
            PutObjectRequest requst = new PutObjectRequest(commentInfo.getBucket(), commentInfo.getObject()+commentInfo.getId()+"_"+(index+1)+"_"+i+"."+format, gifPath);

            System.out.println("gif  bucket  "+commentInfo.getBucket()+"  object"+commentInfo.getObject()+ "   gifPage"+(index)+"   page"+i);

            HashMap<String, String> callbackParam = new HashMap<String, String>();
            callbackParam.put("callbackUrl", ApiUrls.COMMENT_CALLBACK_URL);
            callbackParam.put("callbackHost", ApiUrls.CALLBACK_HOST);
            callbackParam.put("callbackBodyType", "application/json");
            // OSS fills each ${...} placeholder from its own object variables or from the x:
            // variables set below. It then posts the resulting JSON to the callback URL, and the
            // reply from that URL is what handleSuccess reads.
            callbackParam.put("callbackBody", "{\"bucket\":${bucket},\"object\":${object},\"etag\":${etag},\"mimeType\":${mimeType},\"size\":${size},\"height\":${x:height},\"width\":${x:width},\"format\":${x:format},\"comment_id\":${x:comment_id},\"page\":${x:page},\"status\":${x:status},\"deviceId\":${x:deviceId},\"frame\":${x:frame}}");
            requst.setCallbackParam(callbackParam);


            //bucket object etag mimeType size x:width x:height x:deviceid
            HashMap<String, String> callbackVars = new HashMap<String, String>();
            callbackVars.put("x:comment_id", commentInfo.getId() + "");
            callbackVars.put("x:page", (index+1) + "");
            callbackVars.put("x:frame", i + "");
            // Only the last frame is flagged with status 1. With 3 frames, frames 1 and 2 send 0
            // and frame 3 sends 1.
            callbackVars.put("x:status", String.valueOf(i == imagePaths.size() ? 1 : 0 ));
            // The height and width come from the bounds that BitmapSaver.readBounds returns for
            // the frame file.
            callbackVars.put("x:height" , String.valueOf(options.outHeight));
            callbackVars.put("x:width" , String.valueOf(options.outWidth));
            callbackVars.put("x:deviceId", context.getAndroidId());
            callbackVars.put("x:format", format);
            requst.setCallbackVars(callbackVars);


            // The put runs asynchronously, so uploadPage returns straight away. Whatever happens
            // next is driven entirely by the two callbacks below.
            ossClient.asyncPutObject(requst, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {

                    handleSuccess(request,result);
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {

                    handleFailure(request,clientException,serviceException);

                }

                public void handleSuccess(PutObjectRequest request, PutObjectResult result) {
                    // This is the body that the callback URL sent back through OSS. It is parsed
                    // as JSON to decide whether to continue.
                    final String mGetCallBackReturnBody = result.getServerCallbackReturnBody();

                    try {
                        JSONObject jsonObject = new JSONObject(mGetCallBackReturnBody);

                        // If the reply has no "Status" key, the chain stops here.
                        if(jsonObject.has("Status")){

                            // The chain continues only when Status is not 201 and the frame just
                            // sent was not the last one. For example, with 3 frames, the chain
                            // stops after frame 3 because i == 3.
                            if(jsonObject.getInt("Status")!=201 && i !=imagePaths.size()){
                                System.out.println("我正在上传评论的动图");
                                uploadPage(i, index, imagePaths);
                            }
                        }

                    } catch (JSONException e) {
                        // A reply that is not JSON, or a Status that is not a number, lands here,
                        // and no further frames of this entry are sent.
                        e.printStackTrace();
                    }
                }


                // Nothing here requests the next frame, so the remaining frames of this entry are
                // not sent. The user is told on the main thread.
                public void handleFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException)
                {
                    // The toast is shown by posting to the main looper, so the UI call runs on the
                    // main thread whatever thread the callback uses.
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

    private OSSClient ossClient;

}
