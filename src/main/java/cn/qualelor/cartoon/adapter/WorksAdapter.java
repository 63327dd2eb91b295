/*
 * Reuses the square's work rows for one user's works and adds a header with the user's face, name
 * and three count tabs: own works, praised and collected. The header is inflated once in the
 * constructor, its tab texts start at 0, and the setters update them later. Tab taps pass the
 * tapped view and its TextView to the listener.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.SquareWork;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The works of a user (rows as in the square's lists) under a header with the user's face and name
 * and three tabs with their counts: own works, works praised, works collected.
 */
public class WorksAdapter extends SquareNewestAdapter {

	/** Told which tab was tapped (the tab view and its text). */
	public interface WorksListener {
		void onAllTabClick(View btn, TextView textview);

		void onGodTabClick(View btn, TextView textview);

		void onCollectTabClick(View btn, TextView textview);
	}

	/**
	 * The single header view built in the constructor; getHeader returns this same instance every
	 * time.
	 */
	private final View header;
	private final TextView worksTab;
	private final TextView goodTab;
	private final TextView collectTab;

	public WorksAdapter(Activity activity, List<SquareWork> works, String face, String name,
			final WorksListener listener) {
		// The square source constant is passed to the parent adapter along with the works list.
		super(activity, works, ApiUrls.SQUARE_SOURCE);
		// Inflated without a parent, so the layout root's own layout parameters are not applied.
		header = LayoutInflater.from(activity).inflate(R.layout.weiman_works_header, null);
		// An empty face URL leaves the header image unchanged.
		if (!TextUtils.isEmpty(face)) {
			((SimpleDraweeView) header.findViewById(R.id.weiman_face)).setImageURI(Uri.parse(face));
		}
		((TextView) header.findViewById(R.id.weiman_name)).setText(name);
		worksTab = (TextView) header.findViewById(R.id.weiman_tab_works);
		goodTab = (TextView) header.findViewById(R.id.weiman_tab_good);
		collectTab = (TextView) header.findViewById(R.id.weiman_tab_collect);
		// Sets each tab label to a count of 0, e.g. "作品 0", until real counts arrive.
		setCount(0);
		setGodCount(0);
		setCollectCount(0);
		// The listener must not be null; each tab tap calls it directly.
		worksTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAllTabClick(v, worksTab);
			}
		});
		goodTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onGodTabClick(v, goodTab);
			}
		});
		collectTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCollectTabClick(v, collectTab);
			}
		});
	}

	public View getHeader() {
		return header;
	}

	/**
	 * Rewrites the label with the new count, e.g. 5 gives "作品 5".
	 */
	public void setCount(int count) {
		worksTab.setText("作品 " + count);
	}

	public void setGodCount(int count) {
		goodTab.setText("赞过 " + count);
	}

	public void setCollectCount(int count) {
		collectTab.setText("收藏 " + count);
	}
}
