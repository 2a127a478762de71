/*
 * A single string field holding the push time of one call record.
 */
package com.ralrilor.bean;

/**
 * 已接听的来电，time为推送的时间
 */
public class Refuse {
	public String time;
}
