/*
 * Shows the signed-in user's devices in a pull-to-refresh list and reloads them from a server. A
 * pull, or an empty list when the view is created, starts a worker thread. The worker reads the
 * saved account, password and server address, builds an XML login request, sends it through
 * JNI.getString and parses the XML reply into Device objects. The fragment's handler then refills
 * the shared Config.deviceList and switches between the list and an empty-state view.
 * DeviceAdapter builds each row with a cached or background-decoded thumbnail and opens the
 * settings screen when a row is tapped. The flags oneSecond, onceShow, isLoading and isNeedNote
 * are shared by the refresh threads and the UI: they throttle pulls, refuse row taps during a pull
 * refresh and decide whether a success toast appears.
 */
package com.ralrilor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.DerviceSettingActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.MipCaptureActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.jcodecraeer.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FragmentDevice extends Fragment {
	/**
	 * Pull-to-refresh list of devices; its refresh callback starts the reload.
	 */
	public PullToRefreshListView listView;
	public DeviceAdapter adapter;
	/**
	 * True while a new pull may start a refresh; cleared when one starts and set again by the
	 * worker after its 600 ms pause, before it fetches.
	 */
	public boolean oneSecond = true;
	/**
	 * Limits the "refreshing too fast" toast to once per throttle window; the worker resets it
	 * together with oneSecond.
	 */
	public boolean onceShow = false;
	/**
	 * Set by a pull and cleared when the handler receives either result message; row taps are
	 * refused with a toast while it is true.
	 */
	public boolean isLoading = false;
	/**
	 * Lets the first onResume skip the redraw, because onCreateView has just set up the views;
	 * later resumes redraw from Config.deviceList.
	 */
	public boolean isFirst = true;
	/**
	 * The first load from onCreateView clears it so that no success toast appears; each pull sets
	 * it again.
	 */
	public boolean isNeedNote = true; // 是否需要提示刷新信息
	/**
	 * Empty-state view shown in place of the list when Config.deviceList is empty; tapping it
	 * opens the scan screen, like the add button.
	 */
	private View no_device;
	/**
	 * The worker sends OK after a reply that parsed with result 0, and ERR after a null reply or a
	 * failed parse; if no account or password is stored, it sends neither.
	 */
	private static final int MSG_REFRESH_OK = 1;
	private static final int MSG_REFRESH_ERR = 2;
	private static final String TAG = "FragmentDevice";
	private View vAdd;

	/**
	 * This Handler is bound to the looper of the thread that constructs the fragment.
	 * getDeviceLists runs on worker threads and only posts MSG_REFRESH_OK or MSG_REFRESH_ERR here,
	 * after parseXml has posted the new device list, so every view change and every change of
	 * Config.deviceList happens on this thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) { // the screen was left during the refresh
				return;
			}
			switch (msg.what) {
			case MSG_REFRESH_OK:
				if (isNeedNote) {
					Toast.makeText(FragmentDevice.this.getActivity(), getString(R.string.devicefragment_refreshOK),
							Toast.LENGTH_SHORT).show();
				}
				if (Config.deviceList.size() == 0) { // 如果设备数为0
					no_device.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					no_device.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);

					// A new adapter is created on every success, so each success also starts with
					// a new, empty thumbnail cache.
					adapter = new DeviceAdapter(getActivity(), Config.deviceList);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				// Both outcomes clear isLoading and end the pull state, stamping the time with a
				// 12-hour clock (hh) and no AM/PM marker.
				isLoading = false;
				listView.onRefreshComplete(new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss").format(new Date()));
				listView.onLoadingMoreComplete(false);
				break;
			// On failure the current list stays visible, and the toast appears whatever isNeedNote
			// is.
			case MSG_REFRESH_ERR:
				Toast.makeText(FragmentDevice.this.getActivity(), getString(R.string.devicefragment_refreshERR),
						Toast.LENGTH_SHORT).show();

				isLoading = false;
				listView.onRefreshComplete(new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss").format(new Date()));
				listView.onLoadingMoreComplete(false);
				break;
			}
		}
	};
	/**
	 * This callback, and the other lifecycle callbacks except onCreateView and onResume, only log
	 * and call the superclass.
	 */
	@Override
	public void onAttach(Activity activity) {
		System.out.println("onAttach");
		Log.i("url", "FragmentDevice   onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate");
		Log.i("url", "FragmentDevice   onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
		Log.i("url", "FragmentDevice   onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_device, container, false);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.fragment_device_listview);
		no_device = (LinearLayout) view.findViewById(R.id.fragment_device_null);

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {


			@Override
			public void onRefresh() {
				// The first pull takes oneSecond and starts a worker; further pulls during the
				// next 600 ms only show the "too fast" toast, once, through onceShow.
				if (oneSecond) {
					isLoading = true;
					oneSecond = false;
					// The worker waits 600 ms, reopens the throttle and re-enables toasts, then
					// calls getDeviceLists on this same thread, so the network call and the parse
					// stay off the UI thread.
					new Thread() {
						@Override
						public void run() {
							try {
								sleep(600);
								oneSecond = true;
								onceShow = false;
								isNeedNote = true;
								FragmentDevice.this.getDeviceLists(); // 刷新列表
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					}.start();
				} else if (!onceShow) {
					onceShow = true;
					Toast.makeText(FragmentDevice.this.getActivity(), getString(R.string.devicefragment_refresh_fast),
							Toast.LENGTH_SHORT).show();
				}
			}

			// Loading more does nothing; the handler only ever calls onLoadingMoreComplete(false).
			@Override
			public void onLoadingMore() {

			}
		});
		// The add button and the empty-state view both open MipCaptureActivity.
		vAdd = view.findViewById(R.id.btn_add);
		vAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MipCaptureActivity.class);
				getActivity().startActivity(intent);
			}
		});
		no_device.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MipCaptureActivity.class);
				getActivity().startActivity(intent);
			}
		});
		// An empty Config.deviceList starts a silent background load and leaves the view
		// visibility to the handler; a non-empty one is shown at once, without asking the server.
		adapter = new DeviceAdapter(this.getActivity(), Config.deviceList);
		if (Config.deviceList.size() == 0) {
			new Thread() {
				public void run() {
					isNeedNote = false;
					FragmentDevice.this.getDeviceLists(); // 刷新列表
				}
			}.start();
		} else{
			no_device.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		
		return view;
	}

	/**
	 * Every resume after the first redraws from Config.deviceList, so changes made to it while
	 * another screen was on top become visible.
	 */
	public void onResume(){
		super.onResume();
		System.out.println("FragmentDevice onResume");
		Log.i("url", "FragmentDevice   onResume");
		Log.i("url", "设备列表长度1="+Config.deviceList.size());
		if (!isFirst) {
			Log.i("url", "设备列表长度2="+Config.deviceList.size());
			if (Config.deviceList.size() == 0) { // 如果设备数为0
				no_device.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				no_device.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter = new DeviceAdapter(getActivity(), Config.deviceList);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} else {
			isFirst = false;
		}
		
	}
	/**
	 * Runs on a worker thread and blocks on JNI.getString. The account, password and TMS_IP are
	 * read from the same preferences file; tms_ip can be null and is passed on unchanged.
	 */
	public void getDeviceLists() {
		String mAcountStr;
		String mPswStr;
		mAcountStr = MyApplication.getInstance()
				.getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND)
				.getString("KEY_USER_ID", null);
		SharedPreferences sharedPreferences =  MyApplication.getInstance()
				.getSharedPreferences("sanzhonghuichuang",
						Activity.MODE_APPEND);
		String tms_ip = sharedPreferences.getString("TMS_IP", null);
		if (mAcountStr != null) {
			mPswStr = sharedPreferences.getString("KEY_USER_PSW", null);
			if (mPswStr != null) {
				String xmlstr = FragmentDevice.this.getStrOfLogin(mAcountStr,
						mPswStr);
				// The request goes to JNI.getString with the server address, a 0x80 char argument
				// and xmlstr.length(), which counts UTF-16 chars, not bytes; a null result counts
				// as a failed request.
				String result = JNI.getString(tms_ip, (char) 0x80, xmlstr,
						xmlstr.length());
				if (result == null) {
					// 刷新不成功是否应考虑显示另外一个空列表
					handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ERR));
				} else {
					// parseXml returns 0 only after accepting the reply and posting its devices;
					// any other value, including a caught exception, becomes MSG_REFRESH_ERR.
					int ret = parseXml(result);
					if (ret == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_REFRESH_OK));
					} else {
						handler.sendMessage(handler
								.obtainMessage(MSG_REFRESH_ERR));
					}
				}
			}
		}

	}

	/**
	 * 解析TMS返回的数据XML
	 * 
	 * @param xmlStr
	 * @return
	 */
	private int parseXml(String xmlStr) {
		// 创建一个解析xml的工厂对象
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			// 解析xml
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 获取到xml文件中的根元素
			Element root = document.getDocumentElement();
			// getElementsByTagName searches all descendants, so the reply needs exactly one
			// <result> anywhere, and its text must parse to 0: <result>0</result> passes,
			// <result>3</result> returns -1, and an empty <result/> throws and returns -1 through
			// the catch.
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				return -1;
			}
			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0) {
				return -1;
			}
			// Exactly one <userId> is required. Its text is committed under USER_ID before the
			// devices are read, so it stays saved even if a later device element makes the parse
			// fail.
			nodelist = root.getElementsByTagName("userId");
			size = nodelist.getLength();
			if (size != 1) {
				return -1;
			}
			// The devices are gathered in a list of their own; the handler's thread puts them into
			// Config.deviceList, which the list view shows, once the whole response has parsed. A
			// response rejected by the checks or failing to parse keeps the devices already shown.
			final ArrayList<Device> devices = new ArrayList<Device>();

			Element resElement1 = (Element) nodelist.item(0);
			String userid = resElement1.getFirstChild().getNodeValue();

			SharedPreferences sharedPreferences = MyApplication.getInstance()
					.getSharedPreferences("sanzhonghuichuang",
							Activity.MODE_APPEND);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("USER_ID", userid);
			editor.commit();
			// Each <dev> becomes one Device. Its direct children are matched by name, ignoring
			// case; whitespace text nodes and unknown tags fall through, and missing tags leave
			// that field unset. An empty child such as <devName/> has no first child, so it throws
			// and the whole reply returns -1.
			nodelist = root.getElementsByTagName("dev");
			size = nodelist.getLength();
			for (int i = 0; i < size; i++) {
				Device device = new Device();
				Node note0 = nodelist.item(i);
				NodeList list = note0.getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);
					if ("devId".equalsIgnoreCase(note.getNodeName())) { // 设备ID
						device.setID(note.getFirstChild().getNodeValue());
					} else if ("devName".equalsIgnoreCase(note.getNodeName())) { // 设备名称
						device.setNAME(note.getFirstChild().getNodeValue());
					} else if ("devKey".equalsIgnoreCase(note.getNodeName())) { // 设备Key
						device.setDevKey(note.getFirstChild().getNodeValue());
					} else if ("devDID".equalsIgnoreCase(note.getNodeName())) { // 设备devDID
						device.setDID(note.getFirstChild().getNodeValue());
					} else if ("own".equalsIgnoreCase(note.getNodeName())) { // 设备own
						device.setOWN(note.getFirstChild().getNodeValue());
					} else if ("devType".equalsIgnoreCase(note.getNodeName())) { // 设备类型
						device.setTYPE(note.getFirstChild().getNodeValue());
					} else if ("bind".equalsIgnoreCase(note.getNodeName())) { // 设备bind
						device.setBIND(note.getFirstChild().getNodeValue());
					} else if ("gateway".equalsIgnoreCase(note.getNodeName())) { // 设备gateway
						device.setGATE(note.getFirstChild().getNodeValue());
					} else if ("devStatus".equalsIgnoreCase(note.getNodeName())) { // 设备状态
						device.setSTATUS(note.getFirstChild().getNodeValue());
					}
				}
				devices.add(device);
			}
			// The shared list is cleared and refilled in place, so every adapter holding that
			// ArrayList sees the change; the adapter notified is whichever one the field holds
			// when this runnable runs.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Config.deviceList.clear();
					Config.deviceList.addAll(devices);
					adapter.notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * The account and password are inserted XML-escaped. For example, account "a" and pwd "b&c" give
	 * <REQ><account>a</account><password>b&amp;c</password><appType>…</appType></REQ>, with appType
	 * taken from Config.apptype.
	 */
	public static String getStrOfLogin(String account, String pwd) {
		String format = "<?xml version=\"1.0\"?><REQ><account>%s</account><password>%s</password><appType>%s</appType></REQ>";
		return String.format(format, TextUtils.htmlEncode(account), TextUtils.htmlEncode(pwd), Config.apptype);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		System.out.println("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	public void onStart() {
		System.out.println("FragmentDevice onStart");
		super.onStart();
	}



	public void onPause() {
		System.out.println("FragmentDevice onPause");
		Log.d(TAG, "onPause");
		super.onPause();
	}

	public void onStop() {
		System.out.println("FragmentDevice onStop");
		Log.i("url", "FragmentDevice   onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		System.out.println("FragmentDevice onDestroyView");
		Log.i("url", "FragmentDevice   onDestroyView");
		super.onDestroyView();
	}

	public void onDestroy() {
		System.out.println("FragmentDevice onDestroy");
		Log.i("url", "FragmentDevice   onDestroy");
		super.onDestroy();
	}

	public void onDetach() {
		System.out.println("onDetach");
		super.onDetach();
	}

	/**
	 * 设置ImageView的图像异步加载
	 * 
	 * @param asyncLoader
	 * @param urlStr
	 * @param image
	 * @param mLruCache
	 */
	private void loadBitmap(AsyncImageLoader asyncLoader, String urlStr,
			ImageView image, LruCache<String, Bitmap> mLruCache) {
		// A cache hit sets the image at once; a miss executes the given task, which decodes the
		// file and caches the result. An AsyncTask can run only once, so each call needs a new
		// loader, which is what getView passes.
		Bitmap bitmap = asyncLoader.getBitmapFromMemoryCache(urlStr);
		if (null != bitmap) {
			image.setImageBitmap(bitmap);
		} else {
			asyncLoader.execute(urlStr);
		}
	}

	/**
	 *AsyncImageLoader
	 */
	private class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Target view, and the cache shared with the adapter that created this loader.
		 */
		private ImageView image;
		private LruCache<String, Bitmap> lruCache;

		public AsyncImageLoader(ImageView image,
				LruCache<String, Bitmap> lruCache) {
			this.image = image;
			this.lruCache = lruCache;
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap bitmap = null;

			// Decodes in the background at half width and half height (inSampleSize 2). A null
			// result from a missing or unreadable file is not cached.
			bitmap = BitmapUtilities.getBitmapThumbnail(params[0], 2);
			if (null != bitmap) {
				this.addBitmapToMemoryCache(params[0], bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// Runs on the UI thread and sets the bitmap on the row view that was given when the
			// loader was created.
			if (null != bitmap) {

				image.setImageBitmap(bitmap);
			}
		}

		/*
		 * @param key
		 * 
		 * @param bitmap
		 */
		private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
			// Puts the bitmap only when the key is absent, so an existing entry for the path is
			// kept.
			if (getBitmapFromMemoryCache(key) == null) {
				lruCache.put(key, bitmap);
			}
		}

		private void deleteBitmapToMemoryCache(String key) {

			if (getBitmapFromMemoryCache(key) != null) {
				lruCache.remove(key);
			}
		}

		/*
		 * @param key
		 * 
		 * @return
		 */
		public Bitmap getBitmapFromMemoryCache(String key) {
			return lruCache.get(key);
		}
	}

	static class BitmapUtilities {
		public BitmapUtilities() {
			super();
		}

		/**
		 * @param path
		 * 
		 * @param inSampleSize
		 * 
		 * @return
		 */
		public static Bitmap getBitmapThumbnail(String path, int inSampleSize) {
			// The first decodeFile call fills in only the size and returns no bitmap; the second
			// decodes the pixels with the given sample size, so 2 turns a 640x480 file into
			// 320x240.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;// 不获取图片，仅获取图片宽高等信息，减少内存分配
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = inSampleSize;
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, opts);
		}

		/**
		 * Scales to exactly width by height without keeping the aspect ratio: 200x100 to 50x50
		 * uses factors 0.25 and 0.5. A zero width or height returns bmp itself, and a null bmp
		 * returns null.
		 */
		public static Bitmap getBitmapThumbnail(Bitmap bmp, int width,
				int height) {
			Bitmap bitmap = null;

			if (null != bmp) {
				int bmpWidth = bmp.getWidth();
				int bmpHeight = bmp.getHeight();

				if (0 != width && 0 != height) {
					Matrix matrix = new Matrix();
					float scaleWidth = ((float) width / bmpWidth);
					float scaleHeight = ((float) height / bmpHeight);
					matrix.postScale(scaleWidth, scaleHeight);

					bitmap = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,
							bmpHeight, matrix, true);
				} else {
					bitmap = bmp;
				}
			}

			return bitmap;
		}
	}

	/**
	 * DeviceAdapter
	 */
	public class DeviceAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Device> deviceList;
		private LayoutInflater inflater;

		/**
		 * The cache gets a fifth of the heap limit in KB: a 256 MB limit gives 262144 KB, so
		 * cacheSize is 52428.
		 */
		private final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); // in kilobytes, as sizeOf counts
		private final int cacheSize = maxMemory / 5;
		public LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(
				cacheSize) {

			/*
			 * @see android.support.v4.util.LruCache#sizeOf(Object, Object)
			 */
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Cost in KB: a 320x240 ARGB_8888 bitmap has 1280 row bytes, so 1280*240/1024 =
				// 300.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		/**
		 * When context is null, inflater stays null.
		 */
		public DeviceAdapter(Context context, ArrayList<Device> deviceList) {

			this.deviceList = deviceList;
			this.context = context;

			if (null != context) {
				this.inflater = LayoutInflater.from(context);
			}
		}

		/*
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// A null list counts as 0 rows.
			return (null == deviceList ? 0 : deviceList.size());
		}

		/*
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int arg0) {
			return deviceList.get(arg0);
		}

		/*
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			// The bound is checked against Config.deviceList, not against this adapter's list;
			// every adapter in this fragment is built over that same list.
			if (Config.deviceList.size() <= position) {
				view = null;
			} else {
				
				// A new row view is inflated on every call and convertView is never reused, so
				// each call also makes a new holder and, if a thumbnail exists, a new loader.
				view = inflater.inflate(R.layout.listview_item_device, null);
				ViewHolder holder = new ViewHolder();

				holder.imgSnap = (ImageView) view
						.findViewById(R.id.listview_item_device_img_snap);
				holder.devName = (TextView) view
						.findViewById(R.id.listview_item_device_txv_name);
				holder.devType = (TextView) view
						.findViewById(R.id.listview_item_device_txv_type);
				holder.imgSet = (ImageView) view
						.findViewById(R.id.listview_item_device_img_set);
				holder.imgPlay = (ImageView) view
						.findViewById(R.id.listview_item_device_img_play);
				holder.imgShare = (ImageView) view
						.findViewById(R.id.listview_item_device_img_share);
				view.setTag(holder);
				String name = deviceList.get(position).getNAME(); // 设备名称
				String devName =
						getString(R.string.devicefragment_devicename) +(name == null ? "" : name);
				holder.devName.setText(devName);
				// The share icon is shown only when own is "0".
				if (deviceList.get(position).getOWN().equals("0")) { // own=0设备所有者

					holder.imgShare.setVisibility(View.VISIBLE);

				} else {
					holder.imgShare.setVisibility(View.GONE);
				}

				// The play icon is always hidden.
				holder.imgPlay.setVisibility(View.GONE);
				// 先创建本地目录
				String PATH_SNAP_PHONE =LoginActivity.PATH_APP+"/"+deviceList.get(position).getID()+"/";
				File mfile = new File(PATH_SNAP_PHONE);
				if (!mfile.exists()) {
					mfile.mkdirs();
				}
				String path =LoginActivity.PATH_APP+"/"+deviceList.get(position).getID()+"/"+"thumbnail.png";
				File file = new File(path);
				if (file.exists()) {
					DeviceItem item = new DeviceItem();
					AsyncImageLoader asyncLoader = new AsyncImageLoader(holder.imgSnap,
							this.mLruCache);

					item.setID(deviceList.get(position).getID());
					item.setAsync(asyncLoader);

					// The thumbnail is loaded only when the file exists; otherwise the image keeps
					// its layout default.
					loadBitmap(asyncLoader, path, holder.imgSnap, mLruCache);

				}
				
				view.setOnClickListener(new View.OnClickListener() {
					private Intent intent;

					@Override
					public void onClick(View v) {
						// A tap during a pull refresh only shows a toast; otherwise
						// DerviceSettingActivity starts with the row index as the "position"
						// extra, through the context this adapter was given.
						if (!isLoading) {
							Log.i("url", "isLoading= "+isLoading);
							intent = new Intent();
							intent.putExtra("position", position);
							intent.setClass(context,
									DerviceSettingActivity.class);
							context.startActivity(intent);
						} else {

							Toast.makeText(FragmentDevice.this.getActivity(), getString(R.string.devicefragment_isLoading),
									Toast.LENGTH_SHORT).show();

						}

					}
				});

				holder.imgPlay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						
					}
				});
			}
			return view;
		}

		/**
		 * 
		 * 视图保持器
		 */
		class ViewHolder {
			/**
			 * Row views found once per inflate; the holder is stored as the view's tag.
			 */
			private ImageView imgSnap;// 图像
			private TextView devName; // 名称
			private TextView devType; // 型号
			private ImageView imgSet;
			private ImageView imgPlay;
			private ImageView imgShare;
		}
	}

	/**
	 * 此类封装了设备的行所需要的资源
	 */
	private class DeviceItem {

		/**
		 * Pairs a device ID with the loader started for that device's thumbnail.
		 */
		private String id;
		private AsyncImageLoader asyncImageLoader;

		/**
		 * 
		 * @param id
		 */
		public void setID(String id) {
			this.id = id;
		}

		/**
		 * 
		 * @param asyncImageLoader
		 */
		public void setAsync(AsyncImageLoader asyncImageLoader) {
			this.asyncImageLoader = asyncImageLoader;
		}

		/**
		 * @return the id
		 */
		public String getID() {
			return id;
		}

		/**
		 * @return the asyncImageLoader
		 */
		public AsyncImageLoader getAsync() {

			return asyncImageLoader;
		}
	}
}
