/*
 * Runs one job on a worker thread and hands its outcome back through a Handler. start() creates
 * the Handler, then a thread that passes a fresh Message to doInBackground. The job tags that
 * Message with setSuccess, setResponse or setError, and the Handler routes it through
 * dispatchMessage to onSuccess, onResponse or onError.
 */
package cn.qualelor.cartoon.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;

public abstract class BackgroundTask {

	protected Bundle extras = null;
	
	public static final int MSG_SUCCESS = 1;
	public static final int MSG_RESPONSE = 0;
	public static final int MSG_ERROR = -1;
	
	protected Handler handler = null;
	
	protected Thread worker = null;
	
	public void start() {
		if(handler == null) {
			// No Looper is passed, so the Handler binds to the calling thread's Looper; start()
			// must be called on a thread that has one, and the callbacks run there.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					BackgroundTask.this.dispatchMessage(msg);
				}
			};
		}
		
		// A second start() call reuses the existing thread and does not run the job again.
		if(worker == null) {
			worker = new Thread() {
				@Override
				public void run() {
					super.run();
					// A Message left untouched keeps what 0, which equals MSG_RESPONSE, so it is
					// dispatched to onResponse.
					Message message = new Message();
					try {
						doInBackground(message);
					} catch (ApiException e) {
						e.printStackTrace();
						setError(message,e);
					}
					handler.sendMessage(message);
				}
			};
			worker.start();
		}
	}
	
	
	protected void dispatchMessage(Message m) {
		if(m.what == MSG_SUCCESS) {
			onSuccess(m);
		}
		else if(m.what == MSG_RESPONSE) {
			onResponse(m);
		}
		else {
			onError(m);
		}
	}
	
	protected void doInBackground(Message m) throws ApiException {
		
	}
	
	
	protected Bundle getExtras() {
		if(extras == null) {
			extras = new Bundle();
		}
		return extras;
	}
	
	protected abstract void onSuccess(Message m);
	protected abstract void onResponse(Message m);
	protected abstract void onError(Message m);


    public static void setSuccess(Message m,Object o) {
        m.what = MSG_SUCCESS;
        m.obj = o;
    }

    public static void setResponse(Message m,Object o) {
        m.what = MSG_RESPONSE;
        m.obj = o;
    }
    public static void setError(Message m,Object o) {
        m.what = MSG_ERROR;
        m.obj = o;
    }
}
