/*
 * Lists BookFlagBean entries, each row showing chapter name, formatted time and text, with an
 * optional checkbox. The caller supplies the list through setFlags and switches the checkboxes on
 * or off with setSelectable. getView reads both on every bind, so after changing either the owner
 * must refresh the list before rows update. Checkbox changes are reported by row position through
 * OnFlagCheckedListener; the adapter itself never changes a bean's selection.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.qcbean.BookFlagBean;

import java.util.ArrayList;

public class BookFlagAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied; null is allowed and makes getCount report zero rows.
	 */
	private ArrayList<BookFlagBean> flags;
	private boolean selectable;
	private BookFlagAdapter.OnFlagCheckedListener listener;
	class FlagViewHolder {
		TextView chapterName;
		TextView time;
		TextView content;
		CheckBox checkBox;
	}
	
	public BookFlagAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		if (flags != null) {
			return flags.size();
		}
		return 0;
	}

	public void setSelectable(boolean selectable){
		this.selectable = selectable;
	}
	
	public void setFlags(ArrayList<BookFlagBean> flags){
		this.flags = flags;
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
		FlagViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_bookflag, null);
			holder = new FlagViewHolder();
			holder.chapterName = (TextView)convertView.findViewById(R.id.iv_chaptername);
			holder.time = (TextView)convertView.findViewById(R.id.tv_time);
			holder.content = (TextView)convertView.findViewById(R.id.tv_content);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.iv_choose);
			convertView.setTag(holder);
		} else {
			holder = (FlagViewHolder) convertView.getTag();
		}
		holder.chapterName.setText(flags.get(position).getCname());
		holder.time.setText(StringUtils.formatTime(flags.get(position).getTime()));
		holder.content.setText(flags.get(position).getValue());
		// The old listener is detached before setChecked. Otherwise restoring a recycled row's
		// state would fire the listener captured for the position that row showed before.
		holder.checkBox.setOnCheckedChangeListener(null);
		if(selectable){
			holder.checkBox.setVisibility(View.VISIBLE);
			if(flags.get(position).isSelect()){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
		}else{
			// A hidden checkbox keeps whatever checked state the recycled row had, because its
			// state is only refreshed while selectable is true.
			holder.checkBox.setVisibility(View.GONE);
		}
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (listener !=null) {
					// position is the final getView argument captured when this row was last
					// bound, so it matches the bean the row now shows.
					listener.onFlagChecked(isChecked, position);
				}
			}
		});
		return convertView;
	}

	public interface OnFlagCheckedListener {
		public void onFlagChecked(boolean checked, int position);
	}

	public void setOnFlagCheckedListener(
			BookFlagAdapter.OnFlagCheckedListener listener) {
		this.listener = listener;
	}
}
