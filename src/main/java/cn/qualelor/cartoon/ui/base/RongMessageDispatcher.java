/*
 * Singleton that receives incoming RongIMClient messages and passes each one to the registered
 * MessageListeners in the order they were added. getInstance creates the instance and marks it for
 * registration, and registerListener connects it to the client only the first time after that.
 * onReceived returns false after notifying every listener.
 */
package cn.qualelor.cartoon.ui.base;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class RongMessageDispatcher implements RongIMClient.OnReceiveMessageListener {

	private List<MessageListener> listeners = null;

	private static RongMessageDispatcher instance = null;

	private static boolean pendingRegister = false;
	
	private RongMessageDispatcher(){}

	public static RongMessageDispatcher getInstance() {
		if (instance == null) {
			pendingRegister = true;
			instance = new RongMessageDispatcher();
		}
		return instance;
	}
	
	public void registerListener() {
		if(pendingRegister) {
			RongIMClient.setOnReceiveMessageListener(this);
		}
		pendingRegister = false;
	}

	@Override
	public boolean onReceived(Message message, int left) {
		if(listeners != null) {
			// Indexed loop over the live list, so a listener added twice is notified twice.
			for(int i=0; i<listeners.size(); i++) {
				listeners.get(i).onMessageReceived(message, left);
			}
		}
		
		return false;
	}
	
	public void addListener(MessageListener listener) {
		if(listeners == null) {
			listeners = new ArrayList<MessageListener>();
		}
		listeners.add(listener);
	}
	
	public void removeListener(MessageListener listener) {
		// remove drops only the first matching entry.
		if(listeners != null && listeners.size() >= 1) {
			listeners.remove(listener);
		}
	}

	public interface MessageListener {
		public void onMessageReceived(Message message, int left);
	}
}
