/*
 * Shows recent reading history in a RecyclerView where adapter position 0 is always a merge banner
 * and every later position maps to historyList index position minus one. getItemViewType returns
 * type 0 only for the banner, which onCreateViewHolder turns into a MergeViewHolder, and type 1
 * for history rows. Callers supply the list, the checked-index map and the check and merge flags
 * through setters; of these only setMergeVisible notifies the view, so other changes need the
 * caller to refresh. Row taps, continue taps and banner taps go to optional listener interfaces,
 * with list indexes rather than adapter positions.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.UserLevelUtil;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.util2.EventTracker;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 最近阅读列表
 */
public class ReadHistoryAdapter extends RecyclerView.Adapter {

	private Context context;

	private LayoutInflater inflater;

	private List<CartoonBookReadStateInfo> historyList;

	private Display display;

	private DisplayMetrics metrics;

	private int itemLayoutRes;

	/**
	 * Checked rows keyed by list index (adapter position minus one); binding only asks whether get
	 * returns non-null. Must be set before any history row binds.
	 */
	private HashMap<Integer, Integer> checkedPositions;

	private boolean checkMode = false;

	private OnItemClickListener itemClickListener;

	private OnContinueListener continueListener;

	private boolean mergeVisible = false;

	private MergeActionListener mergeListener;

	/**
	 * Read once in the constructor from the app's current user id and handed to
	 * UserLevelUtil.isValidUser when the banner binds; a later change of user is not picked up.
	 */
	private int userType;

