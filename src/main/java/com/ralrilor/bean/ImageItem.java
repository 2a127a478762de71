/*
 * Wraps one image path; Serializable, so an instance can be put into an Intent or Bundle.
 */
package com.ralrilor.bean;

import java.io.Serializable;

/** 一张本地图片 */
public class ImageItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String imagePath;// 图片文件的绝对路径
}
