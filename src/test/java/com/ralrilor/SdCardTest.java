package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.SDcardActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: the pictures on the device's SD card, by day and kind (a tall screen shows six groups). */
@org.robolectric.annotation.Config(qualifiers = "h800dp")
public class SdCardTest extends PhoneTest {
	private SDcardActivity openSdCard() {
		playSettings("alice", "alice123", FRONT);
		until(() -> shows("SD card pictures"));
		tapRow("SD card pictures");
		return waitForScreen(SDcardActivity.class);
	}

	/** Taps the row of the list that shows that text, as a finger does. */
	private void tapListRow(String text) {
		View v = find(phone.top().getWindow().getDecorView(), text, false);
		assertTrue("no \"" + text + "\"", v != null);
		while (!(v.getParent() instanceof ExpandableListView))
			v = (View) v.getParent();
		ExpandableListView list = (ExpandableListView) v.getParent();
		list.performItemClick(v, list.getPositionForView(v), 0);
		phone.step();
	}

	/** Opens the picture of the group of that kind, closes it and the group again; the picture as it was shown. */
	private Bitmap open(String kind) {
		tapListRow(kind);
		tapListRow("Open");
		until(() -> picture() != null);
		Bitmap shown = picture();
		ShadowDialog.getLatestDialog().dismiss();
		tapListRow(kind);
		return shown;
	}

	/** The picture shown full screen, or null. */
	private Bitmap picture() {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d == null || !d.isShowing() ? null : ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		return v instanceof ImageView ? ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() : null;
	}

	@Test
	public void theDaysPicturesByKindAndOneOpened() {
		server.control("motion " + FRONT);
		server.control("theft " + FRONT);
		server.control("alarm " + FRONT + " 01");
		server.control("unlock " + FRONT + " Tom 02");
		SDcardActivity sd = openSdCard();
		until(() -> shows("Type: Fingerprint  User: Tom"));
		assertTrue(shows("Type: Motion detection") && shows("Type: Doorbell call") && shows("Type: Anti-theft alarm")
				&& shows("Type: Illegal opening"));
		ExpandableListView list = sd.findViewById(R.id.expendlist);
		assertEquals(5, list.getExpandableListAdapter().getGroupCount());

		// the device's 320x240 pictures, the theft picture fetched under its own folder
		assertEquals(320, open("Type: Doorbell call").getWidth());
		assertEquals(320, open("Type: Anti-theft alarm").getWidth());

		// another day: the device has no pictures of it
		tapRow("Date");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// the device is slow to list that day: the user stops the wait; the failure shows, and no row of the lists
		// the listing replaced is left to tap
		synchronized (server.bell(FRONT)) {
			picker.findViewById(R.id.date_picker_ok).performClick();
			until(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
					&& t.getValue().length > 0 && t.getValue()[0].getMethodName().equals("command")));
			ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		until(() -> shows("The operation on the device failed"));
		assertFalse(shows("Type: Doorbell call"));
		tapRow("Date");
		ShadowDialog.getLatestDialog().findViewById(R.id.date_picker_ok).performClick();
		String shown = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		until(() -> shows("No pictures on this day") && shows(shown));
	}

	@Test
	public void anOpeningByKeyWithoutUserShows() {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		server.bell(FRONT).sd.put("LOCK" + day, new TreeMap<>(Collections.singletonMap("1020300016.jpg", new byte[0])));
		openSdCard();
		until(() -> shows("Type: Mechanical key") && shows("Time: 10:20:30"));
	}

	@Test
	public void picturesGroupByMomentAndKind() throws InterruptedException {
		server.control("motion " + FRONT);
		Thread.sleep(1100);
		server.control("motion " + FRONT);
		server.control("alarm " + FRONT + " 02");
		server.control("unlock " + FRONT + " 张三 01");
		Thread.sleep(1100);
		server.control("unlock " + FRONT + " Tom 16");
		SDcardActivity sd = openSdCard();
		until(() -> shows("Type: Mechanical key"));
		assertTrue(shows("Type: Forced opening") && shows("Type: Password  User: 张三"));
		for (TreeMap<String, byte[]> folder : server.bell(FRONT).sd.values())
			for (String name : folder.keySet())
				assertTrue(name, shows("Time: " + name.substring(0, 2) + ":" + name.substring(2, 4) + ":" + name.substring(4, 6)));
		ExpandableListView list = sd.findViewById(R.id.expendlist);
		assertEquals(6, list.getExpandableListAdapter().getGroupCount());
		for (int g = 0; g < 6; g++)
			assertEquals(3, list.getExpandableListAdapter().getChildrenCount(g));
		tapListRow("Type: Forced opening");
		assertTrue(shows("01") && shows("02") && shows("03"));
	}
}
