/*
 * Lists the pictures that each registered device has stored in an S3 bucket for one chosen day, in
 * one of three modes: record, IR or lock. A list is fetched through showList, which starts a
 * worker thread. If the bucket settings are still empty, that thread first fetches them through
 * JNI and parseXml. It then lists objects by a prefix made of device id and day, groups keys
 * ending in 01.jpg, 02.jpg and 03.jpg that share a six-digit time into Message rows, and posts
 * them to the handler tagged with a run number. On the main thread the handler drops stale runs
 * and installs a new MessageAdapter. Long-pressing a row offers to delete that entry or the whole
 * day; the delete threads remove bucket objects and local copies, then post MSG_SHOW_LIST to list
 * again.
 */
package com.ralrilor.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.allavel.ralrilor.R;
import com.ralrilor.activity.DetailImageActivity;
import com.ralrilor.activity.LoadingDialog;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PicViewerActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.ImageItem;
import com.ralrilor.datepicker.DatePickerDialog;
import com.ralrilor.util.Constants;
import com.ralrilor.util.MyUtils;
import com.ralrilor.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 报警的现象
 */
@SuppressLint("UseSparseArrays")
@SuppressWarnings("deprecation")
public class FragmentMessage extends Fragment implements OnClickListener {

    // 日志Tag
    private static final String TAG = "FragmentMessage";

    /**
     * Created lazily by a listing run, together with s3, and kept for later runs.
     */
    private TransferUtility transferUtility = null;
    /**
     * Built by the first listing run that gets past the settings step and reused afterwards; the
     * delete methods build their own client instead.
     */
    private AmazonS3Client s3 = null;
    /**
     * The result of the latest listing run. Each run fills a list of its own on its worker thread
     * and hands it over with MSG_LIST_SUCCESS, which sets this field on the main thread.
     */
    private ArrayList<Message> messageDatas = null;
    /** Number of the latest listing run; an earlier run's result, arriving later, is not shown. */
    private int listRuns;
    /**
     * Shown when the result has rows; hidden in favour of hint when it is empty.
     */
    private ListView listView;
    private TextView txtDate;
    /**
     * The three mode buttons. onClick makes the chosen one unclickable, so tapping the active mode
     * again starts no new listing.
     */
    private RadioButton ir_rb, record_rb, lock_rb;
    /**
     * Both false means record mode. onClick sets at most one of them true, so IR and lock never
     * combine.
     */
    private boolean isShowIR = false, isShowLock = false;
    /**
     * The day being shown, as eight digits: year, month, day. It is used both in S3 key prefixes
     * and, through formatDate, in on-screen text.
     */
    private String dateNow;
    public List<ImageItem> dataList;
    private int POSITION_PLAYED;
    /**
     * Shared loader singleton. The delete threads clear its memory and disc caches so that removed
     * pictures are not redrawn.
     */
    protected ImageLoader imageLoader;
    /**
     * Row thumbnails are cached in memory and on disc, with placeholders while loading and on
     * failure.
     */
    private DisplayImageOptions options;
    private MessageAdapter adapter;
    /**
     * Non-null only while a loading dialog is referenced. Each handler branch that dismisses the
     * dialog also sets this field back to null.
     */
    private LoadingDialog loadingDlg;
    /**
     * Joined directly to a device id, with no separator added, to name the local folder that
     * compareTo scans.
     */
    private String idoorPath;
    /**
     * Shows the formatted day and the no-record text when a run yields no rows.
     */
    private TextView hint;

    /**
     * MSG_LIST_SUCCESS carries the run number in arg1 and the row list in obj. MSG_GET_AWS and
     * MSG_SHOW_LIST both just list again; DISMISS_DIALOG dismisses the dialog first and then
     * lists.
     */
    private static final int MSG_LIST_SUCCESS = 0x01, MSG_LIST_FAIL = 0x02, DISMISS_DIALOG = 0x03, MSG_GET_AWS = 0x04, MSG_SHOW_LIST = 0x06;
    /**
     * Holds the day picked in the date dialog; only its year, month and date fields are ever
     * changed.
     */
    Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
    SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");

    public final static String DATEPICKER_TAG = "datepicker";
    private DatePickerDialog datePickerDialog;

