package com.ralrilor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LauchActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;
import standin.Phone;
import standin.PhoneSurfaceView;
import standin.Server;

/** Each test: a fresh stand-in server on a free port, and the phone pointed at it; s3proxy once per JVM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = PhoneSurfaceView.class)
public abstract class PhoneTest {
	protected Server server;
	protected Phone phone;
	/** What was printed during the test: the server's log, where SMS codes and heartbeats show. */
	protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void startServer() throws Exception {
		Cloud.startForTests();
		out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				printed.write(b, off, len);
			}
		}, true));
		server = new Server(0, "stubs/data/seed.txt");
		System.setProperty("ralrilor.port", String.valueOf(server.port()));
		Config.deviceList.clear();
		phone = new Phone().boot();
	}

	@After
	public void stopServer() throws Exception {
		// a call still up ends as the app ends it, so that none of its threads reaches into the next test
		MyApplication.getInstance().playExit();
		phone.step();
		phone.stopServices();
		server.stop();
		System.setOut(out);
	}

	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
	}

	protected <T extends Activity> T waitForScreen(Class<T> cls) {
		assertTrue("no " + cls.getSimpleName() + ", on " + phone.top(), phone.waitFor(() -> cls.isInstance(phone.top()), 10000));
		return cls.cast(phone.top());
	}

	/** Taps the visible control showing that text. */
	protected void tap(String text) {
		View v = find(phone.top().getWindow().getDecorView(), text, true);
		assertTrue("no \"" + text + "\" on " + phone.top(), v != null);
		v.performClick();
		phone.step();
	}

	/** Taps the row (the nearest clickable view) that shows that text. */
	protected void tapRow(String text) {
		View v = find(phone.top().getWindow().getDecorView(), text, false);
		assertTrue("no \"" + text + "\" on " + phone.top(), v != null);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		phone.step();
	}

	/** Taps the row (the nearest clickable view) showing that text in the dialog in front. */
	protected void tapInDialog(String text) {
		View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text, false);
		assertTrue("no \"" + text + "\" in the dialog", v != null);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		phone.step();
	}

	/** Starts the app and logs in through the login screen, as a user does. */
	protected HomeActivity logInAs(String account, String password) {
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		type(R.id.login_edt_account, account);
		type(R.id.login_edt_pwd, password);
		tap("Log in");
		return waitForScreen(HomeActivity.class);
	}

	/** Whether the dialog in front shows a text holding that one. */
	protected boolean dialogShows(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text, false) != null;
	}

	protected void toast(String text) {
		assertTrue("no toast \"" + text + "\", last " + ShadowToast.getTextOfLatestToast(),
				phone.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	/** A request of another phone to the account server (children of REQ; appType added). */
	protected static String ask(int cmd, String req) {
		String xml = "<?xml version=\"1.0\"?><REQ>" + req + "<appType>800</appType></REQ>";
		return JNI.getString("127.0.0.1", (char) cmd, xml, xml.length());
	}

	/** The server's login reply for that account: its state as another phone sees it. */
	protected static String devicesOf(String account, String password) {
		return ask(0x80, "<account>" + account + "</account><password>" + password + "</password>");
	}

	protected void type(int id, String text) {
		((EditText) phone.top().findViewById(id)).setText(text);
	}

	/** Whether the screen in front shows a text holding that one. */
	protected boolean shows(String text) {
		return find(phone.top().getWindow().getDecorView(), text, false) != null;
	}

	static View find(View v, String text, boolean clickable) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && (clickable ? v.isClickable() && text.equals(((TextView) v).getText().toString())
				: ((TextView) v).getText().toString().contains(text)))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text, clickable);
				if (found != null)
					return found;
			}
		return null;
	}
}
