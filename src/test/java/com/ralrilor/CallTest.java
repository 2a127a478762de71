package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PlayCallActivity;

import java.io.File;

import org.junit.Test;

public class CallTest extends PhoneTest {
	static final String FRONT = "AB12CD34EF560001";

	/** Drags the green handle across the screen, as a user answers. */
	void answer(PlayCallActivity call) {
		View pick = call.findViewById(R.id.pick);
		long t = SystemClock.uptimeMillis();
		pick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pick.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 2000, 10, 0));
		pick.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 2000, 10, 0));
		phone.step();
	}

	@Test
	public void aRingIsAnsweredWithTheDevicesVideo() {
		logInAs("alice", "alice123");
		phone.runFor(1000);
		server.control("ring " + FRONT);
		PlayCallActivity call = waitForScreen(PlayCallActivity.class);
		phone.runFor(1500);
		answer(call);
		File thumb = new File(LoginActivity.PATH_APP + "/" + FRONT + "/thumbnail.png");
		assertTrue(phone.waitFor(thumb::exists, 8000));
		assertTrue(server.bell(FRONT).audioOn);
		phone.runFor(2000);
	}
}
