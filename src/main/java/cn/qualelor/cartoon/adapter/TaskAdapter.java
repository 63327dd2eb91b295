/*
 * Lists daily tasks from a list of MyExtra entries, each row showing an icon picked by task id,
 * the title, the description and a button labelled 去完成. Rows themselves are disabled, so the only
 * action is the button. It reports the row position to the PositionCallback and then logs a
 * tracking event for the task through EventTracker2. getView inflates every_day_task_item only
 * when no row is offered for reuse, and caches its views in a TaskViewHolder kept as the row's
 * tag.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.TaskBead.MyExtra;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.util2.EventTracker2;

import java.util.List;

public class TaskAdapter extends BaseAdapter {
	private Context context;
	private List<MyExtra> tasks;
    private PositionCallback listener;
	private EventTracker2 reporter;//报表工具类

	public TaskAdapter(Context context, List<MyExtra> tasks) {
		this.context = context;
		this.tasks = tasks;
		this.reporter = new EventTracker2(context);
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list yields null instead of calling get, while any other position goes straight
		// to get.
		return tasks.size() == 0 ? null : tasks.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports itself disabled, so the list does not treat rows as selectable or
		// clickable, and clicks come only from the button.
		return false;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setListener(PositionCallback listener) {
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		TaskViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.every_day_task_item, null);
			holder = new TaskViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.task_name);
			holder.descriptionView = (TextView) view.findViewById(R.id.task_description);
			holder.completeButton = (TextView) view.findViewById(R.id.complete_btn);
			holder.iconView = (ImageView) view.findViewById(R.id.icon);
			view.setTag(holder);
		} else {
			holder = (TaskViewHolder) view.getTag();
		}

		final MyExtra task = tasks.get(position);
		// Ids other than 13–17 clear the background, so a recycled row shows no icon for them.
		if (task.getId() == 13) {
			holder.iconView.setBackgroundResource(R.mipmap.zp_bandingshouji);
		}else if (task.getId() == 14) {
			holder.iconView.setBackgroundResource(R.mipmap.zp_xiugaiziliao);
		}else if (task.getId() == 15) {
			holder.iconView.setBackgroundResource(R.mipmap.zp_fabiaotiezi);
		}else if (task.getId() == 16) {
			holder.iconView.setBackgroundResource(R.mipmap.zp_guangzhuyonghu);
		}else if (task.getId() == 17) {
			holder.iconView.setBackgroundResource(R.mipmap.zp_tianjiashoucang);
		}else {
			holder.iconView.setBackgroundResource(0);
		}

		// An empty title clears the previous text in a recycled row.
		if (!TextUtils.isEmpty(task.getTitle())) {
			holder.titleView.setText(task.getTitle());
		} else {
			holder.titleView.setText("");
		}

		holder.descriptionView.setText(task.getDescription());

		//点击事件
		holder.completeButton.setText("去完成");
		holder.completeButton.setSelected(true);
		holder.completeButton.setSelected(false);
		holder.completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener set, a tap neither calls back nor reports, because reportTask
				// sits inside this check.
				if (listener != null) {
					listener.onPositionClick(position);
					//报表
					reportTask(task);
				}
			}
		});
		return view;
	}

	public class TaskViewHolder {
		public TextView titleView, descriptionView, completeButton;
		public ImageView iconView;
	}

	/** 上报任务事件 */
	private void reportTask(MyExtra task) {
		if (reporter != null) {
			if (task.getId() == 13) {
				reporter.trackEvent("绑定", 564);
			}else if (task.getId() == 14) {
				reporter.trackEvent("上传", 565);
			}else if (task.getId() == 15) {
				reporter.trackEvent("发帖", 566);
			}else if (task.getId() == 16) {
				reporter.trackEvent("关注", 567);
			}else if (task.getId() == 17) {
				reporter.trackEvent("收藏", 568);
			}
		}
	}

}
