/*
 * Shows a list of auto-lock entries, each with a ticked checkbox, and appends a loading footer
 * when the list is not empty. Unticking a row binds that entry to one shared CloseLockDialog and
 * shows it. Confirming sends a pay-setting request for the entry. When that request succeeds, the
 * entry is removed from the shared list, the view refreshes, and OnEmptyListener fires once
 * nothing is left. Cancelling rebinds the rows. Callers drive the footer text through setLoadState
 * with the STATE_ constants.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.AutoLockItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.dialog.CloseLockDialog;
import cn.qualelor.cartoon.http.HttpRequest2;

import java.util.ArrayList;
import com.netlib.http.core.HttpResponse;

public class AutoLockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public load states passed to setLoadState; each one picks the hint text the footer row
     * shows.
     */
    public final int STATE_PULL = 0;
    public final int STATE_LOADING = 1;
    public final int STATE_END = 2;
    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder; any other value
     * would leave the holder null.
     */
    private int TYPE_ITEM = 0;
    private int TYPE_FOOTER = 1;

    /**
     * Starts at 0, which is STATE_PULL.
     */
    private int loadState = 0;
    /**
     * A single dialog serves every row; onBindViewHolder replaces its listener each time an item
     * row binds.
     */
    private CloseLockDialog unlockDialog;
    private OnEmptyListener emptyListener;
    private ArrayList<AutoLockItem> items;
    Context context;
    /**
     * The list is stored as given, so the removals in unlockItem also shrink the caller's list.
     */
    public AutoLockAdapter(Context context, ArrayList<AutoLockItem> items) {
        this.context = context;
        this.items = items;
        unlockDialog = new CloseLockDialog(context);
    }

    /**
     * The listener is called from unlockItem once the last entry has been removed.
     */
    public void setOnEmptyListener(OnEmptyListener listener){
        this.emptyListener = listener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(context).inflate(R.layout.item_unlock, parent, false);
            holder = new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(context).inflate(R.layout.refresh_footer, parent, false);
            holder = new FooterViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Item rows only fill their views when the list has entries.
            if(items!=null && items.size()!=0){
                final AutoLockItem item = items.get(position);
                itemHolder.nameText.setText(item.getCtitle());
                // Every bind re-ticks the box before the new listener is attached. The listener
                // only reacts to unticking, so this call never opens the dialog.
                itemHolder.checkBox.setChecked(true);
                // A zero discount hides the label. Any other value is multiplied by ten and shown
                // with the 折 suffix.
                if(item.getDiscount() != 0){
                    itemHolder.discountText.setVisibility(View.VISIBLE);
                    itemHolder.discountText.setText((item.getDiscount() * 10) + "折");
                }else{
                    itemHolder.discountText.setVisibility(View.GONE);
                }
            }
            // The position is kept in the tag and read back when the box changes, so the dialog
            // gets the index this holder was last bound to.
            itemHolder.checkBox.setTag(position);
            itemHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   if(!isChecked){
                       int pos = (int)itemHolder.checkBox.getTag();
                       unlockDialog.bindItem(pos, items.get(pos));
                       unlockDialog.show();
                   }
                }
            });
            // The position handed to onConfirm is the one given to bindItem when the box was
            // unticked.
            unlockDialog.setListener(new CloseLockDialog.LockListener() {
                @Override
                public void onConfirm(int position) {
                    unlockItem(items.get(position));
                }

                @Override
                public void onCancel() {
                    unlockDialog.dismiss();
                    // Rebinding after a cancel runs setChecked(true) again, so the box the user
                    // unticked shows as ticked.
                    notifyDataSetChanged();
                }
            });
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // Sets the hint for the current loadState; in all three states the progress bar and
            // hint are set to GONE.
            switch (loadState) {
                case STATE_PULL:
                    footerHolder.progressBar.setVisibility(View.GONE);
                    footerHolder.hintText.setVisibility(View.GONE);
                    footerHolder.hintText.setText("上拉加载更多...");
                    break;
                case STATE_LOADING:
                    footerHolder.progressBar.setVisibility(View.GONE);
                    footerHolder.hintText.setVisibility(View.GONE);
                    footerHolder.hintText.setText("正在加载更多数据...");
                    break;
                case STATE_END:
                    footerHolder.progressBar.setVisibility(View.GONE);
                    footerHolder.hintText.setVisibility(View.GONE);
                    footerHolder.hintText.setText("已全部加载");
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot holds the footer, so 3 entries give a count of 4; an empty list shows no
        // footer either.
        return items.size() == 0 ? 0 : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer: with a count of 4, position 3 is TYPE_FOOTER and 0 to 2
        // are TYPE_ITEM.
        return (getItemCount() == 1) ? TYPE_ITEM : ((position + 1) == getItemCount()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    /**
     * 设置底部的加载状态
     *
     * @param state
     */
    public void setLoadState(int state){
        loadState = state;
        // Rebinds every row so the footer picks up the new state.
        notifyDataSetChanged();
    }
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, discountText;
        CheckBox checkBox;

        public ItemViewHolder(View view){
            super(view);
            nameText = (TextView) view.findViewById(R.id.tv_book_name);
            discountText = (TextView) view.findViewById(R.id.tv_zhekou);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView hintText;
        private ProgressBar progressBar;

        public FooterViewHolder(View view){
            super(view);
            hintText = (TextView) view.findViewById(R.id.pull_to_load_footer_hint_textview);
            progressBar = (ProgressBar) view.findViewById(R.id.pull_to_load_footer_progressbar);
        }
    }

    /**
     * Posts the user id, the item's cid and type 0 to the pay-setting URL. Only on success is the
     * dialog closed and the entry removed; the error callback does nothing.
     */
    public void unlockItem(final AutoLockItem item){
        int userId = AppUtils.getAppContext(context).getUserId();
        HttpRequest2 httpRequest = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object response) {
                unlockDialog.dismiss();
                items.remove(item);
                notifyDataSetChanged();
                // The empty callback fires only after a removal leaves the list empty and a
                // listener is set.
                if(items.size() == 0 && emptyListener != null){
                    emptyListener.onEmpty();
                }
            }
        });
        httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {
            }
        });
        httpRequest.addParam("userid", userId);
        httpRequest.addParam("id", item.getCid());
        httpRequest.addParam("type", 0);
        httpRequest.setMethod(true, "set_user_cartoon_pay_setting");
        httpRequest.setUrl(ApiUrls.USER_CARTOON_PAY_SETTING_URL);
        httpRequest.execute();
    }

    public interface OnEmptyListener{
        void onEmpty();
    }
}
