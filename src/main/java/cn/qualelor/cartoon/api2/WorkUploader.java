/*
 * Publishes a work's page images. The expected call order is setImages, setUserAndTheme and
 * setCategory, then createWork to store a local record and keep its id in workId, then
 * prepareUpload. The prepare callback stores uploadInfo and links the local id to the server works
 * id. It then either finishes at once or sends the pages one after another, each through the
 * previous page's success callback. Before each page the locally stored work state is read back,
 * so a stored STATE_FAILED stops the chain. The outcome is written to the local store on a
 * background thread, then reported through ProgressListener and a toast.
 */
package cn.qualelor.cartoon.api2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.bean.PrepareUploadInfo;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.editor.canvas.EditImageItem;
import cn.qualelor.cartoon.editor.canvas.EditTextItem;
import cn.qualelor.cartoon.request.PageUploadRequest;
import cn.qualelor.cartoon.request.PrepareUploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestQueue;

public class WorkUploader {
    /**
     * These values also go into the local store through updateWorkState and come back through
     * getWorkState.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_PREPARED = 0;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_FINISHED = 3;
    private ApiClient apiService;
    private String workDir;
    private String outputPath;

    private PrepareUploadInfo uploadInfo;

    private Context context;
    /**
     * Overwritten before each page with whatever getWorkState returns for workId.
     */
    private int state = STATE_NONE;
    private UploadListener listener;
    private RequestQueue httpClient;
    /**
     * Every toast from this class appears this many milliseconds after it is requested.
     */
    public static final int TOAST_DELAY_MS = 1500;
    private List<String> imagePaths;

    public void setCategory(int category) {
        this.category = category;
    }

    private int category;

    /**
     * saveDraft iterates both lists, so they must be non-null before it runs.
     */
    public void setEditorItems(ArrayList<EditTextItem> pages, ArrayList<EditImageItem> elements) {
        this.pages = pages;
        this.elements = elements;
    }

    private ArrayList<EditImageItem> elements;
    private ArrayList<EditTextItem> pages;

    /**
     * A null or empty content becomes "" for both the prepare request and the local record.
     */
    public void setUserAndTheme(int user_id, String content, String themeId) {
        this.userId = user_id;
        this.content = TextUtils.isEmpty(content) ? "" : content;
        this.themeId = themeId;
    }

    private String themeId;
    private int userId;
    private String content;

    /**
     * The API client is fetched once here, and this instance's RequestQueue is used only by
     * uploadImage.
     */
    public WorkUploader(Context context) {
        this.context = context;
        this.apiService = AppUtils.getAppContext(this.context).getApiClient();
        this.httpClient = new RequestQueue(context);
    }

    public void setImages(List<String> imagePaths, String workDir, String outputFilePath) {
        this.imagePaths = imagePaths;
        this.workDir = workDir;
        this.outputPath = outputFilePath;
    }

    public void setUploadListener(UploadListener listener) {
        this.listener = listener;
    }

    public interface UploadListener {
        void onSuccess();

        void onFailure();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    private ProgressListener progressListener;

    public interface ProgressListener {
        /**
         * progress is a fraction from 0 to 1; both success and failure end with 1, so state tells
         * them apart.
         */
        void onProgress(int state, double progress);
    }


    /**
     * The time is in seconds. Author and avatar are filled only for a logged-in user. The first
     * image doubles as the thumbnail. id and page count are set only once prepareUpload has stored
     * uploadInfo, and a works id that is not numeric makes Integer.valueOf throw.
     */
    public SquareNewstInfo buildSquareInfo() {
        SquareNewstInfo newst = new SquareNewstInfo();
        AppContext appContext=AppUtils.getAppContext(context);
        if(appContext.isUserLogged()){
            UserInfo2 currentUser=appContext.buildUserBean();
            newst.setAuthor(currentUser.getName());
            newst.setHead(currentUser.getHead());
        }
        newst.setTime(System.currentTimeMillis() / 1000);
        newst.setUserid(this.userId);
        newst.setContent(this.content);
        newst.setIsLocal(true);
        if (imagePaths != null && imagePaths.size() > 0) {
            newst.setThumb(imagePaths.get(0));
            ArrayList<WorkPic> picList = new ArrayList<WorkPic>();
            for (String imgPath : imagePaths) {
                WorkPic tmpPic = new WorkPic();
                tmpPic.setThumb(imgPath);
                picList.add(tmpPic);
            }
            newst.setWork_pic(picList);
        }
        if (uploadInfo != null) {
            newst.setId(Integer.valueOf(uploadInfo.getWorks_id()));
            newst.setPage_count(uploadInfo.getPage_count());
        }
        newst.setPath(workDir);
        newst.setThemeId(themeId);
        newst.setStatus(1);
        return newst;
    }

