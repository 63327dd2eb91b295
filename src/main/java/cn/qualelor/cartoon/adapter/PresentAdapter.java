/*
 * Shows a list of present entries, each with a description, head image, level icon and one action
 * button. The button's text and behaviour depend on whether the entry belongs to this adapter's
 * book. For this book, the button shows a countdown while lefttime is nonzero and otherwise claims
 * the award: claimAward posts to ApiUrls.CLAIM_AWARD through the adapter's RequestQueue and
 * reports back through AwardCallback. For another book, the button opens that book's detail
 * screen. Both the login redirect and the book jump cast the context to Activity and finish it, so
 * the adapter must be built with an Activity.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.qcbean.PresentBean;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;
import cn.qualelor.cartoon.util2.LevelUtils;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 奖励列表适配器
 * 
 * @ClassName: PresentAdapter
 * 
 */
public class PresentAdapter extends BaseAdapter {
	Context context;
	private ArrayList<PresentBean> presents;
	/**
	 * One queue per adapter, created with the given context; claimAward adds a request to it and
	 * starts it each time.
	 */
	RequestQueue requester;
	int bookType;// 类型 0漫画，1小说
	int bookId;// 本专题的bookid
	/**
	 * Receives claim results; claimAward's request callback calls it without a null check, so it
	 * must be non-null.
	 */
	AwardCallback callback;

	public PresentAdapter(Context context,
			final ArrayList<PresentBean> presents, int bookType, int bookId,
			AwardCallback callback) {
		super();
		this.context = context;
		this.presents = presents;
		this.bookType = bookType;
		this.bookId = bookId;
		this.callback = callback;
		requester = new RequestQueue(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getView reads presents without this guard.
		return presents != null ? presents.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AwardViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_award, null);
			holder = new AwardViewHolder();

			holder.contentText = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.headView = (SimpleDraweeView) convertView
					.findViewById(R.id.iv_headimage);
			holder.actionButton = (TextView) convertView
					.findViewById(R.id.btn_gotoaward);
			holder.levelView = (ImageView) convertView
					.findViewById(R.id.iv_level);

			convertView.setTag(holder);
		} else {
			holder = (AwardViewHolder) convertView.getTag();
		}

		// A match needs both book type and book id to be equal; for example, a novel entry of type
		// 1 with id 7 matches only an adapter built with bookType 1 and bookId 7.
		if (bookType == presents.get(position).getBook_type()
				&& bookId == presents.get(position).getBook_id()) {
			// A nonzero lefttime is shown as a plain number and blocks the claim; zero enables the
			// claim button.
			if (presents.get(position).getLefttime() != 0) {
				holder.actionButton.setText(presents.get(position).getLefttime()
						+ "");
				holder.actionButton.setEnabled(false);
			} else {
				holder.actionButton.setText("领奖");
				holder.actionButton.setEnabled(true);
			}
		} else {
			holder.actionButton.setText("围观");
			holder.actionButton.setEnabled(true);
		}
		holder.contentText.setText(presents.get(position).getDescription());

