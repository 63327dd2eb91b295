/*
 * Lists another user's cartoon collection in a grid and opens the tapped entry. The view-building
 * method clears cartoonList and then binds an adapter over it. loadFavorites fetches entries
 * through CollectLoader and hands the result to showFavorites, which refills that same list and
 * notifies the adapter. A loading dialog is shown while a fetch runs and is dismissed in
 * onComplete or in M().
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CartoonCollectAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.model.CartoonCollect;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.LoadingDialog2;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows another user's cartoon collection in a grid. Each new view clears the list before the
 * adapter is bound.
 */
public class TaCartoonCollectFragment extends BaseFragment {
	private GridView gridView;
	/**
	 * Built in initGridView around cartoonList, so showFavorites needs a created view first;
	 * before that this adapter and emptyText are still null.
	 */
	private CartoonCollectAdapter adapter = null;
	/**
	 * The adapter holds this same list object, which is why updates change it in place.
	 */
	public List<CartoonCollect> cartoonList = new ArrayList<CartoonCollect>();
	/**
	 * Handed to the adapter as its selection map; nothing in this class adds entries to it.
	 */
	private SparseArray<CartoonCollect> selectedItems = new SparseArray<CartoonCollect>();
	private TextView emptyText;
	private AppContext appContext;
	private LoadingDialog2 loadingDialog;
	public static TaCartoonCollectFragment newInstance(int userId) {
		TaCartoonCollectFragment fragment = new TaCartoonCollectFragment();
		return fragment;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

	}
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ta_cartoon_collect, container, false);
		// The null check keeps a single dialog when the view is built again, instead of creating a
		// new one each time.
		if (null == loadingDialog) {
			loadingDialog = new LoadingDialog2(r());
		}
		emptyText = (TextView) view.findViewById(R.id.no_favor_txt);

		gridView = (GridView) view.findViewById(R.id.favorGridView);
		appContext = AppUtils.getAppContext((Context) r());
		// Cleared before the adapter is built, so the grid starts empty.
		cartoonList.clear();
		initGridView();
		return view;
	}
	private void initGridView() {
		adapter = new CartoonCollectAdapter(cartoonList, r(), false, R.layout.favorgridviewitem);
		adapter.setSelectedItems(selectedItems);
		gridView.setAdapter(adapter);
		// A tap navigates only when CollectLoader.instance exists. viewType 0 picks the standard
		// cartoon screen and any other value picks the alternative one. No BookInfo is passed.
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (CollectLoader.instance != null) {
					CartoonCollect cartoonCollect = cartoonList.get(position);
					if (cartoonCollect != null) {
						if (cartoonCollect.getViewType() == 0) {
							BookNavigator.openCartoon(r(), cartoonCollect.getBookId(), true, null);
						} else {
							BookNavigator.openCartoonAltView(r(), cartoonCollect.getBookId(), true, null);
						}
					}
				}
			}
		});
	}
	/**
	 * 查看漫画
	 * @param position
	 * @param cartoonCollect
	 */
	public void viewCartoon(int position, CartoonCollect cartoonCollect) {
		// Unlike a grid tap, this passes a BookInfo filled from the collect entry, with a null
		// title or thumb replaced by an empty string.
		BookInfo bi = new BookInfo();
		bi.setTitle(cartoonCollect.getTitle() == null ? "" : cartoonCollect.getTitle());
		bi.setThumb(cartoonCollect.getThumb() == null ? "" : cartoonCollect.getThumb());
		bi.setUpdatetime(cartoonCollect.getUpdateTime());
		bi.setView_type(cartoonCollect.getViewType());
		if (bi.getView_type() == 0) {
			BookNavigator.openCartoon(r(), cartoonCollect.getBookId(), true, bi);
		} else {
			BookNavigator.openCartoonAltView(r(), cartoonCollect.getBookId(), true, bi);
		}
	}

	/**
	 * 加载漫画收藏
	 */
	public void loadFavorites(final int targetId) {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
		// Asks for the signed-in user's id, the given targetId and start 0. Only onSuccess touches
		// the grid, while onComplete dismisses the dialog.
		CollectLoader.loadCartoonCollects(appContext, appContext.getUserId(), targetId, 0, new CollectLoader.CollectCallback() {

			@Override
			public void onSuccess(List<CartoonCollect> cartoonCollects, int pager, int targetId, int ui) {
				showFavorites(cartoonCollects);
			}

			@Override
			public void onComplete() {
				if (loadingDialog != null ) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * 显示漫画收藏
	 * 
	 * @param cartoonCollectList
	 */
	public void showFavorites(List<CartoonCollect> cartoonCollectList) {
		// A null or empty result only sets the empty message and returns, so items already in
		// cartoonList stay in the grid.
		if (cartoonCollectList == null || cartoonCollectList.size() == 0) {
			emptyText.setText("TA还没有收藏漫画╮(╯▽╰)╭");
			return;
		}
		emptyText.setText("");
		cartoonList.clear();
		cartoonList.addAll(cartoonCollectList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void M() {
		super.M();
		// Dismisses any loading dialog still showing, after the base class's M() has run.
		if (loadingDialog != null ) {
			loadingDialog.dismiss();
		}
	}

}
