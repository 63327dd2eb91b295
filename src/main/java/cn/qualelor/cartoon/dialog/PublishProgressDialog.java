/*
 * Wraps a CircleTextProgressbar and a hint TextView in a dialog that tapping outside cannot close,
 * for showing progress. The constructor inflates the layout and binds both views, so each setter
 * can be called right after construction, and each one simply forwards to its bound view.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.widget.CircleTextProgressbar;

public class PublishProgressDialog extends BaseDialog {
    private CircleTextProgressbar progressBar;
    private TextView hintView;
    /**
     * Kept only so setHintRes can resolve string resources.
     */
    private Context context;

    public PublishProgressDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        init();
    }

    private void init() {
        setContentView(R.layout.item_publish_card_progressbar);
        progressBar = (CircleTextProgressbar) findViewById(R.id.pb_publish);
        hintView = (TextView)findViewById(R.id.publish_progress_hint);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 设置进度条
     * @param progress
     */
    public void setProgress(int progress){
        progressBar.setProgress(progress);
    }

    /**
     * 进度条变化模式
     * @param type
     */
    public void setProgressType(CircleTextProgressbar.ProgressType type){
        progressBar.setProgressType(type);
    }

    /**
     * 设置进度条转圈
     * @param flag
     */
    public void setRotating(boolean flag){
        progressBar.setRotateType(flag);
    }

    /**
     * 设置提示
     * @param resId
     */
    public void setHintRes(int resId){
        // The resource id is resolved to a string through the stored context before it is set.
        hintView.setText(context.getString(resId));
    }

    /**
     * 设置提示
     * @param hint
     */
    public void setHint(String hint){
        hintView.setText(hint);
    }




}
