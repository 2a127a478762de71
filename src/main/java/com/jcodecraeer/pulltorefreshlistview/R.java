package com.jcodecraeer.pulltorefreshlistview;

public final class R {
	public static final class drawable {
		public static final int ic_loading_rotate=0x7f0200b9;
		public static final int ic_pulltorefresh_arrow=0x7f0200be;
		public static final int loading_01=0x7f0200ed;
		public static final int loading_02=0x7f0200ee;
		public static final int loading_03=0x7f0200ef;
		public static final int loading_04=0x7f0200f0;
		public static final int loading_05=0x7f0200f1;
		public static final int loading_06=0x7f0200f2;
		public static final int loading_07=0x7f0200f3;
		public static final int loading_08=0x7f0200f4;
		public static final int loading_09=0x7f0200f5;
		public static final int loading_10=0x7f0200f6;
		public static final int loading_11=0x7f0200f7;
		public static final int loading_12=0x7f0200f8;
		public static final int progressbar=0x7f02014c;
		public static final int progressloading=0x7f02014d;
	}
	public static final class id {
		public static final int head_arrowImageView=0x7f0901b0;
		public static final int head_contentLayout=0x7f0901af;
		public static final int head_lastUpdatedTextView=0x7f0901b3;
		public static final int head_progressBar=0x7f0901b1;
		public static final int head_tipsTextView=0x7f0901b2;
		public static final int listview_foot_more=0x7f090189;
		public static final int listview_foot_progress=0x7f090188;
		public static final int listview_header_arrow=0x7f09018e;
		public static final int listview_header_content=0x7f09018a;
		public static final int listview_header_hint_textview=0x7f09018c;
		public static final int listview_header_progressbar=0x7f09018f;
		public static final int listview_header_text=0x7f09018b;
		public static final int listview_header_time=0x7f09018d;
	}
	public static final class layout {
		public static final int listview_footer=0x7f030084;
		public static final int listview_header=0x7f030085;
		public static final int pull_to_refresh_head=0x7f030090;
	}
	public static final class string {
		public static final int listview_footer_hint_normal=0x7f07001e;
		public static final int listview_header_hint_loading=0x7f07001c;
		public static final int listview_header_hint_normal=0x7f07001a;
		public static final int listview_header_hint_release=0x7f07001b;
		public static final int listview_header_last_time=0x7f07001d;
	}
	public static final class style {
		public static final int AppBaseTheme=0x7f08008d;
		public static final int AppTheme=0x7f08008e;
	}
}
