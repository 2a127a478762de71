/*
 * Shows a list of countries from the country_code_list array resource and, when one is picked,
 * asks a server for the address to use next and stores it. Each resource entry is split at '+'
 * into a display name and an id. Entries get the upper-case first letter of the name's pinyin and
 * are sorted by PinyinComparator, and the side bar scrolls the list to the first row of the
 * touched letter. Tapping a row sends an XML request with that id through JNI.getString on a
 * background thread. The thread parses the single tmsIP element of the reply, saves it under
 * TMS_IP in the "sanzhonghuichuang" preferences and posts a result code to mhandler. On the main
 * thread, mhandler dismisses the loading dialog and either shows a network error toast or opens
 * LoginActivity and finishes.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.sortlistview.CharacterParser;
import com.ralrilor.sortlistview.PinyinComparator;
import com.ralrilor.sortlistview.SideBar;
import com.ralrilor.sortlistview.SortAdapter;
import com.ralrilor.sortlistview.SortModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SelCountryActivity extends Activity {
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private ListView sortListView;
	private LoadingDialog loadingDlg;

	private CharacterParser characterParser;
	/**
	 * Full sorted country list built in initViews; filterData treats it as the unfiltered set.
	 */
	private List<SortModel> SourceDateList;
	private PinyinComparator pinyinComparator;

	/**
	 * Result codes the worker thread posts to mhandler: 1 when there is no reply or no usable
	 * address, 2 after the address has been saved.
	 */
	private static final int MSG_LOGIN_ERR = 1;
	private static final int MSG_LOGIN_SUCCESS = 2;

	/**
	 * Created while the activity is constructed on the main thread, so the toasts, dialog
	 * dismissal and activity switch below run on the UI thread even though the messages come from
	 * a worker thread.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_ERR:
				Toast.makeText(SelCountryActivity.this.getApplicationContext(),
						getString(R.string.network_connectERR), Toast.LENGTH_SHORT).show();
				if (loadingDlg != null)
					loadingDlg.dismiss();
				break;
			case MSG_LOGIN_SUCCESS:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				startActivity(new Intent(SelCountryActivity.this,
						LoginActivity.class));
				finish();
				break;

			default:
				break;
			}

		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sel_country);

		initViews();
	}

	public void back(View view) {
		finish();
	}

	private void initViews() {
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is the part after '+' in the resource entry, and it becomes the country
				// value in the request.
				final String coutryCode = ((SortModel) adapter
						.getItem(position)).getId();
				// Shown before the thread starts; mhandler dismisses it on both the success and
				// the error path.
				showLoading(getString(R.string.initializing));
				new Thread() {
					public void run() {
						String xmlstr = getStrOfCode(coutryCode);
						// Command character passed to JNI.getString along with Config.serverip and
						// the request length.
						char cmd = '\u00f1';
						String result = JNI.getString(Config.serverip, cmd,
								xmlstr, xmlstr.length());
						// A null reply and a reply without exactly one tmsIP both end in the error
						// toast and leave the user on this screen.
						if (result != null) {
							String tmsIP = parseXm(result);
							Log.i("url", "国家选择的tmsIP："+tmsIP);
							if (tmsIP == null) {
								mhandler.sendMessage(mhandler
										.obtainMessage(MSG_LOGIN_ERR));
							} else {
								// SharedUserActivity reads TMS_IP from this same preferences file.
								// commit() writes synchronously before the success message is
								// sent, so LoginActivity already sees the new value.
								SharedPreferences sharedPreferences = getSharedPreferences(
										"sanzhonghuichuang",
										Context.MODE_APPEND);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("TMS_IP", tmsIP);
								editor.commit();
								mhandler.sendMessage(mhandler
										.obtainMessage(MSG_LOGIN_SUCCESS));
							}
						} else {
							mhandler.sendMessage(mhandler
									.obtainMessage(MSG_LOGIN_ERR));
						}
					};
				}.start();

			}
		});

		// A row's name and id both come from this list, so the sort must finish before the adapter
		// is created and before any click can look up a position.
		SourceDateList = filledData(getResources().getStringArray(
				R.array.country_code_list));

		// 根据a-z进行排序源数据
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortAdapter(this, SourceDateList);
		sortListView.setAdapter(adapter);

	}

	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key press closes the dialog and is consumed by returning true. The background
		// request keeps running, and its message still arrives later.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	/**
	 * Returns the text of the only tmsIP element found anywhere under the root. It returns null
	 * when there are zero or several such elements, and also on any exception, for example an
	 * empty tmsIP whose missing first child throws a NullPointerException. Example:
	 * "<R><tmsIP>h</tmsIP></R>" gives "h".
	 */
	private String parseXm(String result) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		String res = null;
		try {
			// 禁止DOCTYPE声明，避免解析外部实体
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(result.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement()
					.getElementsByTagName("tmsIP");
			int size = nodelist.getLength();
			if (size != 1) {
				return null;
			}
			Element resElement = (Element) nodelist.item(0);
			res = resElement.getFirstChild().getNodeValue();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * The code is inserted as-is; for id "X" the request is <?xml
	 * version="1.0"?><REQ><country>X</country></REQ>.
	 */
	private String getStrOfCode(String countryCode) {
		String format = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<country>%s</country>" + "</REQ>";

		return String.format(format, countryCode);
	}

	/**
	 * Each entry must look like "name+id". For "Abc+7", split on a literal '+' gives name "Abc"
	 * and id "7". An entry without '+' throws ArrayIndexOutOfBoundsException at strs[1].
	 */
	private List<SortModel> filledData(String[] date) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < date.length; i++) {
			SortModel sortModel = new SortModel();
			String[] strs = date[i].split("[+]");
			sortModel.setName(strs[0]); // 姓名
			sortModel.setId(strs[1]); // id
			// 取出姓名中第一个汉字对应的全拼，将全拼变为大写
			String pinyin = characterParser.getSelling(strs[0]);
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// Names whose pinyin does not start with a Latin letter are grouped under "#".
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			mSortList.add(sortModel);
		}

		return mSortList;
	}

	/**
	 * 根据输入的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<SortModel>();
		// An empty filter reuses SourceDateList itself rather than a copy, so the sort below
		// reorders the source list in place.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : SourceDateList) {
				String name = sortModel.getName();
				// A row is kept when the filter occurs anywhere in the name or starts the name's
				// pinyin; both checks are case-sensitive.
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

}
