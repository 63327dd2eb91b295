/*
 * Runs a version check through AppUpdateRequest, then drives the prompt, download and install
 * steps with PromptDialogs and reports each step to an optional UpdateListener. startUpdate sets
 * busy and STATE_PROMPT. The request callbacks then either reset the state or show an update
 * prompt, unless the listener blocks it or busy was cleared meanwhile. Confirming switches to
 * STATE_DOWNLOADING and runs an AsyncTask that downloads into AppConstants.DOWNLOAD_PATH,
 * publishing byte counts and polling the volatile downloadCancelled flag on every write. The
 * result either opens an install prompt that launches the system installer or reports failure. In
 * both cases the state returns to idle through resetState. The protected methods are hooks that a
 * subclass can override.
 */
package cn.qualelor.cartoon.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.AppVersionInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileDownloader;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.request.AppUpdateRequest;
import cn.qualelor.cartoon.widget.PromptDialog;

import java.io.File;

public class UpdateManager {

    public interface UpdateListener {

        /**
         * 当用户从网络返回后显示信息,状态无变化
         */
        void onResponse(Message response, AppVersionInfo curVersion);

        /**
         * 当用户从网络返回后检查更新完成,状态无变化
         */
        void onUpdateCheckDone(AppVersionInfo curVersion);

        /**
         * 当用户判断有更新,确定显示弹框
         *
         * @return 是否阻止默认弹框
         */
        boolean onUpdateFound(AppVersionInfo curVersion, AppVersionInfo newVersion);

        /**
         * 当用户选择更新
         */
        void onUpdateConfirmed(AppVersionInfo cur, AppVersionInfo update);

        /**
         * 当用户取消更新
         */
        void onUpdateDeclined(AppVersionInfo cur, AppVersionInfo update);

        /**
         * 当用户开始下载
         */
        void onDownloadStarted(AppVersionInfo current, AppVersionInfo update);

        /**
         * 当下载出错
         */
        void onDownloadFailed(AppVersionInfo update);

        /**
         * 当下载成功, 可以安装
         */
        void onDownloadSucceeded(AppVersionInfo result);

        /**
         * 当安装按钮按下
         */
        void onBeforeInstall(AppVersionInfo info);

        /**
         * 当用户取消安装
         */
        void onInstallDeclined(AppVersionInfo info);
        
        
        /**
         * 当前进度
         */
        public void onProgress(long progress);
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_PROMPT = 1;
    public static final int STATE_DOWNLOADING = 2;

    protected Activity activity;
    protected AppContext appContext;
    protected int state = STATE_IDLE;
    /**
     * This flag is volatile because it is set on the UI thread and read by the download worker
     * thread inside each write callback.
     */
    protected volatile boolean downloadCancelled;
    /**
     * busy stays true from startUpdate until resetState, and a prompt is shown only while it
     * holds, so a reset during the request suppresses the dialog.
     */
    protected boolean busy;
    protected UpdateListener listener;
    protected PromptDialog downloadDialog;
    protected PromptDialog installDialog;

    public UpdateManager(Activity context) {
        attachActivity(context);
    }

    protected void attachActivity(Activity context) {
        this.activity = context;
        appContext = AppUtils.getAppContext(activity);
    }

    public void setListener(UpdateListener l) {
        listener = l;
    }

    public boolean isDownloadCancelled() {
        return downloadCancelled;
    }

    public boolean isBusy() {
        return busy;
    }

    public void startUpdate() {
        busy = true;
        state = STATE_PROMPT;
        int versionCode = appContext.getVersionCode();
        String versionName = appContext.getVersionName();
        startRequest(versionCode, versionName);
    }

    protected void startRequest(int versionCode, String versionName) {
        AppUpdateRequest request = new AppUpdateRequest(activity, versionCode,
                versionName, new AppUpdateRequest.AppUpdateCallback() {

            @Override
            public void onError(Message response, AppVersionInfo curVersion) {
                onResponse(response, curVersion);
            }

            @Override
            public void onUpdate(AppVersionInfo curVersion, AppVersionInfo newVersion) {
                onUpdateFound(curVersion, newVersion);
            }

            @Override
            public void onNoUpdate(AppVersionInfo result) {
                onUpdateCheckDone(result);
            }
        });
        request.start();
    }

    protected void onResponse(Message response, AppVersionInfo curVersion) {
        if (null != listener) {
            listener.onResponse(response, curVersion);
        }
        resetState();
    }

    protected void onUpdateCheckDone(AppVersionInfo curVersion) {
        if (null != listener) {
            listener.onUpdateCheckDone(curVersion);
        }
        resetState();
    }

