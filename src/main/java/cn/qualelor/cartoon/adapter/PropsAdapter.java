/*
 * Shows gift props that can be picked one at a time, with a count from 1 to at most 99. Selection
 * state shared by all rows lives in the adapter: selected and lastSelected hold the chosen index,
 * quantity its count, and the chosen PropsInfo's num mirrors quantity while other items are reset
 * to 0. Tapping a row selects it, plus and minus change quantity, and each change calls
 * OnPropsSelectedListener and redraws the affected rows. selectProps makes the same kind of
 * selection from code. Click handlers are only attached when a listener was set before the row was
 * bound.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.qcbean.PropsInfo;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class PropsAdapter extends RecyclerView.Adapter<PropsAdapter.PropsViewHolder> {
	public interface OnPropsSelectedListener {
		void onPropsSelected(int index);
	}

	/**
	 * -1 means nothing chosen yet; comparing with selected lets a repeat tap on the same row keep
	 * its count.
	 */
	private int lastSelected = -1;

	private int selected = -1;
	/**
	 * One count for the whole adapter, applied to whichever row is selected; it stays 0 until the
	 * first selection.
	 */
	private int quantity = 0;

	Point screenSize;
	private OnPropsSelectedListener listener;
	private List<PropsInfo> props;
	private Context context;
	private int layoutId;
	private int selectedCount;

	public void setListener(OnPropsSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * The context must be an Activity, since it is cast to read the default display size into
	 * screenSize.
	 */
	public PropsAdapter(List<PropsInfo> props, Context context, int layoutId) {
		this.props = props;
		this.context = context;

		this.layoutId = layoutId;
		screenSize = new Point();
		((Activity) context).getWindowManager().getDefaultDisplay().getSize(screenSize);
	}

	public List<PropsInfo> getProps() {
		return props;
	}

	/**
	 * Reports the current quantity.
	 */
	public int getSelectedCount() {
		return quantity;
	}

	@Override
	public int getItemCount() {
		return props.size();
	}

	public PropsViewHolder createPropsViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(layoutId, null, false);

		return new PropsViewHolder(view);
	}

	@Override
	public void onBindViewHolder(PropsViewHolder holder, int position) {
		bindProps(holder, position);
	}

	@Override
	public PropsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createPropsViewHolder(parent, viewType);
	}

	public void bindProps(final PropsViewHolder holder, final int position) {
		holder.num.setText(props.get(position).getNum() + "");
		// Count and buttons show only on rows with a nonzero num, which after a tap selection is
		// only the selected row.
		if (props.get(position).getNum() != 0) {
			holder.num.setVisibility(View.VISIBLE);
			holder.reduceText.setVisibility(View.VISIBLE);
			// Minus is dimmed at 1 and plus at 99 to mark the limits; for example quantity 1 gives
			// a dimmed minus and a white plus.
			if (quantity > 1) {
				holder.reduceText.setTextColor(context.getResources().getColor(R.color.white));
			} else {
				holder.reduceText.setTextColor(context.getResources().getColor(R.color.white_55));
			}
			holder.plusText.setVisibility(View.VISIBLE);
			if (quantity < 99) {
				holder.plusText.setTextColor(context.getResources().getColor(R.color.white));
			} else {
				holder.plusText.setTextColor(context.getResources().getColor(R.color.white_55));
			}
		} else {
			holder.num.setVisibility(View.GONE);
			holder.reduceText.setVisibility(View.GONE);
			holder.plusText.setVisibility(View.GONE);
		}
		holder.name.setText(props.get(position).getGoods_name());
		// Types 0 and 1 pick the currency suffix; any other type leaves the price text from the
		// recycled view.
		if (props.get(position).getConsume_type() == 0) {
			holder.price.setText(props.get(position).getConsume_value() + "虫币");
		} else if (props.get(position).getConsume_type() == 1) {
			holder.price.setText(props.get(position).getConsume_value() + "虫坷垃");
		}
		// The selected row gets a yellow 5px border over the same 3dp corner rounding the others
		// use.
		if (position == selected) {
			GenericDraweeHierarchy hierarchy = holder.image.getHierarchy();

			RoundingParams roundingParams = RoundingParams.fromCornersRadius(dpToPx(context, 3));
			roundingParams.setBorder(context.getResources().getColor(R.color.ks_yellow), 5);
			hierarchy.setRoundingParams(roundingParams);
		} else {
			holder.image.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(dpToPx(context, 3)));
		}

		Uri uri = null;
		if (StringUtils.isEmpty(props.get(position).getPic_url())) {
			uri = Uri.parse("res:///" + props.get(position).getSource());

		} else {
			uri = Uri.parse(props.get(position).getPic_url());
		}
		// The URI is kept as the view's tag so that rebinding after notifyItemChanged does not
		// reload an unchanged image.
		if (!uri.equals(holder.image.getTag())) {
			holder.image.setTag(uri);
			holder.image.setImageURI(uri);
		}

		if (listener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected = position;
					// Only a change of selection resets state: other rows with a count are zeroed
					// and redrawn, and quantity restarts at 1. A repeat tap on the selected row
					// keeps its count and just notifies the listener again.
					if (lastSelected != selected) {
						for (int i = 0; i < props.size(); i++) {
							if (i != position && props.get(i).getNum() > 0) {
								props.get(i).setNum(0);
								notifyItemChanged(i);
							}
						}
						lastSelected = selected;

						quantity = 1;
						props.get(position).setNum(quantity);
					}

					listener.onPropsSelected(position);
					notifyItemChanged(position);

				}
			});
			holder.plusText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quantity++;
					// Going past 99 pins the count at 99, dims plus and shows a toast without
					// notifying; for example a tap at 99 makes 100, which is set back to 99.
					if (quantity > 99) {
						quantity = 99;
						holder.plusText.setTextColor(context.getResources().getColor(R.color.white_55));
						Toast.makeText(context, "一次最多打赏99个道具", Toast.LENGTH_SHORT).show();
					} else {
						props.get(position).setNum(quantity);
						listener.onPropsSelected(position);
						notifyItemChanged(position);
					}

				}
			});
			holder.reduceText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The count never drops below 1, but the listener and the redraw still run
					// when it is already 1.
					if (quantity >1) {
						quantity--;
					}
					props.get(position).setNum(quantity);
					listener.onPropsSelected(position);
					notifyItemChanged(position);

				}
			});

		}
	}

	/**
	 * Selects a prop from code with quantity 1 and notifies; unlike a tap it does not zero other
	 * props' counts, and it calls the listener without a null check.
	 */
	public void selectProps(int position) {

		lastSelected = position;
		selected = position;

		quantity = 1;
		props.get(position).setNum(quantity);

		listener.onPropsSelected(position);
		notifyItemChanged(position);
	}

	public static class PropsViewHolder extends RecyclerView.ViewHolder {


		public SimpleDraweeView image;
		public TextView price;
		public TextView name;
		public TextView num;
		public TextView reduceText;
		public TextView plusText;

		public PropsViewHolder(View itemView) {
			super(itemView);

			initViews();
		}

		private void initViews() {
			image = (SimpleDraweeView) itemView.findViewById(R.id.props_img);
			// A 1.0 ratio keeps each prop image square.
			image.setAspectRatio(1.0f);
			name = (TextView) itemView.findViewById(R.id.props_name);
			price = (TextView) itemView.findViewById(R.id.props_price);
			num = (TextView) itemView.findViewById(R.id.select_num);
			reduceText = (TextView) itemView.findViewById(R.id.reduce_txt);
			plusText = (TextView) itemView.findViewById(R.id.plus_txt);
		}


	}
	private int dpToPx(Context context, int dp) {
		// Adds 0.5 before truncating so the result rounds; for example 3dp at density 1.5 gives
		// 4.5 + 0.5 = 5px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
