package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PlayCallActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import standin.Doorbell;
import standin.PhoneSurfaceView;

/** Jobs 12 and 13: the doorbell call and opening the lock from it. */
public class CallTest extends PhoneTest {
	/** alice's front door raises that event (ring, theft). */
	PlayCallActivity ring(String event) {
		return call("alice", "alice123", event + " " + FRONT);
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
		until(() -> new File(LoginActivity.PATH_APP + "/" + FRONT + "/thumbnail.png").exists());
		until(() -> (videoPixel(call) >>> 24) == 0xff);
		assertEquals(Collections.singletonList(call.getIntent().getStringExtra("time")), answered());
		// the device's sound on, its battery shown; mute and unmute
		until(() -> bell.audioOn && call.findViewById(R.id.battery0).isShown());
		assertEquals(R.drawable.battery4, drawableOf(call, R.id.battery0));
		click(R.id.music_mute);
		until(() -> !bell.audioOn && drawableOf(call, R.id.music_mute) == R.drawable.music_mute);
		click(R.id.music_mute);
		until(() -> bell.audioOn && drawableOf(call, R.id.music_mute) == R.drawable.music_unmute);

		// hold to talk: the phone's microphone reaches the device
		View speak = call.findViewById(R.id.btn_speak);
		long t = SystemClock.uptimeMillis();
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		until(() -> bell.talkBytes >= 320 * 20); // 20 packets of 20 ms
		assertTrue(shows(call.getString(R.string.release_to_cancel)));
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		phone.step();
		assertEquals(0, bell.talkBytes % 320);

		// snapshot, then a recording with its thumbnail
		click(R.id.btn_snap);
		until(() -> today(FRONT, "pic").length == 1 && shows(call.getString(R.string.snapshot_ok)));
		assertTrue(today(FRONT, "pic")[0].getName().endsWith(".png"));
		click(R.id.btn_record);
		until(() -> today(FRONT, "video").length == 2);
		until(() -> Arrays.stream(today(FRONT, "video")).anyMatch(f -> f.getName().endsWith(".rgb565") && f.length() > 320 * 240 * 2));
		click(R.id.btn_record);
		until(() -> call.findViewById(R.id.btn_record).isClickable());
		for (File f : today(FRONT, "video"))
			assertTrue(f.getName(), f.getName().endsWith("-thumbnail.png") || f.getName().endsWith(".rgb565") && f.length() > 320 * 240 * 2);

		// full screen turns the phone: the buttons below the video give way to the side bar
		click(R.id.full_screen);
		until(() -> !call.findViewById(R.id.LinearLayout_buttom).isShown() && call.findViewById(R.id.id_buttom_three).isShown());
		click(R.id.full_screen);
		until(() -> call.findViewById(R.id.LinearLayout_buttom).isShown());

		// hanging up offers the server's newer firmware; the device takes it
		assertEquals("DB_M1_V2.0.9.bin", bell.version);
		click(R.id.btn_exit);
		assertTrue(dialogShows(call.getString(R.string.play_auto_update_msg)));
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		until(() -> "DB_M1_V2.1.0.bin".equals(bell.version) && !(phone.top() instanceof PlayCallActivity));
	}

	@Test
	public void theUnlockButtonOpensTheLockAtOnceOrAfterTheRightAppKey() {
		PlayCallActivity call = ring("ring");
		answer(call);
		Doorbell bell = server.bell(FRONT);
		String opened = call.getString(R.string.unlock_success);
		// no app key on the server: the lock opens at once
		click(R.id.btn_sock);
		until(() -> bell.unlocks == 1 && shows(opened));
		assertFalse(call.findViewById(R.id.pwd_view).isShown());
		until(() -> !shows(opened));

		// another phone sets a key: the pad asks for it; a wrong one leaves the door shut
		assertTrue(ask('r', "<devId>" + FRONT + "</devId><appUnlockKey>246810</appUnlockKey>").contains("<result>0<"));
		unlockWith(call, "111111");
		until(() -> shows(call.getString(R.string.unlock_pwd_err)));
		until(() -> !call.findViewById(R.id.pwd_view).isShown());
		assertEquals(1, bell.unlocks);
		unlockWith(call, "246810");
		until(() -> bell.unlocks == 2 && shows(opened));
	}

	@Test
	public void anAntiTheftAlarmSoundsItsAlarmAndDecliningEndsIt() {
		PlayCallActivity call = ring("theft");
		assertTrue(call.findViewById(R.id.antithieft_hint).isShown());
		assertEquals(Collections.singletonList("android.resource://" + call.getPackageName() + "/2131034112"), phone.playing());
		drag(call, R.id.cancle, 300, 200, 100, 40);
		until(() -> !(phone.top() instanceof PlayCallActivity));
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
		until(() -> !(phone.top() instanceof PlayCallActivity));
	}

	@Test
	public void aLostLinkToTheDeviceEndsTheCall() {
		PlayCallActivity call = ring("ring");
		answer(call);
		server.control("drop " + FRONT);
		until(() -> !(phone.top() instanceof PlayCallActivity));
	}

	/** Taps the unlock button and types the key on the pad it opens; each tap shows its own wait dialog. */
	void unlockWith(PlayCallActivity call, String key) {
		Dialog before = ShadowDialog.getLatestDialog();
		click(R.id.btn_sock);
		assertTrue(ShadowDialog.getLatestDialog() != before);
		until(() -> call.findViewById(R.id.pwd_view).isShown());
		for (char digit : key.toCharArray())
			tap(String.valueOf(digit));
	}
}
