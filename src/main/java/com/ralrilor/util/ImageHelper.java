/*
 * Scans a directory whose subfolders each stand for a day and builds one bucket per subfolder,
 * taking the folders in reverse name order. Each bucket holds the absolute paths of that folder's
 * plain files, in name order. A second method lists the files of one folder whose names contain an
 * id.
 */
package com.ralrilor.util;

import com.ralrilor.bean.ImageBucket;
import com.ralrilor.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 读取本地截图：dir 下每个子文件夹（一天）一个 ImageBucket */
public class ImageHelper {
	// 每次调用都清空后重新填入，并返回同一个对象
	private List<ImageBucket> bucketList = new ArrayList<ImageBucket>();

	public ImageHelper() {
	}

	public List<ImageBucket> getImageBuckets(String dir) {
		bucketList.clear();
		File[] folders = new File(dir).listFiles();
		// listFiles returns null when dir is missing or is not a directory, and the shared list is
		// then returned empty.
		if (folders == null) {
			return bucketList;
		}
		// 最新的一天在前
		Arrays.sort(folders, Collections.reverseOrder());
		for (File folder : folders) {
			// Plain files at the top level are skipped, so only subfolders become buckets.
			if (!folder.isDirectory()) {
				continue;
			}
			ImageBucket bucket = new ImageBucket();
			bucket.bucketName = folder.getName();
			bucket.imageList = new ArrayList<ImageItem>();
			File[] files = folder.listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File file : files) {
					if (file.isFile()) {
						ImageItem item = new ImageItem();
						item.imagePath = file.getAbsolutePath();
						bucket.imageList.add(item);
					}
				}
			}
			bucketList.add(bucket);
		}
		return bucketList;
	}

	/** folder 中文件名包含 id 的所有图片的绝对路径 */
	public ArrayList<String> getDetailImageItems(String folder, String id) {
		ArrayList<String> paths = new ArrayList<String>();
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (File file : files) {
				// Substring match: id 12 also matches a file named 123.jpg.
				if (file.isFile() && file.getName().contains(id)) {
					paths.add(file.getAbsolutePath());
				}
			}
		}
		return paths;
	}
}
