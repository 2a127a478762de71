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
		for (int i = 1; i <= 3; i++) {
			pick.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 100 * i, 10, 0));
			phone.runFor(50);
		}
		pick.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 300, 10, 0));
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
		assertTrue(phone.waitFor(() -> server.bell(FRONT).audioOn, 8000));
		phone.runFor(2000);
	}
}