	public ReadHistoryAdapter(Context context, int resourceId) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		display = AppUtils.getDisplay(context);
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		historyList = new ArrayList<CartoonBookReadStateInfo>();
		this.itemLayoutRes = resourceId;
		this.userType = AppContext.getInstance().getUserId();
	}

	public void setContinueListener(OnContinueListener continueListener) {
		this.continueListener = continueListener;
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setCheckMode(boolean check) {
		this.checkMode = check;
	}

	public void setCheckedPositions(HashMap<Integer, Integer> positions) {
		this.checkedPositions = positions;
	}

	public void setHistoryList(List<CartoonBookReadStateInfo> list) {
		if (list != null) {
			this.historyList = list;
		} else {
			this.historyList = new ArrayList<CartoonBookReadStateInfo>();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		RecyclerView.ViewHolder vh;
		if (position == 0) {
			View mergeView = inflater.inflate(R.layout.item_book_history_marge,parent, false);
			vh = new MergeViewHolder(mergeView);
		}else {
			View view = inflater.inflate(itemLayoutRes, parent, false);
			vh = new HistoryViewHolder(view);
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		if(holder instanceof MergeViewHolder){
			// The banner shows only when mergeVisible is set and the user passes
			// UserLevelUtil.isValidUser; the current visibility is checked first so it changes
			// only when it differs.
			if (mergeVisible && UserLevelUtil.isValidUser(userType)) {
				if (((MergeViewHolder) holder).mergeLayout.getVisibility() == View.GONE) {
					((MergeViewHolder) holder).mergeLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if (((MergeViewHolder) holder).mergeLayout.getVisibility() == View.VISIBLE) {
					((MergeViewHolder) holder).mergeLayout.setVisibility(View.GONE);
				}
			}
			((MergeViewHolder) holder).closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener field is read at tap time, so one set after binding still
					// receives the tap.
					if (mergeListener != null) {
						mergeListener.onCloseClick();
					}
				}
			});
			((MergeViewHolder) holder).mergeText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mergeListener != null) {
						mergeListener.onMergeClick();
					}
				}
			});
		}else if(holder instanceof HistoryViewHolder){
			if (historyList != null || historyList.size() != 0) {
				// Adapter position 1 is list index 0, e.g. position 4 binds historyList.get(3).
				CartoonBookReadStateInfo book = historyList.get(position - 1);

				if (book.getThumb() != null) {
					Uri uri = Uri.parse(book.getThumb());
					((HistoryViewHolder) holder).coverImage.setImageURI(uri);
				} else {
					Uri uri = Uri.parse("res:///2130838064");
					((HistoryViewHolder) holder).coverImage.setImageURI(uri);
				}

				((HistoryViewHolder) holder).titleText.setText(book.getBook_name());

				// The chapter line is hidden when there is no chapter name, yet its text is still
				// set below with the 看到 prefix.
				if (StringUtils.isEmpty(book.getChapter_name())) {
					((HistoryViewHolder) holder).chapterText.setVisibility(View.GONE);
				} else {
					((HistoryViewHolder) holder).chapterText.setVisibility(View.VISIBLE);
				}

				((HistoryViewHolder) holder).chapterText.setText("看到" + book.getChapter_name());

				// In check mode the continue button becomes INVISIBLE rather than GONE, keeping
				// its layout space while the checkbox shows; the checkbox state then comes from
				// checkedPositions at the list index.
				if (checkMode) {
					((HistoryViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
					((HistoryViewHolder) holder).continueButton.setVisibility(View.INVISIBLE);
				} else {
					((HistoryViewHolder) holder).checkBox.setVisibility(View.GONE);
					((HistoryViewHolder) holder).continueButton.setVisibility(View.VISIBLE);
				}
				((HistoryViewHolder) holder).checkBox.setChecked(checkedPositions.get(position - 1) != null);
			}
			((HistoryViewHolder) holder).continueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Without a continue listener the tap neither records the tracking event nor
					// reports anything.
					if (continueListener != null) {
						HashMap<String, String> map=new HashMap<>();
						map.put("收藏_历史_续看按钮","收藏_历史_续看按钮");
						EventTracker.trackPvUv(context, map, "event_collection_history_continueread_pv", "event_collection_history_continueread_uv", 253);

						continueListener.onClick(position - 1);
					}
				}
			});

			((HistoryViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(position - 1);
					}
				}
			});
		}
	}

	@Override
	public int getItemViewType(int position) {
		return position==0 ? 0:1;
	}

	@Override
	public int getItemCount() {
		// One extra slot for the banner, so an empty or null list still yields one item.
		return historyList == null ? 1 : historyList.size() + 1;
	}

	public boolean isMergeVisible() {
		return mergeVisible;
	}

	public void setMergeVisible(boolean mergeVisible) {
		this.mergeVisible = mergeVisible;
		// Rebinds only the banner row so the new flag takes effect.
		notifyItemChanged(0);
	}

	public void removeItem(int position) {
		// Out-of-range indexes are ignored; the view is not notified here, and list index i sits
		// at adapter position i+1 when the caller does so.
		if (position >= 0 && position < historyList.size()) {
			historyList.remove(position);
		}
	}

	public void setMergeListener(MergeActionListener mergeListener) {
		// A null argument is ignored, so once set the merge listener cannot be cleared through
		// this method.
		if (mergeListener != null) {
			this.mergeListener = mergeListener;
		}
	}

	/**
	 * Holds the banner container and its close and merge controls.
	 */
	public class MergeViewHolder extends RecyclerView.ViewHolder
	{
		public RelativeLayout mergeLayout;
		public ImageView closeButton;
		public TextView mergeText;

		public MergeViewHolder(View itemView) {
			super(itemView);
			mergeLayout = (RelativeLayout) itemView.findViewById(R.id.marge_history_rl);
			closeButton = (ImageView) itemView.findViewById(R.id.close_history_iv);
			mergeText = (TextView) itemView.findViewById(R.id.marge_hisroty_tv);
		}
	}

	/**
	 * Holds one history row's cover, title, chapter text, continue button and checkbox, looked up
	 * once per inflated row.
	 */
	public class HistoryViewHolder extends RecyclerView.ViewHolder {
		private SimpleDraweeView coverImage;
		private TextView titleText;
		private TextView chapterText;
		private TextView continueButton;
		private CheckBox checkBox;

		public HistoryViewHolder(View view) {
			super(view);
			coverImage = (SimpleDraweeView) view.findViewById(R.id.cover_img);
			titleText = (TextView) view.findViewById(R.id.title);
			chapterText = (TextView) view.findViewById(R.id.chapter);
			continueButton = (TextView) view.findViewById(R.id.continue_btn);
			checkBox = (CheckBox) view.findViewById(R.id.item_historyChecked);
		}
	}

	/**
	 * Receives the list index of a tapped history row.
	 */
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnContinueListener {
		void onClick(int position);
	}

	/**
	 * Callbacks for the banner's merge text and close button.
	 */
	public interface MergeActionListener {
		void onMergeClick();

		void onCloseClick();
	}
}
