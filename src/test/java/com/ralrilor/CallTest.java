package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PlayCallActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import standin.Doorbell;
import standin.PhoneSurfaceView;

/** Jobs 12 and 13: the doorbell call and opening the lock from it. */
public class CallTest extends PhoneTest {
	static final String FRONT = "AB12CD34EF560001";
	static final File DIR = new File(LoginActivity.PATH_APP + "/" + FRONT);

	/** PATH_APP stays the same for the whole run: start each test with no files of the device. */
	@Before
	public void noFiles() {
		ChoosePhotosActivity.delete(DIR);
	}

	/** Logs in, waits for the push link and rings the front door. */
	PlayCallActivity ring(String event) {
		logInAs("alice", "alice123");
		assertTrue(phone.waitFor(() -> server.linked("alice"), 10000));
		server.control(event + " " + FRONT);
		return waitForScreen(PlayCallActivity.class);
	}

	void click(int id) {
		phone.top().findViewById(id).performClick();
		phone.step();
	}

	/** The colour in the middle of the video the call screen shows. */
	static int videoPixel(PlayCallActivity call) {
		PhoneSurfaceView view = Shadow.extract(call.findViewById(R.id.player_real_surfaceview));
		PhoneSurfaceView.Display display = (PhoneSurfaceView.Display) view.getFakeSurfaceHolder();
		return display.frame.getPixel(display.frame.getWidth() / 2, display.frame.getHeight() / 2);
	}

