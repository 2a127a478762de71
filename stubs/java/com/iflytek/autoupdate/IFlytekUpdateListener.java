/*
 * Stand-in for the iFlytek update SDK's IFlytekUpdateListener (com.iflytek.autoupdate), which no
 * registry serves: errorcode 0 with an info is an answer, anything else a failed check.
 */
package com.iflytek.autoupdate;

public interface IFlytekUpdateListener {
	void onResult(int errorcode, UpdateInfo info);
}
