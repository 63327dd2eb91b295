/*
 * Confirmation dialog for turning off automatic locking of one list item. bindItem fills in the
 * comic title, adds a tip about the lost discount when there is one, and remembers the item's
 * position. Neither button dismisses the dialog; both only forward to the LockListener. The
 * listener receives the stored position on confirm and has to close the dialog itself.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.AutoLockItem;
import cn.qualelor.cartoon.ui.base.BaseDialog;

/**
 * <p>描述：关闭自动锁定弹窗</p>
 */
public class CloseLockDialog extends BaseDialog{
    private LinearLayout dialogLayout; //弹窗布局
    private Button cancelButton;     //取消按钮
    private Button sureButton;  //确定按钮
    private TextView bookNameView;   //漫画名
    private TextView tipView;   //提示
    /**
     * Set by bindItem and passed unchanged to onConfirm, so bindItem should run before the confirm
     * button can be pressed.
     */
    private int position;   //item索引
    private LockListener listener;  //回调监听

    public void setListener(LockListener listener) {
        this.listener = listener;
    }

    public CloseLockDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_close_lock);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        dialogLayout = (LinearLayout) findViewById(R.id.ll_dialog);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        sureButton = (Button) findViewById(R.id.btn_sure);
        bookNameView = (TextView) findViewById(R.id.tv_book_name);
        tipView = (TextView) findViewById(R.id.tip);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(position);
                }

            }
        });
    }

    /**
     * 设置弹窗数据
     */
    public void bindItem(int position, AutoLockItem item) {
        this.position = position;
        // A null item still updates the position but leaves the title and tip from any earlier
        // binding.
        if (item != null){
            bookNameView.setText(item.getCtitle());
            // With a discount of zero the tip is not rewritten, so a reused dialog keeps the text
            // from the previous item.
            if (item.getDiscount() != 0){
                tipView.setText("关闭后将不享受"+item.getDiscount()*10+"折优惠");
            }
        }
    }

    public interface LockListener {
        void onConfirm(int position);

        void onCancel();
    }
}
