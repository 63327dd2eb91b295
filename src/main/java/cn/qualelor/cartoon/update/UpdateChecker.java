/*
 * Asks the server for the latest version for the current user and installed version code. If the
 * first entry has a positive version code, it shows a prompt with the version, size and change
 * log. Confirming starts DownloadService with a ResultReceiver whose messages drive a progress
 * dialog and the optional callback. The static checking flag, shared by every instance, blocks
 * overlapping checks. It is set after the request is sent and cleared on no update, on a request
 * error, on prompt cancel or dismiss, and on the receiver's cancelled or failed codes. The
 * callback must be set before checkForUpdate for its hooks to fire.
 */
package cn.qualelor.cartoon.update;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.Update;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.widget.PromptDialog;

import com.netlib.http.core.HttpResponse;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class UpdateChecker {
    
    /**
     * This flag is static, so a check or download started by one instance also blocks checks from
     * every other instance.
     */
    protected static boolean checking;
    
    private Context context;
    
    private PromptDialog progressDialog;

    private UpdateCallback callback;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void checkForUpdate() {
        if (checking) {
            if (callback != null) {
                callback.onAlreadyChecking();
            }
            return;
        }
        int userid = AppUtils.getAppContext(context).getUserId();
        HttpRequest2 request = 
                new HttpRequest2(context,
                new TypeToken<List<Update>>(){}.getType(),
                new HttpRequest2.SuccessCallback() {
                    
                    @Override
                    public void onSuccess(Object result) {
                        // A null result neither shows a prompt nor clears the flag.
                        if (result != null) {
                            boolean isNew = false;
                            List<Update> versions = (List<Update>) result;
                            Update update = null;
                            // Only the first list element is read, and any positive version code
                            // there counts as an update; no comparison with the installed version
                            // is done here.
                            if (versions.size() > 0) {
                                update = versions.get(0);
                                if (update.getVersion_code() > 0) {
                                    isNew = true;
                                }
                            }
                            if (isNew) {
                                showUpdateDialog(update);
                            } else {
                                if (callback != null) {
                                    callback.onNoUpdate();
                                }
                                // The flag is cleared only when there is no update; when a prompt
                                // is shown, it stays set until the prompt or the download ends.
                                checking = false;
                            }
                        }
                    }
                });
        request.setErrorCallback(new HttpRequest2.ErrorCallback() {

            @Override
            public void onError(HttpResponse error) {
                // A failed request clears the flag without notifying the callback.
                checking = false;
            }
        });
        request.setUrl(ApiUrls.UPDATE_CHECK_URL);
        request.putParam("userid", userid);
        request.putParam("version", AppUtils.getAppContext(context).getVersionCode());
        request.setRequestParams(true, "get_version_user_app");
        request.send();
        // The flag is raised only after the request is sent.
        checking = true;
    }

    public void showUpdateDialog(final Update update) {
        final PromptDialog info = new PromptDialog(context, true);
        Resources res = context.getResources();
        StringBuilder desc = new StringBuilder(res.getString(R.string.find_new_version))
            .append(" ").append(update.getVersion_name()).append("\n");
        // The size arrives as a string and is converted to a byte count before formatting.
        long size = StringUtils.toLong(update.getPackage_size());
        String sizeStr = FileUtils.formatFileSize(size);
        desc.append(res.getString(R.string.UMTargetSize)).append(" ").append(sizeStr).append("\n");
        desc.append(res.getString(R.string.UMUpdateContent)).append("\n").append(update.getUpdate_log());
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
                String url = update.getUrl();
                Intent downloader = new Intent(context.getApplicationContext(), DownloadService.class);
                downloader.putExtra(DownloadConstants.EXTRA_URL, url);
                // new Handler() binds to the calling thread's looper, so results are delivered on
                // that thread, and this must run on a thread that has one.
                downloader.putExtra("receiver", new DownloadReceiver(new Handler()));
                context.startService(downloader);
                // The dialog maximum is 100 so the service's percentages can be shown directly.
                showDownloadProgress(100);
            }
            
            @Override
            public void cancel(PromptDialog altDialog) {
                checking = false;
            }
            
            @Override
            public void dismiss(PromptDialog altDialog) {
                checking = false;
            }
        });
        info.show();
        List<PromptDialog.OnPromptListener> listeners = new ArrayList<PromptDialog.OnPromptListener>();
        if (listeners == null) {
            
        }

    }
    
    /**
     * The dialog is created once and reused. Both buttons are hidden, so only its own cancel or
     * confirm events clear the flag.
     */
    protected void showDownloadProgress(int max) {
        if (progressDialog == null) {
            progressDialog = new PromptDialog(context, true);
        }
        Resources res = context.getResources();
        String downloading = res.getString(R.string.down_loading);
        String wait = res.getString(R.string.please_wait);
        progressDialog.setPromptText(new StringBuilder(downloading).append(",")
                .append(wait).toString());
        
        progressDialog.showProgressBar(0, max);
        progressDialog.dismissConfirm();
        progressDialog.dismissCancel();
        
        progressDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
            
            @Override
            public void dismiss(PromptDialog altDialog) {
                
            }
            
            @Override
            public void createDialog(PromptDialog altDialog) {
                
            }
            
            @Override
            public void confirm(PromptDialog altDialog) {
                checking = false;
            }
            
            @Override
            public void cancel(PromptDialog altDialog) {
                checking = false;
            }
        });
        progressDialog.show();
    }
    
    protected void updateProgress(long progress) {
        if (progressDialog != null) {
            // Scales the 0 to 100 percent to the dialog's maximum; for example, with a maximum of
            // 2000, a value of 42 becomes 840.
            progress = progressDialog.getProgressMax() * progress / 100;
            progressDialog.setProgress((int) progress);
        }
    }
    
    private class DownloadReceiver extends ResultReceiver {
        
        public DownloadReceiver(Handler handler) {
            super(handler);
        }
        
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // The progress dialog already exists here, because confirm creates it right after
            // starting the service and the results arrive later on the handler's thread.
            if (resultCode == DownloadConstants.MSG_PROGRESS) {
                int progress = resultData.getInt(DownloadConstants.EXTRA_PROGRESS);
                updateProgress(progress);
            } else if (resultCode == DownloadConstants.MSG_CANCELLED) {
                checking = false;
                progressDialog.cancel();
                if (callback != null) {
                    callback.onDownloadCancelled();
                }
            } else if (resultCode == DownloadConstants.MSG_FAILED) {
                checking = false;
                progressDialog.cancel();
                if (callback != null) {
                    callback.onDownloadFailed();
                }
            }
        }
    }

    public void setCallback(UpdateCallback callback) {
        this.callback = callback;
    }
    
    public static interface UpdateCallback {
        
        public void onAlreadyChecking();
        
        public void onNoUpdate();
        
        public void onDownloadFailed();

        public void onChecking();

        public void onDownloadCancelled();

    }

}
