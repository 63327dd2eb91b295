/*
 * Lists user entries, each showing an avatar, nickname, post count and up to three attribute
 * labels, and opens a detail activity when a row is tapped. getView reuses rows through a tag-held
 * view holder and resets every label's text and visibility on each bind, so recycled rows show no
 * stale data.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.SquareGod;
import cn.qualelor.cartoon.ui.square.SquareGodWorkActivity;

import java.util.ArrayList;

public class SquareGodAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SquareGod> squareGods;

	public SquareGodAdapter(Context context, ArrayList<SquareGod> squareGods) {
		this.context = context;
		this.squareGods = squareGods;
	}

	@Override
	public int getCount() {
		return squareGods.size();
	}

	@Override
	public Object getItem(int position) {
		return squareGods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SquareGodViewHolder holder;
		// Child views are found only on first inflation; after that the holder comes from the
		// view's tag.
		if (convertView == null) {
			holder = new SquareGodViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.all_theme_list_item, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.theme_work_title);
			holder.label1View = (TextView) convertView.findViewById(R.id.all_theme_label1);
			holder.label2View = (TextView) convertView.findViewById(R.id.all_theme_label2);
			holder.label3View = (TextView) convertView.findViewById(R.id.all_theme_label3);
			holder.workNumView = (TextView) convertView.findViewById(R.id.theme_work_num);
			holder.coverImageView = (ImageView) convertView.findViewById(R.id.all_theme_img);
			holder.attrLayout = (LinearLayout) convertView.findViewById(R.id.theme_attr);
			holder.introView = (TextView) convertView.findViewById(R.id.theme_work_introduction);

			convertView.setTag(holder);
		} else {
			holder = (SquareGodViewHolder) convertView.getTag();
		}

		// The avatar string is parsed as a URI and set straight onto a plain ImageView.
		holder.coverImageView.setImageURI(Uri.parse(squareGods.get(position).getHead()));

		// Each bind sets the same fixed label background color, whatever the row.
		holder.label1View.setBackgroundColor(Color.parseColor("#ff9d47"));
		holder.label2View.setBackgroundColor(Color.parseColor("#ff9d47"));
		holder.label3View.setBackgroundColor(Color.parseColor("#ff9d47"));
		holder.titleView.setText(squareGods.get(position).getNickname());
		holder.workNumView.setText("当前总帖数:" + squareGods.get(position).getWork_num() + "贴");
		// This list always hides the introduction and shows the attribute strip.
		holder.introView.setVisibility(View.GONE);
		holder.attrLayout.setVisibility(View.VISIBLE);
		// attr must be non-null. One to three entries fill that many labels in order. Zero
		// entries, or more than three, hide all of them; for example, four tags show none.
		ArrayList<String> attr = squareGods.get(position).getAttr();
		int size = attr.size();
		if (size == 1) {
			holder.label1View.setVisibility(View.VISIBLE);
			// Unused labels are made INVISIBLE rather than GONE, so the used ones keep their place
			// in the row.
			holder.label2View.setVisibility(View.INVISIBLE);
			holder.label3View.setVisibility(View.INVISIBLE);
			holder.label1View.setText(attr.get(0));
		} else if (size == 2) {
			holder.label1View.setVisibility(View.VISIBLE);
			holder.label2View.setVisibility(View.VISIBLE);
			holder.label3View.setVisibility(View.INVISIBLE);
			holder.label1View.setText(attr.get(0));
			holder.label2View.setText(attr.get(1));
		} else if (size == 3) {
			holder.label1View.setVisibility(View.VISIBLE);
			holder.label2View.setVisibility(View.VISIBLE);
			holder.label3View.setVisibility(View.VISIBLE);
			holder.label1View.setText(attr.get(0));
			holder.label2View.setText(attr.get(1));
			holder.label3View.setText(attr.get(2));
		} else {
			holder.label1View.setVisibility(View.INVISIBLE);
			holder.label2View.setVisibility(View.INVISIBLE);
			holder.label3View.setVisibility(View.INVISIBLE);
		}

		// The listener is replaced on each bind so that it captures this row's position. It passes
		// the user id and nickname as the "id" and "name" extras.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SquareGodWorkActivity.class);
				intent.putExtra("id", squareGods.get(position).getUserid());
				intent.putExtra("name", squareGods.get(position).getNickname());
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Holds the row's child views so that binding skips findViewById.
	 */
	class SquareGodViewHolder {
		TextView titleView;
		ImageView coverImageView;
		TextView label1View;
		TextView label2View;
		TextView label3View;
		TextView workNumView;
		TextView introView;
		LinearLayout attrLayout;
	}
}
