/*
 * One day's recording folder: the folder name, the absolute paths of its video files, and a
 * selection flag that starts false.
 */
package com.ralrilor.bean;

import java.util.List;

/** 一个录像文件夹（一天） */
public class VideoBucket {
	public String bucketName;// 文件夹名 yyyyMMdd
	public List<String> videoList;// 录像文件的绝对路径
	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
