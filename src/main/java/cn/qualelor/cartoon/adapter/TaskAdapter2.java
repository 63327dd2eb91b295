/*
 * Lists daily tasks, each with an icon picked by row position, a title, a description and a status
 * button. The rows themselves are disabled, so only the button reacts to taps. The button forwards
 * a task whose status is 0 to the TaskClickListener registered through setTaskClickListener, and
 * does nothing for completed tasks or when no listener is set. Views are reused through
 * TaskViewHolder.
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
import cn.qualelor.cartoon.bean.TaskBead.Mydata;

import java.util.List;

public class TaskAdapter2 extends BaseAdapter {

    private Context context;
    private List<Mydata> tasks;
    /**
     * Optional and may stay null; button taps are then ignored.
     */
    private TaskClickListener listener;

    public TaskAdapter2(Context context, List<Mydata> tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    public interface TaskClickListener {
        void onCompleteClick(Mydata task);
    }

    public void setTaskClickListener(TaskClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return tasks.size() ;
    }

    @Override
    public Object getItem(int position) {
        // Returns null on an empty list instead of throwing; on a non-empty list, a position out
        // of range still throws.
        return tasks.size() == 0 ? null : tasks.get(position);
    }

    @Override
    public boolean isEnabled(int position) {

        // Every row is disabled, so the list neither highlights rows nor delivers item clicks, and
        // the button is the only touch target.
        return false;
    }

    @Override
    public long getItemId(int position) {
   return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TaskViewHolder viewHolder=null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.every_day_task_item, null);
            viewHolder = new TaskViewHolder();
            viewHolder.nameText=(TextView) convertView.findViewById(R.id.task_name);
            viewHolder.descText=(TextView) convertView.findViewById(R.id.task_description);
            viewHolder.completeButton=(TextView) convertView.findViewById(R.id.complete_btn);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(viewHolder);
        }else{
            viewHolder  = (TaskViewHolder) convertView.getTag();
        }
         final Mydata task=tasks.get(position);

        // Icons follow the fixed positions 0 to 3, so the list order decides which icon a task
        // gets; rows from position 4 on get no icon here.
        if (position == 0) {
            viewHolder.iconView .setBackgroundResource(R.mipmap.zp_fenxiang);
        }else if(position == 1){
            viewHolder.iconView .setBackgroundResource(R.mipmap.zp_yuedu);
        }else if(position == 2){
            viewHolder.iconView .setBackgroundResource(R.mipmap.zp_woderenwu);
        }else if(position == 3){
            viewHolder.iconView .setBackgroundResource(R.mipmap.zp_qiandao);
        }

        if (!TextUtils.isEmpty(task.getTitle())) {
            viewHolder.nameText.setText(task.getTitle());
        }
        viewHolder.descText.setText(task.getDescription());
        // Status 0 shows "去完成"; any other value shows "已完成".
        viewHolder.completeButton.setText(task.getStatus() == 0 ? "去完成" : "已完成");

        if(task.getStatus() == 0){
            viewHolder.completeButton.setSelected(true);
            viewHolder.completeButton.setSelected(false);
        }else{
            viewHolder.completeButton.setClickable(false);
            viewHolder.completeButton.setSelected(true);
        }
        // The task is captured at bind time, and its status is checked again on that same object
        // when the button is tapped.
        viewHolder.completeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (task.getStatus() == 0&&listener!=null) {
                    listener.onCompleteClick(task);
                }
            }
        });
        return convertView;
    }

    public class TaskViewHolder{
        public TextView nameText;
        public TextView descText;
        public TextView completeButton;
        public ImageView iconView;

    }

}
