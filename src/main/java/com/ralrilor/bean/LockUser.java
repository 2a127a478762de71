/*
 * A plain holder for a lock user's key, name, index and push value, where only the name setter
 * transforms its input.
 */
package com.ralrilor.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LockUser {
	private String lockKey;
	private String name;
	private String index;
	private String push;

	public LockUser() {
		super();
	}

	/**
	 * This constructor stores the name as given, without the decoding that setName applies.
	 */
	public LockUser(String name, String index) {
		super();
		this.name = name;
		this.index = index;
	}

	public String getLockKey() {
		return lockKey;
	}

	public void setLockKey(String lockKey) {
		this.lockKey = lockKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		try {
			// Decodes percent-escapes and plus signs as GB2312; if that charset is unsupported,
			// the raw value is stored instead.
			name = URLDecoder.decode(name, "gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.name = name;
	}

	public String getINDEX() {
		return index;
	}

	public void setINDEX(String index) {
		this.index = index;
	}

	public String getPush() {
		return push;
	}

	public void setPush(String push) {
		this.push = push;
	}
}
