/*
 * Shows a circle's weekly ranking for the current user and lets them spend their tickets on it.
 * Each show() posts the user and plaza ids to fetch fresh details. The response fills in the
 * texts, the header image, the gap to the next rank and the task progress bars, and installs the
 * use button's handler. That handler posts a use-tickets request whose JSON reply updates the
 * shown totals from the ticketNum and gapTickets stored by the last load, or reloads the ranking
 * once the gap is closed.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleRankDetialBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.util2.EventTracker;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;

public class RankDialog extends BaseDialog {

	private ImageButton closeButton;
	View signView, commentView1, commentView2, postView1, postView2;
	Context context;
	/**
	 * Plaza id sent with both requests; fixed at construction.
	 */
	private int plazaId;
	private SimpleDraweeView headerImage;
	private TextView  rankText, circleNameText, ticketText;
	 private TextView refreshText;
	private TextView nextRankText;
	private Button useButton;
	private TextView unusedTicketText;
	private TextView rank1Text;
	private TextView rank2Text;
	private TextView rank3Text;
	/**
	 * Tickets still needed to pass the rank above, as of the last load; 0 means first place this
	 * week.
	 */
	private int gapTickets;
	/**
	 * This week's ticket count from the last load, used as the base when spent tickets are added.
	 */
	private int ticketNum;

	public RankDialog(Context context, int plazaId) {
		super(context, R.style.AutoChangeDialog);
		setContentView(R.layout.dabang_dialog);
		this.context = context;
		this.plazaId = plazaId;
		initViews();
	}

	/**
	 * 初始化视图和布局
	 */
	private void initViews() {

		closeButton = (ImageButton) findViewById(R.id.ibtn_close_dialog);
		headerImage=(SimpleDraweeView) findViewById(R.id.img_dabang_header);
		rankText=(TextView) findViewById(R.id.tv_dabang_rank);
		refreshText=(TextView) findViewById(R.id.t_refresh);
		circleNameText=(TextView) findViewById(R.id.tv_dabang_circle_name);
		ticketText=(TextView) findViewById(R.id.tv_dabang_chongpiao);
		nextRankText=(TextView) findViewById(R.id.tv_chongpiao_up);
		unusedTicketText=(TextView) findViewById(R.id.tv_un_use_chongqiao);
		useButton=(Button) findViewById(R.id.bt_dabang_use);

		signView=findViewById(R.id.view_qiandao);
		commentView1=findViewById(R.id.view_pinglun_1);
		commentView2=findViewById(R.id.view_pinglun_2);
		postView1=findViewById(R.id.view_fatie_1);
		postView2=findViewById(R.id.view_fatie_2);
		
		rank1Text=(TextView) findViewById(R.id.tv_rank_1);
		rank2Text=(TextView) findViewById(R.id.tv_rank_2);
		rank3Text=(TextView) findViewById(R.id.tv_rank_3);
			

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});

	}
	
	/**
	 * Posts the user id and plaza id with a signature, tags the request with this dialog and
	 * parses the reply into a CircleRankDetialBean.
	 */
	private void loadRank( ){
		PostFormBuilder requestBuilder = HttpClient.post()
				.url(ApiUrls.CIRCLE_RANK_DETAIL)
				.addParam(
						
						"userid",
						String.valueOf(AppUtils.getAppContext(context)
								.getUserId()))
				.addParam("plazaid", String.valueOf(plazaId))
				.sign(true, null).tag(RankDialog.this);
		requestBuilder.build().execute(new JsonResponseCallback(context,CircleRankDetialBean.class ){
			@Override
			public void onResponse(Object response, int id) {
				handleResponse((CircleRankDetialBean)response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				super.onError(call, e, id);

			}
			public void handleResponse(final CircleRankDetialBean bean,int id){
				// The parent callback runs before any view is updated. A null bean leaves every
				// view unchanged.
				super.onResponse(bean, id);;
					
					if(bean!=null){
						
				circleNameText.setText(bean.getCircle_name());
				ticketNum = bean.getTicket_num();
				ticketText.setText(Html.fromHtml("本周虫票  <font color='#FFC107'>" +ticketNum + "</font>"));
	                 if(!TextUtils.isEmpty(bean.getHint())){
				                  refreshText.setText(bean.getHint());
			                 }
				// The image address is the cdn prefix joined to the head path, set only when both
				// parts are present.
				if(bean.getCdn()!= null && bean.getHead_url()!=null){
					Uri uri = Uri.parse(bean.getCdn() + bean.getHead_url());
					headerImage.setImageURI(uri);	
				}
					rankText.setText(""+bean.getRank_num());
					gapTickets = bean.getCount();
					if(gapTickets == 0){
						nextRankText.setText("暂为本周第一");
					}else{
						nextRankText.setText("超过上一名还需 "+ (gapTickets + " 虫票"));
					}
					
					// The handler is replaced on each load and captures that load's bean, so the
					// ticket check uses the counts fetched most recently. While offline a tap does
					// nothing.
					useButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(NetworkUtils.isConnected(context)){
							Map<String, String>maps=new HashMap<>();
							maps.put("广场_虫圈详情_打榜弹窗(使用按钮)", "广场_虫圈详情_打榜弹窗(使用按钮)");
							EventTracker.onEvent(context, maps, "event_plaza_circle_details_hit_list_popup_pv","event_plaza_circle_details_hit_list_popup_uv", 259);
							// A user ticket count of 0 shows a toast and sends no request.
							if(bean.getUser_ticket()==0){
								AppUtils.showToast(context, "虫票不足");
							}else{
								useTickets();
							}
							}
						}
					});
					unusedTicketText.setText(("* "+" "+bean.getUser_ticket()));
					rank1Text.setText(bean.getSign_num()+"/1");
					// Sign-in progress has one slot: a dashed outline at 0, filled colour
					// otherwise.
					if((bean.getSign_num())==0){
						signView.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					}else{
						signView.setBackgroundColor(context.getResources().getColor(R.color.ks_yellow));
					}
					
					rank2Text.setText(bean.getComment_num()+"/2");
					// Comment progress has two slots: 0 leaves both dashed, 1 fills the first, 2
					// or more fill both. Works progress below follows the same rule.
					if((bean.getComment_num())==0){
						commentView1.setBackgroundResource(R.drawable.shape_xuxian_yellow);
						commentView2.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					}else if((bean.getComment_num())==1){
						commentView1.setBackgroundColor(context.getResources().getColor(R.color.ks_yellow));
						commentView2.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					}else{
						commentView1.setBackgroundColor(context.getResources().getColor(R.color.ks_yellow));
						commentView2.setBackgroundColor(context.getResources().getColor(R.color.ks_yellow));
					}
					
					rank3Text.setText(bean.getWorks_num()+"/2");
					if((bean.getWorks_num())==0){
						postView1.setBackgroundResource(R.drawable.shape_xuxian_yellow);
						postView2.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					}else if((bean.getWorks_num())==1){
						postView1.setBackgroundColor(context.getResources().getColor(R.color.ks_yellow));
						postView2.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					}else{
						postView1.setBackgroundColor(context.getResources().getColor(R.color.ks_yellow));
						postView2.setBackgroundColor(context.getResources().getColor(R.color.ks_yellow));
					}
					
				}
				
				
				}
		});}			
					
				
				
							
	/**
	 * Posts the same user and plaza parameters to the use-ticket endpoint. The reply is read as a
	 * raw string and parsed by handleResult. Any request error shows a retry toast.
	 */
	private void useTickets(){
		PostFormBuilder requestBuilder = HttpClient.post()
				.url(ApiUrls.CIRCLE_USE_TICKET)
				.addParam(
						
						"userid",
						String.valueOf(AppUtils.getAppContext(context)
								.getUserId()))
				.addParam("plazaid", String.valueOf(plazaId))
				.sign(true, null).tag(RankDialog.this);
		requestBuilder.build().execute(new  ResultCallback2(){
		@Override
		public void onResponse(Object response, int id) {
		handleResult( (String)response, id);;
	}
			@Override
			public void onError(Call call, Exception e, int id) {
				if(!NetworkUtils.isConnected(context)){
				}
				AppUtils.showToast(context, "使用失败,请稍后重试");
	
			}
				
		
		 public void handleResult(String result, int id) {
		
			 try {
				JSONObject jsonObjectResult=new JSONObject(result);
				// Only code 0 changes the views. A reply that fails to parse as JSON prints a
				// stack trace and leaves them untouched.
				int code=Integer.parseInt(jsonObjectResult.get("code").toString());
				if(code==0){
					AppConstants.notifyTicketChanged(context);
					// The unused count drops to 0 after a successful use.
					unusedTicketText.setText("* "+" "+"0");
					if(jsonObjectResult.has("data")){
						JSONObject jsonObject=jsonObjectResult.getJSONObject("data");
						int useTicket=0;
						// A missing user_ticket counts as 0 tickets used.
						if(jsonObject.opt("user_ticket")==null){
							useTicket=0;
						}else {
							useTicket=jsonObject.getInt("user_ticket");
						}
						AppUtils.showToast(RankDialog.this.getContext(), "使用成功,虫票+"+useTicket );
						// Example: 40 tickets this week plus 5 used shows 45.
						int finalTickect=ticketNum+useTicket;
						ticketText.setText(Html.fromHtml("本周虫票  <font color='#FFC107'>" + finalTickect + "</font>"));			
						// With a gap of 8 and 5 used, 3 remain and are shown. When the used count
						// reaches or passes the gap, loadRank fetches the new rank and gap
						// instead. ticketNum and gapTickets change only on that reload.
						int leftTicket= gapTickets -useTicket;
						if(gapTickets == 0){
							nextRankText.setText("暂为本周第一");
						}
						if(leftTicket>0){
							nextRankText.setText("超过上一名还需"+leftTicket+"虫票");
						} else {
							loadRank( );
						}

					}
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		});	
	}


	/**
	 * Every show refetches, so reopening the same dialog displays current data.
	 */
	@Override
	public void show() {
		super.show();
		loadRank();
	}
	
}
