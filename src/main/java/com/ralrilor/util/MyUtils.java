/*
 * File helpers: one writes a Bitmap as a full-quality JPEG into a directory, one deletes a single
 * file, and one prunes empty folders under LoginActivity.PATH_APP depth-first.
 */
package com.ralrilor.util;

import android.graphics.Bitmap;

import com.ralrilor.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyUtils {

	/** 把图片以 JPEG 存为 dir/name，目录不存在时先建立 */
	public static void saveBitmap(String dir, String name, Bitmap bmp) throws IOException {
		File folder = new File(dir);
		if (!folder.exists()) {
			// If the folder still cannot be created, the FileOutputStream constructor throws
			// FileNotFoundException to the caller.
			folder.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		try {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			// Closed in finally, so the stream is released even if compress or flush throws.
			out.close();
		}
	}

	public static void deleteFile(File file) {
		file.delete();
	}

	/** 删除 PATH_APP 下所有的空文件夹 */
	public static void deleteEmptyFolder() {
		File[] files = new File(LoginActivity.PATH_APP).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			deleteEmpty(file);
		}
	}

	private static void deleteEmpty(File dir) {
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteEmpty(file);
			}
		}
		// Listed again after the recursion, because removing empty subfolders may have left this
		// folder empty too.
		files = dir.listFiles();
		if (files != null && files.length == 0) {
			dir.delete();
		}
	}
}
