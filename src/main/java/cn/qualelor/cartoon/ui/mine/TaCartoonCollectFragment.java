/*
 * Shows another user's collected comics in a grid. onCreateView inflates the layout, empties
 * collectedBooks and attaches a CartoonCollectAdapter to that same list. loadCollects must be
 * called after onCreateView, because it relies on appContext, which is assigned there. While
 * CollectManager.syncRemotePage fetches the first page, loadCollects shows a loading dialog. Each
 * page it delivers goes to showCollects, which refills the shared list in place and notifies the
 * adapter, and a tap on the grid opens one of two detail screens depending on the book's view
 * type.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CartoonCollectAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 他人收藏
 */
public class TaCartoonCollectFragment extends BaseFragment {

	private GridView gridView;
	private TextView emptyText;
	private AppContext appContext;
	private LoadingDialog loadingDialog;
	private CartoonCollectAdapter adapter = null;
	/**
	 * The adapter is built on this same list object, so change its contents in place rather than
	 * assigning a new list.
	 */
	public List<CollectBook> collectedBooks = new ArrayList<CollectBook>();

	
	/**
	 * Position-to-book map handed to the adapter in initGridView; nothing in this class reads or
	 * writes it directly.
	 */
	private SparseArray<CollectBook> booksByPosition = new SparseArray<>();

	/**
	 * Creates a new instance of this fragment; the target id is not used.
	 */
	public static TaCartoonCollectFragment newInstance(int targetId) {
		return new TaCartoonCollectFragment();
	}

	public TaCartoonCollectFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_ta_cartoon_collect,
				container, false);
		// The dialog is built once and kept when the view is re-created; onFinish and onDestroy
		// dismiss it.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity());
		}
		emptyText = (TextView) view.findViewById(R.id.no_favor_txt);
		gridView = (GridView) view.findViewById(R.id.favorGridView);
		appContext =  AppUtils.getAppContext(getActivity());
		
		// Start each new view with an empty grid before the adapter is attached to the list.
		collectedBooks.clear();
		initGridView();
		
		return view;
	}
	//初始化gridview
		private void initGridView() {
			
			adapter = new CartoonCollectAdapter(collectedBooks, getActivity(), false, R.layout.favorgridviewitem);
			
			adapter.setItemsByPosition(booksByPosition);
			gridView.setAdapter(adapter);
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tap goes ahead only when CollectManager's static list is non-null, but
					// the book itself is read from this fragment's collectedBooks at the tapped
					// position.
					if(CollectManager.collectedBooks != null) {
						CollectBook mCollectBook = collectedBooks.get(position);
						if(mCollectBook != null) {
							// View type 0 opens the regular book detail entry and any other value
							// opens startTiaomanDetail; both calls pass true and no preloaded
							// detail info.
							if(mCollectBook.getViewType() == 0) {
								CartoonHelper.openBookDetailEntry(getActivity(), mCollectBook.getBookId(), true, null);
							} else {
								CartoonHelper.startTiaomanDetail(getActivity(), mCollectBook.getBookId(), true, null);
							}
						}
					}
				}
			});
		}
		/**
		 * Builds a CartoonBookDetailInfo from the item so the detail screen gets the title,
		 * thumbnail, update time and view type up front, with a null title or thumbnail turned
		 * into an empty string. The id passed on is the bid argument, not item.getBookId().
		 */
		public void openCollectDetail(int bid, CollectBook item) {
			
			CartoonBookDetailInfo bookDetailInfo = new CartoonBookDetailInfo();
			bookDetailInfo.setTitle(item.getTitle() == null ? "":item.getTitle());
			bookDetailInfo.setThumb(item.getThumb() == null ? "":item.getThumb());
			bookDetailInfo.setUpdatetime(item.getUpdateTime());
			bookDetailInfo.setView_type(item.getViewType());
			if(bookDetailInfo.getView_type() == 0){
				CartoonHelper.openBookDetailEntry(getActivity(), bid, true, bookDetailInfo);	
			}else{
				CartoonHelper.startTiaomanDetail(getActivity(), bid, true, bookDetailInfo);
			}
	    }
	 public void loadCollects(int targetId) {
		    if(loadingDialog != null) {
				loadingDialog.show();
			}
		    // Requests from offset 0 for targetId on behalf of the logged-in user; each page
		    // delivered goes through showCollects, and onFinish dismisses the dialog.
		    CollectManager.syncRemotePage(appContext, appContext.getUserId(), targetId, 0, new CollectManager.CollectCallback() {

				@Override
				public void onPageLoaded(List<CollectBook> items, int type,
						int size, int itemsCount) {
					showCollects(items);
				}

				@Override
				public void onFinish() {
					if(loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}
			});
	 }
	public void showCollects(List<CollectBook> items) {
				// For null or empty input only the message changes, so the list and grid keep
				// whatever they showed before.
				if (items == null || items.size() == 0) {
					emptyText.setText("TA还没有收藏漫画╮(╯▽╰)╭");
					return;
				} else {
					emptyText.setText("");
				}

				collectedBooks.clear();
				collectedBooks.addAll(items);
				// The adapter holds this same list object, so this notification is what makes the
				// grid redraw with the new contents.
				adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here stops the dialog from staying on screen after the fragment is destroyed
		// while a load is still running.
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

}