    private int workId;

    /**
     * With no images nothing is saved and workId stays 0, the id the later store calls then use.
     */
    public void createWork() {
        if (imagePaths == null || imagePaths.size() == 0) {
            return;
        }
        SquareNewstInfo newstInfo = buildSquareInfo();
        workId = apiService.saveWork(newstInfo);
    }

    /**
     * The page count requested equals the number of images, and a null image list throws here.
     */
    public void prepareUpload() {
        PrepareUploadTask task = new PrepareUploadTask(context, userId, imagePaths.size(), this.content,
                themeId, category, new PrepareUploadTask.PrepareUploadCallback() {
            @Override
            public void onPrepared(PrepareUploadInfo result) {
                // On this path the stored work state is not written, and the listener gets
                // progress 0.
                if (result == null) {
                    showToast("上传失败");
                    if (progressListener != null) {
                        progressListener.onProgress(STATE_FAILED, 0);
                    }
                } else {
                    state = STATE_PREPARED;
                    uploadInfo = result;
                    apiService.updateWorksId(workId, Integer.valueOf(uploadInfo.getWorks_id()));
                    // When the server reports the upload already done, the finish path runs
                    // without sending any page.
                    if (uploadInfo.isUpSuccess()) {
                        onUploadSuccess();
                    } else {
                        if (progressListener != null) {
                            // The +1 reserves one step for the prepare request: with 3 pages the
                            // listener gets 1/4 = 0.25.
                            double progress = 1d / (uploadInfo.getPage_count() + 1);
                            progressListener.onProgress(state, progress);
                        }
                        uploadAllPages();
                    }
                }
            }
        });
        task.start();

    }

    private void uploadAllPages() {
        state = STATE_UPLOADING;
        int from = 0;
        int tasks = uploadInfo.getPage_count();
        uploadPage(uploadInfo, from, tasks);
    }

    /**
     * from is a 0-based index into imagePaths, while the server page number is from+1. Reaching
     * the end only sets STATE_FINISHED; completion is reported when the page callback gets
     * finished == 0.
     */
    private void uploadPage(final PrepareUploadInfo exports_prepare, final int from, final int tasks) {
        if (from > (tasks - 1)) {
            state = STATE_FINISHED;
        } else {
            // This also replaces the in-memory state, so later onProgress calls pass the stored
            // value.
            state = apiService.getWorkState(workId);
            if (state == WorkUploader.STATE_FAILED) {
                onUploadFailed();
            } else {
                PageUploadRequest.UploadCallback callback = new PageUploadRequest.UploadCallback() {
                    @Override
                    public void onSuccess(int index, int finished) {
                        // finished == 0 ends the whole upload as a success, and any other value
                        // moves on to the next page.
                        if (finished == 0) {
                            onUploadSuccess();
                        } else {
                            if (progressListener != null) {
                                // With 3 pages and index 2 the listener gets 2/4 = 0.5.
                                double progress = (double) index / (uploadInfo.getPage_count() + 1);
                                progressListener.onProgress(state, progress);
                            }
                            // Recursing from inside the callback is what keeps pages strictly
                            // sequential.
                            uploadPage(exports_prepare, from + 1, tasks);
                        }
                    }

                    @Override
                    public void onFailure() {
                        onUploadFailed();
                    }
                };
                new PageUploadRequest(
                        context,
                        exports_prepare.getUserid(),
                        from + 1,
                        exports_prepare.getWorks_id(),
                        new File(imagePaths.get(from)),
                        exports_prepare.getUp_server(),
                        exports_prepare.getTest(),
                        exports_prepare.getSrc_server_id(),
                        callback
                ).start();
            }
        }
    }

