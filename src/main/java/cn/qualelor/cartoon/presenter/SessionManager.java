package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.bean.ZpSessionListBean;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.CacheManager;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.listener.SessionListener;
import cn.qualelor.cartoon.ui.message.NewSquareMessageFragment;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Reads the RongIM conversation list, sends target ids page by page to the user-info service, and
 * merges profile fields into ZpSessionListBean rows delivered through SessionListener.
 */
public class SessionManager {

	private SessionListener callback = null;
	private Context context;
	private int pageSize = 20;
	
	
	public SessionManager(){
		
	}
	
	
	public SessionManager(SessionListener callback,Context context){
		this.callback = callback;
		this.context = context;
	}
	
	
	/**
	 * Builds a JSON array of target ids for conversations in [start, end), with end clamped to the
	 * list size. One bean per conversation is appended to beans. Returns null when start is at or
	 * past the end of the list. Example: with 45 conversations, start 40 and end 60 give indexes
	 * 40 to 44.
	 */
	public String collectTargetIds(List<Conversation> conversationList,int start,int end,List<ZpSessionListBean> beans){
		Gson gson = new Gson();
		ArrayList<String> ids = new ArrayList<String>();
		if (conversationList.size() > end) {

			for (int i = start; i < end; i++) {

				ids.add(conversationList.get(i).getTargetId());
				fillSessionBean(conversationList.get(i), beans);

			}

		} else if (conversationList.size() > start) {

			for (int i = start; i < conversationList.size(); i++) {

				ids.add(conversationList.get(i).getTargetId());
				fillSessionBean(conversationList.get(i), beans);

			}
		}

		if (ids.size() > 0) {
			String targetId = gson.toJson(ids);
			if (!TextUtils.isEmpty(targetId)) {

				return targetId;

			}
		}
		
		return null;		
	}
	
