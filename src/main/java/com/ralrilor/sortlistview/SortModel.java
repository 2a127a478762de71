/*
 * Plain holder for one country row: display name, country code and sort letter. The comparator and
 * adapter read the sort letter, and the adapter needs its first char to exist.
 */
package com.ralrilor.sortlistview;

/** 国家列表的一行：名称、国家代码、排序字母 */
public class SortModel {
	private String name;
	private String id;
	private String sortLetters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