    /**
     * Sends one page as a POST with the file under "userhead". The key is a hash of user id, works
     * id, the 0-based index and a fixed suffix, while the page parameter is 1-based. parseResponse
     * returns the response unchanged.
     */
    public void uploadImage(final PrepareUploadInfo exports_prepare,
                            final int from, final int tasks) {
        String key = CryptoUtils2.hash(exports_prepare.getUserid()
                + exports_prepare.getWorks_id() + from + "UPLOAD_SALT_PLACEHOLDER");
        RequestBuilder request = new RequestBuilder(context, true);
        request.setPost(true);
        request.setUrl(exports_prepare.getUp_server());
        request.putParam("ui", 0);
        request.putParam("ui_id", 0);
        request.putParam("userid", exports_prepare.getUserid());
        request.putParam("page", from + 1);
        request.putParam("works_id", exports_prepare.getWorks_id());
        request.putParam("key", key);
        request.putParam("test", exports_prepare.getTest());
        request.putParam("src_server_id", exports_prepare.getSrc_server_id());
        request.putParam("userhead", new File(imagePaths.get(from)));
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Object obj, com.netlib.http.core.RequestError error) {
            }

            @Override
            public void onStart(com.netlib.http.core.RequestError error) {
            }

            @Override
            public void onFailure(HttpResponse response, com.netlib.http.core.RequestError error) {
            }

            @Override
            public void onError(HttpResponse response, com.netlib.http.core.RequestError error) {
            }

            @Override
            public void onFinish(boolean uploaded, com.netlib.http.core.RequestError error) {
            }

            @Override
            protected HttpResponse parseResponse(String result, HttpResponse response) throws Exception {
                return response;
            }

        };
        httpClient.add(request, callback);
        httpClient.start();
    }

    /**
     * The stored work state becomes STATE_FINISHED. The local copy is removed off the main thread
     * before the listener sees progress 1.
     */
    private void onUploadSuccess() {
        state = STATE_FINISHED;
        // AsyncTask.execute must be called on the main thread, and onPostExecute runs there.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... param) {
                apiService.deleteWorkByPath(workDir);
                apiService.updateWorkState(workId, STATE_FINISHED);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (progressListener != null) {
                    progressListener.onProgress(state, 1);
                }
                showToast("上传成功");
            }
        }.execute();
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws on a thread that has none.
     */
    private void showToast(final String message) {
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }, TOAST_DELAY_MS);
    }

    /**
     * The stored work state becomes STATE_FAILED. The listener gets STATE_FAILED with progress 1, so
     * the caller must check state rather than progress.
     */
    private void onUploadFailed() {
        state = STATE_FAILED;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... param) {
                // Only the state is written; the local record and the files in workDir are kept.
                apiService.updateWorkState(workId, STATE_FAILED);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                showToast("上传失败");
                if (progressListener != null) {
                    progressListener.onProgress(state, 1);
                }
            }
        }.execute();
    }

    /**
     * Changes only the in-memory state: nothing is stored and no listener is called.
     */
    public void markFinished() {
        this.state = STATE_FINISHED;
    }

    /**
     * Deletes the workDir tree and its record by path in the background, with no completion
     * callback.
     */
    private void discardDraft() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... param) {
                EditorFileUtils.deleteFile(new File(workDir));
                apiService.deleteWorkByPath(workDir);
                return true;
            }
        }.execute();
    }

    /**
     * Writes a draft from outputPath and workDir, then saves each element and page with paths
     * rewritten by toFailPath. discardDraft runs only in onPostExecute, so workDir is deleted
     * after all of that saving has finished.
     */
    private void saveDraft() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... param) {
                String tmpJsonPath = EditorFileUtils.createDraft(outputPath, workDir);
                apiService.saveDraft(tmpJsonPath, null, themeId);
                for (EditImageItem item : elements) {
                    String originImgFile = item.getImagePath();
                    item.setImagePath(toFailPath(originImgFile));
                    item.setThumbPath(toFailPath(item.getThumbPath()));
                    apiService.saveImageItem(item);
                }

                for (EditTextItem item : pages) {
                    String originImageFile = item.getImagePath();
                    String failImageFile = toFailPath(originImageFile);
                    item.setImagePath(failImageFile);
                    apiService.saveTextItem(item);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                discardDraft();
                showToast("上传失败,已保存至草稿箱");
            }
        }.execute();
    }

    /**
     * Each replace acts on every occurrence: "/w/publish/p1.jpg" becomes "/w/publish_fail/p1.d". A
     * null path throws.
     */
    private String toFailPath(String originImgFile) {
        return originImgFile.replace("publish", "publish_fail").replace("drafts", "publish_fail").replace(".jpg", ".d");
    }

    /**
     * Returns the same list that setImages stored, not a copy.
     */
    public List<String> getImagePaths() {
        return imagePaths;
    }
}