    /**
     * The handler is created with the fragment on the main thread, so every worker result is
     * applied to the views on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final android.os.Message msg) {
            // Views, getString and getResources all need an attached activity, so nothing below
            // runs once the fragment is detached.
            if (getActivity() == null) { // the screen was left while a thread worked for it
                return;
            }
            switch (msg.what) {
                case MSG_GET_AWS:
                    showList();
                    break;
                case MSG_LIST_SUCCESS:
                    // Drops results from superseded runs. Suppose a tap on IR starts run 5 and a
                    // tap on lock then starts run 6. If run 5 finishes last, arg1 is 5 and
                    // listRuns is 6, so its list is ignored.
                    if (msg.arg1 != listRuns) {
                        break;
                    }
                    // Only the current run's list replaces the field; the worker built it on its
                    // own thread and no longer touches it.
                    messageDatas = (ArrayList<Message>) msg.obj;
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    // The field is null when there are no devices and no earlier run has stored a
                    // list; that case shows the same no-record hint as an empty list.
                    if (messageDatas != null) {
                        if (messageDatas.size() == 0) {
                            hint.setVisibility(View.VISIBLE);
                            hint.setText(formatDate(dateNow) + "\n" + getString(R.string.no_record));
                            listView.setVisibility(View.GONE);
                        } else {
                            hint.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);

                            // A fresh adapter is built for each result. The adapter copies the
                            // rows, so later changes to messageDatas do not reach the screen.
                            adapter = new MessageAdapter(messageDatas);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        hint.setVisibility(View.VISIBLE);
                        hint.setText(formatDate(dateNow) + "\n" + getString(R.string.no_record));
                        listView.setVisibility(View.GONE);
                    }
                    break;
                // A failed settings fetch only closes the dialog and leaves the previous list on
                // screen.
                case MSG_LIST_FAIL:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                // Posted by the delete threads once their deletions and local cleanup are done.
                case MSG_SHOW_LIST:
                    showList();
                    break;
                // After the dialog is dismissed, listing is started again.
                case DISMISS_DIALOG:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    showList();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        // Built anew with each view. On OK, the picked day replaces dateNow and a new listing run
        // starts.
        datePickerDialog = new DatePickerDialog(getActivity(),
                R.style.Theme_Dialog_NoTitle);
        datePickerDialog.setOnOKClickListener(new DatePickerDialog.OnOKClickListener() {
            @Override
            public void onOKClick(int year, int month, int date) {
                dateAndTime.set(Calendar.YEAR, year);
                dateAndTime.set(Calendar.MONTH, month);
                dateAndTime.set(Calendar.DATE, date);
                // Reformats the picked day into the eight-digit form that the key prefixes and
                // formatDate expect.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                dateNow = sdf.format(dateAndTime.getTime());
                showList();
            }
        });
        listView = (ListView) view.findViewById(R.id.fragment_message_listview);
        txtDate = (TextView) view.findViewById(R.id.fragment_message_date);
        ir_rb = (RadioButton) view.findViewById(R.id.ir_rb);
        record_rb = (RadioButton) view.findViewById(R.id.record_rb);
        lock_rb = (RadioButton) view.findViewById(R.id.lock_rb);
        hint = (TextView) view.findViewById(R.id.fragment_message_hint);

        // Makes the date text act as a button that opens the picker through onClick.
        txtDate.setClickable(true);
        txtDate.setFocusable(true);

        // The listeners are set only after every view above has been found, because onClick uses
        // them.
        setListener();

        // Options shared by every row thumbnail.
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img) //
                .showImageForEmptyUri(io.vov.vitamio.R.drawable.ic_launcher) //
                .showImageOnFail(io.vov.vitamio.R.drawable.ic_launcher) //
                .cacheInMemory(true) //
                .cacheOnDisc(true) //
                .imageScaleType(ImageScaleType.NONE) //
                .build();
        // The first listing is for today's date. Even when no device exists, the result arrives
        // through the handler queue, so hint and listView are already set when it is handled.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        dateNow = sdf.format(new Date());
        showList();
        return view;
    }

    /**
     * Removes from s3objList every summary whose key contains the name of a file in the local
     * folder idoorPath plus devid. For each such file it also removes every key containing 02.jpg
     * or 03.jpg. With no folder, or an empty one, nothing is removed. The list must allow removal
     * through its iterator. It is filtered in place and also returned.
     */
    private List<S3ObjectSummary> compareTo(List<S3ObjectSummary> s3objList, String devid) {
        File temp = new File(idoorPath + devid);
        if (temp.exists()) {
            File[] files = temp.listFiles();
            // listFiles gives null when the path exists but is not a folder.
            Log.i("url", "files=" + files.length);
            for (File file : files) {
                for (Iterator<S3ObjectSummary> it = s3objList.iterator(); it.hasNext(); ) {
                    S3ObjectSummary s = it.next();
                    if (s.getKey().contains(file.getName()) || s.getKey().contains("02.jpg") || s.getKey().contains("03.jpg")) {
                        it.remove();
                    }
                }
            }
        }
        return s3objList;
    }

