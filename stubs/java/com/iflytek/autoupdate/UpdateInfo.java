/*
 * Stand-in for the iFlytek update SDK's UpdateInfo (com.iflytek.autoupdate), which no registry
 * serves: the answer of an update check.
 */
package com.iflytek.autoupdate;

public class UpdateInfo {
	private UpdateType updateType;

	public UpdateInfo(UpdateType updateType) {
		this.updateType = updateType;
	}

	public UpdateType getUpdateType() {
		return updateType;
	}
}