    protected void onUpdateFound(AppVersionInfo curVersion, AppVersionInfo update) {
        boolean block = false;
        if (null != listener) {
            block = listener.onUpdateFound(curVersion, update);
        }
        // When the listener blocks the prompt, busy and STATE_PROMPT remain set until someone
        // calls resetState.
        if (!block && busy) {
            showUpdatePrompt(curVersion, update);
        }
    }

    public void showUpdatePrompt(final AppVersionInfo current, final AppVersionInfo update) {
        final PromptDialog info = new PromptDialog(activity, true);
        Resources res = appContext.getResources();
        StringBuilder desc = new StringBuilder(res.getString(R.string.cur_version))
                .append(" ").append(current.getVersionName())
                .append("\n")
                .append(res.getString(R.string.find_new_version))
                .append(" ").append(update.getVersionName());
        // The change log line is added only when the log is non-null and non-empty.
        if (update.getUpdateLog() != null && !update.getUpdateLog().isEmpty()) {
            desc.append("\n").append(update.getUpdateLog());
        }
        info.setPromptText(desc.toString());
        String confirm = res.getString(R.string.update_now);
        info.setConfirmText(confirm);
        String cancel = res.getString(R.string.ignore);
        info.setCancelText(cancel);
        info.setOnPromptListener(new PromptDialog.OnPromptListener() {

            @Override
            public void createDialog(PromptDialog altDialog) {
                
            }
            
            @Override
            public void confirm(PromptDialog altDialog) {
                // The listener learns of the confirmation before the download task starts.
                onUpdateConfirmed(current, update);
                startDownload(current, update);
            }
            
            @Override
            public void cancel(PromptDialog altDialog) {
                if (listener != null) {
                    listener.onUpdateDeclined(current, update);
                }
                resetState();
            }
            
            @Override
            public void dismiss(PromptDialog altDialog) {
                
            }
        });
        info.show();
    }

    /**
     * During a download, a reset only raises the cancel flag: the running task sees it on its next
     * write and stops, and the state stays DOWNLOADING. In any other state it clears the flag and
     * returns to IDLE.
     */
    public void resetState() {
        busy = false;
        if (state == STATE_DOWNLOADING) {
            downloadCancelled = true;
        } else {
            downloadCancelled = false;
            state = STATE_IDLE;
        }
    }

    protected void onUpdateConfirmed(AppVersionInfo cur, AppVersionInfo update) {
        if (null != listener) {
            listener.onUpdateConfirmed(cur, update);
        }
    }