    /**
     * Returns true when the receive table in play.db has at least one row whose time equals time1.
     * The adapter passes the eight date digits followed by the six time digits, fourteen
     * characters in all. The database is opened on each call, on the caller's thread.
     */
    public boolean query(String time1) {
        //获得数据库对象
        SQLiteDatabase db = getActivity().openOrCreateDatabase("play.db", Context.MODE_PRIVATE, null);
        //rawQuery（）方法的第二参数为实际参数，与PreparedStatement（）的参数对应
        Cursor c = db.rawQuery("SELECT * FROM receive WHERE time = ?", new String[]{time1});
        // Only whether a first row exists decides the result; the values read from it do not
        // change what is returned.
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("_id"));
            String time = c.getString(c.getColumnIndex("time"));
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }


    /**
     * super is skipped when no bundle is given.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Inserts dashes after the year and the month: "12345678" becomes "1234-56-78". Strings
     * shorter than eight characters come back unchanged; anything after the eighth character stays
     * in the day part.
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

    /**
     * Inserts colons into a six-digit time: "123456" becomes "12:34:56". Shorter strings come back
     * unchanged; any extra characters stay in the seconds part.
     */
    public String formatTime(String time) {
        if (time.length() >= 6) {
            String hour = time.substring(0, 2);
            String min = time.substring(2, 4);
            String sec = time.substring(4);
            time = hour + ":" + min + ":" + sec;
        }
        return time;
    }

    public void showList() {
        // Claims the run number on the calling thread before any work starts; the handler compares
        // it with listRuns, and pre-increment makes the first run 1. Calls come from the main
        // thread, the same thread the handler compares on.
        final int number = ++listRuns;
        // With no devices, the stored list is posted again under the new run number; it may be
        // null or a previous run's rows.
        if (Config.deviceList.size() <= 0) {
            handler.sendMessage(handler.obtainMessage(MSG_LIST_SUCCESS, number, 0, messageDatas));
        } else {
            // Each call starts its own thread, so several runs may overlap; only the one with the
            // highest number is shown.
            new Thread() {
                public void run() {
                    // The settings are fetched when any of the five shared Constants fields is
                    // empty. parseXml fills them in, so later runs skip this step.
                    if (Constants.AWS_ID.equals("") || Constants.AWS_KEY.equals("") || Constants.BUCKET_NAME.equals("")
                            || Constants.BUCKET_REGION.equals("") || Constants.AWS_URL_HEAD.equals("")) {
                        Log.i("url", "获取参数");
                        SharedPreferences sharedPreferences = MyApplication.getInstance()
                                .getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                        // Read from shared preferences; null when no address was ever stored.
                        String tms_ip = sharedPreferences.getString("TMS_IP", null);
                        // The request carries only the first device's id.
                        String xmlstr = getStrOfAws(Config.deviceList.get(0).getID());
                        // Command code handed to JNI.getString together with the request XML and
                        // its length.
                        char cmd = 0x003b;
                        // The XML reply is parsed by parseXml. A null reply aborts this run
                        // through MSG_LIST_FAIL.
                        String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                        if (result == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_LIST_FAIL));
                            return;
                        }
                        // parseXml returns 0 only after every bucket setting has been written into
                        // Constants.
                        int res = parseXml(result);
                        if (res != 0) {
                            // 解析错误
                            handler.sendMessage(handler.obtainMessage(MSG_LIST_FAIL));
                            return;
                        }
                    }
                    // Both objects are created only after the settings step above, and are kept on
                    // the fragment for later runs.
                    if (s3 == null) {
                        s3 = Util.getS3Client(MyApplication.getInstance());
                    }
                    if (transferUtility == null) {
                        transferUtility = Util.getTransferUtility(MyApplication.getInstance());
                    }
                    // Reused for each device and each prefix, so it is cleared before every
                    // refill.
                    final List<S3ObjectSummary> s3ObjList = new CopyOnWriteArrayList<S3ObjectSummary>();
                    // The lists are this run's own, so a run started meanwhile (another tab or day)
                    // neither clears nor fills them. The adapter on screen holds its own copy.
                    final ArrayList<Message> messageDatas = new ArrayList<Message>();
                    // Rows are appended device by device in deviceList order; within a device they
                    // follow the reversed listing order.
                    for (int i = 0; i < Config.deviceList.size(); i++) {
                        // 获取桶里的所有中的对象的列表
                        if (s3ObjList != null) {
                            // Clears the previous device's objects so they are not paired with
                            // this device's keys.
                            s3ObjList.clear();
                        }
                        String prefix;
                        if (isShowIR) {
                            // IR mode lists keys under the device id, then IR followed by the day.
                            prefix = Config.deviceList.get(i).getID() + "/" + "IR" + dateNow;
                            try {
                                ListObjectsRequest listObjectsRequest = new ListObjectsRequest()//
                                        .withBucketName(Constants.BUCKET_NAME)//
                                        .withPrefix(prefix);
                                List<S3ObjectSummary> summaries = s3.listObjects(listObjectsRequest)
                                        .getObjectSummaries();
                                if (summaries != null) {
                                    // The listing comes back in ascending key order; adding it
                                    // backwards puts the latest times first.
                                    for (int j = summaries.size() - 1; j >= 0; j--) {
                                        s3ObjList.add(summaries.get(j));
                                    }
                                }
                                Log.i("url", "sss=" + s3ObjList.size());
                            } catch (AmazonServiceException e) {
                                e.printStackTrace();
                                Log.i("url", e.getErrorMessage());
                            } catch (AmazonClientException e) {
                                e.printStackTrace();
                                Log.i("url", e.getMessage());
                            }
                            // One row per key ending in 01.jpg; 02.jpg and 03.jpg keys only fill
                            // in the companion fields.
                            for (S3ObjectSummary s3Summary : s3ObjList) {
                                if (s3Summary.getKey().endsWith("01.jpg")) {
                                    Message msg = new Message();
                                    String key = s3Summary.getKey();
                                    msg.own = Config.deviceList.get(i).getOWN();
                                    msg.devid = Config.deviceList.get(i).getID();
                                    // The six characters just before 01.jpg. A key ending in
                                    // 12345601.jpg gives time "123456".
                                    msg.time = key.substring(key.length() - 12, key.length() - 6);
                                    msg.key1 = key;
                                    msg.url01 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME
                                            + "/" + key;
                                    // Searches for the other two pictures of the same event: keys,
                                    // other than this one, that contain the same six digits and
                                    // end in 02.jpg or 03.jpg. The search stops as soon as both
                                    // have been found.
                                    for (S3ObjectSummary s3Summary2 : s3ObjList) {
                                        if (s3Summary2.getKey().equals(key)) {
                                            continue;
                                        }
                                        if (s3Summary2.getKey().contains(msg.time)) {
                                            if (s3Summary2.getKey().endsWith("02.jpg")) {
                                                msg.key2 = s3Summary2.getKey();
                                                msg.url02 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                        + Constants.BUCKET_NAME + "/" + s3Summary2.getKey();
                                            }
                                            if (s3Summary2.getKey().endsWith("03.jpg")) {
                                                msg.key3 = s3Summary2.getKey();
                                                msg.url03 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                        + Constants.BUCKET_NAME + "/" + s3Summary2.getKey();
                                            }
                                        } else {
                                            continue;
                                        }
                                        if (msg.url02 != null && msg.url03 != null) {
                                            break;
                                        }
                                    }
                                    // Rows are added even when no companion was found; url02 and
                                    // url03 then stay null.
                                    messageDatas.add(msg);
                                }
                            }
                        } else if (isShowLock) {
                            //显示开锁信息
                            prefix = Config.deviceList.get(i).getID() + "/" + "MSG" + dateNow;
                            try {
                                ListObjectsRequest listObjectsRequest = new ListObjectsRequest()//
                                        .withBucketName(Constants.BUCKET_NAME)//
                                        .withPrefix(prefix);
                                List<S3ObjectSummary> summaries = s3.listObjects(listObjectsRequest)
                                        .getObjectSummaries();
                                if (summaries != null) {
                                    for (int j = summaries.size() - 1; j >= 0; j--) {
                                        s3ObjList.add(summaries.get(j));
                                    }
                                }
                                Log.i("url", "s3ObjList.size=" + s3ObjList.size());
                            } catch (AmazonServiceException e) {
                                e.printStackTrace();
                                Log.i("url", e.getErrorMessage());
                            } catch (AmazonClientException e) {
                                e.printStackTrace();
                                Log.i("url", e.getMessage());
                            }
                            for (S3ObjectSummary s3Summary : s3ObjList) {
                                if (s3Summary.getKey().endsWith("01.jpg")) {
                                    Message msg = new Message();
                                    String key = s3Summary.getKey();
                                    msg.lockType = "MSG";
                                    msg.own = Config.deviceList.get(i).getOWN();
                                    msg.devid = Config.deviceList.get(i).getID();
                                    msg.time = key.substring(key.length() - 12, key.length() - 6);
                                    // Two characters ending one character before the time. For a
                                    // key ending in ab_12345601.jpg this gives "ab", which the
                                    // adapter maps to an abnormal-unlock label.
                                    msg.type = key.substring(key.length() - 15, key.length() - 13);
                                    msg.key1 = key;
                                    msg.url01 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME
                                            + "/" + key;
                                    for (S3ObjectSummary s3Summary2 : s3ObjList) {
                                        if (s3Summary2.getKey().equals(key)) {
                                            continue;
                                        }
                                        if (s3Summary2.getKey().contains(msg.time)) {
                                            if (s3Summary2.getKey().endsWith("02.jpg")) {
                                                msg.key2 = s3Summary2.getKey();
                                                msg.url02 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                        + Constants.BUCKET_NAME + "/" + s3Summary2.getKey();
                                            }
                                            if (s3Summary2.getKey().endsWith("03.jpg")) {
                                                msg.key3 = s3Summary2.getKey();
                                                msg.url03 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                        + Constants.BUCKET_NAME + "/" + s3Summary2.getKey();
                                            }
                                        } else {
                                            continue;
                                        }
                                        if (msg.url02 != null && msg.url03 != null) {
                                            break;
                                        }
                                    }
                                    Log.i("url", "url1" + msg.url01);
                                    Log.i("url", "url2" + msg.url02);
                                    Log.i("url", "url3" + msg.url03);
                                    messageDatas.add(msg);
                                }
                            }
                            // Cleared so the LOCK pass below pairs only LOCK objects; the MSG rows
                            // are already kept in messageDatas.
                            if (s3ObjList != null) {
                                s3ObjList.clear();
                            }
                            //显示用户开锁信息
                            prefix = Config.deviceList.get(i).getID() + "/" + "LOCK" + dateNow;
                            try {
                                ListObjectsRequest listObjectsRequest = new ListObjectsRequest()//
                                        .withBucketName(Constants.BUCKET_NAME)//
                                        .withPrefix(prefix);
                                List<S3ObjectSummary> summaries = s3.listObjects(listObjectsRequest)
                                        .getObjectSummaries();
                                if (summaries != null) {
                                    for (int j = summaries.size() - 1; j >= 0; j--) {
                                        s3ObjList.add(summaries.get(j));
                                    }
                                }
                                Log.i("url", "LOCK s3ObjList.size=" + s3ObjList.size());
                            } catch (AmazonServiceException e) {
                                e.printStackTrace();
                                Log.i("url", e.getErrorMessage());
                            } catch (AmazonClientException e) {
                                e.printStackTrace();
                                Log.i("url", e.getMessage());
                            }
                            for (S3ObjectSummary s3Summary : s3ObjList) {
                                if (s3Summary.getKey().endsWith("01.jpg")) {
                                    Message msg = new Message();
                                    String key = s3Summary.getKey();

                                    msg.lockType = "LOCK";
                                    msg.own = Config.deviceList.get(i).getOWN();
                                    msg.devid = Config.deviceList.get(i).getID();
                                    msg.time = key.substring(key.length() - 12, key.length() - 6);
                                    // type and user are read only from a key with exactly five
                                    // slash-separated parts. In "dev/LOCK<day>/u/01/file" the user
                                    // is "u" and the type is "01". Any other shape leaves both
                                    // null, and the row then shows neither.
                                    String segments[] = key.split("/");
                                    Log.i("url", "key==" + key);
                                    if (segments != null && segments.length == 5) {
                                        msg.type = segments[3];
                                        msg.user = segments[2];
                                    }
                                    msg.key1 = key;
                                    msg.url01 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME
                                            + "/" + key;
                                    for (S3ObjectSummary s3Summary2 : s3ObjList) {
                                        if (s3Summary2.getKey().equals(key)) {
                                            continue;
                                        }
                                        if (s3Summary2.getKey().contains(msg.time)) {
                                            if (s3Summary2.getKey().endsWith("02.jpg")) {
                                                msg.key2 = s3Summary2.getKey();
                                                msg.url02 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                        + Constants.BUCKET_NAME + "/" + s3Summary2.getKey();
                                            }
                                            if (s3Summary2.getKey().endsWith("03.jpg")) {
                                                msg.key3 = s3Summary2.getKey();
                                                msg.url03 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                        + Constants.BUCKET_NAME + "/" + s3Summary2.getKey();
                                            }
                                        } else {
                                            continue;
                                        }
                                        if (msg.url02 != null && msg.url03 != null) {
                                            break;
                                        }
                                    }
                                    Log.i("url", "url1" + msg.url01);
                                    Log.i("url", "url2" + msg.url02);
                                    Log.i("url", "url3" + msg.url03);
                                    messageDatas.add(msg);
                                }
                            }
                        } else {
                            //显示视频信息
                            prefix = Config.deviceList.get(i).getID() + "/" + dateNow;
                            try {
                                ListObjectsRequest listObjectsRequest = new ListObjectsRequest()//
                                        .withBucketName(Constants.BUCKET_NAME)//
                                        .withPrefix(prefix);
                                List<S3ObjectSummary> summaries = s3.listObjects(listObjectsRequest)
                                        .getObjectSummaries();
                                for (int j = summaries.size() - 1; j >= 0; j--) {
                                    s3ObjList.add(summaries.get(j));
                                }
                                Log.i("url", "s3ObjList.size=" + s3ObjList.size());
                            } catch (AmazonServiceException e) {
                                e.printStackTrace();
                                Log.i("url", e.getErrorMessage());
                            } catch (AmazonClientException e) {
                                e.printStackTrace();
                                Log.i("url", e.getMessage());
                            }
                            for (S3ObjectSummary s3Summary : s3ObjList) {
                                if (s3Summary.getKey().endsWith("01.jpg")) {
                                    Message msg = new Message();
                                    String key = s3Summary.getKey();
                                    msg.own = Config.deviceList.get(i).getOWN();
                                    msg.devid = Config.deviceList.get(i).getID();
                                    msg.time = key.substring(key.length() - 12, key.length() - 6);
                                    msg.key1 = key;
                                    msg.url01 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME
                                            + "/" + key;
                                    for (S3ObjectSummary s3Summary2 : s3ObjList) {
                                        if (s3Summary2.getKey().equals(key)) {
                                            continue;
                                        }
                                        if (s3Summary2.getKey().contains(msg.time)) {
                                            if (s3Summary2.getKey().endsWith("02.jpg")) {
                                                msg.key2 = s3Summary2.getKey();
                                                msg.url02 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                        + Constants.BUCKET_NAME + "/" + s3Summary2.getKey();
                                            }
                                            if (s3Summary2.getKey().endsWith("03.jpg")) {
                                                msg.key3 = s3Summary2.getKey();
                                                msg.url03 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                        + Constants.BUCKET_NAME + "/" + s3Summary2.getKey();
                                            }
                                        } else {
                                            continue;
                                        }
                                        if (msg.url02 != null && msg.url03 != null) {
                                            break;
                                        }
                                    }
                                    messageDatas.add(msg);
                                }
                            }
                        }
                    }
                    // 成功
                    handler.sendMessage(handler.obtainMessage(MSG_LIST_SUCCESS, number, 0, messageDatas));
                }
            }.start();
        }
    }

    /**
     * Shows at most one dialog, because the field must be null to create another. A key press
     * dismisses it but leaves the field set; only the handler sets it back to null, and until then
     * later calls show nothing.
     */
    private void showLoading(String loading_tip) {
        if (loadingDlg == null) {
            loadingDlg = new LoadingDialog(getActivity(), loading_tip);
            loadingDlg.show();
            loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    // Returning true consumes every key event while the dialog is up, including
                    // the one that dismissed it.
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Worker threads are not stopped here; their later messages are dropped by the handler's
        // check for a missing activity.
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Row views found once per inflated row and kept in the row's tag for reuse.
     */
    private class ViewHolder {
        public TextView txvInfo;
        public ImageView imgType;
        public ImageView imgNew;
        public TextView tv_type, tv_user;
    }

    /**
     * The fragment handles all four clicks in onClick.
     */
    private void setListener() {
        txtDate.setOnClickListener(this);
        record_rb.setOnClickListener(this);
        ir_rb.setOnClickListener(this);
        lock_rb.setOnClickListener(this);
    }

    /**
     * Each mode button sets the two flags, locks itself and unlocks the others, then starts a new
     * listing run. The date text opens the picker instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_rb:
                isShowIR = false;
                isShowLock = false;
                record_rb.setClickable(false);
                ir_rb.setClickable(true);
                lock_rb.setClickable(true);
                showList();
                break;
            case R.id.ir_rb:
                isShowIR = true;
                isShowLock = false;
                record_rb.setClickable(true);
                ir_rb.setClickable(false);
                lock_rb.setClickable(true);
                showList();
                break;
            case R.id.lock_rb:
                isShowIR = false;
                isShowLock = true;
                record_rb.setClickable(true);
                ir_rb.setClickable(true);
                lock_rb.setClickable(false);
                showList();
                break;
            case R.id.fragment_message_date:
                datePickerDialog.show();
                break;

            default:
                break;
        }

    }

    /**
     * One list row. key1 and url01 come from the 01.jpg object; key2, key3, url02 and url03 from
     * the companion objects; time holds six digits. lockType is MSG or LOCK in lock mode. own is
     * copied from the device, and "0" means the row offers no delete.
     */
    private class Message {
        public String devid = null;
        public String time = null;
        public String url01 = null;
        public String url02 = null;
        public String url03 = null;
        public String key1 = null;
        public String key2 = null;
        public String key3 = null;
        //开锁信息
        public String lockType = null;
        public String user = null;
        public String type = null;
        public String own = null;
    }

    @SuppressLint("UseSparseArrays")
    private class MessageAdapter extends BaseAdapter {
        /**
         * The adapter's own copy of the rows, filled once by the constructor and never replaced,
         * so getCount never sees null.
         */
        private ArrayList<Message> list = new ArrayList<Message>();

        public MessageAdapter(ArrayList<Message> list) {
            this.list.addAll(list);

        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int arg0) {
            return list.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Reuses a recycled row through its ViewHolder. Every field that can differ between rows
         * is set on each call, so nothing from the previous row remains visible.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listview_item_message, null);
                holder.txvInfo = (TextView) convertView.findViewById(R.id.listview_item_message_txv_info);
                holder.imgType = (ImageView) convertView.findViewById(R.id.listview_item_message_img_type);
                holder.imgNew = (ImageView) convertView.findViewById(R.id.listview_item_message_img_new);
                holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
                holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A local copy is looked for at PATH_APP, then a slash, then the object key. If it
            // exists, the thumbnail is loaded from the file instead of the network.
            File file = new File(LoginActivity.PATH_APP + "/" + list.get(position).key1);
            if (file.exists()) {
                imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()), holder.imgType, options);
            } else {
                // Otherwise url01 is downloaded, and on success the bitmap is saved under the path
                // the check above looks for. Key "a/b/c.jpg" is saved as c.jpg in PATH_APP/a/b, so
                // later draws use the file.
                imageLoader.displayImage(list.get(position).url01, holder.imgType, options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                try {
                                    String[] strs = list.get(position).key1.split("/");
                                    String name = strs[strs.length - 1];
                                    String path = LoginActivity.PATH_APP;
                                    for (int i = 0; i < strs.length - 1; i++) {
                                        path = path + "/" + strs[i];
                                    }
                                    MyUtils.saveBitmap(path, name, loadedImage);
                                } catch (Exception e) {

                                }
                            }
                        });
            }
            holder.imgNew.setVisibility(View.GONE);
            holder.imgType.setBackgroundResource(R.drawable.img);
            String devId = list.get(position).devid;
            String devName = "";
            // Finds the device's display name by id; the name stays empty if the device is no
            // longer in deviceList.
            for (int i = 0; i < Config.deviceList.size(); i++) {
                if (devId.equals(Config.deviceList.get(i).getID())) {
                    devName = Config.deviceList.get(i).getNAME();
                    break;
                }
            }
            Message message = list.get(position);
            String type = message.type;
            String lockType = message.lockType;
            String tm = message.time;
            // The row's date comes from dateNow at draw time, not from the key.
            String date = dateNow;
            // Eight date digits plus six time digits, the form query looks up in the receive
            // table.
            String time1 = date + tm;
            String time = formatDate(date) + " " + formatTime(tm);
            holder.txvInfo.setText(getString(R.string.message_device) + devName + "\n" + getString(R.string.time) + time);
            holder.tv_type.setVisibility(View.GONE);
            holder.tv_user.setVisibility(View.GONE);
            if (isShowIR) {
                holder.tv_type.setVisibility(View.GONE);
            } else if (isShowLock) {
                // MSG rows are shown in red. Codes 01 and 02 choose the abnormal-unlock texts.
                if ("MSG".equals(lockType)) {
                    if (!TextUtils.isEmpty(type)) {
                        holder.tv_type.setTextColor(getResources().getColor(R.color.red));
                        holder.tv_type.setVisibility(View.VISIBLE);
                        if (type.equals("01")) {
                            holder.tv_type.setText(getString(R.string.abnormal_unlock_record) + ":" + getString(R.string.open_illegal));
                        } else if (type.equals("02")) {
                            holder.tv_type.setText(getString(R.string.abnormal_unlock_record) + ":" + getString(R.string.violent));
                        }

                    }
                } else if ("LOCK".equals(lockType)) {
                    // LOCK rows are shown in green. Codes 01, 02, 03, 05, 06 and 16 each pick an
                    // unlock-method string; the user line appears only when the key carried a
                    // user.
                    if (!TextUtils.isEmpty(type)) {
                        holder.tv_type.setVisibility(View.VISIBLE);
                        holder.tv_type.setTextColor(getResources().getColor(R.color.green));
                        if (type.equals("01")) {
                            holder.tv_type.setText(getString(R.string.unlock_record) + ":" + getString(R.string.msg_pwd));
                        } else if (type.equals("02")) {
                            holder.tv_type.setText(getString(R.string.unlock_record) + ":" + getString(R.string.msg_finger));
                        } else if (type.equals("03")) {
                            holder.tv_type.setText(getString(R.string.unlock_record) + ":" + getString(R.string.msg_magcard));
                        } else if (type.equals("05")) {
                            holder.tv_type.setText(getString(R.string.unlock_record) + ":" + getString(R.string.msg_anti_pwd));
                        } else if (type.equals("06")) {
                            holder.tv_type.setText(getString(R.string.unlock_record) + ":" + getString(R.string.msg_anti_finger));
                        } else if (type.equals("16")) {
                            holder.tv_type.setText(getString(R.string.unlock_record) + ":" + getString(R.string.mechanical_key));
                        }
                    }
                    if (!TextUtils.isEmpty(message.user)) {
                        holder.tv_user.setVisibility(View.VISIBLE);
                        holder.tv_user.setText(getString(R.string.lock_user) + ":" + message.user);
                    }
                    Log.i("url", "========lock type:" + message.type);
                    Log.i("url", "========lock user:" + message.user);
                }
            } else {
                // Record mode marks each row by whether query finds its fourteen-digit time. query
                // runs on the main thread for every drawn row.
                holder.tv_type.setVisibility(View.VISIBLE);
                if (!query(time1)) {
                    holder.tv_type.setText(getString(R.string.unpick));
                    holder.tv_type.setTextColor(getResources().getColor(R.color.red));
                } else {
                    holder.tv_type.setText(getString(R.string.pick));
                    holder.tv_type.setTextColor(getResources().getColor(R.color.green));
                }
            }
            // A row with a 02 picture opens DetailImageActivity with all three URLs and keys and
            // the current day. A row with no 02 picture opens PicViewerActivity with key1 alone.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (list.get(position).key2 != null) {
                        Intent intent = new Intent(getActivity(), DetailImageActivity.class);
                        intent.putExtra("url01", list.get(position).url01);
                        intent.putExtra("url02", list.get(position).url02);
                        intent.putExtra("url03", list.get(position).url03);
                        intent.putExtra("key1", list.get(position).key1);
                        intent.putExtra("key2", list.get(position).key2);
                        intent.putExtra("key3", list.get(position).key3);
                        intent.putExtra("date", dateNow);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), PicViewerActivity.class);
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(list.get(position).key1);
                        intent.putExtra("urls", urls);
                        startActivity(intent);
                    }
                }
            });
            // Long-press delete is offered only when own is not "0".
            if (!message.own.equals("0")) {
                convertView.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        longDelete(list.get(position).key1);
                        // Returning false leaves the long press unconsumed, so the row's click
                        // listener can also run on release.
                        return false;
                    }

                });
            } else {
                convertView.setOnLongClickListener(null); // a recycled row may hold another row's listener
            }

            return convertView;
        }
    }

    /**
     * Offers two choices: delete this entry's pictures, or delete the whole day for the current
     * mode. The content view is set after show(), once the dialog's window exists.
     */
    private void longDelete(final String key) {
        final AlertDialog mDialog = new AlertDialog.Builder(getActivity()).create();
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setContentView(R.layout.dialog_long_delete);
        mDialog.getWindow().findViewById(R.id.long_detlete).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDialog.dismiss();
                // Deletes every object whose name shares this key's stem; see deleteS3Message.
                deleteS3Message(key, getActivity());
            }
        });
        mDialog.getWindow().findViewById(R.id.long_detlete_all).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDialog.dismiss();
                // The day's prefix follows the mode. IR uses IR plus the day, record uses the bare
                // day, and lock passes both MSG and LOCK prefixes so that both kinds are removed.
                if (isShowIR) {
                    deleteS3DayMessage("IR" + dateNow, null, getActivity());
                } else if (isShowLock) {
                    deleteS3DayMessage("MSG" + dateNow, "LOCK" + dateNow, getActivity());
                } else {

                    deleteS3DayMessage(dateNow, null, getActivity());
                }
            }
        });
    }

    /**
     * Runs in rounds on its own thread. Each round lists, for every device whose own is not "0",
     * the objects under the device id and date (and date1 if given), then deletes them. A round
     * that gathers fewer than 1000 keys ends the loop. Then the image caches are cleared, the
     * local copies of every key gathered in any round are deleted, empty folders are removed, and
     * MSG_SHOW_LIST is posted.
     */
    public void deleteS3DayMessage(final String date, final String date1, Context context) {
        new Thread() {
            public void run() {
                AmazonS3Client s3 = Util.getS3Client(context);
                DeleteObjectsRequest request = new DeleteObjectsRequest(Constants.BUCKET_NAME);
                List<KeyVersion> list = new ArrayList<KeyVersion>();
                List<S3ObjectSummary> s3objList = new ArrayList<S3ObjectSummary>();
                List<String> keys = new ArrayList<String>();
                while (true) {
                    for (int i = 0; i < Config.deviceList.size(); i++) {
                        // Devices whose own is "0" are skipped, the same rule that hides
                        // long-press delete in the adapter.
                        if (Config.deviceList.get(i).getOWN().equals("0")) {
                            continue;
                        }
                        String prefix = Config.deviceList.get(i).getID() + "/" + date;
                        try {
                            ListObjectsRequest listObjectsRequest = new ListObjectsRequest()//
                                    .withBucketName(Constants.BUCKET_NAME)//
                                    .withPrefix(prefix);
                            s3objList.addAll(s3.listObjects(listObjectsRequest).getObjectSummaries());
                            if (date1 != null) {
                                prefix = Config.deviceList.get(i).getID() + "/" + date1;
                                listObjectsRequest = new ListObjectsRequest()//
                                        .withBucketName(Constants.BUCKET_NAME)//
                                        .withPrefix(prefix);
                                s3objList.addAll(s3.listObjects(listObjectsRequest).getObjectSummaries());
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (s3objList != null) {
                        for (S3ObjectSummary summary : s3objList) {
                            list.add(new KeyVersion(summary.getKey()));
                            keys.add(summary.getKey());
                        }
                        deleteObjects(s3, request, list);
                    }

                    // One listing returns at most 1000 keys, so a full round may mean more remain.
                    // With 1500 objects under one prefix, round one deletes 1000 and repeats, and
                    // round two deletes 500 and finishes. keys is not cleared between rounds, so
                    // all local copies are removed at the end.
                    if (list.size() < 1000) {
                        imageLoader.clearDiscCache();
                        imageLoader.clearMemoryCache();
                        for (int i = 0; i < keys.size(); i++) {
                            String path = LoginActivity.PATH_APP + "/" + keys.get(i);
                            File file = new File(path);
                            MyUtils.deleteFile(file);
                        }
                        MyUtils.deleteEmptyFolder();
                        handler.sendMessage(handler.obtainMessage(MSG_SHOW_LIST));
                        break;
                    } else {
                        list.clear();
                        s3objList.clear();
                    }
                }
            }
        }.start();
    }

    /** Deletes the keys in requests of at most 1000, the most one request takes; failures are ignored. */
    private static void deleteObjects(AmazonS3Client s3, DeleteObjectsRequest request, List<KeyVersion> list) {
        // With 2300 keys, this sends three requests, of 1000, 1000 and 300 keys, reusing the same
        // request object.
        for (int k = 0; k < list.size(); k += 1000) {
            request.setKeys(list.subList(k, Math.min(k + 1000, list.size())));
            try {
                s3.deleteObjects(request);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same rounds as deleteS3DayMessage, but the prefix is the bare device id, so every object of
     * each device whose own is not "0" is removed.
     */
    public void deleteS3AllMessage(Context context) {
        new Thread() {
            public void run() {
                AmazonS3Client s3 = Util.getS3Client(context);
                DeleteObjectsRequest request = new DeleteObjectsRequest(Constants.BUCKET_NAME);
                List<KeyVersion> list = new ArrayList<KeyVersion>();
                List<S3ObjectSummary> s3objList = new ArrayList<S3ObjectSummary>();
                List<String> keys = new ArrayList<String>();
                while (true) {
                    for (int i = 0; i < Config.deviceList.size(); i++) {
                        if (Config.deviceList.get(i).getOWN().equals("0")) {
                            continue;
                        }
                        String prefix = Config.deviceList.get(i).getID();
                        try {
                            ListObjectsRequest listObjectsRequest = new ListObjectsRequest()//
                                    .withBucketName(Constants.BUCKET_NAME)//
                                    .withPrefix(prefix);
                            s3objList.addAll(s3.listObjects(listObjectsRequest).getObjectSummaries());
                        } catch (Exception e) {
                        }
                    }
                    if (s3objList != null) {
                        for (S3ObjectSummary summary : s3objList) {
                            list.add(new KeyVersion(summary.getKey()));
                            keys.add(summary.getKey());
                        }
                        deleteObjects(s3, request, list);
                    }

                    if (list.size() < 1000) {
                        imageLoader.clearDiscCache();
                        imageLoader.clearMemoryCache();
                        for (int i = 0; i < keys.size(); i++) {
                            String path = LoginActivity.PATH_APP + "/" + keys.get(i);
                            File file = new File(path);
                            MyUtils.deleteFile(file);
                        }
                        MyUtils.deleteEmptyFolder();
                        handler.sendMessage(handler.obtainMessage(MSG_SHOW_LIST));
                        break;
                    } else {
                        list.clear();
                        s3objList.clear();
                    }
                }
            }
        }.start();
    }

    /**
     * Deletes the three pictures of one event. The prefix is the key minus its last part, and the
     * stem is the file name minus its last six characters, 01.jpg. For "a/b/c12345601.jpg" the
     * prefix is "a/b" and the stem "c123456". Every listed key whose part at the same depth
     * contains the stem is deleted.
     */
    public void deleteS3Message(final String key, final Context context) {
        new Thread() {
            public void run() {
                AmazonS3Client s3 = Util.getS3Client(context);
                List<DeleteObjectsRequest.KeyVersion> list = new ArrayList<KeyVersion>();
                List<S3ObjectSummary> s3objList = new ArrayList<S3ObjectSummary>();
                List<String> keys = new ArrayList<String>();
                String[] strs = key.split("/");
                String prefix = strs[0];
                // Starts from the first part and appends each middle part, leaving out the file
                // name.
                for (int i = 0; i < strs.length - 1; i++) {
                    if (i != 0) {
                        prefix += "/" + strs[i];
                    }
                }
                try {
                    ListObjectsRequest listObjectsRequest = new ListObjectsRequest()//
                            .withBucketName(Constants.BUCKET_NAME)//
                            .withPrefix(prefix);
                    s3objList.addAll(s3.listObjects(listObjectsRequest).getObjectSummaries());
                    String stem = strs[strs.length - 1].substring(0, strs[strs.length - 1].length() - 6);
                    for (S3ObjectSummary summary : s3objList) {
                        String[] strs2 = summary.getKey().split("/");
                        if (strs2[strs.length - 1].contains(stem)) {
                            list.add(new KeyVersion(summary.getKey()));
                            keys.add(summary.getKey());
                        }
                    }
                    // All matched keys go in one request.
                    DeleteObjectsRequest request = new DeleteObjectsRequest(Constants.BUCKET_NAME);
                    request.setKeys(list);
                    s3.deleteObjects(request);
                } catch (Exception e) {
                }
                imageLoader.clearDiscCache();
                imageLoader.clearMemoryCache();
                for (int i = 0; i < keys.size(); i++) {
                    String path = LoginActivity.PATH_APP + "/" + keys.get(i);
                    File file = new File(path);
                    MyUtils.deleteFile(file);
                }
                MyUtils.deleteEmptyFolder();
                handler.sendMessage(handler.obtainMessage(MSG_SHOW_LIST));
            }
        }.start();
    }

    /**
     * Returns 0 after writing the bucket settings into Constants. It returns -1 when the result
     * element is not exactly one, when its value is not 0, when any setting element is missing or
     * repeated, or on any parse error. Settings are written one by one, so a failure partway
     * leaves the earlier ones already set.
     */
    private int parseXml(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            // Do not expand entity references from the response
            factory.setExpandEntityReferences(false);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            // Exactly one result element must be present; none, or two or more, count as failure.
            if (nodelist.getLength() != 1) {
                return -1;
            }
            Element resElement = (Element) nodelist.item(0);
            // An element with no text child throws here and is reported as -1 by the catch.
            int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            if (res != 0) {
                return -1;
            }
            nodelist = root.getElementsByTagName("awsAccessKeyId");
            if (nodelist.getLength() != 1) {
                return -1;
            }
            Element resElement1 = (Element) nodelist.item(0);
            Constants.AWS_ID = resElement1.getFirstChild().getNodeValue();
            nodelist = root.getElementsByTagName("awsSecretAccessKey");
            if (nodelist.getLength() != 1) {
                return -1;
            }
            Element resElement2 = (Element) nodelist.item(0);
            Constants.AWS_KEY = resElement2.getFirstChild().getNodeValue().replace("AWS4", "");
            nodelist = root.getElementsByTagName("awsBucketName");
            if (nodelist.getLength() != 1) {
                return -1;
            }
            Element resElement3 = (Element) nodelist.item(0);
            Constants.BUCKET_NAME = resElement3.getFirstChild().getNodeValue();
            nodelist = root.getElementsByTagName("domainName");
            if (nodelist.getLength() != 1) {
                return -1;
            }
            Element resElement4 = (Element) nodelist.item(0);
            Constants.AWS_URL_HEAD = resElement4.getFirstChild().getNodeValue();
            nodelist = root.getElementsByTagName("region");
            if (nodelist.getLength() != 1) {
                return -1;
            }
            Element resElement5 = (Element) nodelist.item(0);
            String region = resElement5.getFirstChild().getNodeValue();
            // Known region names map to their Regions constants; any other name falls back to
            // DEFAULT_REGION.
            if (region.equals("cn-north-1")) {
                Constants.BUCKET_REGION = Regions.CN_NORTH_1;
            } else if (region.equals("us-east-1")) {
                Constants.BUCKET_REGION = Regions.US_EAST_1;
            } else if (region.equals("us-east-2")) {
                Constants.BUCKET_REGION = Regions.US_EAST_2;
            } else if (region.equals("us-west-1")) {
                Constants.BUCKET_REGION = Regions.US_WEST_1;
            } else if (region.equals("us-west-2")) {
                Constants.BUCKET_REGION = Regions.US_WEST_2;
            } else if (region.equals("eu-west-1")) {
                Constants.BUCKET_REGION = Regions.EU_WEST_1;
            } else if (region.equals("eu-west-2")) {
                Constants.BUCKET_REGION = Regions.EU_WEST_2;
            } else if (region.equals("ap-south-1")) {
                Constants.BUCKET_REGION = Regions.AP_SOUTH_1;
            } else if (region.equals("ap-southeast-1")) {
                Constants.BUCKET_REGION = Regions.AP_SOUTHEAST_1;
            } else if (region.equals("ap-southeast-2")) {
                Constants.BUCKET_REGION = Regions.AP_SOUTHEAST_2;
            } else if (region.equals("ap-northeast-1")) {
                Constants.BUCKET_REGION = Regions.AP_NORTHEAST_1;
            } else if (region.equals("ap-northeast-2")) {
                Constants.BUCKET_REGION = Regions.AP_NORTHEAST_2;
            } else if (region.equals("sa-east-1")) {
                Constants.BUCKET_REGION = Regions.SA_EAST_1;
            } else if (region.equals("ca-central-1")) {
                Constants.BUCKET_REGION = Regions.CA_CENTRAL_1;
            } else {
                Constants.BUCKET_REGION = Regions.DEFAULT_REGION;
            }
            Log.i("url", "BUCKET_REGION:" + Constants.BUCKET_REGION);
            Log.i("url", "AWS_ID:" + Constants.AWS_ID);
            Log.i("url", "BUCKET_NAME:" + Constants.BUCKET_NAME);
            Log.i("url", "AWS_URL_HEAD:" + Constants.AWS_URL_HEAD);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Builds the request XML carrying the device id. The format has a single placeholder, so
     * String.format ignores the second argument.
     */
    public String getStrOfAws(String id) {
        String format = "<?xml version=\"1.0\"?>" + "<REQ>" + "<devId>%s</devId>" + "</REQ>";
        return String.format(format, id, Config.apptype);
    }
}
