/*
 * Stand-in for the phone that hosts the app: it runs the app under Robolectric and does the host's
 * part and no more. It points Config.serverip (and the JNI stand-in's port) at this machine from the
 * settings "ralrilor.server" and "ralrilor.port", starts LauchActivity, runs the main looper in step
 * with real time, starts each activity and service the app asks the system to start (answering
 * permission requests as a user who allows them, handing results back, giving the screen in front
 * window focus, keeping the task list), and for each screen prints its visible texts and saves a PNG
 * of it (with the video of its SurfaceViews) under "ralrilor.screens". Its display turns when the
 * screen in front asks for landscape or portrait and gives each SurfaceView a surface of its size;
 * its microphone records silence at the real pace; its Wi-Fi is PhoneWifi; tests can ask which
 * sounds it plays and move its clock on.
 * Run: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false (see README).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.activity.LauchActivity;
import com.ralrilor.application.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { PhoneSurfaceView.class, PhoneWifi.class })
public class Phone {
	/** One running activity: its controller, who started it and with which request. */
	static class Screen {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		int requestCode;
		boolean shown;
		/** 2 resumed, 1 paused, 0 stopped */
		int state = 2;

		void pause() {
			if (state == 2)
				controller.pause();
			state = Math.min(state, 1);
		}

		void stop() {
			pause();
			if (state == 1)
				controller.stop();
			state = 0;
		}
	}

	static class NoExit extends SecurityManager {
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			for (StackTraceElement e : new Throwable().getStackTrace())
				if (e.getClassName().startsWith("com.ralrilor."))
					throw new SecurityException("the app ended its process");
		}
	}

	private final List<Screen> stack = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new java.util.HashMap<>();
	private final Map<Object, Boolean> answered = new IdentityHashMap<>();
	private final List<MediaPlayer> players = java.util.Collections.synchronizedList(new ArrayList<>());
	private Application app;
	private long lastStep;
	private long lastChange;
	private Toast lastToast;
	private Dialog lastDialog;
	private int screens;
	public PhoneWifi wifi;
	/** Whether each new screen is printed and saved (the launcher); tests leave it off. */
	public boolean report;

	/** The host's settings: the app's servers are on this machine. */
	public Phone boot() {
		Config.serverip = System.getProperty("ralrilor.server", "127.0.0.1");
		app = RuntimeEnvironment.getApplication();
		wifi = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WIFI_SERVICE));
		wifi.boot();
		// the phone's media framework plays every sound the app gives it for a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// its microphone hears a quiet room and gives the samples at the pace they are recorded
		ShadowAudioRecord.setSourceProvider(record -> new Microphone(record));
		// an app that ends its process (System.exit) ends only its own part here
		if (!(System.getSecurityManager() instanceof NoExit))
			System.setSecurityManager(new NoExit());
		lastStep = System.currentTimeMillis();
		lastChange = lastStep;
		return this;
	}

	@Test
	public void run() {
		report = true;
		boot();
		launch(LauchActivity.class);
		long quiet = Long.getLong("ralrilor.quiet", 8000);
		while (System.currentTimeMillis() - lastChange < quiet)
			step();
		System.out.println("== idle for " + quiet + " ms: the phone stops");
	}

	public Activity launch(Class<? extends Activity> cls) {
		start(new Intent(app, cls), null, -1);
		return top();
	}

	/** The activity in front, or null. */
	public Activity top() {
		Screen s = topScreen();
		return s == null ? null : s.controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : (T) c.get();
	}

	/** The sounds the phone plays now: the source (URI or raw resource id) of each started media player. */
	public List<String> playing() {
		List<String> sounds = new ArrayList<>();
		synchronized (players) {
			for (MediaPlayer p : players) {
				ShadowMediaPlayer s = shadowOf(p);
				if (s.getState() == ShadowMediaPlayer.State.STARTED)
					sounds.add(s.getSourceUri() != null ? s.getSourceUri().toString() : String.valueOf(s.getSourceResId()));
			}
		}
		return sounds;
	}

	/** Moves the phone's clock on by that much at once, as if it had lain idle that long. */
	public void passTime(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		step();
	}

	/** Runs the phone until the condition holds; false when it did not within the time. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		return true;
	}

	/** Ends the app's services, as the system does when the app's process ends. */
	public void stopServices() {
		for (Class<?> cls : new ArrayList<>(services.keySet()))
			services.remove(cls).destroy();
		// nor does it start one that asks, as it ends, to be started again
		while (shadowOf(app).getNextStartedService() != null)
			continue;
	}

	/** Runs the phone for that long. */
	public void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			step();
	}

	/** One turn: the main looper catches up with real time, then the system's part. */
	public void step() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastStep)));
		lastStep = now;
		startRequested();
		answerPermissions();
		turnDisplay();
		Screen front = topScreen();
		if (front != null)
			showSurfaces(front.controller.get().getWindow().getDecorView());
		endFinished();
		reportScreens();
	}

	private void startRequested() {
		Activity caller = top();
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
			shadowOf(app).getNextStartedActivity();
			start(next.intent, caller, next.requestCode);
		}
		// stops first: an app that stops and starts a service in one go wants a fresh one
		Intent service;
		while ((service = shadowOf(app).getNextStoppedService()) != null) {
			changed();
			stopService(service.getComponent());
		}
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			changed();
			startService(service);
		}
		for (ServiceController<? extends Service> c : new ArrayList<>(services.values()))
			if (shadowOf(c.get()).isStoppedBySelf())
				stopService(new ComponentName(app, c.get().getClass()));
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> c = services.get(cls);
			if (c == null) {
				c = Robolectric.buildService(cls, intent).create();
				services.put(cls, c);
			}
			c.withIntent(intent).startCommand(0, services.size());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void stopService(ComponentName name) {
		for (Class<?> cls : new ArrayList<>(services.keySet()))
			if (cls.getName().equals(name.getClassName()))
				services.remove(cls).destroy();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, Activity caller, int requestCode) {
		changed();
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))
			return; // the system's permission dialog: answerPermissions() plays the user's part
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException | NullPointerException e) {
			System.out.println("== the system has no activity for " + intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++)
				if (stack.get(i).controller.get().getClass() == cls) {
					for (Screen s : stack.subList(i, stack.size()))
						s.controller.get().finish();
					break;
				}
		}
		Screen previous = topScreen();
		Screen screen = new Screen();
		screen.caller = caller;
		screen.intent = intent;
		screen.requestCode = requestCode;
		screen.controller = Robolectric.buildActivity(cls, intent);
		stack.add(screen);
		if (previous != null) {
			previous.controller.windowFocusChanged(false);
			previous.pause();
		}
		screen.controller.setup();
		screen.controller.windowFocusChanged(true);
		if (previous != null && !previous.controller.get().isFinishing())
			previous.stop();
		setTasks();
	}

	/** The display gives each laid-out SurfaceView a surface of its size, anew when the size changes. */
	private static void showSurfaces(View v) {
		if (v instanceof android.view.SurfaceView) {
			PhoneSurfaceView view = org.robolectric.shadow.api.Shadow.extract(v);
			Bitmap frame = ((PhoneSurfaceView.Display) view.getFakeSurfaceHolder()).frame;
			if (v.getWidth() > 0 && (v.getWidth() != frame.getWidth() || v.getHeight() != frame.getHeight()))
				view.getFakeSurfaceHolder().emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				showSurfaces(((ViewGroup) v).getChildAt(i));
		}
	}

	/** The display turns when the screen in front asks for landscape or portrait. */
	private void turnDisplay() {
		Screen s = topScreen();
		if (s == null)
			return;
		int asked = s.controller.get().getRequestedOrientation();
		int want = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
				: asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : 0;
		if (want == 0 || app.getResources().getConfiguration().orientation == want)
			return;
		changed();
		RuntimeEnvironment.setQualifiers(want == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
		s.controller.configurationChange();
	}

	/** The microphone: silence, each read taking as long as recording that many bytes takes. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		final int bytesPerSecond;

		Microphone(AudioRecord record) {
			bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2;
		}

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
			try {
				Thread.sleep(size * 1000L / bytesPerSecond);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	private Screen topScreen() {
		for (int i = stack.size() - 1; i >= 0; i--)
			if (!stack.get(i).controller.get().isFinishing())
				return stack.get(i);
		return null;
	}

	private void answerPermissions() {
		for (Screen s : new ArrayList<>(stack)) {
			Activity a = s.controller.get();
			ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
			if (request == null || answered.put(request, true) != null)
				continue;
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] grants = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
			a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
		}
	}

	private void endFinished() {
		for (Screen s : new ArrayList<>(stack)) {
			Activity a = s.controller.get();
			if (!a.isFinishing())
				continue;
			changed();
			stack.remove(s);
			s.stop();
			if (s.requestCode >= 0 && s.caller != null && !s.caller.isFinishing())
				shadowOf(s.caller).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			try {
				s.controller.destroy();
			} catch (SecurityException e) {
				System.out.println("== " + a.getClass().getSimpleName() + ": " + e.getMessage());
			}
			Screen now = topScreen();
			if (now != null && now.state < 2) {
				if (now.state == 0)
					now.controller.restart();
				now.controller.resume();
				now.controller.windowFocusChanged(true);
				now.state = 2;
			}
			setTasks();
		}
	}

	private void setTasks() {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		Activity a = top();
		if (a != null) {
			ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
			info.topActivity = new ComponentName(app, a.getClass());
			tasks.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	private void changed() {
		lastChange = System.currentTimeMillis();
	}

	/** Prints and saves each screen once it has settled (a second without a new screen). */
	private void reportScreens() {
		if (!report)
			return;
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast) {
			lastToast = toast;
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			System.out.println("   dialog:");
			printTexts(dialog.getWindow().getDecorView(), "     ");
		}
		if (System.currentTimeMillis() - lastChange < 1000)
			return;
		for (Screen s : stack) {
			Activity a = s.controller.get();
			if (s.shown || a.isFinishing())
				continue;
			s.shown = true;
			screens++;
			String name = String.format("%02d-%s", screens, a.getClass().getSimpleName());
			System.out.println("== screen " + name);
			View decor = a.getWindow().getDecorView();
			printTexts(decor, "   ");
			save(decor, name);
		}
	}

	private static void printTexts(View v, String indent) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text != null && text.toString().trim().length() > 0)
				System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i), indent);
	}

	/** What the app drew on each SurfaceView's display, under the views laid over it. */
	private static void drawSurfaces(View v, Canvas canvas) {
		if (v instanceof android.view.SurfaceView && v.isShown()) {
			PhoneSurfaceView view = org.robolectric.shadow.api.Shadow.extract(v);
			drawAt(v, ((PhoneSurfaceView.Display) view.getFakeSurfaceHolder()).frame, canvas);
			ViewGroup parent = (ViewGroup) v.getParent();
			for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++)
				if (parent.getChildAt(i).isShown())
					drawAt(parent.getChildAt(i), null, canvas);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				drawSurfaces(((ViewGroup) v).getChildAt(i), canvas);
		}
	}

	/** Draws the view, or that picture in its place, where the view sits in the window. */
	private static void drawAt(View v, Bitmap picture, Canvas canvas) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		canvas.save();
		canvas.translate(at[0], at[1]);
		if (picture != null)
			canvas.drawBitmap(picture, 0, 0, null);
		else
			v.draw(canvas);
		canvas.restore();
	}

	private static void save(View v, String name) {
		if (v.getWidth() == 0 || v.getHeight() == 0)
			return;
		File dir = new File(System.getProperty("ralrilor.screens", "target/screens"));
		dir.mkdirs();
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		v.draw(canvas);
		drawSurfaces(v, canvas);
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			System.out.println("   saved " + file.getPath());
		} catch (java.io.IOException e) {
			System.out.println("   not saved: " + e);
		}
	}
}
