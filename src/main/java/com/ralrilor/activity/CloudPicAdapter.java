/*
 * Feeds a grid with one cell per CloudImageItem. Each picture is loaded through
 * PicViewerActivity.source, so a local copy is used before the remote address, and the cell is
 * captioned with the last path segment of its key. The adapter keeps the caller's list itself
 * rather than a copy.
 */
package com.ralrilor.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * One cell per cloud picture: the local copy PATH_APP/key if there is one, else the public S3
 * address, as the messages tab loads them.
 */
public class CloudPicAdapter extends BaseAdapter {
	private Context context;
	private List<CloudImageItem> list;

	public CloudPicAdapter(Context context, List<CloudImageItem> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cell is inflated only when the grid offers no recycled one; a recycled cell has its
		// image and caption overwritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_media_grid, parent, false);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.media_img);
		String key = list.get(position).key;
		// Glide takes either the File or the URL String that source returns. The caption line
		// keeps what follows the last '/', so key "dev/0101/102030.jpg" shows "102030.jpg"; a key
		// with no '/' gives lastIndexOf -1 and is shown whole.
		Glide.with(context).load(PicViewerActivity.source(key)).centerCrop().into(img);
		((TextView) convertView.findViewById(R.id.media_name)).setText(key.substring(key.lastIndexOf('/') + 1));
		return convertView;
	}
}
