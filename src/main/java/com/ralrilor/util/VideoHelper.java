/*
 * Same scan as for images but for recordings. It builds one bucket per day subfolder, largest name
 * first, each holding the absolute paths of its files in name order, with thumbnails left out.
 * thumbnail maps a recording path to the thumbnail file that sits beside it.
 */
package com.ralrilor.util;

import com.ralrilor.bean.VideoBucket;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 读取本地录像：dir 下每个子文件夹（一天）一个 VideoBucket */
public class VideoHelper {
	// 每次调用都清空后重新填入，并返回同一个对象
	private List<VideoBucket> videoBucketList = new ArrayList<VideoBucket>();

	public VideoHelper() {
	}

	public List<VideoBucket> getVideoBuckets(String dir) {
		videoBucketList.clear();
		File[] folders = new File(dir).listFiles();
		// A missing or non-directory dir gives null, and the cleared shared list is returned.
		if (folders == null) {
			return videoBucketList;
		}
		// 最新的一天在前
		Arrays.sort(folders, Collections.reverseOrder());
		for (File folder : folders) {
			// Top-level plain files are skipped; only subfolders become buckets.
			if (!folder.isDirectory()) {
				continue;
			}
			VideoBucket bucket = new VideoBucket();
			bucket.bucketName = folder.getName();
			bucket.videoList = new ArrayList<String>();
			File[] files = folder.listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File file : files) {
					// 录像旁边的 <HHmmss>-thumbnail.png 是它的缩略图，不算录像
					if (file.isFile() && !file.getName().endsWith("-thumbnail.png")) {
						bucket.videoList.add(file.getAbsolutePath());
					}
				}
			}
			videoBucketList.add(bucket);
		}
		return videoBucketList;
	}

	/** 录像 <HHmmss>.<扩展名> 旁边的缩略图 <HHmmss>-thumbnail.png */
	public static File thumbnail(String video) {
		File file = new File(video);
		String name = file.getName();
		// The index must be greater than zero, so a name that only starts with a dot keeps its
		// dot. For example, 123045.mp4 becomes 123045-thumbnail.png, while .mp4 becomes
		// .mp4-thumbnail.png.
		if (name.lastIndexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return new File(file.getParent(), name + "-thumbnail.png");
	}
}