	/**
	 * A TextMessage supplies its text and an ImageMessage a fixed placeholder. Other message types
	 * leave content unset.
	 */
	public void fillSessionBean(Conversation c,List<ZpSessionListBean> beans){
		ZpSessionListBean b = new ZpSessionListBean();
		b.setUserid(c.getTargetId());	
		b.setReceivedTime(c.getReceivedTime());
		b.setSentTime(c.getSentTime());
		b.setConType(c.getConversationType());
		b.setUpdaTiem(c.getSentTime());
		try {

			MessageContent tmc = c.getLatestMessage();

			if (tmc instanceof TextMessage) {

				TextMessage tmc2 = (TextMessage) tmc;
				b.setContent(tmc2.getContent());

			} else if (tmc instanceof ImageMessage) {

				b.setContent("[图片]");

			}

			beans.add(b);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The bean is already in beans, so the unread count set here still shows on that row.
		b.setUnreadMessageCount(c.getUnreadMessageCount());	
		
	}
	
	
	
	public void loadConversations(final List<ZpSessionListBean> beans,final CacheManager cache){
		if (RongIM.getInstance() == null) {
			
			if(callback != null){
				
				callback.onFailure("");
				
			}

		} else {

			RongIM.getInstance().getConversationList(
					new RongIMClient.ResultCallback() {

						@Override
						public void onSuccess(
								Object object) {

							handleConversations((List) object);

						}
						
						public void handleConversations(List<Conversation> conversationList){
							if (beans == null) {
								
								if(callback != null){	
									callback.onFailure("获取数据失败");
								}

							} else {

								if (conversationList != null
										&& conversationList.size() > 0) {

									beans.clear();

									// When restoreSessions returns false (offline), cached rows
									// have been put into beans and failure is reported instead of
									// syncing.
									if (restoreSessions(cache,beans)) {
										
										syncConversations(conversationList,null);
										
									}
									else{
										

										if(callback != null){	
											callback.onFailure("");
										}
										
									}

								} else {
								
									// An empty or null conversation list empties beans and reports
									// failure.
									if (beans.size() > 0) {
										beans.clear();
									}									

									if(callback != null){	
									callback.onFailure("");
								    }

								}

							}
						}

						@Override
						public void onError(
								RongIMClient.ErrorCode errorCode) {

							Logger.log(NewSquareMessageFragment.class
									.getName(), errorCode.getValue() + ""); 
							
							if(callback != null){	

							callback.onFailure("");
							
							}
						}
					});
		}
		
		
	}
	
	
	public void release(){
		
		
		
	}
	
	
	
	
	
	

	/**
	 * Runs on a new thread. Each page of pageSize conversations becomes one user-info request with
	 * its own bean list. total is count divided by pageSize, rounded up, and the loop runs total +
	 * 1 times; the extra pass finds no ids and sends nothing. Example: 45 conversations give total
	 * 3, pages [0,20), [20,40), [40,45), then a pass at 60 that returns null.
	 */
	public void syncConversations(final List<Conversation> conversationList,final List<ZpSessionListBean> beans) {// 第一步，先获取会话列表，再解析userid
		new Thread(new Runnable() {
						
			@Override
			public void run() {

				int count = conversationList.size();
				
				int end = pageSize;
				
				int start = 0;
				
				int total = 0;

				if (count % pageSize == 0) {

					total = count / pageSize;

				} else {

					total = count / pageSize + 1;

				}
				

				for (int i = 0; i < (total + 1); i++) {
					
					// This local list hides the beans parameter, so the argument passed in is
					// never read. Each onLoaded call gets only its own page.
					List<ZpSessionListBean> beans = new ArrayList<ZpSessionListBean>();

					String targetId = collectTargetIds(conversationList,start,end,beans);
					
					if (!TextUtils.isEmpty(targetId)) {

						fetchUserInfo(targetId,beans);

					}

					start += pageSize;

					end += pageSize;

				}
			}

		}).start();

	}
	/**
	 * Only a true result reaches the callback, as onRemoved with the caller's position. False and
	 * error results are ignored.
	 */
	public void removeConversationAndNotify(
			final String targetid,final int position,Conversation.ConversationType type) {

		// 移除以targetId为id的会话
		if (RongIM.getInstance() != null) {

			RongIM.getInstance().removeConversation(type,
					targetid,
					new RongIMClient.ResultCallback() {


						@Override
						public void onSuccess(
								Object object) {
							handleRemoveResult((Boolean)object);			
						}
						
						public void handleRemoveResult(Boolean flag){
							if (flag) {
								
								if(callback != null){	
									callback.onRemoved(position);
								}

							}					
						}

						@Override
						public void onError(
								RongIMClient.ErrorCode errorCode) {

						}
					});

		}

	}
	
	public void removeConversation(
			final String targetid,Conversation.ConversationType type) {

		// 移除以targetId为id的会话
		if (RongIM.getInstance() != null) {

			RongIM.getInstance().removeConversation(type,
					targetid,
					new RongIMClient.ResultCallback() {


						@Override
						public void onSuccess(
								Object object) {
							handleRemoveResult((Boolean)object);			
						}
						
						public void handleRemoveResult(Boolean flag){
											
						}

						@Override
						public void onError(
								RongIMClient.ErrorCode errorCode) {

						}
					});

		}

	}
	
	/**
	 * A row matching the message's target id gets the new content and times, and its unread count
	 * goes up by one. Otherwise a new row with count 1 is built and sent through a user-info
	 * lookup.
	 */
	public void updateSession(List<ZpSessionListBean> beans,Message m,String targetId){
		MessageContent myMessageContent = m
				.getContent();
		String content = "";
		if (myMessageContent instanceof TextMessage) {

			TextMessage mc = (TextMessage) myMessageContent;

			content = mc.getContent();

		} else if (myMessageContent instanceof ImageMessage) {

			content = "[图片]";
		}

		boolean flag = false;

		if (beans != null) {

			for (int i = 0; i < beans.size(); i++) {

				if (m.getTargetId().equals(
						beans.get(i).getUserid())) {

					beans.get(i).setContent(content);
					beans.get(i).setReceivedTime(
							m.getReceivedTime());
					beans.get(i).setSentTime(
							m.getSentTime());
					beans.get(i).setConType(
							m.getConversationType());

					// The update time is the later of the received and sent times.
					beans.get(i)
							.setUpdaTiem(
									m.getReceivedTime() > m
											.getSentTime() ? m
											.getReceivedTime()
											: m.getSentTime());

					int unreadCount = beans.get(i)
							.getUnreadMessageCount();
					beans.get(i)
							.setUnreadMessageCount(unreadCount + 1);

					if(callback != null){
					
						callback.onUpdated(true);
						
					}

					flag = true;

					break;

				}

			}

		}

		// The new row is never added to beans. It reaches the callback only through the user-info
		// response.
		if (!flag) {
			List<ZpSessionListBean> list = new ArrayList<ZpSessionListBean>();
			ZpSessionListBean zb = new ZpSessionListBean();

			zb.setUserid(m.getTargetId());
			zb.setContent(content);
			zb.setReceivedTime(m.getReceivedTime());
			zb.setSentTime(m.getSentTime());

			zb.setConType(m.getConversationType());

			zb.setUpdaTiem(m.getReceivedTime() > m
					.getSentTime() ? m.getReceivedTime() : m
					.getSentTime());

			zb.setUnreadMessageCount(1);

			list.add(zb);

			String[] userid_data = {m.getTargetId()};

			String targetIds = JsonUtils
					.arrayToJson(userid_data);

			if (!TextUtils.isEmpty(targetIds)) {

				fetchUserInfo(targetIds,list);

			}

		}

	
		
	}
	
	
	/**
	 * Returns false when offline, after appending any rows cached under "zpSessionListBeanList" to
	 * beans. Returns true when online or when context is null, and beans is then left unchanged.
	 */
	public boolean restoreSessions(CacheManager cache,List<ZpSessionListBean> beans){
		boolean online = true;
		if (context != null) {
			if (!NetworkUtils.isConnected(context)) {

				online = false;

				String cached = cache.getString("zpSessionListBeanList");

				if (!TextUtils.isEmpty(cached)) {

					// 获取到数据缓存

					JsonUtils js = new JsonUtils();

					if (beans != null) {

						
						List<ZpSessionListBean> list = js
								.parseSessionListData(cached);
						if (list != null && list.size() > 0) {
							beans.addAll(list);

						}
					}

				}

			}
		}
		
		return online;
		
	}

	
	public void fetchUserInfo(String targetId,final List<ZpSessionListBean> beans) {// 获取用户信息		
				

				Map<String, String> params = new HashMap<String, String>();

				params.put("userid_data", targetId);

				// Current local time in yyyyMMddHHmmss form, sent along with the signed request.
				String time = DateUtils.formatNow("yyyyMMddHHmmss");

				params.put("time", time);

				HttpClient.get()
						.params(params)
						.url(ApiUrls.USER_INFO_URL)
						.sign(true, "get_user_info")
						.build()
						.execute(new ResultCallback2() {

							
							@Override
							public void onResponse(Object response, int id) {
								handleUserInfo((String) response, id);
								
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								
								if (context != null) {

									NetworkUtils.notifyNetworkError(context);

								}

								if(callback != null){	
									callback.onFailure("");
								}
								
							}
							
							
							public void handleUserInfo(String response, int id) {

								Logger.log(ApiResultLogger.class
										.getSimpleName(), response);
								
								mergeUserInfo(response,beans);

							}
						});

			}

	
	/**
	 * With null beans the parsed list goes straight to onLoaded. Otherwise profile fields are
	 * copied onto rows with the same user id, and the whole beans list is reported. Rows with no
	 * match keep their old fields. A null parse reports nothing.
	 */
	public void mergeUserInfo(String response,List<ZpSessionListBean> beans){
		JsonUtils jsonUtils = new JsonUtils();
		List<ZpSessionListBean> list = jsonUtils.parseSessionList(response);

		if (list != null) {

			if (beans == null) {
				
				callback.onLoaded(list);

			} else {

				for (int i = 0; i < beans.size(); i++) {

					for (int j = 0; j < list.size(); j++) {

						if (beans.get(i).getUserid()
								.equals(list.get(j).getUserid())) {

							beans.get(i).setNickname(
									list.get(j).getNickname());
							
							beans.get(i).setUsername(
									list.get(j).getUsername());
							
							beans.get(i).setHead(list.get(j).getHead());

							beans.get(i).setIs_auth(
									list.get(j).getIs_auth());

							beans.get(i).setUser_auth_url(
									list.get(j).getUser_auth_url());

							break;

						}

					}

				}

				callback.onLoaded(beans);
			}

		}
	}
	
	
	public void clearUnreadStatus(
			final String targetId,Conversation.ConversationType type) {// 设置为已读

		if (RongIM.getInstance() != null) {

			RongIM.getInstance().clearMessagesUnreadStatus(
					type,// 会话类型，Conversation.ConversationType.PRIVATE 为单聊
					targetId,// 目标 Id，单聊时为对方的 Id。
					new RongIMClient.ResultCallback() {


						@Override
						public void onSuccess(
								Object object) {
							handleRemoveResult((Boolean) object);
													
						}
						
						public void handleRemoveResult(Boolean flag){
							
							
							
						}

						@Override
						public void onError(
								RongIMClient.ErrorCode errorCode) {

						}
					});

		}

	}
	
	
	/**
	 * This callback parameter hides the SessionListener field, which is not used here.
	 */
	public void loadLastMessage(final ZpSessionListBean beanTemp,final MessageCallback callback) {
		
		if(beanTemp == null){
			return;
		}
		
		if (RongIM.getInstance() != null ) {

			RongIM.getInstance().getHistoryMessages(
					beanTemp.getConType(),
					beanTemp.getUserid(), -1, 1,
					new RongIMClient.ResultCallback() {

						@Override
						public void onSuccess(
								Object object) {

							handleHistory((List)object);

						}
						
						public void handleHistory(List<Message> messList){
							if (messList != null
									&& messList.size() >= 1) {

								Message m = messList.get(0);
								
								if (m != null) {
									
									if(callback != null){
										
										callback.onMessage(m);
										
									}

									MessageContent messageContent = m
											.getContent();

									if (messageContent instanceof TextMessage) {

										TextMessage textMessage = (TextMessage) messageContent;
										


									} else if (messageContent instanceof ImageMessage) {
									
									}
								}
							}							
						}

						@Override
						public void onError(
								RongIMClient.ErrorCode errorCode) {

						}
					});
		}
		
	}
	
	public interface MessageCallback{
		
		public void onMessage(Message message);
		
	}
}
