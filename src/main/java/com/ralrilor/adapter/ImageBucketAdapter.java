/*
 * Backs the folder list of the photo chooser. Each row shows a bucket's name, picture count and
 * first picture as cover, plus a check mark while isShow is on. Selection lives in each
 * ImageBucket's own flag. selectedOne and disSelectedOne change one flag, then refresh the title
 * and select-all icon of the ChoosePhotosActivity that must be the context, and redraw the list.
 * selectedAll and disSelectedAll change every flag but do not refresh or redraw, so their callers
 * must.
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
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.bean.ImageBucket;

import java.io.File;
import java.util.List;

/** 图片文件夹列表：封面、日期、张数；编辑状态下显示选择标志 */
public class ImageBucketAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Public and the caller's own list, so changes made outside show on the next redraw.
	 */
	public List<ImageBucket> dataList;
	private boolean isShow = false;// 是否显示选择标志

	public ImageBucketAdapter(Context context, List<ImageBucket> list) {
		this.context = context;
		this.dataList = list;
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
		for (ImageBucket bucket : dataList) {
			bucket.setIsSelected(true);
		}
	}

	public void disSelectedAll() {
		for (ImageBucket bucket : dataList) {
			bucket.setIsSelected(false);
		}
	}

	/**
	 * Counts by scanning the whole list on each call.
	 */
	public int selectedSize() {
		int size = 0;
		for (ImageBucket bucket : dataList) {
			if (bucket.getIsSelected()) {
				size++;
			}
		}
		return size;
	}

	public void selectedOne(int position) {
		dataList.get(position).setIsSelected(true);
		updateTitle();
		notifyDataSetChanged();
	}

	public void disSelectedOne(int position) {
		dataList.get(position).setIsSelected(false);
		updateTitle();
		notifyDataSetChanged();
	}

	/** 更新界面的"已选 N 项"标题和全选图标 */
	private void updateTitle() {
		int size = selectedSize();
		// The context must be a ChoosePhotosActivity, or this cast throws. Its title field is used
		// directly, while the select-all icon is switched through static methods.
		TextView title = ((ChoosePhotosActivity) context).title;
		if (size == 0) {
			title.setText(context.getString(R.string.please_select));
		} else {
			// Three selected gives the chose string, a space, "3", a space and the item string.
			title.setText(context.getString(R.string.chose) + " " + size + " "
					+ context.getString(R.string.item));
		}
		// An empty list gives 0 == 0, so the select-all icon shows as on.
		if (size == dataList.size()) {
			ChoosePhotosActivity.showSelectedAll();
		} else {
			ChoosePhotosActivity.cancelSelectedAll();
		}
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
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
		ImageBucket bucket = dataList.get(position);
		holder.name.setText(bucket.bucketName);
		holder.count.setText(bucket.imageList.size() + "");
		// 第一张图片作封面
		if (bucket.imageList.size() > 0) {
			Glide.with(context).load(new File(bucket.imageList.get(0).imagePath)).centerCrop()
					.into(holder.cover);
		} else {
			// A recycled row for an empty bucket is cleared, so the previous bucket's cover does
			// not stay.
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
