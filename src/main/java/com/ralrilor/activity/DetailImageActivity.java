/*
 * Shows up to three images for one record, named by the extras url01 to url03 with matching
 * relative keys key1 to key3, and a title made from the "date" extra. An image is drawn from the
 * file PATH_APP/key when that file already exists. Otherwise it is fetched from its URL with
 * Universal Image Loader and, once loaded, written to that same place, so the next visit reads it
 * from disk. The keys of the shown images collect in urls, which onClick passes to
 * PicViewerActivity.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.util.MyUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.File;
import java.util.ArrayList;

public class DetailImageActivity extends Activity {

	private String url01;
	private String url02;
	private String url03;
	private String key1;
	private String key2;
	private String key3;
	/**
	 * Holds keys, not URLs, in the order img1, img2, img3, skipping any whose URL extra is
	 * missing.
	 */
	private ArrayList<String> urls;
	protected ImageLoader imageLoader;
	private DisplayImageOptions options;

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_image);

		url01 = getIntent().getStringExtra("url01");
		url02 = getIntent().getStringExtra("url02");
		url03 = getIntent().getStringExtra("url03");
		key1 = getIntent().getStringExtra("key1");
		key2 = getIntent().getStringExtra("key2");
		key3 = getIntent().getStringExtra("key3");

		urls = new ArrayList<String>();
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(formatDate(getIntent().getStringExtra("date")));
		imageLoader = ImageLoader.getInstance();
		// Caches in memory and on disk, and ImageScaleType.NONE keeps bitmaps from being scaled
		// down. The launcher icon stands in for an empty URI or a failed load.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img)
				.showImageForEmptyUri(io.vov.vitamio.R.drawable.ic_launcher)
				.showImageOnFail(io.vov.vitamio.R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.NONE).build();
		// img1 has no else branch, so it stays visible even without url01. img2 and img3 are
		// hidden when their URL is absent.
		if (url01 != null) {
			urls.add(key1);
			File file = new File(LoginActivity.PATH_APP + "/" + key1);
			if (file.exists()) {
				ImageLoader.getInstance().displayImage(
						Scheme.FILE.wrap(file.getAbsolutePath()), (ImageView) findViewById(R.id.img1),  options);
			} else {
				imageLoader.displayImage(url01, (ImageView) findViewById(R.id.img1),
						   options, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						try {
							// Rebuilds the folder from the key: "a/b/c.jpg" splits into a, b and
							// c.jpg, so the bitmap is saved as c.jpg in PATH_APP/a/b. Any
							// exception here, including one from a null key, is swallowed, and the
							// image is then simply not stored.
							String[] keys = key1.split("/");
							String name = keys[keys.length-1];
							String path = LoginActivity.PATH_APP;
							for(int i=0;i<keys.length-1;i++){
								path =path+ "/" + keys[i];
							}
							MyUtils.saveBitmap(path, name, loadedImage);
						} catch (Exception e) {}
						}
				});
			}
		}
		if (url02 != null) {
			urls.add(key2);
			File file = new File(LoginActivity.PATH_APP + "/" + key2);
			if (file.exists()) {
				ImageLoader.getInstance().displayImage(
						Scheme.FILE.wrap(file.getAbsolutePath()), (ImageView) findViewById(R.id.img2),  options);
			} else {
				imageLoader.displayImage(url02, (ImageView) findViewById(R.id.img2),
						   options, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						try {
							// Same save-after-download step as for img1, using key2 for the folder
							// and file name.
							String[] keys = key2.split("/");
							String name = keys[keys.length-1];
							String path = LoginActivity.PATH_APP;
							for(int i=0;i<keys.length-1;i++){
								path =path+ "/" + keys[i];
							}
							MyUtils.saveBitmap(path, name, loadedImage);
						} catch (Exception e) {}
						}
				});
			}

		} else {
			findViewById(R.id.img2).setVisibility(View.GONE);
		}
		if (url03 != null) {
			urls.add(key3);
			File file = new File(LoginActivity.PATH_APP + "/" + key3);
			if (file.exists()) {
				ImageLoader.getInstance().displayImage(
						Scheme.FILE.wrap(file.getAbsolutePath()), (ImageView) findViewById(R.id.img3),  options);
			} else {
				imageLoader.displayImage(url03, (ImageView) findViewById(R.id.img3),
						   options, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						try {
							// Same save-after-download step, using key3.
							String[] keys = key3.split("/");
							String name = keys[keys.length-1];
							String path = LoginActivity.PATH_APP;
							for(int i=0;i<keys.length-1;i++){
								path =path+ "/" + keys[i];
							}
							MyUtils.saveBitmap(path, name, loadedImage);
						} catch (Exception e) {}
						}
				});
			}

		} else {
			findViewById(R.id.img3).setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the viewer at index 0 for img1 and at the place of key2 or key3 in the key list for img2
	 * or img3, passing the whole key list.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img1:
			Intent intent0 = new Intent(this, PicViewerActivity.class);
			intent0.putExtra("position", 0);
			intent0.putExtra("urls", urls);
			startActivity(intent0);
			break;
		case R.id.img2:
			Intent intent2 = new Intent(this, PicViewerActivity.class);
			intent2.putExtra("position", urls.indexOf(key2));
			intent2.putExtra("urls", urls);
			startActivity(intent2);
			break;
		case R.id.img3:
			Intent intent3 = new Intent(this, PicViewerActivity.class);
			intent3.putExtra("position", urls.indexOf(key3));
			intent3.putExtra("urls", urls);
			startActivity(intent3);
			break;
		default:
			break;
		}
	}

	/**
	 * Inserts dashes after the first four and six characters, so "12345678" becomes "1234-56-78".
	 * Anything past index 6 stays in the last part, so "123456789" becomes "1234-56-789". Text
	 * shorter than eight characters comes back unchanged, and a null argument, as from a missing
	 * "date" extra, throws NullPointerException.
	 */
	public String formatDate(String date) {
		if (date.length() >= 8) {
			String year = date.substring(0, 4);
			String mouth = date.substring(4, 6);
			String day = date.substring(6, date.length());
			date = year + "-" + mouth + "-" + day;
		}
		return date;
	}
}
