package com.ralrilor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.DerviceSettingActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LauchActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PlayCallActivity;
import com.ralrilor.activity.PlaySettingActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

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
import standin.PhoneWifi;
import standin.Server;

/** Each test: a fresh stand-in server on a free port, and the phone pointed at it; s3proxy once per JVM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { PhoneSurfaceView.class, PhoneWifi.class })
public abstract class PhoneTest {
	/** alice's front door (type 01), shared with carol. */
	static final String FRONT = "AB12CD34EF560001";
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
		// PATH_APP stays the same for the whole run: each test starts with no files of the app
		ChoosePhotosActivity.delete(new File(LoginActivity.PATH_APP));
		phone = new Phone().boot();
		phone.wifi.server = server;
	}

	@After
	public void stopServer() throws Exception {
		// a call still up ends as the app ends it, and the services end
		MyApplication.getInstance().playExit();
		phone.step();
		phone.stopServices();
		// the phone runs on until the app's threads have ended and what they posted has been handled, so that
		// none of it acts in the next test (the push service's longest waits 13 s before it posts)
		assertTrue("still running: " + appThreads(), phone.waitFor(() -> appThreads().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle(), 30000));
		server.stop();
		System.setOut(out);
	}

	/** The threads running the app's code, each as its name and the app's frame it started in. */
	static List<String> appThreads() {
		List<String> running = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] frames = t.getValue();
			// the first frame, from the bottom, outside the JVM and Android tells whose the thread is
			for (int i = frames.length - 1; i >= 0 && t.getKey() != Thread.currentThread(); i--) {
				String cls = frames[i].getClassName();
				if (cls.startsWith("java.") || cls.startsWith("jdk.") || cls.startsWith("sun.") || cls.startsWith("android."))
					continue;
				if (cls.startsWith("com.ralrilor."))
					running.add(t.getKey().getName() + " " + frames[i]);
				break;
			}
		}
		return running;
	}

	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
	}

	/** Runs the phone until the condition holds; 10 s, as the network and the device take their time. */
	protected void until(BooleanSupplier condition) {
		assertTrue("timed out, on " + phone.top(), phone.waitFor(condition, 10000));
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

	/** Taps the view of that id on the screen in front. */
	protected void click(int id) {
		phone.top().findViewById(id).performClick();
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

	/** Types the account and password on the login screen and taps "Log in". */
	protected void logIn(String account, String password) {
		type(R.id.login_edt_account, account);
		type(R.id.login_edt_pwd, password);
		tap("Log in");
	}

	/** Starts the app and logs in through the login screen, as a user does. */
	protected HomeActivity logInAs(String account, String password) {
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		logIn(account, password);
		return waitForScreen(HomeActivity.class);
	}

	/** Taps that device in the devices tab: its settings open (job 7). */
	protected void openDevice(String name) {
		until(() -> shows(name));
		tapRow(name);
		waitForScreen(DerviceSettingActivity.class);
	}

	/** Logs in, then raises that event ("ring <devId>") as ringing() does. */
	protected PlayCallActivity call(String account, String password, String event) {
		logInAs(account, password);
		return ringing(account, event);
	}

	/** Waits for the account's push link, has the server raise that event and waits for the ringing screen. */
	protected PlayCallActivity ringing(String account, String event) {
		until(() -> server.linked(account));
		server.control(event);
		PlayCallActivity call = waitForScreen(PlayCallActivity.class);
		View pick = call.findViewById(R.id.pick);
		until(() -> pick.isShown() && pick.getWidth() > 0); // laid out: the handles can be dragged
		return call;
	}

	/** Drags a handle through those x positions, as a finger does. */
	void drag(PlayCallActivity call, int id, int... xs) {
		View handle = call.findViewById(id);
		long t = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 10, 0));
		for (int i = 1; i < xs.length; i++) {
			handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, xs[i], 10, 0));
			phone.runFor(50);
		}
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], 10, 0));
		phone.step();
	}

	/** Drags the green handle across the screen, as a user answers: the ringing gives way to the live view. */
	void answer(PlayCallActivity call) {
		drag(call, R.id.pick, 10, 100, 200, 300);
		assertTrue(call.findViewById(R.id.relativeLayout_play).isShown() && !call.findViewById(R.id.pick).isShown());
		// the live view's buttons and its two minutes start with the device's first frame
		until(() -> call.findViewById(R.id.btn_setting).hasOnClickListeners());
	}

	/** Logs in, answers a ring of that device and opens the call's settings (job 15's way in). */
	protected PlaySettingActivity playSettings(String account, String password, String devId) {
		PlayCallActivity call = call(account, password, "ring " + devId);
		answer(call);
		call.findViewById(R.id.btn_setting).performClick();
		phone.step();
		return waitForScreen(PlaySettingActivity.class);
	}

	/** A picture file as the call screen saves it, under PATH_APP/<front door>/. */
	static void save(String path) throws Exception {
		File f = new File(LoginActivity.PATH_APP + "/" + FRONT + "/" + path);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	/** Today's files in that folder (pic, video, lock, msg, ir) of the device. */
	static File[] today(String devId, String folder) {
		File[] files = new File(LoginActivity.PATH_APP + "/" + devId + "/" + folder + "/"
				+ new SimpleDateFormat("yyyyMMdd").format(new Date())).listFiles();
		return files == null ? new File[0] : files;
	}

	/** The view of that id in the list row (the nearest view holding one) that shows that text. */
	protected View inRow(String text, int id) {
		View v = find(phone.top().getWindow().getDecorView(), text, false);
		assertTrue("no row " + text, v != null);
		while (v.findViewById(id) == null)
			v = (View) v.getParent();
		return v.findViewById(id);
	}

	/** Whether the dialog in front shows a text holding that one. */
	protected boolean dialogShows(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text, false) != null;
	}

	protected void toast(String text) {
		assertTrue("no toast \"" + text + "\", last " + ShadowToast.getTextOfLatestToast(),
				phone.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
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

	/** The server's id of that account. */
	static String userId(String account, String password) {
		Matcher m = Pattern.compile("<userId>(\\w+)</userId>").matcher(devicesOf(account, password));
		assertTrue(m.find());
		return m.group(1);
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
