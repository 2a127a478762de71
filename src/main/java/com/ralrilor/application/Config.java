/*
 * Holds app-wide settings in mutable static fields: server address, app type, login, and device
 * list.
 */
package com.ralrilor.application;

import java.util.ArrayList;

public class Config {
	public static String serverip = "203.0.113.10";
	public static String apptype = "800";
	public static String account = "";
	public static String password = "";
	public static ArrayList<Device> deviceList = new ArrayList<Device>();// 设备列表
}
