/*
 * Mutable static S3 settings that start empty; they must be filled in before getS3Client builds a
 * client.
 */
package com.ralrilor.util;

import com.amazonaws.regions.Regions;

/** S3 参数，由服务器 0x3B 的应答填入 */
public class Constants {
	public static String AWS_ID = "";
	public static String AWS_KEY = "";
	public static String BUCKET_NAME = "";
	public static String AWS_URL_HEAD = "";// 图片地址的 host[:port]
	public static Regions BUCKET_REGION = Regions.DEFAULT_REGION;
}
