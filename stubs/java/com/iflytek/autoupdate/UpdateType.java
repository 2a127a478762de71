/*
 * Stand-in for the iFlytek update SDK's UpdateType (com.iflytek.autoupdate), which no registry
 * serves: NoNeed means the app is up to date, Normal that a newer version exists.
 */
package com.iflytek.autoupdate;

public enum UpdateType {
	NoNeed, Normal
}
