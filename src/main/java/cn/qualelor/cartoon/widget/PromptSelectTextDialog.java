/*
 * A selectable-list dialog that shows either text choices, through a TextSelectAdapter it builds,
 * or storage paths, through a StoragePathAdapter the caller passes in, and reports the tapped
 * position to an OnPromptSelectDialogListener. The constructor decides the layout: the text
 * constructors go through init() and setupWidget(), while the path constructor goes through
 * initDownloadPathList(). In both layouts, tapping a row notifies the listener, marks that row in
 * the adapter, redraws it and dismisses. Cancel calls back() and dismisses. The title, choice and
 * visibility setters work on views bound by init(), so they belong to the text layout.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.StoragePathAdapter;
import cn.qualelor.cartoon.adapter.TextSelectAdapter;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class PromptSelectTextDialog extends BaseDialog{
    private TextView ac_dialog_cancel;
    private TextView ac_dialog_tilte;
    private ListView select_list;
    private ImageView under_line;
    private ImageView bottom_underline;
    /**
     * Index of the current choice, handed to the adapter as its initial selection; -1 means no
     * choice.
     */
    private int select_position;
    private Context context;
    private OnPromptSelectDialogListener ac_listener = null;
    private TextSelectAdapter mAdapter;
    private String[] mSelectStr;
    private int mSelectIndex = -1;

    /**
     * Binds the text layout without any choices: mSelectStr and mAdapter stay unset until
     * setChooseTxt supplies them.
     */
    public  PromptSelectTextDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PromptSelectTextDialog(Context context, int currentSelect, String[] str ,OnPromptSelectDialogListener ac_listener) {
        super(context, R.style.AutoChangeDialog);
        this.context = context;
        this.mSelectIndex=currentSelect;
        this.ac_listener = ac_listener;
        this.mSelectStr = str;
        // The adapter is built before init() so that setupWidget() can attach it to the list
        // straight away.
        mAdapter = new TextSelectAdapter(context, mSelectStr, mSelectIndex);
        init();
    }
    /**
     * Uses the storage-path layout instead of init(), so under_line and bottom_underline are never
     * bound on this path.
     */
    public PromptSelectTextDialog(Context context,final int currentPath ,final StoragePathAdapter adapter,OnPromptSelectDialogListener ac_listener) {
        super(context, R.style.AutoChangeDialog);
        this.context = context;
        this.mSelectIndex=currentPath;
        this.ac_listener = ac_listener;
        initDownloadPathList(adapter);
    }
    protected void init() {
        setContentView(R.layout.prompt_select_dialog);
        ac_dialog_cancel = (TextView) findViewById(R.id.ac_dialog_cancel);
        ac_dialog_tilte = (TextView) findViewById(R.id.ac_dialog_tilte);
        select_list = (ListView) findViewById(R.id.select_list);
        under_line = (ImageView) findViewById(R.id.under_line);
        bottom_underline = (ImageView) findViewById(R.id.bottom_underline);
        setupWidget();
    }
    /**
     * The caller's adapter already holds the rows. This method only shows the title, attaches the
     * adapter and wires the row and cancel clicks.
     */
    private void initDownloadPathList(final StoragePathAdapter adapter){
        setContentView(R.layout.download_path_select_dialog);
        ac_dialog_cancel = (TextView) findViewById(R.id.ac_dialog_cancel);
        ac_dialog_tilte = (TextView) findViewById(R.id.ac_dialog_tilte);
        select_list = (ListView) findViewById(R.id.select_list);
        ac_dialog_tilte.setText(context.getResources().getString(R.string.downloadpath));
        select_list.setAdapter(adapter);
        select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (ac_listener != null) {
                    ac_listener.autoChangeSelected(position);
                }
                // The listener is told before the adapter's highlight moves; both happen before
                // the dialog closes.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                dismiss();
            }
        });
        ac_dialog_cancel.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (ac_listener!=null) {
                    ac_listener.back();
                }
                dismiss();
            }

        });
    }
    /**
     * Marks the last string as selected without calling notifyDataSetChanged, so the highlight
     * shows on the next redraw.
     */
    public void setSelectDefault() {
        mAdapter.setSelected(mSelectStr.length - 1);

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setupWidget() {

        select_list.setAdapter(mAdapter);
        select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The listener gets a remapped index only when the first string equals one fixed
                // literal: tapping row 1 reports 4, row 2 reports 1, row 3 reports 2, row 4
                // reports 3, and row 0 or any higher row reports itself.
                if (ac_listener != null) {
                    int listenerPosition;
                    if (mSelectStr[0].equals("色情")) {
                        switch (position) {
                            case 1:
                                listenerPosition = 4;
                                break;
                            case 3:
                                listenerPosition = 2;
                                break;
                            case 2:
                                listenerPosition = 1;
                                break;
                            case 4:
                                listenerPosition = 3;
                                break;

                            default:
                                listenerPosition = position;
                                break;
                        }
                    } else {
                        listenerPosition = position;
                    }
                    ac_listener.autoChangeSelected(listenerPosition);
                }
                // The adapter highlight always uses the tapped row, not the remapped value sent to
                // the listener.
                mAdapter.setSelected(position);
                mAdapter.notifyDataSetChanged();
                dismiss();
            }
        });
        ac_dialog_cancel.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (ac_listener!=null) {
                    ac_listener.back();
                }
                dismiss();
            }

        });

    }

    /**
     * A non-negative index only scrolls the list to that row and leaves the adapter highlight
     * alone. A negative index that differs from the stored one clears the highlight; for example,
     * a stored 2 followed by refreshChoose(-1) calls setSelected(-1) and redraws.
     */
    public void refreshChoose(int currentSelect) {
        boolean isChange = false;
        if (this.mSelectIndex != currentSelect) {
            isChange = true;
        }
        this.mSelectIndex = currentSelect;
        if (currentSelect > -1) {
            select_list.setSelection(this.mSelectIndex);
        } else {
            if (isChange) {
                mAdapter.setSelected(this.mSelectIndex);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Description : 设置标题
     *
     * @return void
     */
    public void setTitleTxt(String txt) {
        ac_dialog_tilte.setText(txt);
    }

    /**
     * Description : 设置标题
     *
     * @return void
     */
    public void setTitleTxt(int id) {
        ac_dialog_tilte.setText(id);
    }

    /**
     * Description : 设置选择文字
     *
     * @return void
     */
    public void setChooseTxt(String[] str) {
        // Replaces the choices and the adapter, and resets the selection to -1 so nothing starts
        // highlighted.
        this.mSelectStr = str;
        mSelectIndex = -1;
        mAdapter = new TextSelectAdapter(context, mSelectStr, mSelectIndex);
        select_list.setAdapter(mAdapter);
    }

    /**
     * Description : 是否显示标题
     *
     * @return void
     */
    public void showTitle(boolean isShow) {
        // The line under the title follows the title's visibility.
        if (isShow) {
            under_line.setVisibility(View.VISIBLE);
            ac_dialog_tilte.setVisibility(View.VISIBLE);
        } else {
            under_line.setVisibility(View.GONE);
            ac_dialog_tilte.setVisibility(View.GONE);
        }
    }

    /**
     * Description : 显示cancel
     *
     * @return void
     */
    public void showCancelTxt(boolean isShow) {
        // The bottom divider is hidden and shown together with the cancel text.
        if (isShow) {
            ac_dialog_cancel.setVisibility(View.VISIBLE);
            bottom_underline.setVisibility(View.VISIBLE);
        } else {
            ac_dialog_cancel.setVisibility(View.GONE);
            bottom_underline.setVisibility(View.GONE);
        }
    }

    /**
     * autoChangeSelected receives the tapped index, remapped as described in setupWidget; back()
     * is called only from the cancel view.
     */
    public interface OnPromptSelectDialogListener {
        /**
         * Description : 选中项改变
         *
         * @return void
         */
        void autoChangeSelected(int pos);

        void back();
    }
}
