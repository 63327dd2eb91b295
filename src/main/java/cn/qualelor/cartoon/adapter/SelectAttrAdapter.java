/*
 * Shows BookBadgeResources as checkable rows and keeps their checked state in two places: each
 * item's status, set to 1 or 0, and the myChecked map keyed by position, which sets each checkbox
 * on bind. attrType picks both the icon to show and the selection rule: type 3 allows one checked
 * item, while types 0, 1 and 2 turn back a fourth pick with a toast. A tap on the row toggles the
 * checkbox, whose listener updates the status and the map, applies the rule, refreshes the list
 * and notifies the listener. attrType starts at 0 until setAttrType is called.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.BookBadgeResources;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAttrAdapter extends BaseAdapter {

    protected OnAttrCheckListener listener;
    protected Activity activity;
    protected List<BookBadgeResources> items;
    protected int attrType; // 属性值类型：3 为单选，0、1、2 最多选 3 个
    /**
     * Maps position to checked state and is read on every bind; entries come from item status or
     * user checks and are dropped on uncheck or when a single-choice pick clears other rows.
     */
    private Map<Integer, Boolean> myChecked = new HashMap<Integer, Boolean>();
    /**
     * True only while getView restores a checkbox, so the change listener can tell that
     * programmatic change apart from a user's.
     */
    private boolean binding;

    public SelectAttrAdapter(Activity activity, List<BookBadgeResources> items) {
        this.activity = activity;
        this.items = items;
    }

    public interface OnAttrCheckListener {
        void onItemChecked(BookBadgeResources resources, boolean isChecked);
    }

    public void setOnCheckListener(OnAttrCheckListener listener) {
        this.listener = listener;
    }

    public int getAttrType() {
        return attrType;
    }

    public void setAttrType(int attrType) {
        this.attrType = attrType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = AppUtils.getLayoutInflater(activity);
            AttrViewHolder attrViewHolder = new AttrViewHolder();
            convertView = layoutInflater.inflate(R.layout.select_attr_item, null);
            attrViewHolder.attrIcon = (ImageView) convertView.findViewById(R.id.attr_icon);
            attrViewHolder.attrName = (TextView) convertView.findViewById(R.id.attr_name);
            attrViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_item);
            attrViewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.iten_layout);
            convertView.setTag(attrViewHolder);
        }
        final AttrViewHolder itemHolder = (AttrViewHolder) convertView.getTag();
        final BookBadgeResources item = items.get(position);
        if (item != null) {
            // Each type reads a different drawable from the item; a resource id of 0 leaves the
            // icon as it was.
            if (getAttrType() == 3) {
                if (item.getGenderIcon() != 0)
                    itemHolder.attrIcon.setImageResource(item.getGenderIcon());
            } else if (getAttrType() == 2) {
                if (item.getTypeBg() != 0)
                    itemHolder.attrIcon.setImageResource(item.getTypeBg());
            } else if (getAttrType() == 1) {
                if (item.getCategoryBg() != 0)
                    itemHolder.attrIcon.setImageResource(item.getCategoryBg());
            } else if (getAttrType() == 0) {
                if (item.getTagBg() != 0)
                    itemHolder.attrIcon.setImageResource(item.getTagBg());
            }

            itemHolder.attrName.setText(item.getName());
            // The listener is replaced on each bind so it captures this row's item and position.
            // Changes made while the state is restored below are ignored by it, so only user
            // changes are handled.
            itemHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (binding) {
                        return;
                    }
                    item.setStatus(isChecked ? 1 : 0);
                    if (isChecked) {
                        myChecked.put(position, item.hasStatus());
                    } else {
                        myChecked.remove(position);
                    }
                    // Single choice: checking a row sets every other item's status to 0 and
                    // removes it from the map, and the refresh below redraws those rows unchecked.
                    if (getAttrType() == 3) {
                        if (buttonView.isChecked()) {
                            for (int i = 0; i < items.size(); i++) {
                                if (i != position) {
                                    items.get(i).setStatus(0);
                                    myChecked.remove(i);
                                }
                            }
                        }
                    } else if (getAttrType() == 0 || getAttrType() == 2 || getAttrType() == 1) {
                        // The sum covers all items, so with three already checked a fourth pick
                        // makes it 4; that item's status is reset to 0, its entry is rewritten
                        // from hasStatus(), and the refresh redraws the row from the map.
                        if (sumItemValues() > 3) {
                            item.setStatus(0);
                            myChecked.put(position, item.hasStatus());
                            AppUtils.showToast(activity, "最多选择3个...");
                        }
                    }
                    // Redraws every row so the status and map changes above show on screen.
                    notifyDataSetChanged();
                    if (listener != null) {
                        // The listener always receives true as the second argument, whether the
                        // change was a check, an uncheck or a rejected fourth pick.
                        listener.onItemChecked(item, true);
                    }
                }
            });
            // A tap anywhere on the row flips the checkbox, which fires the change listener above.
            itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isChecked = !itemHolder.checkBox.isChecked();
                    itemHolder.checkBox.setChecked(isChecked);
                }
            });
            // Items that arrive already marked are added to the map on their first bind, so
            // preselected rows show as checked.
            if (item.hasStatus()) {
                myChecked.put(position, item.hasStatus());
            }
            // binding wraps the setChecked call so the listener returns at once; without it a
            // restore would rewrite the status and notify the listener.
            binding = true;
            if (myChecked.containsKey(position)) {
                itemHolder.checkBox.setChecked(myChecked.get(position));
            } else {
                // A position with no map entry is forced unchecked, which clears a state left over
                // on a reused row.
                itemHolder.checkBox.setChecked(false);
            }
            binding = false;
        }
        return convertView;
    }

    /**
     * Adds up every item's status; while statuses are 0 or 1 this is the number of checked items
     * compared against the limit of 3.
     */
    private int sumItemValues() {
        int sum = 0;
        for (int i = 0; i < items.size(); i++) {
            BookBadgeResources item = items.get(i);
            sum += item.getStatus();
        }
        return sum;
    }

    protected class AttrViewHolder {

        ImageView attrIcon;
        TextView attrName;
        CheckBox checkBox;
        LinearLayout itemLayout;
    }

}
