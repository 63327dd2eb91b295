// Stand-in for the maker's request-queue library (non-public; in the code under com.netlib.*,
// com.network.http.*, com.netkit.*, com.d.a.a.* and other spellings): the request info that is
// handed to every callback as its last argument. After a failure it says why.
package com.netlib.http.core;

public class RequestError {

	String errorMsg;

	public String getErrorMsg() {
		return errorMsg;
	}
}
