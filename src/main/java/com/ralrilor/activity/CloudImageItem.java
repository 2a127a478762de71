/*
 * Pairs one cloud file key with the ID of its device.
 */
package com.ralrilor.activity;

public class CloudImageItem {
	public String key;
	public String devid;

}
