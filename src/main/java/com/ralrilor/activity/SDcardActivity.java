/*
 * Shows the pictures a remote device stored for one day, grouped by time and kind of event, and
 * opens any one of them full screen. showList asks the device over the JNI bridge for five file
 * lists in turn and feeds each answer to parseXml, which fills the parallel messageList and
 * childData lists on a background thread before posting MSG_LIST_SUCCESS. The handler then builds
 * the expandable list adapter. A click starts showPicThraed, which fetches one image and posts
 * MSG_SHOW_PIC. P2PCheckThread polls the session in parallel and, once it fails, routes the UI
 * through the handler to playExit.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.ImageItem;
import com.ralrilor.datepicker.DatePickerDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SDcardActivity extends FragmentActivity {
	private static final String TAG = "url";
	public static final String DATEPICKER_TAG = "datepicker";
	private int POSITION_PLAYED;
	public List<ImageItem> dataList;
	private Element resElement;
	private TextView txtDate;
	/**
	 * messageList and childData are parallel, so index k of messageList is a group head and index
	 * k of childData holds that group's one to three file names. showList's worker thread replaces
	 * both lists; the adapter and the click listeners read them by the same index.
	 */
	private ArrayList<Picture> messageList = null;
	private ArrayList<ArrayList<String>> childData = null;
	
	/**
	 * Written by showPicThraed on its own thread and read only when the handler processes
	 * MSG_SHOW_PIC, which is posted after the assignment.
	 */
	private Bitmap Whobitmap;
	/**
	 * Together these set the receive buffer in showPicThraed to 1280 * 720 * 2 = 1,843,200 bytes.
	 */
	private int BMP_HD_WIDTH = 1280;
	private int BMP_HD_HEIGHT = 720;
	private ByteBuffer byteBuf;
	private String dateAndTime_date = null;
	/**
	 * Only YEAR, MONTH and DAY_OF_MONTH are set, from the date picker; the time fields keep their
	 * creation values and are never formatted.
	 */
	Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
	SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
	private DatePickerDialog datePickerDialog;
	private TextView fragment_message_tv_date;
	private TextView hint;
	/**
	 * Stays -1 until onCreate reads the "Session" extra; every JNI call in this class passes it.
	 */
	private int Session=-1;

	NotificationCompat.Builder mBuilder;
	/**
	 * Each constant is one more than the one before, so the values run from 1 to 8 and stay
	 * distinct for the handler's switch.
	 */
	public static final int MSG_LIST_SUCCESS = 1;
	public static final int MSG_LIST_FAIL = MSG_LIST_SUCCESS + 1;
	public static final int DISMISS_DIALOG = MSG_LIST_FAIL + 1;
	public static final int MSG_CON_P2P_ERR = DISMISS_DIALOG + 1;
	public static final int MSG_SHOW_PIC = MSG_CON_P2P_ERR + 1;
	public static final int MSG_DIMISS_TOAST = MSG_SHOW_PIC + 1;
	public static final int MSG_P2PCHECK_ERR = MSG_DIMISS_TOAST + 1;
	public static final int MSG_SHUT_DOWN = MSG_P2PCHECK_ERR + 1;
	public NotificationManager mNotificationManager;
	int notifyId = 100;

	/**
	 * isLoading lets only one picture fetch start at a time and is cleared on MSG_SHOW_PIC, on
	 * MSG_CON_P2P_ERR, or when a key closes the loading dialog. isDimissFromBack records that key
	 * press, so the late MSG_SHOW_PIC skips opening the picture.
	 */
	boolean isLoading = false;
	boolean isDimissFromBack = false;
	
	// nofify way
	private boolean isUserback = false;
	
	/**
	 * Keeps the last fetch thread so that the next click can join it before starting a new one.
	 */
	private showPicThraed picThraed = null;
	/**
	 * Setting isUserback first makes onStop skip the "still running" notification when the user
	 * leaves on purpose.
	 */
	public void goBack(View view) {
		isUserback = true;
		finish();
	}

	@Override
	public void onBackPressed() {
		// Same flag as goBack, so the system back key also suppresses the notification in onStop.
		isUserback = true;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "sdcard onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sdcard);
		// When the "isPermission" extra is true, the window is shown over the lock screen, turns
		// the screen on and keeps it on. Each flag is a distinct bit, so adding them gives the
		// same mask as OR-ing them.
		boolean isScreenOn = getIntent().getBooleanExtra("isPermission", false);
		if (isScreenOn) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							+ WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							+ WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							+ WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		MyApplication.getInstance().addPlayActivity(this);
		Calendar calendar = Calendar.getInstance();
		// On OK the chosen day becomes dateNow as yyyyMMdd. showList then reloads; the date label
		// only changes when MSG_LIST_SUCCESS carries that date back.
		datePickerDialog = new DatePickerDialog(this,
				R.style.Theme_Dialog_NoTitle);
		datePickerDialog
				.setOnOKClickListener(new DatePickerDialog.OnOKClickListener() {
					@Override
					public void onOKClick(int year, int monthOfYear,
							int dayOfMonth) {
						dateAndTime.set(Calendar.YEAR, year);
						dateAndTime.set(Calendar.MONTH, monthOfYear);
						dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyyMMdd");
						// dateNow must change before showList, because showPicThraed later builds
						// file paths from dateNow rather than from the list's own date.
						dateNow = format.format(dateAndTime.getTime());
						showList(dateNow);
					}
				});
		txtDate = (TextView) findViewById(R.id.sd_date);

		fragment_message_tv_date = (TextView) findViewById(R.id.sd_tv_date);
		hint = (TextView) findViewById(R.id.sd_hint);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// The initial day is today, in the same yyyyMMdd form the device commands expect.
		dateNow=sdf.format(new Date());
		fragment_message_tv_date.setText(formatDate(dateNow));

		// Must be read before showList, whose worker thread passes Session to every query.
		Session = getIntent().getIntExtra("Session", -1);
		// This runs before expandableListView is assigned, so showList skips its adapter reset on
		// this first call. MSG_LIST_SUCCESS is handled on the main thread after onCreate returns,
		// when the view exists.
		showList(dateNow);
	
		expandableListView = (ExpandableListView) findViewById(R.id.expendlist);
		expandableListView.setGroupIndicator(null);
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// A group with a single file has nothing to expand, so the click fetches that file
				// directly (childPosition -1) and returns true to keep the group closed.
				if(childData.get(groupPosition).size()==1){
					Log.i(TAG, "isLoading:"+isLoading);
					if(!isLoading){
						showLoading(getString(R.string.loading));
						isLoading=true;
						// join makes the main thread wait until the previous fetch thread ends, so
						// only one fetch talks to the session at a time.
						if(picThraed == null){
							picThraed = new showPicThraed(groupPosition, -1);
							picThraed.start();
						}else{
							try {
								picThraed.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							picThraed = null;
							picThraed = new showPicThraed(groupPosition, -1);
							picThraed.start();
						}
					}
					return true;
				}else{
					// Multi-file groups return false so the list expands them normally and their
					// children become clickable.
					if(messageList.get(groupPosition)==null)
						return true;
					return false;
				}
			}
		});
		expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						Log.i(TAG, "isLoading:"+isLoading);
						// Child clicks use the same single-fetch guard as group clicks, but name
						// one file of the group by childPosition.
						if(!isLoading){
							showLoading(getString(R.string.loading));
							isLoading=true;
							if(picThraed == null){
								picThraed = new showPicThraed(groupPosition, childPosition);
								picThraed.start();
							}else{
								try {
									picThraed.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								picThraed = null;
								picThraed = new showPicThraed(groupPosition, childPosition);
								picThraed.start();
							}
							
							
						}
						return true;
					}
				});
		// Polls the connection until onDestroy clears isRunning or a check fails.
		checkThread = new P2PCheckThread();
		checkThread.start();
		
		//notification 
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// initNotify must run here, because onStop relies on mBuilder when it calls
		// showIntentActivityNotify.
		initNotify();
	}

	/**
	 * Walks the encoded bytes, reading each character's length from the high nibble of its lead
	 * byte. Each multi-byte character counts as 2 and each other byte as 1. For example, "ab中" in
	 * utf-8 is 61 62 E4 B8 AD: 1 + 1 + 2 = 4. The loop body runs before its test, so the name must
	 * encode to at least one byte.
	 */
	public static int getChineseLength(String name, String endcoding)
			throws Exception {

		int len = 0;
		int j = 0;
		byte[] b_name = name.getBytes(endcoding);
		do {
			short tmpst = (short) (b_name[j] & 0xF0);
			if (tmpst >= 0xB0) {
				if (tmpst < 0xC0) {
					j += 2;
					len += 2;
				} else if ((tmpst == 0xC0) || (tmpst == 0xD0)) {
					j += 2;
					len += 2;
				} else if (tmpst == 0xE0) {
					j += 3;
					len += 2;
				} else if (tmpst == 0xF0) {
					// For an F lead byte, the low nibble picks the step: 0 skips 4 bytes, 1 to 11
					// skip 5, and 12 to 15 skip 6.
					short tmpst0 = (short) (((short) b_name[j]) & 0x0F);
					if (tmpst0 == 0) {
						j += 4;
						len += 2;
					} else if ((tmpst0 > 0) && (tmpst0 < 12)) {
						j += 5;
						len += 2;
					} else if (tmpst0 > 11) {
						j += 6;
						len += 2;
					}
				}
			} else {
				j += 1;
				len += 1;
			}
		} while (j <= b_name.length - 1);

		return len;

	}

	/**
	 * Reuses the builder from initNotify but makes the notification auto-cancel and points it at
	 * this activity. FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top, and
	 * FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent.
	 */
	public void showIntentActivityNotify() {
		mBuilder.setAutoCancel(true)
				.setContentTitle(getString(R.string.notification_video))
				.setContentText(getString(R.string.notification_playing))
				.setTicker(getString(R.string.notification_playing));

		Intent resultIntent = new Intent(this, SDcardActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	private void initNotify() {
		// Sets up an ongoing, highest-priority notification with the default vibration and a
		// placeholder content intent. showIntentActivityNotify later swaps in the real content
		// intent, and onDestroy cancels it by notifyId.
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.notification_video))
				.setContentText(getString(R.string.notification_playing))
				.setContentIntent(getDefalutIntent(0))
				.setTicker(getString(R.string.notification_playing))
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX)
				.setOngoing(true).setDefaults(Notification.DEFAULT_VIBRATE)
				.setSmallIcon(R.drawable.notification2)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large));
	}

	/**
	 * Wraps an empty Intent under request code 1, so tapping a notification built with only this
	 * intent opens nothing specific.
	 */
	public PendingIntent getDefalutIntent(int flags) {
		return PendingIntent.getActivity(this, 1, new Intent(), flags);
	} 
	
	/**
	 * Inserts dashes after the fourth and sixth characters, so "12345678" becomes "1234-56-78".
	 * Strings shorter than 8 come back unchanged.
	 */
	public String formatDate(String date) {
		if (date.length() >= 8) {
			String year = date.substring(0, 4);
			String mouth = date.substring(4, 6);
			String day = date.substring(6, date.length());
			date = year + "-" + mouth + "-" + day;
		}
		return date;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST_SUCCESS:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Bundle bundle = msg.getData();
				if (bundle != null) {
					if (bundle.getString("date") != null)
						fragment_message_tv_date.setText(formatDate(bundle
								.getString("date")));
				}
				// An empty day shows the hint text in place of the list.
				if (messageList != null) {
					if (messageList.size() == 0) {
						hint.setVisibility(View.VISIBLE);
						expandableListView.setVisibility(View.GONE);
					} else {
						hint.setVisibility(View.GONE);
						expandableListView.setVisibility(View.VISIBLE);
						// A new adapter is built on each success because showList has replaced
						// both backing lists.
						adapter = new MyExpandableListViewAdapter(
								SDcardActivity.this);
						expandableListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case MSG_CON_P2P_ERR:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				// Clearing isLoading here lets the user retry after a failed fetch.
				isLoading=false;
				makeText(SDcardActivity.this,
						getString(R.string.device_error));
				break;
			case MSG_P2PCHECK_ERR:
				Log.i(TAG, "sd  MSG_P2PCHECK_ERR");

				// Reuses the loading dialog to show the disconnect text while the delayed
				// MSG_SHUT_DOWN is pending.
				showLoading(getString(R.string.p2p_unconnect));
				Log.i(TAG, "MSG_P2PCHECK_ERR");
				// 先显示连接断开的提示，三秒后发送消息退出播放界面
				Thread thread = new Thread() {
					public void run() {
						try {
							sleep(3000);
							Message message = handler
									.obtainMessage(MSG_SHUT_DOWN);
							handler.sendMessage(message);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();
				break;
			case MSG_SHUT_DOWN:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Log.i(TAG, "MSG_SHUT_DOWN");
				// Runs after the three-second delay that MSG_P2PCHECK_ERR sets.
				MyApplication.getInstance().playExit();
				break;

			case MSG_SHOW_PIC:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				if(mDialog != null){
					mDialog.dismiss();
					mDialog = null;
				}
				// If a key closed the loading dialog during the fetch, the picture is dropped; the
				// flag is then reset for the next fetch.
				if(!isDimissFromBack)
					checkPicture(Whobitmap);
				isDimissFromBack = false;
				isLoading=false;
				break;
			case MSG_DIMISS_TOAST:
				// Ends the inline message shown by makeText, 1500 ms after it appeared.
				findViewById(R.id.toast).setVisibility(View.GONE);
				break;
			}
		};
	};
	private ExpandableListView expandableListView;
	private MyExpandableListViewAdapter adapter;
	private String dateNow;
	
	public int QR_WIDTH = 800, QR_HEIGHT = 800;
	private AlertDialog mDialog = null;
	/**
	 * Shows the loading dialog, then asks the device for five lists on one thread, in the order
	 * "IR"+date, date alone, "THEFT"+date, "MSG"+date and "LOCK"+date. Each answer is parsed under
	 * its own type tag. The first null answer stops the chain and posts MSG_CON_P2P_ERR; the
	 * groups already parsed stay in the lists.
	 */
	void showList(final String date) {

		System.out.println(date);
		showLoading(getString(R.string.loading));
		// The list lets go of the lists that the thread replaces and fills; MSG_LIST_SUCCESS shows them.
		if (expandableListView != null)
			expandableListView.setAdapter((MyExpandableListViewAdapter) null);
		new Thread() {
			public void run() {
				// Fresh lists are created on the worker thread; parseXml appends to them across
				// all five answers.
				messageList = new ArrayList<Picture>();
				childData = new ArrayList<ArrayList<String>>();
				String cmd_str = null;
				String ret_str = null;

				cmd_str = "IR" + date;
				ret_str = JNI.cmdFromP2P(Session, 4, 0x40, cmd_str,
						cmd_str.length());
				// A null answer counts as a failed request; none of the later queries are sent.
				if (ret_str == null) {
					handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
				} else {
					Log.i(TAG, "0x40 IR ret=" + ret_str);
					parseXml(ret_str, "ir");
					
					cmd_str = date;
					ret_str = JNI.cmdFromP2P(Session, 4, 0x40, cmd_str,
							cmd_str.length());
					if (ret_str == null) {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					} else {
						Log.i(TAG, "0x40 clode ret=" + ret_str);
						// The date-only list is tagged "1". getGroupView shows it under the
						// default label, and showPicThraed requests it with no prefix.
						parseXml(ret_str, "1");
						
						cmd_str = "THEFT" + date;
						ret_str = JNI.cmdFromP2P(Session, 4, 0x40, cmd_str,
								cmd_str.length());
						if (ret_str == null) {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						} else {
							Log.i(TAG, "0x40 clode ret=" + ret_str);
							parseXml(ret_str, "theft");

							cmd_str = "MSG" + date;
							ret_str = JNI.cmdFromP2P(Session, 4, 0x40, cmd_str,
									cmd_str.length());
							if (ret_str == null) {
								handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
							} else {
								Log.i(TAG, "0x40 MSG ret=" + ret_str);
								parseXml(ret_str, "msg");

								cmd_str = "LOCK" + date;
								ret_str = JNI.cmdFromP2P(Session, 4, 0x40, cmd_str, cmd_str.length());
								if (ret_str == null) {
									handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
								} else {
									Log.i(TAG, "0x40 LOCK ret=" + ret_str);
									parseXml(ret_str, "lock");

										// The date travels back in the bundle so the handler
										// labels the list with the day that was actually loaded.
										Message message = handler
												.obtainMessage(MSG_LIST_SUCCESS);
										Bundle bundle = new Bundle();
										bundle.putString("date", date);
										message.setData(bundle);
										handler.sendMessage(message);
								}
							}
						}
					}
				}
			}
		}.start();
	}

	// 同一时间、同一类型的连续图片（最多三张）归为一组
	private int parseXml(String ret, String type) {
		// Reads each "fn" element's text as a file name and merges neighbouring names into groups.
		// It walks from the last element backward. Each group's head is the later name, and its
		// child names are kept in document order. Any exception is printed and leaves the groups
		// added so far. The method returns 0 in every case.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(ret.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList statuslist = root.getElementsByTagName("fn");
			Log.i(TAG, "statuslist.getLength()=" + statuslist.getLength());
			// For example, with matching names at indexes 3, 4 and 5, i starts at 5, finds the
			// match at 3, adds group [3, 4, 5], and steps past 4 and 3.
			for (int i = statuslist.getLength() - 1; i >= 0; i--) {
				resElement = (Element) statuslist.item(i);
				String name = resElement.getFirstChild().getNodeValue();
				// Characters 0-5 hold the time (shown as HH:mm:ss by getGroupView), characters 6-7
				// hold the sequence number that getChildView reads, and characters 8-9 hold the
				// id. A name of 12 or fewer characters gets the id "".
				String name2 = name.substring(0, 6);
				String id = "";
				String username = null;
				if (name.length() > 12) {
					id = name.substring(8, 10);
				}

				if (name.length() > 14) {
					// Only names longer than 14 characters carry a username, taken from index 10
					// up to four characters before the end.
					username = name.substring(10, name.length() - 4);
				}
				// Two entries back is tested first, so three names that share the time prefix and
				// id form one group without checking the middle one.
				if (i >= 2) {
					String name03 = ((Element) statuslist.item(i - 2))
							.getFirstChild().getNodeValue();
					String id03 = "";
					if (name03.length() > 12) {
						id03 = name03.substring(8, 10);
					}
					String name02 = ((Element) statuslist.item(i - 1))
							.getFirstChild().getNodeValue();
					String id02 = "";
					if (name02.length() > 12) {
						id02 = name02.substring(8, 10);
					}
					String name01 = ((Element) statuslist.item(i))
							.getFirstChild().getNodeValue();
					String id01 = "";
					if (name01.length() > 12) {
						id01 = name01.substring(8, 10);
					}

					// contains matches the six-character prefix anywhere in the earlier name, not
					// only at its start.
					if (name03.contains(name2) && id.equals(id03)) {
						Picture item = new Picture();
						item.type = type;
						item.name = name;
						if (id != null) {
							item.typeID = id;
						}
						if (username != null) {
							item.username = username;
						}
						messageList.add(item);
						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i - 2))
								.getFirstChild().getNodeValue());
						names.add(((Element) statuslist.item(i - 1))
								.getFirstChild().getNodeValue());
						names.add(((Element) statuslist.item(i)).getFirstChild()
								.getNodeValue());
						childData.add(names);
						// 跳过两个
						i -= 2;
						continue;
					}
					if (name02.contains(name2) && id.equals(id02)) {
						Picture item = new Picture();
						item.type = type;
						item.name = name;
						if (id != null) {
							item.typeID = id;
						}
						if (username != null) {
							item.username = username;
						}
						messageList.add(item);
						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i - 1))
								.getFirstChild().getNodeValue());
						names.add(((Element) statuslist.item(i)).getFirstChild()
								.getNodeValue());
						childData.add(names);
						// 跳过一个
						i--;
						continue;
					}
					// name01 is the current name itself, so this test always passes and the name
					// becomes a one-file group.
					if (name01.contains(name2) && id.equals(id01)) {
						Picture item = new Picture();
						item.type = type;
						item.name = name;
						if (id != null) {
							item.typeID = id;
						}
						if (username != null) {
							item.username = username;
						}
						messageList.add(item);
						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i)).getFirstChild()
								.getNodeValue());
						childData.add(names);
						continue;
					}
				}
				// Only the element at index 1 reaches here, since the block above always ends with
				// continue.
				if (i == 1) {
					String name02 = ((Element) statuslist.item(i - 1))
							.getFirstChild().getNodeValue();
					String id02 = "";
					if (name02.length() > 12) {
						id02 = name02.substring(8, 10);
					}
					String name01 = ((Element) statuslist.item(i))
							.getFirstChild().getNodeValue();
					String id01 = "";
					if (name01.length() > 12) {
						id01 = name01.substring(8, 10);
					}

					if (name02.contains(name2) && id.equals(id02)) {
						Picture item = new Picture();
						item.type = type;
						item.name = name;
						if (id != null) {
							item.typeID = id;
						}
						if (username != null) {
							item.username = username;
						}
						messageList.add(item);
						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i - 1))
								.getFirstChild().getNodeValue());
						names.add(((Element) statuslist.item(i)).getFirstChild()
								.getNodeValue());
						childData.add(names);
						// 跳过一个
						i--;
						continue;
					}
					if (name01.contains(name2) && id.equals(id01)) {
						Picture item = new Picture();
						item.type = type;
						item.name = name;
						if (id != null) {
							item.typeID = id;
						}
						if (username != null) {
							item.username = username;
						}
						messageList.add(item);
						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i)).getFirstChild()
								.getNodeValue());
						childData.add(names);
						continue;
					}
				}
				// Index 0 is always a group of its own.
				if (i == 0) {
					Picture item = new Picture();
					item.type = type;
					item.name = name;
					if (id != null) {
						item.typeID = id;
					}
					if (username != null) {
						item.username = username;
					}
					messageList.add(item);
					ArrayList<String> names = new ArrayList<String>();
					names.add(((Element) statuslist.item(i)).getFirstChild()
							.getNodeValue());
					childData.add(names);
				}

			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	@Override
	public void onResume() {
		Log.d(TAG, "sdcard onResume()");
		super.onResume();
	};

	@Override
	public void onPause() {
		Log.d(TAG, "sdcard onPause()");
		super.onPause();
	};

	@Override
	public void onStop() {
		Log.d(TAG, "sdcard onStop()");
		super.onStop();
		// Leaving by any route other than the back key or goBack shows a notification that leads
		// back here.
		if(!isUserback)
			showIntentActivityNotify();
	};

	@Override
	public void onDestroy() {
		Log.d(TAG, "sdcard onDestroy()");
		super.onDestroy();
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
		// The poll loop notices this only after its current 500 ms sleep ends.
		if (checkThread != null)
			checkThread.isRunning = false;
		if (mNotificationManager != null) {
			// Removes the notification from showIntentActivityNotify and, with it, the ongoing one
			// from initNotify, since both use notifyId.
			mNotificationManager.cancel(notifyId);
		}
	}

	public void pickDate(View view) {
		datePickerDialog.show();
	}

	/**
	 * One group head. name is its full file name, type is the tag parseXml received, typeID is
	 * characters 8-9, and username is the raw, still URL-encoded text.
	 */
	private class Picture {
		public String name = null;
		public String type = null;
		public String typeID = null;
		/**
		 * Starts as "" so that a name without a username still gives URLDecoder a non-null string.
		 */
		public String username = "";
	}

	/**
	 * Reads the activity's current messageList and childData directly, so it must be rebuilt
	 * whenever showList replaces them.
	 */
	class MyExpandableListViewAdapter extends BaseExpandableListAdapter {
		private Context context;

		public MyExpandableListViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getGroupCount() {
			// Both counts fall back to 0 while a list is null.
			return (messageList == null) ? 0 : messageList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return (childData == null) ? 0 : childData.get(groupPosition)
					.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return (messageList == null) ? null : messageList
					.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (childData == null) ? null : childData.get(groupPosition)
					.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions. This holds only because a new adapter is set each time the lists
			// change.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,

		View convertView, ViewGroup parent) {
			GroupHolder groupHolder;
			// Recycled views keep their holder in the tag, so the lookups run once per inflated
			// view.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.sd_expendlist_group, null);
				groupHolder = new GroupHolder();
				groupHolder.time = (TextView) convertView
						.findViewById(R.id.time);
				groupHolder.type = (TextView) convertView
						.findViewById(R.id.type);
				groupHolder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			// 点击打开，点击关闭
			if (!isExpanded)
				groupHolder.img.setBackgroundResource(R.drawable.img_down);
			else
				groupHolder.img.setBackgroundResource(R.drawable.img_up);	
			//图片只有一张时显示右图
			if(childData.get(groupPosition).size()==1)
				groupHolder.img.setBackgroundResource(R.drawable.right_arrow);	
			
			// The first six characters become the time, so "103015..." shows as 10:30:15 after the
			// R.string.time prefix.
			String time = messageList.get(groupPosition).name;
			groupHolder.time.setText(getString(R.string.time) + time.substring(0, 2) + ":"
					+ time.substring(2, 4) + ":" + time.substring(4, 6));

			// The colour is reset to black first, because a recycled view may still carry the red
			// of an earlier "ir" row.
			groupHolder.type.setTextColor(getResources().getColor(R.color.my_black_word));
			if (messageList.get(groupPosition).type.equals("ir")) {
				groupHolder.type.setText(getString(R.string.type) + getString(R.string.type2));
				groupHolder.type.setTextColor(getResources().getColor(R.color.red));
			} else if (messageList.get(groupPosition).type.equals("theft")) {
				groupHolder.type.setText(getString(R.string.type) + getString(R.string.type3));
			} else if (messageList.get(groupPosition).type.equals("msg")) {
				// Only ids "01" and "02" set a label; other ids leave the text that the recycled
				// view already held.
				if (messageList.get(groupPosition).typeID.equals("01")) {
					groupHolder.type.setText(getString(R.string.type) + getString(R.string.open_illegal));
				} else if (messageList.get(groupPosition).typeID.equals("02")) {
					groupHolder.type.setText(getString(R.string.type)
							+ getString(R.string.violent));
				}
			} else if (messageList.get(groupPosition).type.equals("lock")) {
				Log.i("lock", messageList.get(groupPosition).typeID);
				String username = "";
				try {
					// The username arrives URL-encoded in the file name; a decode failure leaves
					// "".
					username = URLDecoder.decode(
							messageList.get(groupPosition).username, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (messageList.get(groupPosition).typeID.equals("01")) {
					groupHolder.type
							.setText(getString(R.string.type)
									+ getString(R.string.msg_pwd)
									+ "  "
									+ getString(R.string.msg_unlock_user)
									+ username);
				} else if (messageList.get(groupPosition).typeID.equals("02")) {
					groupHolder.type
							.setText(getString(R.string.type)
									+ getString(R.string.msg_finger)
									+ "  "
									+ getString(R.string.msg_unlock_user)
									+ username);
				} else if (messageList.get(groupPosition).typeID.equals("03")) {
					groupHolder.type
							.setText(getString(R.string.type)
									+ getString(R.string.msg_magcard)
									+ "  "
									+ getString(R.string.msg_unlock_user)
									+ username);
				} else if (messageList.get(groupPosition).typeID.equals("05")) {
					groupHolder.type
							.setText(getString(R.string.type)
									+ getString(R.string.msg_anti_pwd)
									+ "  "
									+ getString(R.string.msg_unlock_user)
									+ username);
				} else if (messageList.get(groupPosition).typeID.equals("06")) {
					groupHolder.type
							.setText(getString(R.string.type)
									+ getString(R.string.msg_anti_finger)
									+ "  "
									+ getString(R.string.msg_unlock_user)
									+ username);
				} else if (messageList.get(groupPosition).typeID.equals("16")) {
					groupHolder.type.setText(getString(R.string.type)
							+ getString(R.string.mechanical_key));
				}
			} else {
				// Only the date-only list reaches here, through its "1" tag.
				groupHolder.type.setText(getString(R.string.type)
						+ getString(R.string.type1));
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Single-file groups never expand, because onGroupClick consumes their clicks.
			if(childData.get(groupPosition).size()==1)
				return null;
			ItemHolder itemHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.sd_expendlist_item, null);
				itemHolder = new ItemHolder();
				itemHolder.item = (TextView) convertView.findViewById(R.id.item);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}

			// Characters 6-7 of the name are a zero-based sequence number shown one-based, so "00"
			// shows as "01". Values beyond "02" leave the recycled text.
			String number = childData.get(groupPosition).get(childPosition)
					.substring(6, 8);
			if (number.equals("00")) {
				itemHolder.item.setText("01");
			} else if (number.equals("01")) {
				itemHolder.item.setText("02");
			} else if (number.equals("02")) {
				itemHolder.item.setText("03");
			}

			return convertView;
		}
	}

	class GroupHolder {

		public TextView time;

		public TextView type;
		public ImageView img;
	}

	class ItemHolder {

		public TextView item;
	}

	/**
	 * Each call creates a new dialog and keeps only the latest one in loadingDlg.
	 */
	private void showLoading(String hint) {
		loadingDlg = new LoadingDialog(this, hint);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Any key closes the dialog, marks the pending picture to be ignored, and frees
				// isLoading; returning true consumes the key.
				if(loadingDlg != null){
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				isDimissFromBack = true;
				isLoading=false;
				// Asks the native layer to pause the request that is running.
				JNI.pauseCmd();
				return true;
			}
		});
	}

	private LoadingDialog loadingDlg;

	/**
	 * Fetches one picture. groupPosition selects the group, and childPosition selects a file in
	 * it, or is -1 for a group's only file.
	 */
	class showPicThraed extends Thread{
		
		int groupPosition ;
		int childPosition ;
		public showPicThraed(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}
		
		@Override
		public void run() {
			
			String cmd_str = null;
			String ret_str = null;
			// The path is the type prefix plus dateNow, then "/" and the file name. The prefix
			// matches the list query that produced the name.
			if(childPosition == -1){
				if (messageList.get(groupPosition).type.equals("ir")) {
					cmd_str = "IR" + dateNow + "/" + messageList.get(groupPosition).name;
				} else if (messageList.get(groupPosition).type.equals("msg")) {
					cmd_str = "MSG" + dateNow + "/" + messageList.get(groupPosition).name;
				} else if (messageList.get(groupPosition).type.equals("lock")) {
					cmd_str = "LOCK" + dateNow + "/" + messageList.get(groupPosition).name;
				} else if (messageList.get(groupPosition).type.equals("theft")) {
					cmd_str = "THEFT" + dateNow + "/" + messageList.get(groupPosition).name;
				}else{
					cmd_str = dateNow + "/" + messageList.get(groupPosition).name;
				}
			}else{
				if (messageList.get(groupPosition).type.equals("ir")) {
					cmd_str = "IR" + dateNow + "/" + childData.get(groupPosition).get(childPosition);
				} else if (messageList.get(groupPosition).type.equals("msg")) {
					cmd_str = "MSG" + dateNow + "/" + childData.get(groupPosition).get(childPosition);
				} else if (messageList.get(groupPosition).type.equals("lock")) {
					cmd_str = "LOCK" + dateNow + "/" + childData.get(groupPosition).get(childPosition);
				} else if (messageList.get(groupPosition).type.equals("theft")) {
					cmd_str = "THEFT" + dateNow + "/" + childData.get(groupPosition).get(childPosition);
				}else{
					cmd_str = dateNow + "/" + childData.get(groupPosition).get(childPosition);
				}
			}
			// Unlike the 0x40 list queries, this request is answered with XML and then a separate
			// binary transfer.
			ret_str = JNI.cmdFromP2P(Session, 4, 0x41,
					cmd_str, cmd_str.length());
			// Three outcomes post MSG_CON_P2P_ERR: a null answer, a nonzero Result, and an empty
			// or undecodable image.
			if (ret_str == null) {
				handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
			} else {
				// 需要判断是否是成功的
				if (parseXml(ret_str) != 0) {
					handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
				} else {
					// Direct allocation lets the native call write into the buffer's memory.
					byteBuf = ByteBuffer.allocateDirect(BMP_HD_WIDTH
							* BMP_HD_HEIGHT * 2);
					// The return value is the byte count received; zero or less means nothing
					// arrived.
					int size_recv = JNI.recvPicFromP2P(Session, 6, byteBuf);
					if (size_recv > 0) {
						byte[] bitmap = new byte[size_recv];
						// Copies size_recv bytes starting at the buffer's position, which a fresh
						// buffer starts at zero.
						byteBuf.get(bitmap, 0, size_recv);
						Whobitmap = BitmapFactory.decodeByteArray(bitmap, 0,
								bitmap.length);
						if (Whobitmap != null) {
							handler.sendMessage(handler
									.obtainMessage(MSG_SHOW_PIC));
						}
					}
					// Covers both failures that bypass the MSG_SHOW_PIC branch above.
					if (size_recv <= 0 || Whobitmap == null)
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
				}
			}
			
		}
	}
	/**
	 * Shows the bitmap in a full-screen dialog that closes on a tap on the image or outside it.
	 * Nothing opens once the activity is finishing.
	 */
	private void checkPicture(Bitmap bitmap_who) {
		if (!isFinishing()) {
			final Dialog dialog = new Dialog(this,
					android.R.style.Theme_Black_NoTitleBar);
			ImageView imgView = new ImageView(this);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			imgView.setLayoutParams(params);
			imgView.setImageBitmap(bitmap_who);

			// 设置全屏无标题栏特效
			dialog.setContentView(imgView);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}
	}
	
	// 检测P2P连接状态，断开时通知界面
	private P2PCheckThread checkThread = null;

	/**
	 * Each pass calls JNI.P2PCheck: 0 waits 500 ms and checks again; any other value posts
	 * MSG_P2PCHECK_ERR once and ends the thread.
	 */
	class P2PCheckThread extends Thread {
		boolean isRunning = true;

		@Override
		public void run() {
			// isRunning is cleared only by onDestroy.
			while (isRunning) {
				int ret = JNI.P2PCheck(Session);
				if (ret == 0) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_P2PCHECK_ERR));
					break;
				}
			}
		}
	}

	/**
	 * Reads a "Result" answer: it returns 0 or the nonzero code when exactly one Result element
	 * exists, and -1 for any other count, a parse error or a non-numeric value.
	 */
	private int parseXml(String ret) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// This local shadows the field of the same name, so the other parseXml's field is left
		// alone.
		Element resElement = null;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(ret.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList statuslist = root.getElementsByTagName("Result");
			int listLength = statuslist.getLength();
			// For example, a single Result element holding 0 returns 0 and lets showPicThraed read
			// the image, while two Result elements return -1.
			if (listLength == 1) {
				resElement = (Element) statuslist.item(0);
				int Result = Integer.parseInt(resElement.getFirstChild()
						.getNodeValue());
				if (Result == 0) {
					return 0;
				} else {
					return Result;
				}
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Shows text in the layout's own toast view and schedules MSG_DIMISS_TOAST to hide it 1500 ms
	 * later; the context argument is not read.
	 */
	public void makeText(Context context, CharSequence text) {
		findViewById(R.id.toast).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.toast)).setText(text);
		handler.sendEmptyMessageDelayed(MSG_DIMISS_TOAST, 1500);
	}
}