		Uri uri = Uri.parse(presents.get(position).getHead());
		holder.headView.setImageURI(uri);

		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			// Reads the entry through the captured position at click time, so it uses whatever the
			// list holds at that moment.
			@Override
			public void onClick(View arg0) {
				AppContext ac = (AppContext) context.getApplicationContext();

				//跳到本专题，或则跳到其他专题
				if (bookType == presents.get(position).getBook_type()
						&& bookId == presents.get(position).getBook_id()) {
					//领奖操作
					int userid = ac.getUserId();
					// A user id of 0 is treated as not logged in, so the login screen opens
					// instead of a claim.
					if (userid != 0) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("id", presents.get(position).getId());
						params.put("userid", userid);// 用户id
						params.put("book_type", presents.get(position)
								.getBook_type());// 书籍类型
						params.put("ui", 0);
						params.put("ui_id", 0);
						// The sign is computed from the same fields that claimAward sends, minus
						// sign itself, so the keys and values in the two maps must stay in step.
						claimAward(position, presents.get(position).getId(),
								userid, presents.get(position).getBook_type(),
								QuickAsy.getSign(params));
					} else {
						Intent it = new Intent(ac, LoginUI.class);
						context.startActivity(it);
						((Activity) context).finish();
					}

				}else {
					//跳到其他专题
					Intent intent = new Intent();
					// Book type 0 opens the cartoon detail with an int "BookId" extra; any other
					// type opens the novel detail with the id as a "bookid" string.
					if (presents.get(position).getBook_type() == 0) {
						intent.setClass(context, CartoonDetailsActivity.class);
						intent.putExtra("BookId", presents.get(position)
								.getBook_id());
					} else {
						intent.setClass(context, NovelNewDetailActivity.class);
						intent.putExtra("bookid",
								presents.get(position).getBook_id() + "");
					}

					context.startActivity(intent);
					((Activity) context).finish();
				}

			}
		});
		showLevelIcon(presents.get(position).getTitle_id() , holder.levelView);
		return convertView;
	}

	class AwardViewHolder {
		TextView contentText;
		TextView actionButton;
		SimpleDraweeView headView;
		ImageView levelView;
	}

	/**
	 * 领奖操作
	 * 
	 * @param position 列表位置
	 * @param id 记录Id
	 * @param userId 用户id
	 * @param booktype 书籍类型
	 * @param sign 签名
	 */
	private void claimAward(final int position, int id, int userId, int booktype,
			String sign) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		params.put("userid", userId);// 用户id
		params.put("book_type", booktype);// 书籍类型

		params.put("sign", sign);// 签名
		// ui and ui_id are fixed at 0, matching the values put into the map that was signed in
		// getView.
		params.put("ui", 0);
		params.put("ui_id", 0);

		RequestBuilder builder = new RequestBuilder(context);
		builder.setUrl(ApiUrls.CLAIM_AWARD);
		builder.setPost(true);
		builder.setParams(params);
		RequestCallback requestCallback = new RequestCallback() {

			@Override
			public void onStart(RequestError paramRequestError) {
			}

			@Override
			public void onSuccess(Object paramT, RequestError paramRequestError) {
			}

			@Override
			public void onFailure(HttpResponse paramHttpResponse,
					RequestError paramRequestError) {
				// Only onFailure reports to the AwardCallback; onError and the other hooks do
				// nothing.
				System.out.println("error code -----"
						+ paramHttpResponse.getCode() + "----error message----"
						+ paramHttpResponse.getMessage());
				callback.onError();

			}

			@Override
			public void onError(HttpResponse paramHttpResponse,
					RequestError paramRequestError) {
			}

			@Override
			public void onFinish(boolean paramBoolean,
					RequestError paramRequestError) {
			}

			// Success is handled here rather than in onSuccess. The "data" field is read as text
			// and parsed again, so it may be a nested object or a JSON-encoded string; for
			// example, {"data":"{\"n\":1}"} yields {"n":1}. A missing field or bad JSON throws
			// from this method before the callback is reached.
			@Override
			protected HttpResponse parseResponse(String paramString,
					HttpResponse paramHttpResponse) throws Exception {
				String msg = new JSONObject(paramString).getString("data");
				JSONObject jsonObject = new JSONObject(msg);
				callback.onAwardSuccess(jsonObject, position);
				return null;
			}

		};
		requester.add(builder, requestCallback);
		// The queue is started after each add, so every claim is sent right away.
		requester.start();
	}

	public interface AwardCallback {
		public void onAwardSuccess(JSONObject data, int position);

		public void onError();
	}

	/**
	 * Parses the title id as an integer and asks LevelUtils for its icon; null, non-numeric text
	 * or a zero resource id sets no image.
	 */
	private void showLevelIcon(String levelid, ImageView return_imgLevel) {
		int imgResId = 0;
		if (levelid != null) {
			try {
				imgResId = LevelUtils.getLevelIcon(Integer.parseInt(levelid));
			} catch (Exception err) {
				err.printStackTrace();
			}
			if (imgResId != 0) {
				return_imgLevel.setImageResource(imgResId);
			}
		}
	}
}