    protected void startDownload(final AppVersionInfo current, final AppVersionInfo update) {
        state = STATE_DOWNLOADING;
        downloadDialog = new PromptDialog(activity, true);
        Resources res = appContext.getResources();
        String downloading = res.getString(R.string.down_loading);
        String wait = res.getString(R.string.please_wait);
        downloadDialog.setPromptText(new StringBuilder(downloading).append(",")
                .append(wait).toString());

        // The task publishes byte counts rather than percentages, so the bar's maximum is the file
        // size in bytes.
        downloadDialog.showProgressBar(0, update.getFileSize());
        // Only confirm is hidden; the cancel button stays and sets the flag polled by the task.
        downloadDialog.dismissConfirm();

        downloadDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

            @Override
            public void dismiss(PromptDialog altDialog) {

            }

            @Override
            public void createDialog(PromptDialog altDialog) {

            }

            @Override
            public void confirm(PromptDialog altDialog) {

            }

            @Override
            public void cancel(PromptDialog altDialog) {
                // Cancelling only raises the flag; the dialog closes and the state resets once the
                // task returns its result.
                downloadCancelled = true;
            }
        });
        new DownloadTask().execute(update);
        if (listener != null) {
            listener.onDownloadStarted(current, update);
        }
        downloadDialog.show();
    }

    protected void updateDownloadProgress(long progress) {
        downloadDialog.setProgress((int) progress);
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * A resultCode of 1 means success, and any other value means failure.
     */
    protected void onDownloadResult(DownloadResult result) {
        if (result.resultCode == 1) {
            onDownloadSucceeded(result);
        } else {
            onDownloadFailedResult(result);
        }
        // The state is set to IDLE before resetState so that it takes the idle branch and clears
        // downloadCancelled; otherwise the flag would stay true and stop the next download on its
        // first write.
        state = STATE_IDLE;
        downloadDialog.cancel();
        resetState();
    }

    protected void onDownloadFailedResult(DownloadResult result) {
        if (null != listener) {
            listener.onDownloadFailed(result.info);
        }
    }

    protected void onDownloadSucceeded(DownloadResult result) {
        if (null != listener) {
            listener.onDownloadSucceeded(result.info);
        }
        showInstallPrompt(result.info);
    }

    protected void showInstallPrompt(final AppVersionInfo result) {
        installDialog = new PromptDialog(activity, true);
        Resources res = appContext.getResources();
        String downloadEnd = res.getString(R.string.down_load_end);
        String isInstal = res.getString(R.string.is_need_install);
        installDialog.setPromptText(new StringBuilder(downloadEnd)
                .append(",").append(isInstal).toString());

        String confirm = res.getString(R.string.install);
        installDialog.setConfirmText(confirm);

        installDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

            @Override
            public void dismiss(PromptDialog altDialog) {

            }

            @Override
            public void createDialog(PromptDialog altDialog) {

            }

            @Override
            public void confirm(PromptDialog altDialog) {
                installApk(result);
            }

            @Override
            public void cancel(PromptDialog altDialog) {
                onInstallDeclined(result);
            }
        });
        installDialog.show();
    }

    protected void installApk(AppVersionInfo result) {
        if (null != listener) {
            listener.onBeforeInstall(result);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The path is rebuilt from the same directory and file name that the task downloaded into.
        File apk = new File(AppConstants.DOWNLOAD_PATH, result.getFileName());
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    protected void onInstallDeclined(AppVersionInfo result) {
        if (null != listener) {
            listener.onInstallDeclined(result);
        }
    }

    protected class DownloadTask extends AsyncTask<AppVersionInfo, Long, DownloadResult> {

        /**
         * Accumulated in a float and cast to long for each progress update.
         */
        protected float progressDone;

        protected float downloadedBytes;

        @Override
        protected DownloadResult doInBackground(AppVersionInfo... params) {
            return download(params);
        }

        @Override
        protected void onCancelled(DownloadResult result) {
            onTaskCancelled(result);
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            onTaskFinished(result);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            onTaskProgress(values);
        }

        protected DownloadResult download(AppVersionInfo... params) {
            AppVersionInfo info = params[0];
            DownloadResult downloadResult = new DownloadResult();
            downloadResult.info = info;
            // Starts at -1 and is always replaced with 1 for success or 0 for failure before the
            // result is returned.
            downloadResult.resultCode = -1;
            String url = info.getDownloadUrl();
            FileDownloader downloader = new FileDownloader();
            boolean success = downloader.download(url, AppConstants.DOWNLOAD_PATH, info.getFileName(), 0,
                    new FileDownloader.WriteListener() {

                @Override
                public boolean onWrite(byte[] buf, int len, int writeLen, int total) {
                    // Each write adds its length to the running total, and publishProgress
                    // delivers that total to onTaskProgress on the UI thread.
                    downloadedBytes += writeLen;
                    publishProgress((long) downloadedBytes);
                    // returning true stops the download
                    return downloadCancelled;
                }
            });
            if (success) {
                downloadResult.resultCode = 1;
            } else {
                downloadResult.resultCode = 0;
            }
            return downloadResult;
        }

        /**
         * Only the first published value is used, as the byte count so far.
         */
        protected void onTaskProgress(Long... values) {
            super.onProgressUpdate(values);
            long progress = values[0];
            updateDownloadProgress(progress);
        }

        /**
         * Only the superclass is called here, so a task ended through AsyncTask cancellation skips
         * onDownloadResult and leaves the dialog and state unchanged.
         */
        protected void onTaskCancelled(DownloadResult result) {
            super.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * This runs on the UI thread after the download returns, so the dialog and listener calls
         * are safe to make from here.
         */
        protected void onTaskFinished(DownloadResult result) {
            super.onPostExecute(result);
            onDownloadResult(result);
        }
    }

    /**
     * Carries the outcome from the worker thread to the UI thread: resultCode 1 for success or 0
     * for failure, together with the version that was downloaded.
     */
    protected static class DownloadResult {

        public int resultCode;

        public AppVersionInfo info;
    }

    /**
     * Returns true only for a package-added broadcast naming this app's own package, and it also
     * deletes a download-directory file named after that package.
     */
    public static boolean isPackageAddedFor(Context context, Intent intent) {
        String action = intent.getAction();
        boolean result = false;
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // data string has the form "package:<name>"
            String packageName = intent.getDataString().substring(8);
            if (packageName.equals(context.getPackageName())) {
                File apk = new File(AppConstants.DOWNLOAD_PATH, context.getPackageName());
                if (apk.exists()) {
                    apk.delete();
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Deletes the whole download directory and returns true whatever the deletion outcome.
     */
    public static boolean clearUpdateCache(Context context) {
        FileUtils.deleteDirectory(AppConstants.DOWNLOAD_PATH);
        return true;
    }

}
