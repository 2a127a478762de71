/*
 * Grid of recordings passed as a list of path strings under "video". Each cell shows the thumbnail
 * that VideoHelper.thumbnail resolves for its recording, with a time caption made from that
 * thumbnail's file name. Cells have no tap handling here.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.bumptech.glide.Glide;
import com.ralrilor.util.VideoHelper;

import java.io.File;
import java.util.List;

/**
 * Shows the recordings of one day folder (VIDEOPATH) in a grid, each with the
 * <name>-thumbnail.png that PlayCallActivity writes beside it.
 */
public class VideoGridActivity extends Activity {

	private List<String> videoList;
	private GridView gridView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media_grid);

		videoList = (List<String>) getIntent().getSerializableExtra("video");
		((TextView) findViewById(R.id.bucketName)).setText(getIntent().getStringExtra("bucketName"));

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new VideoGridAdapter());
	}

	public void goBack(View v) {
		finish();
	}

	class VideoGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return videoList.size();
		}

		@Override
		public Object getItem(int position) {
			return videoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(VideoGridActivity.this).inflate(R.layout.item_media_grid,
						parent, false);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.media_img);
			// Existence is checked on every bind. The caption strips "-thumbnail.png" and formats
			// the rest, so "102030-thumbnail.png" shows "10:20:30" even when the image file is
			// missing.
			File thumbnail = VideoHelper.thumbnail(videoList.get(position));
			if (thumbnail.exists()) {
				Glide.with(VideoGridActivity.this).load(thumbnail).centerCrop().into(img);
			} else {
				// A recycled cell may still hold an earlier load. Clearing the request and the
				// drawable stops an old thumbnail from showing for a recording that has none.
				Glide.clear(img);
				img.setImageDrawable(null);
			}
			((TextView) convertView.findViewById(R.id.media_name))
					.setText(ImageGridActivity.formatTime(thumbnail.getName().replace("-thumbnail.png", "")));
			return convertView;
		}
	}
}
