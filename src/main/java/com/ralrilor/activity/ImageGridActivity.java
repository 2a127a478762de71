/*
 * Shows a grid of the ImageItem list passed in the intent, with each cell loading its file through
 * Glide and captioned by formatTime from the file name. A tap builds a path relative to
 * LoginActivity.PATH_APP plus the file's six-character time prefix and opens DetailActivity with
 * it. imagePath must therefore start with PATH_APP followed by a separator. formatTime is
 * package-visible and also used by the video grid.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.bumptech.glide.Glide;
import com.ralrilor.bean.ImageItem;

import java.io.File;
import java.util.List;

/**
 * Shows the pictures of one day folder (IMAGEPATH) in a grid. A tap opens DetailActivity with
 * all the shots of that moment.
 */
public class ImageGridActivity extends Activity {

	private List<ImageItem> imageList;
	private String imagePath;
	private GridView gridView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media_grid);

		imageList = (List<ImageItem>) getIntent().getSerializableExtra(ChoosePhotosActivity.EXTRA_IMAGE_LIST);
		imagePath = getIntent().getStringExtra("IMAGEPATH");
		((TextView) findViewById(R.id.bucketName)).setText(getIntent().getStringExtra("bucketName"));

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new ImageGridAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// DetailActivity 要的是相对 PATH_APP 的文件夹 + "/" + 截图时间 HHmmss（文件名前 6 位）
				String name = new File(imageList.get(position).imagePath).getName();
				Intent intent = new Intent(ImageGridActivity.this, DetailActivity.class);
				// The +1 drops the '/' after PATH_APP. For example, with imagePath PATH_APP +
				// "/img/0101" and the file "102030.png", the extra is "img/0101/102030". File
				// names are expected to start with six characters.
				intent.putExtra("path", imagePath.substring(LoginActivity.PATH_APP.length() + 1)
						+ "/" + name.substring(0, 6));
				startActivity(intent);
			}
		});
	}

	public void goBack(View v) {
		finish();
	}

	class ImageGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImageGridActivity.this).inflate(R.layout.item_media_grid,
						parent, false);
			}
			// A fresh File is made on each bind; Glide replaces any load still pending on a
			// recycled cell.
			File file = new File(imageList.get(position).imagePath);
			Glide.with(ImageGridActivity.this).load(file).centerCrop()
					.into((ImageView) convertView.findViewById(R.id.media_img));
			((TextView) convertView.findViewById(R.id.media_name)).setText(formatTime(file.getName()));
			return convertView;
		}
	}

	/** "102030.png" 显示为 "10:20:30" */
	static String formatTime(String name) {
		// Names under six characters are shown unchanged instead of being cut.
		if (name.length() < 6) {
			return name;
		}
		// Only the first six characters are read, so "102030_1.png" also gives "10:20:30".
		return name.substring(0, 2) + ":" + name.substring(2, 4) + ":" + name.substring(4, 6);
	}
}
