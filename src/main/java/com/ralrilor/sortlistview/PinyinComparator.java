/*
 * Orders rows by sort letter with "#" after every other letter, then by name within one letter;
 * both fields must be non-null.
 */
package com.ralrilor.sortlistview;

import java.util.Comparator;

/** 按排序字母排列，"#"排在Z之后；同一字母内按名称 */
public class PinyinComparator implements Comparator<SortModel> {

	public int compare(SortModel o1, SortModel o2) {
		String l1 = o1.getSortLetters();
		String l2 = o2.getSortLetters();
		if (!l1.equals(l2)) {
			if (l1.equals("#"))
				return 1;
			if (l2.equals("#"))
				return -1;
			return l1.compareTo(l2);
		}
		return o1.getName().compareTo(o2.getName());
	}
}
