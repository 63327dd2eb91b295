/*
 * Lets the user share or save a screenshot of a target view combined with the danmaku view's
 * current frame. When a share option is tapped, the target view is captured and the frame is drawn
 * centred over it. The merged bitmap then either goes to an AsyncTask that writes a JPEG and
 * registers it with the gallery, or is wrapped by ShareContentFactory and sent through the Umeng
 * share API. The danmu toggle and the close controls report to a ScreenShotListener, which also
 * hears when a save or share ends. The Activity casts in initViews and shareToPlatform require the
 * constructor's context to be an Activity.
 */
package cn.qualelor.cartoon.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ShareAdapter;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShotDialog extends BaseDialog implements View.OnClickListener {

    private RadioButton danmuCheckBox;
    private RecyclerView recyclerView;
    private ImageView closeButton;
    private LinearLayout danmuLayout;
    private LinearLayout closeLayout;
    /**
     * Starts true, and each toggle in onClick flips it first and then sets the radio button from
     * it, so the button shows this field's value.
     */
    private boolean danmuEnabled = true;
    private ShareAdapter adapter;

    private Context context;
    private View targetView;//要截取屏幕的View
    private int mediaId,mediaType;
    private String mediaTitle,mediaUrl;

    /**
     * Supplies the video frame through getBitmapNow, which is drawn over the captured view when a
     * share option is tapped.
     */
    private master.flame.danmaku.ui.widget.DanmakuView bitmapProvider;

    private ShareAction shareAction;
    private UMShareListener shareListener;
    private AppContext appContext;

    /**
     * Only stores its arguments; views are looked up in onCreate, so no view field can be used
     * before the dialog is first created.
     */
    public ScreenShotDialog(Context context, master.flame.danmaku.ui.widget.DanmakuView bitmapProvider,View targetView,int mediaId,String mediaTitle,int mediaType,String mediaUrl) {
        super(context, R.style.Dialog_screen_shot);
        this.context = context;
        this.targetView = targetView;
        this.mediaId = mediaId;
        this.mediaTitle = mediaTitle;
        this.mediaType = mediaType;
        this.mediaUrl = mediaUrl;
        this.bitmapProvider = bitmapProvider;
        appContext = AppContext.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_screen_shot);
        initViews();
        initRecycler();
        initListeners();

    }

    private void initViews(){
        recyclerView = (RecyclerView)findViewById(R.id.screen_shot_rv);
        danmuCheckBox = (RadioButton)findViewById(R.id.screen_shot_danmu_rb);
        closeButton = (ImageView) findViewById(R.id.screen_shot_close_iv);
        danmuLayout = (LinearLayout)findViewById(R.id.screen_shot_danmu_ll);
        closeLayout = (LinearLayout)findViewById(R.id.screen_shot_close_ll);
        adapter = new ShareAdapter(context);

        // Cast to Activity because the Umeng share action and the install checks in
        // shareToPlatform take one.
        shareAction = new ShareAction((Activity)context);
        // Success, failure and cancel each end with onShareDone so the caller learns the share is
        // over; onStart does nothing.
        shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                AppUtils.showTip(context,"分享成功");
                if(listener!=null){
                    listener.onShareDone();
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform,Throwable t) {
                AppUtils.showTip(context,"分享失败，请重新尝试");
                if(listener!=null){
                    listener.onShareDone();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
               if(listener!=null){
                    listener.onShareDone();
                }
            }
        };
    }
    private void initRecycler(){
        // Lays out ShareAdapter's share options in a vertical grid six columns wide.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(6,StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        danmuCheckBox.setChecked(danmuEnabled);
    }
    private void initListeners(){

        danmuLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
        danmuCheckBox.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        adapter.setListener(new ShareAdapter.ShareClickListener() {
            @Override
            public void onShareClick(int shareType) {

                // Any exception from capture, merge or share is printed and the user is told the
                // share failed.
                try{
                    //窗口截屏
                    Bitmap screenBitmap = captureView(targetView);
                    //截取视频画面截图
                    Bitmap videoBitmap = bitmapProvider.getBitmapNow();
                    //合并两个bitmap
                    Bitmap tmp = mergeBitmaps(screenBitmap,videoBitmap);
                    // shareType picks the target: 5 saves to storage, and any other value goes
                    // through the install and network checks in shareToPlatform.
                    shareToPlatform(tmp,shareType);
                }catch (Exception e){
                    e.printStackTrace();
                    AppUtils.showTip(context,"分享失败，请重新尝试");
                    if(listener!=null){
                        listener.onShareDone();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.screen_shot_danmu_ll:
                // Flips the flag; the radio button case below does the same, so either the row or
                // the button toggles danmu.
                danmuEnabled = danmuEnabled ? false:true;
                danmuCheckBox.setChecked(danmuEnabled);
                if(listener!=null){
                    listener.onDanmuChanged(danmuEnabled);
                }
                break;
            case R.id.screen_shot_danmu_rb:
                danmuEnabled = danmuEnabled ? false:true;
                danmuCheckBox.setChecked(danmuEnabled);
                if(listener!=null){
                    listener.onDanmuChanged(danmuEnabled);
                }
                break;
            case R.id.screen_shot_close_ll:
                // The listener is told before dismiss, and both close controls behave the same
                // way.
                if(listener!=null){
                    listener.onClose();
                }
                dismiss();
                break;
            case R.id.screen_shot_close_iv:
                if(listener!=null){
                    listener.onClose();
                }
                dismiss();
                break;
        }
    }

    private ScreenShotListener listener;
    public void setListener(ScreenShotListener listener){
        // A null argument is ignored, so once a listener is set this method cannot clear it.
        if(listener!=null)
            this.listener = listener;
    }

    /**
     *   捕获VIEW
     */
    public Bitmap captureView(View v){
        // The view keeps a drawing cache only while caching is enabled, so the bitmap is made from
        // it before caching is turned off again.
        v.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * 保存方法
     * @param bitmap
     */
    public String saveBitmap(Bitmap bitmap) {
        // Stays empty if writing the file throws, and that empty value is what the save task
        // receives.
        String path = "";
        File appDir = new File(AppConstants.IMAGE_SAVE_DIR);
        if (!appDir.exists()) {
            // mkdir creates only the last directory level, so the parent of IMAGE_SAVE_DIR must
            // already exist.
            appDir.mkdir();
        }

        // Each file is named after the current time in milliseconds.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // 100 is the highest quality that compress accepts, on its 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            path = file.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AppUtils.showToast(context,"保存失败，请重新尝试",0);
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.showToast(context,"保存失败，请重新尝试",0);
        }

        try {
            // Also inserts the image into the system media store under the same name; a failure
            // here is only printed and does not change the returned path.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));

        return path;
    }

    private void shareToPlatform(Bitmap am,int shareType){

        // Saving skips the install and network checks and runs off the main thread; the task's
        // result decides the save toast and triggers onSaveDone.
        if(shareType==5){
            //保存图片
            SaveBitmapTask task = new SaveBitmapTask();
            task.execute(am);
        }else{
            // Types 1 and 2 need the WEIXIN and WEIXIN_CIRCLE app installed, and types 3 and 4
            // need the QQ app. A missing app only shows a toast, and nothing is shared.
            if(shareType == 1 && !UMShareAPI.get(context).isInstall((Activity)context, SHARE_MEDIA.WEIXIN)){
                AppUtils.showToast(context,context.getString(R.string.uninstall_weixin),0);
            }else if(shareType ==2 && !UMShareAPI.get(context).isInstall((Activity)context, SHARE_MEDIA.WEIXIN_CIRCLE)){
                AppUtils.showToast(context,context.getString(R.string.uninstall_weixin),0);
            }else if(shareType ==3 && !UMShareAPI.get(context).isInstall((Activity)context, SHARE_MEDIA.QQ)){
                AppUtils.showToast(context,context.getString(R.string.uninstall_qq),0);
            }else if(shareType ==4 && !UMShareAPI.get(context).isInstall((Activity)context, SHARE_MEDIA.QQ)){
                AppUtils.showToast(context,context.getString(R.string.uninstall_qq),0);
            }else {
                // The content is built before the network check; with no network only a toast
                // appears, and null content from the factory sends nothing.
                ShareContent shareContent = ShareContentFactory.createShareContent(am,mediaId,mediaTitle,mediaType,mediaUrl,(Activity)context);
                if(!AppContext.getInstance().isNetworkConnected()){
                    AppUtils.showToast(context,context.getString(R.string.network_not_connected),0);
                }else if(shareContent!=null){
                    ShareContentFactory.share(shareAction,shareType,shareListener,shareContent);
                }
            }
        }
    }

    /***
     * 合并两张bitmap为一张
     * @param background
     * @param foreground
     * @return Bitmap
     */
    public Bitmap mergeBitmaps(Bitmap background, Bitmap foreground) {

        // A null background returns null before anything is drawn.
        if (background == null) {
            return null;
        }

        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();
        //create the new blank bitmap 创建一个新的和SRC长度宽度一样的位图
        Bitmap newbmp = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        // The output takes the background's size and the foreground keeps its own size, centred. A
        // 1080x1920 background with a 1080x608 frame puts the frame at (0, 656). A larger
        // foreground gets negative offsets and is cropped on each side it overflows.
        int fgWidth = foreground.getWidth();
        int fgHeight = foreground.getHeight();
        // Drawing goes straight into newbmp through this canvas, background first and then
        // foreground, so the foreground sits on top.
        Canvas cv = new Canvas(newbmp);
        //draw bg into. 在 0，0坐标开始画入src
        cv.drawBitmap(background, 0, 0, null);
        //draw fg into 居中画入fg
        cv.drawBitmap(foreground, (bgWidth - fgWidth) / 2, (bgHeight - fgHeight) / 2, null);
        //save all clip
        cv.save(Canvas.ALL_SAVE_FLAG);//保存
        // The save followed at once by restore leaves the canvas unchanged, and what was drawn
        // stays in newbmp.
        cv.restore();
        return newbmp;
    }


    /**
     * 保存图片
     */
    class SaveBitmapTask extends AsyncTask<Bitmap,Void,String>{

        /**
         * doInBackground writes the file on a worker thread, and onPostExecute hands the path to
         * onSaved on the main thread.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            return saveInBackground(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onSaved(s);
        }

        protected String saveInBackground(Bitmap... bitmap){
            return saveBitmap(bitmap[0]);
        }

        /**
         * onSaveDone fires whether or not the save worked; the success toast appears only for a
         * non-empty path.
         */
        protected void onSaved(String path){
            super.onPostExecute(path);
            if(listener!=null){
                listener.onSaveDone();
            }
            if(path!=null && path.length()>0){
                AppUtils.showToast(context,"保存成功",0);
            }
        }

    }

    /**
     * initViews assigns its own callback in onCreate, so a listener set before the dialog is first
     * created is replaced by it.
     */
    public void setShareListener(UMShareListener listener){
        this.shareListener = listener;
    }


    /**
     * 回调监听
     */
    public interface ScreenShotListener{
        /**
         * onDanmuChanged gets the new state after each toggle, onClose comes before the dialog
         * dismisses, onSaveDone follows every save attempt, and onShareDone follows a finished,
         * failed or cancelled share or an exception while capturing.
         */
        public void onDanmuChanged(boolean isDanmu);
        public void onClose();
        public void onSaveDone();
        public void onShareDone();
    }

}
