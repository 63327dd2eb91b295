/*
 * Shows a modal two-button confirm dialog with a title, body text, an optional prompt line and a
 * close icon, and reports the user's choice through Callback. Every constructor first stores its
 * texts in fields and then calls init. init inflates the layout and, through bindViews, copies
 * those fields into the views and registers this class as the click listener, so the texts must be
 * set before init runs. onClick dismisses the dialog and then calls onPositive or onNegative; when
 * swapButtons is set, the two buttons trigger the opposite callbacks.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;

/**
 * 确定取消对话框
 */
public class ConfirmDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Defaults for any text a constructor doesn't supply. These public fields are read only by
     * bindViews during construction, so assigning them afterwards does not change what is shown;
     * use setContent, setSureText and the other setters instead.
     */
    public String title = "标题";
    public String content = "内容";
    public String sureText = "确认";
    public String cancelText = "取消";
    /**
     * An empty or null prompt hides the prompt view rather than showing blank text.
     */
    public String prompt = "";
    /**
     * Read at click time, so it may be set or replaced through setListener after the dialog is
     * built.
     */
    private Callback listener;
    private LinearLayout ll_dialog;
    private ImageView iv_icon;
    private TextView t_content;
    private Button btn_sure;
    private Button btn_cancel;
    private TextView t_title, t_prompt;

    public ConfirmDialog(Context context, Callback cb) {
        super(context, R.style.Dialog);
        this.listener = cb;
        init();
    }


    public ConfirmDialog(Context context, String title, String content) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        init();
    }


    public ConfirmDialog(Context context, String title, String content, Callback cb) {
        super(context, R.style.Dialog);
        this.listener = cb;
        this.title = title;
        this.content = content;
        init();
    }

    /**
     * Declared here but assigned before init in the constructor below, so bindViews and onClick
     * both see it; every other constructor leaves it false. When true, the two buttons swap
     * backgrounds and swap which callback they fire, but keep their own labels.
     */
    private boolean swapButtons;
    public ConfirmDialog(Context context, String title, String content,Callback cb,boolean swapButtons) {
        super(context, R.style.Dialog);
        this.listener = cb;
        this.title = title;
        this.content = content;
        this.swapButtons = swapButtons;
        init();
    }

    public ConfirmDialog(Context context, String title, String content, String prompt, Callback cb) {
        super(context, R.style.Dialog);
        this.listener = cb;
        this.title = title;
        this.content = content;
        this.prompt = prompt;
        init();
    }

    public ConfirmDialog(Context context, String title, String content, String sure, String cancel, Callback cb) {
        super(context, R.style.Dialog);
        this.listener = cb;
        this.title = title;
        this.content = content;
        this.sureText = sure;
        this.cancelText = cancel;
        init();
    }

    public ConfirmDialog(Context context, String title, String content, String sure, String cancel, String prompt, Callback cb) {
        super(context, R.style.Dialog);
        this.listener = cb;
        this.title = title;
        this.content = content;
        this.sureText = sure;
        this.cancelText = cancel;
        this.prompt = prompt;
        init();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }



    /**
     * Called from each constructor after the fields are set; tapping outside the dialog does not
     * close it.
     */
    public void init() {
        setContentView(R.layout.dialog_close_lock_public_new);
        this.setCanceledOnTouchOutside(false);
        bindViews();
    }

    private void bindViews() {
        ll_dialog = (LinearLayout) findViewById(R.id.ll_dialog);
        btn_sure = (Button) findViewById(R.id.btn_sure);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        t_title = (TextView) findViewById(R.id.t_title);
        t_content = (TextView) findViewById(R.id.t_content);
        // Only the backgrounds are swapped here; the texts set below still follow sureText and
        // cancelText.
        if (swapButtons) {
            btn_sure.setBackgroundResource(R.drawable.shape_close_lock_dialog_button1);
            btn_cancel.setBackgroundResource(R.drawable.shape_close_lock_dialog_button2);
        }

        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        ImageView closeIcon = (ImageView) findViewById(R.id.i_deletedism);
        t_prompt = (TextView) findViewById(R.id.t_prompt);
        t_title.setText(title);
        t_content.setText(content);
        btn_sure.setText(sureText);
        btn_cancel.setText(cancelText);
        // TextUtils.isEmpty is true for both null and "", so constructors without a prompt
        // argument leave the prompt view gone.
        if (!TextUtils.isEmpty(prompt)) {
            t_prompt.setText(prompt);
        } else {
            t_prompt.setVisibility(View.GONE);
        }
        // All three clickable views share this class's onClick.
        btn_cancel.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each handled case dismisses before calling back, and does nothing at all, not even
        // dismiss, while no listener is set. Example: with swapButtons true, tapping btn_sure
        // calls onNegative and btn_cancel calls onPositive; the close icon calls onNegative in
        // both modes.
        switch (v.getId()) {
            case R.id.btn_sure:
                if (listener != null) {
                    if (swapButtons) {
                        dismiss();
                        listener.onNegative();
                    } else {
                        dismiss();
                        listener.onPositive();
                    }
                }
                break;
            case R.id.btn_cancel:
                if (listener != null) {
                    if (swapButtons) {
                        dismiss();
                        listener.onPositive();
                    } else {
                        dismiss();
                        listener.onNegative();
                    }
                }
                break;
            case R.id.i_deletedism:
                if (listener != null) {
                    dismiss();
                    listener.onNegative();
                }
                break;
            default:
                break;
        }
    }



    /**
     * Receives the user's choice after the dialog has already been dismissed.
     */
    public interface Callback {
        public void onPositive();

        public void onNegative();
    }


    /**
     * This and the setters below write straight into the views bound by bindViews, replacing the
     * image or text the constructor applied; the int variants take resource ids.
     */
    public void setIcon(int res) {
        if (null != iv_icon) {
            iv_icon.setImageResource(res);
        }
    }

    public void setContentRes(int res) {
        t_content.setText(res);
    }

    public void setContent(String res) {
        t_content.setText(res);
    }


    public void setSureRes(int res) {
        if (null != btn_sure) {
            btn_sure.setText(res);
        }
    }

    public void setSureText(String res) {
        if (null != btn_sure) {
            btn_sure.setText(res);
        }
    }

    public void setCancelRes(int res) {
        if (null != btn_cancel) {
            btn_cancel.setText(res);
        }
    }

    public void setCancelText(String res) {
        if (null != btn_cancel) {
            btn_cancel.setText(res);
        }
    }



}
