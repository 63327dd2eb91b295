/*
 * Dialog that reports a finished task and the rewards it gave. The constructor taking a theme
 * inflates the layout, binds the text views and the close icon, and sets up the window. Each
 * reward setter builds a prefix, two spaces, "+" and the value, then colours and bolds the part
 * from the "+" to the end. setXSCB also hides its line when the value is empty. The setters must
 * run after initView, since they write into the views it binds.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;

/**
 * 完成任务时的Dialog
 *
 */
public class FinishTaskDialog extends BaseDialog implements View.OnClickListener {

    private Context mContext = null;
    private TextView mFinishTskName;
    private TextView mCKL;
    private TextView mExp;
    private TextView mXSCBText;
    private Window window = null;
    private  ImageView mDialogX;

    /**
     * Does not call initView, so the view fields stay null after this constructor.
     */
    protected FinishTaskDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    /**
     * Does not call initView either; the setters need the views that it binds.
     */
    public FinishTaskDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public FinishTaskDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        // Inflating here, in the constructor, lets the setters be called before the dialog is
        // shown.
        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.finish_task_dialog, null);
        setContentView(view);
        mFinishTskName = (TextView) view.findViewById(R.id.finish_task_name);
        mCKL = (TextView) view.findViewById(R.id.finish_task_ckl);
        mExp = (TextView) view.findViewById(R.id.finish_task_ex);
        mXSCBText = (TextView) view.findViewById(R.id.finish_task_xscb);
        mDialogX = (ImageView) view.findViewById(R.id.iv_dialog_x);
        // Taps on the close icon are sent to this dialog's onClick.
        mDialogX.setOnClickListener(this);
        windowDeploy();
        // A touch outside the dialog window cancels the dialog.
        setCanceledOnTouchOutside(true);
    }

    public void setTaskName(String taskName) {
        mFinishTskName.setText(taskName);
    }

    public void setCKL(String ckl) {
        // The prefix is six characters ("虫坷垃", two spaces, "+"), so index 5 is the "+". For ckl
        // "10" the string has length 8 and characters 5..8, "+10", get styled.
        String str = "虫坷垃  +" + ckl;
        SpannableString span = new SpannableString(str);
        int clor = Color.parseColor("#ffca2b");
        span.setSpan(new ForegroundColorSpan(clor), 5, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 5, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCKL.setText(span);
    }

    public void setExp(String exp) {
        // Same layout as setCKL: the prefix is six characters, so styling starts at the "+" at
        // index 5.
        String str = "经验值  +" + exp;
        SpannableString span = new SpannableString(str);
        int clor = Color.parseColor("#ffca2b");
        span.setSpan(new ForegroundColorSpan(clor), 5, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 5, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mExp.setText(span);
    }

    public void setXSCB(String xscb) {
        // A null or empty value hides this line; the text below is still set in either case.
        if (xscb == null || xscb.equals("")) {
            mXSCBText.setVisibility(View.GONE);
        } else {
            mXSCBText.setVisibility(View.VISIBLE);
        }

        // This prefix has four characters before the spaces, so the "+" sits at index 6 rather
        // than 5.
        String str = "限时虫币  +" + xscb;
        SpannableString span = new SpannableString(str);
        int clor = Color.parseColor("#ffca2b");
        span.setSpan(new ForegroundColorSpan(clor), 6, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 6, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mXSCBText.setText(span);
    }

    /**
     * 设置窗口显示
     */
    public void windowDeploy(){
        window = getWindow(); // 得到对话框
        window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
        window.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setAttributes(wl);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
    }
}