	static int drawableOf(PlayCallActivity call, int id) {
		return shadowOf(((ImageView) call.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Today's files in that folder of the device (pic, video). */
	static File[] files(String sub) {
		File[] files = new File(DIR, sub + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date())).listFiles();
		return files == null ? new File[0] : files;
	}

	/** The times of the answered calls in play.db. */
	static List<String> answered() {
		List<String> times = new ArrayList<>();
		String path = RuntimeEnvironment.getApplication().getDatabasePath("play.db").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT time FROM receive", null)) {
			while (c.moveToNext())
				times.add(c.getString(0));
		}
		return times;
	}

	@Test
	public void aRingIsAnsweredWithTheDevicesVideoSoundTalkPicturesAndUpdate() throws Exception {
		String tone = "content://media/internal/audio/media/7";
		prefs().edit().putString("mCustomRingtone", tone).commit();
		PlayCallActivity call = ring("ring");
		assertEquals(Collections.singletonList(tone), phone.playing());
		answer(call);
		assertTrue(phone.playing().isEmpty());
		Doorbell bell = server.bell(FRONT);

		// the device's video, its first frame as the thumbnail, the call marked answered in play.db
		assertTrue(phone.waitFor(() -> new File(DIR, "thumbnail.png").exists(), 8000));
		assertTrue(phone.waitFor(() -> (videoPixel(call) >>> 24) == 0xff, 5000));
		assertEquals(Collections.singletonList(call.getIntent().getStringExtra("time")), answered());
		// the device's sound on, its battery shown; mute and unmute
		assertTrue(phone.waitFor(() -> bell.audioOn && call.findViewById(R.id.battery0).isShown(), 8000));
		assertEquals(R.drawable.battery4, drawableOf(call, R.id.battery0));
		click(R.id.music_mute);
		assertTrue(phone.waitFor(() -> !bell.audioOn && drawableOf(call, R.id.music_mute) == R.drawable.music_mute, 5000));
		click(R.id.music_mute);
		assertTrue(phone.waitFor(() -> bell.audioOn && drawableOf(call, R.id.music_mute) == R.drawable.music_unmute, 5000));

		// hold to talk: the phone's microphone reaches the device
		View speak = call.findViewById(R.id.btn_speak);
		long t = SystemClock.uptimeMillis();
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		phone.runFor(1000);
		assertTrue(shows(call.getString(R.string.release_to_cancel)));
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		phone.step();
		long talked = bell.talkBytes;
		assertTrue("talk bytes " + talked, talked >= 320 * 20 && talked % 320 == 0);

		// snapshot, then a recording with its thumbnail
		click(R.id.btn_snap);
		assertTrue(phone.waitFor(() -> files("pic").length == 1 && shows(call.getString(R.string.snapshot_ok)), 5000));
		assertTrue(files("pic")[0].getName().endsWith(".png"));
		click(R.id.btn_record);
		assertTrue(phone.waitFor(() -> files("video").length == 2, 5000));
		phone.runFor(500);
		click(R.id.btn_record);
		assertTrue(phone.waitFor(() -> call.findViewById(R.id.btn_record).isClickable(), 5000));
		for (File f : files("video"))
			assertTrue(f.getName(), f.getName().endsWith("-thumbnail.png") || f.getName().endsWith(".rgb565") && f.length() > 320 * 240 * 2);

		// full screen turns the phone: the buttons below the video give way to the side bar
		click(R.id.full_screen);
		assertTrue(phone.waitFor(() -> !call.findViewById(R.id.LinearLayout_buttom).isShown()
				&& call.findViewById(R.id.id_buttom_three).isShown(), 3000));
		click(R.id.full_screen);
		assertTrue(phone.waitFor(() -> call.findViewById(R.id.LinearLayout_buttom).isShown(), 3000));

		// hanging up offers the server's newer firmware; the device takes it
		assertEquals("DB_M1_V2.0.9.bin", bell.version);
		click(R.id.btn_exit);
		assertTrue(dialogShows(call.getString(R.string.play_auto_update_msg)));
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		assertTrue(phone.waitFor(() -> "DB_M1_V2.1.0.bin".equals(bell.version) && !(phone.top() instanceof PlayCallActivity), 5000));
	}

	@Test
	public void theUnlockButtonOpensTheLockAtOnceOrAfterTheRightAppKey() {
		PlayCallActivity call = ring("ring");
		answer(call);
		Doorbell bell = server.bell(FRONT);
		String opened = call.getString(R.string.unlock_success);
		// no app key on the server: the lock opens at once
		click(R.id.btn_sock);
		assertTrue(phone.waitFor(() -> bell.unlocks == 1 && shows(opened), 5000));
		assertFalse(call.findViewById(R.id.pwd_view).isShown());
		assertTrue(phone.waitFor(() -> !shows(opened), 5000));

		// another phone sets a key: the pad asks for it; a wrong one leaves the door shut
		assertTrue(ask('r', "<devId>" + FRONT + "</devId><appUnlockKey>246810</appUnlockKey>").contains("<result>0<"));
		unlockWith(call, "111111");
		assertTrue(phone.waitFor(() -> shows(call.getString(R.string.unlock_pwd_err)), 5000));
		assertTrue(phone.waitFor(() -> !call.findViewById(R.id.pwd_view).isShown(), 5000));
		assertEquals(1, bell.unlocks);
		unlockWith(call, "246810");
		assertTrue(phone.waitFor(() -> bell.unlocks == 2 && shows(opened), 5000));
	}

	@Test
	public void anAntiTheftAlarmSoundsItsAlarmAndDecliningEndsIt() {
		PlayCallActivity call = ring("theft");
		assertTrue(call.findViewById(R.id.antithieft_hint).isShown());
		assertEquals(Collections.singletonList("android.resource://" + call.getPackageName() + "/2131034112"), phone.playing());
		phone.runFor(1500);
		drag(call, R.id.cancle, 300, 200, 100, 40);
		assertTrue(phone.waitFor(() -> !(phone.top() instanceof PlayCallActivity), 5000));
		assertTrue(phone.playing().isEmpty());
		assertFalse(server.bell(FRONT).audioOn);
		assertTrue(answered().isEmpty());
	}

	@Test
	public void anAnsweredCallRingsTheDefaultToneAndEndsAfterTwoMinutes() {
		PlayCallActivity call = ring("ring");
		assertEquals(Collections.singletonList(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()), phone.playing());
		answer(call);
		// the two minutes run from the device's first frame; the last seconds are counted down
		phone.passTime(110_000);
		assertTrue(phone.top() == call && call.findViewById(R.id.lastCount).isShown());
		phone.passTime(10_000);
		assertTrue(phone.waitFor(() -> !(phone.top() instanceof PlayCallActivity), 3000));
	}

	@Test
	public void aLostLinkToTheDeviceEndsTheCall() {
		PlayCallActivity call = ring("ring");
		answer(call);
		server.control("drop " + FRONT);
		assertTrue(phone.waitFor(() -> !(phone.top() instanceof PlayCallActivity), 8000));
	}

	/** Taps the unlock button and types the key on the pad it opens. */
	void unlockWith(PlayCallActivity call, String key) {
		click(R.id.btn_sock);
		assertTrue(phone.waitFor(() -> call.findViewById(R.id.pwd_view).isShown(), 5000));
		for (char digit : key.toCharArray())
			tap(String.valueOf(digit));
	}
}
