/*
 * List adapter over SortModel rows, which should be sorted so that rows with the same sort letter
 * sit together. Each row shows the name, and a letter header only on the first row of its letter.
 * That first row is found by a linear scan in getPositionForSection, a public method that also
 * gives a caller the row to jump to for a letter.
 */
package com.ralrilor.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allavel.ralrilor.R;

import java.util.List;

/** 国家列表，每个字母的第一行带字母标题 */
public class SortAdapter extends BaseAdapter {
	private List<SortModel> list;
	private Context mContext;

	public SortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/** 数据变化时更新列表 */
	public void updateListView(List<SortModel> list) {
		// Keeps the caller's list itself, not a copy, then redraws.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.listview_item_country, parent, false);
			holder = new ViewHolder();
			holder.tvLetter = (TextView) view.findViewById(R.id.country_txv_catalog);
			holder.tvTitle = (TextView) view.findViewById(R.id.country_txv_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		SortModel model = list.get(position);
		String letter = model.getSortLetters();
		// 该字母的第一行显示字母标题
		if (position == getPositionForSection(letter.charAt(0))) {
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(letter);
		} else {
			holder.tvLetter.setVisibility(View.GONE);
		}
		holder.tvTitle.setText(model.getName());
		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
	}

	/** 某个字母第一次出现的位置，没有则返回-1 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			// Compares only the first char with section. The scan is linear per call, and getView
			// runs it for every row it binds.
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}
}
