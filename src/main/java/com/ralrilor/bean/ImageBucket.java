/*
 * One day's image folder read from disk: the folder name, its images, and a selection flag that
 * starts false.
 */
package com.ralrilor.bean;

import java.util.List;

/** 一个图片文件夹（一天） */
public class ImageBucket {
	public String bucketName;// 文件夹名 yyyyMMdd
	public List<ImageItem> imageList;
	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
