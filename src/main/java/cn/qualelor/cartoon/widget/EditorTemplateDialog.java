/*
 * Shows a list of strings in a dialog and reports the index of the tapped row to an
 * OnPromptSelectDialogListener before dismissing. An optional clickable array, matched to the rows
 * by position, changes each row: an empty entry greys the row out and ignores taps on it, and a
 * non-empty entry replaces the row's text. Rows past the end of that array stay normal and
 * tappable. The views and adapter are built in the constructor through init, so setClickable and
 * setTitleTxt can be called before the dialog is shown.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class EditorTemplateDialog extends BaseDialog {

    private Context context;
    private ListView select_list;
    private TextView ac_dialog_tilte;
    private String[] mClickable;
    private String[] mSelectStr;
    private SelectTextAdapter mAdapter;
    private int mSelectIndex = -1;
    private OnPromptSelectDialogListener ac_listener = null;

    public interface OnPromptSelectDialogListener {
        public void autoChangeSelected(int nIndex);
        public void back();
    }

    public EditorTemplateDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public EditorTemplateDialog(Context context, String[] str,
                                OnPromptSelectDialogListener listener) {
        super(context, R.style.AutoChangeDialog);
        this.context = context;
        ac_listener = listener;
        // Left null by the one-argument constructor, in which case the adapter reports zero rows.
        mSelectStr = str;
        init();
    }

    protected void init() {
        setContentView(R.layout.dialog_editor_template);
        ac_dialog_tilte = (TextView) findViewById(R.id.ac_dialog_tilte);
        select_list = (ListView) findViewById(R.id.select_list);
        setupWidget();
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
    }

    public void setupWidget() {
        mAdapter = new SelectTextAdapter();
        select_list.setAdapter(mAdapter);
        select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {

                // Items whose clickable entry is empty cannot be selected
                if (mClickable != null && mClickable.length > position) {
                    // With clickable {"", "B"}, a tap on row 0 returns here without notifying or
                    // dismissing, while a tap on row 1 goes through.
                    if (TextUtils.isEmpty(mClickable[position])) {
                        return;
                    }
                }
                if (ac_listener != null) {
                    ac_listener.autoChangeSelected(position);
                }
                // The reported index is the row position, the same whether the row shows its
                // mSelectStr text or its replacement from mClickable.
                dismiss();
            }
        });
    }

    /**
     * Redraws the rows so the new greying and replacement texts take effect at once; if the array
     * is shorter than the list, the later rows keep their own text and stay tappable.
     */
    public void setClickable(String[] clickable) {
        mClickable = clickable;
        mAdapter.notifyDataSetChanged();
    }

    protected class SelectTextAdapter extends BaseAdapter {
        protected SelectTextAdapter() {
        }

        @Override
        public int getCount() {
            // The row count comes only from mSelectStr, and entries in mClickable beyond it are
            // never shown.
            return mSelectStr != null ? mSelectStr.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mSelectStr != null ? mSelectStr[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is, so every property that varies by row must be
            // set again below.
            if (convertView == null) {
                LayoutInflater inflate = AppUtils.getInflater(context);
                convertView = inflate.inflate(
                        R.layout.prompt_select_text_item, null);
            }
            TextView txt = (TextView) convertView.findViewById(R.id.select_txt);
            // Resets the colour first, because a recycled view may still be grey from the position
            // it showed before.
            txt.setTextColor(context.getResources().getColor(
                    R.color.autochange_txt_color_normal));
            // The base text is set first, so that a non-empty clickable entry can override it just
            // below.
            txt.setText(mSelectStr[position]);
            if (mClickable != null && mClickable.length > position) {
                if (TextUtils.isEmpty(mClickable[position])) {
                    txt.setTextColor(context.getResources().getColor(
                            R.color.gray));
                } else {
                    txt.setText(mClickable[position]);
                    txt.setTextColor(context.getResources().getColor(
                            R.color.autochange_txt_color_normal));
                }

            }

            return convertView;
        }
    }

    public void setTitleTxt(String str) {
        ac_dialog_tilte.setText(str);
    }

    /**
     * Takes a string resource id rather than literal text.
     */
    public void setTitleTxt(int Id) {
        ac_dialog_tilte.setText(Id);
    }

}
