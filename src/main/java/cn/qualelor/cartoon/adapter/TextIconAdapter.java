/*
 * A generic list adapter that pairs a text array with an icon resource array. It inflates a layout
 * given by the caller and fills the text and icon views whose ids the caller supplies. A missing
 * text or icon at a position hides the matching view instead of failing.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TextIconAdapter extends BaseAdapter {
	private int itemLayout;
	private int textId, iconId;
	private String[] texts;
	protected LayoutInflater inflater;
	private int[] icons;
	private Context context;

	public TextIconAdapter(Context context, int itemLayout, int textId,
			int iconId, String[] texts, int[] icons) {
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemLayout = itemLayout;
		this.textId = textId;
		this.iconId = iconId;
		this.texts = texts;
		this.icons = icons;
	}

	/**
	 * Replaces the array without calling notifyDataSetChanged; the caller must trigger the redraw.
	 */
	public void setTexts(String[] texts) {
		this.texts = texts;
	}

	@Override
	public int getCount() {
		// The item count follows texts only; icons may be shorter or longer.
		return texts.length;
	}

	@Override
	public Object getItem(int position) {
		return texts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but attachToRoot false applies the parent's layout params
			// without adding the view to it.
			convertView = inflater.inflate(itemLayout, parent, false);
		}

		String text = getText(position);
		int icon = getIcon(position);
		TextView viewt = (TextView) convertView.findViewById(textId);
		if (text != null) {
			viewt.setText(text);
			viewt.setVisibility(View.VISIBLE);
		} else {
			viewt.setVisibility(View.GONE);
		}
		ImageView viewi = (ImageView) convertView.findViewById(iconId);
		// An icon of 0 means no icon, because getIcon returns 0 when the array is null or too
		// short. For example, with three texts and two icons, position 2 shows its text and no
		// image.
		if (icon > 0) {
			viewi.setImageDrawable(context.getResources().getDrawable(icon));
			viewi.setVisibility(View.VISIBLE);
		} else {
			viewi.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Returns null when texts is null or the position is past its end, and getView then hides the
	 * text view.
	 */
	public String getText(int position) {
		String string = null;
		if (texts != null) {
			int textLength = texts.length;
			if (textLength != 0 && textLength > position) {
				string = texts[position];
			}
		}
		return string;
	}

	public int getIcon(int position) {
		int icon = 0;
		if (icons != null) {
			int iconlength = icons.length;
			if (iconlength != 0 && iconlength > position) {
				icon = icons[position];
			}
		}

		return icon;
	}
}
