/*
 * Lets the user change the account password. start_alter checks the three fields on the main
 * thread, then shows a loading dialog and starts a worker that builds a change-password XML from
 * the stored USER_ID and sends it with JNI.getString to the stored TMS_IP. parseXml reads the
 * result code from the reply. On 0 the new password replaces KEY_USER_PSW in shared preferences,
 * which the login code reads, so stored credentials stay current. The worker posts one of three
 * messages, and handler dismisses the dialog and shows a toast; only success closes the screen.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.baidu.android.common.logging.Log;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 修改用户密码
 */
public class AlterUserPwdActivity extends SlideBackActivity implements View.OnClickListener {

    private View vBack;
    private EditText edtOld;
    private EditText edtNew;
    private EditText edtNew2;
    private Button btnSure;
    private LoadingDialog loadingDlg;
    private static final String TAG = "AlterUserPwd";
    /**
     * Codes posted from the worker thread; MSG_ERR covers any non-zero parse result, MSG_LOG_ERR a
     * missing reply or missing USER_ID.
     */
    private static final int MSG_OK = 1;
    private static final int MSG_ERR = 2;
    private static final int MSG_LOG_ERR = 3;

    /**
     * Only MSG_OK finishes the activity; on either error the form stays filled so the user can
     * retry.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OK:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    showMsgS(getString(R.string.foundpassword_modifyOK));
                    AlterUserPwdActivity.this.finish();
                    break;
                case MSG_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    showMsgS(getString(R.string.foundpassword_oldpwdErr));
                    break;
                case MSG_LOG_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    showMsgS(getString(R.string.foundpassword_netErr));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_user_pwd);
        init_ui();
    }

    private void init_ui() {
        vBack = findViewById(R.id.alteruserpwd_v_back);
        edtOld = (EditText) findViewById(R.id.alteruserpwd_edt_old);
        edtNew = (EditText) findViewById(R.id.alteruserpwd_edt_new);
        edtNew2 = (EditText) findViewById(R.id.alteruserpwd_edt_new2);
        btnSure = (Button) findViewById(R.id.alteruserpwd_btn_sure);


        vBack.setOnClickListener(this);
        btnSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alteruserpwd_v_back:
                this.finish();
                break;

            case R.id.alteruserpwd_btn_sure:
                start_alter();
                break;
        }
    }

    /**
     * Checks run in order: old password non-empty, new non-empty, new 6 to 18 chars, confirmation
     * non-empty, confirmation 6 to 18 chars, then equal. The first failure shows its toast and
     * stops, so a 5-char "abc12" is rejected for length before any request is made.
     */
    private void start_alter() {
        final String oldPwd = edtOld.getText().toString();
        final String newPwd = edtNew.getText().toString();
        String newPwd2 = edtNew2.getText().toString();

        if (oldPwd == null || oldPwd.equals("")) {
            showMsgS(getString(R.string.foundpassword_oldpwd));
            return;
        }
        if (newPwd == null || newPwd.equals("")) {
            showMsgS(getString(R.string.foundpassword_pwd));
            return;
        }

		        /*密码在6~18位*/
        if ((newPwd.length() > 18) || (newPwd.length() < 6)) {
            showMsgS(getString(R.string.foundpassword_pwd_length));
            return;
        }

        if (newPwd2 == null || newPwd2.equals("")) {
            showMsgS(getString(R.string.foundpassword_xml_pwdre));
            return;
        }
		        /*重新输入密码在6~18位*/
        if ((newPwd2.length() > 18) || (newPwd2.length() < 6)) {
            showMsgS(getString(R.string.foundpassword_pwd_length));
            return;

        }

        /*比较两次密码是否一致*/
        if (!newPwd.equals(newPwd2)) {
            // A mismatch only shows a toast; no dialog is shown and no request is sent.
            showMsgS(getString(R.string.foundpassword_notsame));
        }else{
            showLoading("");
            new Thread() {
                public void run() {
                    //收集信息
                    /*获取USER_ID*/
                    String userId = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS).getString("USER_ID", null);
                    if (userId != null) {
                        System.out.println("USER_ID:" + userId);
						
						         			
						        			/*获取Imei*/
                        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // The device id is only printed and is not part of the request.
                        String szImei = TelephonyMgr.getDeviceId();
                        System.out.println("szImei:" + szImei);
						        			/*获取TMS_IP*/
                        String tms_ip = getSharedPreferences("sanzhonghuichuang", MODE_APPEND).getString("TMS_IP", null);
											 
											  /*修改密码请求*/
                        String xmlstr = getStrOfAltPwd(userId, oldPwd, newPwd);

                        // Command code passed to JNI.getString with the request XML and its length
                        // in chars.
                        char cmd = 0x93;
                        String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());

                        if (result == null)
                            handler.sendMessage(handler.obtainMessage(MSG_LOG_ERR));
                        else {
                            Log.i("url", "修改密码result= " + result);
                            // Any non-zero value, including -1 for an unreadable reply, is shown
                            // as a wrong old password.
                            int ret = parseXml(result);

                            /*如果ret返回0，代表修改成功 */
                            if (ret == 0) {
                                // Saves the new password so later automatic logins send the
                                // changed credentials.
                                getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS).edit().putString("KEY_USER_PSW", newPwd).commit();
                                handler.sendMessage(handler.obtainMessage(MSG_OK));
                            } else {
                                /*密码错误*/
                                handler.sendMessage(handler.obtainMessage(MSG_ERR));
                            }
                        }
                    } else {
                        handler.sendMessage(handler.obtainMessage(MSG_LOG_ERR));
                    }

                }
            }.start();
        }
    }

    /**
     * Unlike the login parser, returns the server's result code as is. It gives -1 when there is
     * not exactly one result element, and -1 on any parse or number error, because res keeps its
     * initial value when the exception is caught.
     */
    private int parseXml(String xmlStr) {
        DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
        int res = -1;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            try {
                // 禁止DOCTYPE以防外部实体，解析器不支持时忽略
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();

            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();

            if (size != 1) {
                res = -1;
            } else {
                Element resElement = (Element) nodelist.item(0);
                res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    //修改密码请求xml 数据包
    public String getStrOfAltPwd(String id, String oldPwd, String newPwd) {
        // Only the passwords are XML-escaped; the user id and app type are inserted as is. For
        // example, "p<w" is sent as <keyOld>p&lt;w</keyOld>.
        String format = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><keyOld>%s</keyOld><keyNew>%s</keyNew><appType>%s</appType></REQ>";
        return String.format(format, id, TextUtils.htmlEncode(oldPwd), TextUtils.htmlEncode(newPwd), Config.apptype);
    }

    /**
     * Short toast used both for validation errors and for the results handler reports.
     */
    @SuppressLint("HandlerLeak")
    private void showMsgS(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any key press dismisses the dialog and clears loadingDlg, so handler skips the dismiss; the
     * worker thread keeps running and its result toast still appears.
     */
    private void showLoading(String msg) {
        loadingDlg = new LoadingDialog(this, msg);
        loadingDlg.show();
        loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (loadingDlg != null) {
                    loadingDlg.dismiss();
                    loadingDlg = null;
                }
                return true;
            }
        });
    }

}
