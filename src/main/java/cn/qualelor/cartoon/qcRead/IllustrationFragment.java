/*
 * Shows all of the book's illustrations in a three-column grid. A tapped picture opens
 * QcBigImageActivity at its position, with the whole list, the image host and the book's name and
 * cover. The list and the host come from one request to the book-picture api.
 */
package cn.qualelor.cartoon.qcRead;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelPicAdapter;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.BookImageBean;
import cn.qualelor.cartoon.qcbean.NovelDetailPic;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import java.util.ArrayList;

/**
 * 章节页的插图：本书的全部插图，点一张看大图
 */
public class IllustrationFragment extends BaseFragment {

	private static final int COLUMNS = 3;

	/**
	 * The adapter and the big-image screen share this list. It is cleared and refilled in place by
	 * each answer.
	 */
	private final ArrayList<BookImageBean> images = new ArrayList<BookImageBean>();
	private NovelPicAdapter adapter;
	private TextView emptyText;
	private String host;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("IllustrationFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_novel_illustration, container, false);
		emptyText = (TextView) view.findViewById(R.id.tv_no_illustration);
		RecyclerView recycler = (RecyclerView) view.findViewById(R.id.rv_illustration);
		recycler.setLayoutManager(new GridLayoutManager(getActivity(), COLUMNS));
		adapter = new NovelPicAdapter(images, getActivity());
		adapter.setOnItemClickListener(new NovelPicAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				ChapterActivity activity = (ChapterActivity) getActivity();
				Intent intent = new Intent(activity, QcBigImageActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("list", images);
				// The host is set in the same callback that fills the images, so it is known
				// whenever there is a picture to tap.
				intent.putExtra("host", host);
				intent.putExtra("bookname", activity.getBookName());
				intent.putExtra("bookthumb", activity.getThumbUrl());
				startActivity(intent);
			}
		});
		recycler.setAdapter(adapter);
		loadImages();
		return view;
	}

	private void loadImages() {
		// HttpRequest2 is given NovelDetailPic.class, and the callback receives that object.
		HttpRequest2 request = new HttpRequest2(getActivity(), NovelDetailPic.class, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				NovelDetailPic pic = (NovelDetailPic) data;
				// An answer that arrives after the fragment is detached, or that has no body, is
				// ignored.
				if (!isAdded() || pic == null) {
					return;
				}
				host = pic.src_host;
				images.clear();
				if (pic.data != null) {
					images.addAll(pic.data);
				}
				// The grid builds each picture address from this host, so it must be set before
				// the refresh.
				adapter.setHost(host);
				adapter.notifyDataSetChanged();
				emptyText.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
		request.setUrl(ApiEndpoints.bookPicUrl);
		// The book id is passed as the host's string here, without parsing.
		request.addParam("id", ((ChapterActivity) getActivity()).getBookId());
		request.addParam("userid", AppUtils.getAppContext(getActivity()).getUserId());
		// start is always 0 and no further request follows, so only the pictures in this one
		// answer are shown.
		request.addParam("start", 0);
		request.execute();
	}
}
