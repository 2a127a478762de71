/*
 * Backs the folder list of the video chooser. Each row shows a bucket's name, recording count and
 * the first recording's thumbnail as cover, plus a check mark while isShow is on. Selection is
 * each VideoBucket's own flag. selectedOne and disSelectedOne change one flag, then update the
 * ChooseVideoActivity that must be the context and redraw. selectedAll and disSelectedAll change
 * every flag without refreshing, so callers must redraw. Unlike the photo adapter, the title and
 * icon are updated through the activity's instance methods.
 */
package com.ralrilor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.bumptech.glide.Glide;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.bean.VideoBucket;
import com.ralrilor.util.VideoHelper;

import java.io.File;
import java.util.List;

/** 录像文件夹列表：封面（第一段录像的缩略图）、日期、段数；编辑状态下显示选择标志 */
public class VideoBucketAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Public and the caller's own list, so outside changes show on the next redraw.
	 */
	public List<VideoBucket> videoBucketList;
	private boolean isShow = false;// 是否显示选择标志

	public VideoBucketAdapter(Context context, List<VideoBucket> list) {
		this.context = context;
		this.videoBucketList = list;
	}

	/**
	 * Turning edit mode off clears every selection; turning it on keeps the flags. Neither case
	 * redraws.
	 */
	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
		// 退出编辑状态时清除选择
		if (!isShow) {
			disSelectedAll();
		}
	}

	public void selectedAll() {
		for (VideoBucket bucket : videoBucketList) {
			bucket.setIsSelected(true);
		}
	}

	public void disSelectedAll() {
		for (VideoBucket bucket : videoBucketList) {
			bucket.setIsSelected(false);
		}
	}

	/**
	 * Counts by scanning the whole list on each call.
	 */
	public int selectedSize() {
		int size = 0;
		for (VideoBucket bucket : videoBucketList) {
			if (bucket.getIsSelected()) {
				size++;
			}
		}
		return size;
	}

	public void selectedOne(int position) {
		videoBucketList.get(position).setIsSelected(true);
		updateTitle();
		notifyDataSetChanged();
	}

	public void disSelectedOne(int position) {
		videoBucketList.get(position).setIsSelected(false);
		updateTitle();
		notifyDataSetChanged();
	}

	/** 更新界面的"已选 N 项"标题和全选图标 */
	private void updateTitle() {
		int size = selectedSize();
		// The context must be a ChooseVideoActivity, or this cast throws.
		ChooseVideoActivity activity = (ChooseVideoActivity) context;
		// setTitle receives only the count as text, for example "3".
		activity.setTitle(size + "");
		// An empty list gives 0 == 0, so the select-all icon shows as on.
		if (size == videoBucketList.size()) {
			activity.showSelectedAll();
		} else {
			activity.cancelSelectedAll();
		}
	}

	@Override
	public int getCount() {
		return videoBucketList.size();
	}

	@Override
	public Object getItem(int position) {
		return videoBucketList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder is stored in the tag, so findViewById runs only once per inflated row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_media_bucket, parent, false);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.media_cover);
			holder.check = (ImageView) convertView.findViewById(R.id.media_check);
			holder.name = (TextView) convertView.findViewById(R.id.media_name);
			holder.count = (TextView) convertView.findViewById(R.id.media_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		VideoBucket bucket = videoBucketList.get(position);
		holder.name.setText(bucket.bucketName);
		holder.count.setText(bucket.videoList.size() + "");
		// 第一段录像的缩略图作封面
		File thumbnail = bucket.videoList.size() > 0 ? VideoHelper.thumbnail(bucket.videoList.get(0)) : null;
		if (thumbnail != null && thumbnail.exists()) {
			Glide.with(context).load(thumbnail).centerCrop().into(holder.cover);
		} else {
			// Clears a recycled row, so the previous bucket's cover does not stay when this bucket
			// has none.
			Glide.clear(holder.cover);
			holder.cover.setImageDrawable(null);
		}
		// In edit mode the check mark shows each bucket's own flag; outside it, the mark takes no
		// space.
		if (isShow) {
			holder.check.setVisibility(View.VISIBLE);
			holder.check.setImageResource(bucket.getIsSelected()
					? android.R.drawable.checkbox_on_background
					: android.R.drawable.checkbox_off_background);
		} else {
			holder.check.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView cover;
		ImageView check;
		TextView name;
		TextView count;
	}
}
