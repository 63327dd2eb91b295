// Stand-in for the pull-to-refresh library's loading-layout interface (com.lee.pullrefresh.ui),
// which no registry serves: the states a refresh header or load-more footer goes through.
package com.lee.pullrefresh.ui;

public interface ILoadingLayout {
	enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, NO_MORE_DATA
	}

	void setState(State state);

	State getState();
}
