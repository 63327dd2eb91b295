// Stand-in for RongCloud IMLib's IRongCallback (io.rong.imlib): the send-message callback.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {

	interface ISendMessageCallback {
		/** The message is stored and about to go out. */
		void onAttached(Message message);

		void onSuccess(Message message);

		void onError(Message message, RongIMClient.ErrorCode errorCode);
	}
}
