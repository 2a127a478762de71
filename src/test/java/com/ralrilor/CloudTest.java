package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.CloudPicActivity;
import com.ralrilor.activity.DetailImageActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LauchActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PicViewerActivity;
import com.ralrilor.util.Constants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Cloud;

/** Messages tab and cloud picture grid, over s3proxy: event pictures put as the devices put them. */
public class CloudTest extends PhoneTest {
	static final String GARAGE = "AB12CD34EF560003";

	static void put(String... keys) throws Exception {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		for (String key : keys)
			Cloud.put(key, jpeg.toByteArray());
	}

	/** Whether the bucket holds that key. s3proxy's in-memory store can fail a listing that meets a deletion: asked again. */
	static boolean inBucket(String key) {
		for (int tries = 0; tries < 50; tries++) {
			String list = Cloud.list(key);
			if (list != null)
				return list.contains("\"" + key + "\"");
		}
		throw new AssertionError("s3proxy does not list " + key);
	}

	static File mirror(String key) {
		return new File(LoginActivity.PATH_APP + "/" + key);
	}

	/** Logs in with those calls answered before, as PlayCallActivity stores them; the app asks for the cloud settings again. */
	private HomeActivity logInAnswered(String account, String password, String... answeredCalls) {
		Constants.AWS_ID = "";
		phone.launch(LauchActivity.class);
		SQLiteDatabase db = waitForScreen(LoginActivity.class).openOrCreateDatabase("play.db", Context.MODE_PRIVATE, null);
		for (String time : answeredCalls)
			db.execSQL("INSERT INTO receive VALUES (NULL,?)", new Object[] { time });
		db.close();
		logIn(account, password);
		return waitForScreen(HomeActivity.class);
	}

	/** Opens the messages tab and waits for a list. */
	private void openMessages() {
		ListView list = phone.top().findViewById(R.id.fragment_message_listview);
		tap("Messages");
		until(() -> list.getChildCount() > 0 || shows("No records"));
	}

	private void messages(String account, String password) {
		logInAnswered(account, password);
		openMessages();
	}

	private void pickDay(int year, int month, int day) {
		tap("Choose a date");
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(year, month, day);
		picker.findViewById(R.id.date_picker_ok).performClick();
		phone.step();
	}

	/** The row of the messages list that shows that text, or null. */
	private View row(String text) {
		ListView list = phone.top().findViewById(R.id.fragment_message_listview);
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), text, false) != null)
				return list.getChildAt(i);
		return null;
	}

	private void waitForRows(String... texts) {
		until(() -> Arrays.stream(texts).allMatch(text -> row(text) != null));
	}

	private void longPress(String rowText, int choice) {
		row(rowText).performLongClick();
		phone.step();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
	}

	/** Scrolls the list by that many pixels at a time, as a finger does, until it ends. */
	private void scroll(ListView list, int by) {
		for (int i = 0; i < 40; i++) {
			list.scrollListBy(by);
			phone.step();
		}
	}

	/** Whether a long press on the row showing that text opens the deletion dialog. */
	private boolean offersDeletion(String rowText) {
		row(rowText).performLongClick();
		phone.step();
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean shown = dialog != null && dialog.isShowing();
		if (shown)
			dialog.dismiss();
		return shown;
	}

	@Test
	public void theMessagesTabListsTheDaysCallsAndOpensThem() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String answered = FRONT + "/" + today + "/102030", missed = FRONT + "/" + today + "/111213";
		put(answered + "01.jpg", answered + "02.jpg", answered + "03.jpg", missed + "01.jpg");

		HomeActivity home = logInAnswered("alice", "alice123", today + "102030");
		// once the login's listing is done, the front door rings and alice declines
		ListView list = home.findViewById(R.id.fragment_message_listview);
		until(() -> list.getAdapter() != null);
		drag(ringing("alice", "ring " + FRONT), R.id.cancle, 300, 200, 100, 40);
		waitForScreen(HomeActivity.class);
		// the time of the ring, as its pictures on the device's SD card are named
		String hms = server.bell(FRONT).sd.get(today).firstKey(), rang = hms.substring(0, 2) + ":" + hms.substring(2, 4) + ":" + hms.substring(4, 6);

		openMessages();
		waitForRows("10:20:30", "11:12:13", rang);
		assertNotNull(find(row(rang), "Missed", false));
		assertEquals(System.getProperty("ralrilor.s3"), Constants.AWS_URL_HEAD);
		assertNotNull(find(row("10:20:30"), "Answered", false));
		assertNotNull(find(row("11:12:13"), "Missed", false));
		// the thumbnail came over https from s3proxy and was saved to the local mirror
		until(() -> mirror(answered + "01.jpg").exists());

		row("10:20:30").performClick();
		DetailImageActivity detail = waitForScreen(DetailImageActivity.class);
		assertTrue(detail.findViewById(R.id.img3).isShown());
		detail.finish();
		waitForScreen(HomeActivity.class);
		row("11:12:13").performClick();
		PicViewerActivity viewer = waitForScreen(PicViewerActivity.class);
		ArrayList<String> urls = new ArrayList<>();
		urls.add(missed + "01.jpg");
		assertEquals(urls, viewer.getIntent().getSerializableExtra("urls"));
	}

	@Test
	public void anOwnerDeletesAnEventThenTheDayThenEverything() throws Exception {
		String day = FRONT + "/IR20240131/";
		put(day + "08000001.jpg", day + "08000002.jpg", day + "09000001.jpg", FRONT + "/20240130/07000001.jpg",
				GARAGE + "/IR20240131/08000001.jpg");
		messages("alice", "alice123");
		pickDay(2024, 0, 31);
		until(() -> shows("2024-01-31\nNo records"));
		tap("Motion");
		waitForRows("08:00:00", "09:00:00");
		until(() -> mirror(day + "08000001.jpg").exists());

		longPress("08:00:00", R.id.long_detlete);
		until(() -> row("08:00:00") == null);
		assertFalse(inBucket(day + "08000001.jpg") || inBucket(day + "08000002.jpg"));
		assertFalse(mirror(day + "08000001.jpg").exists());
		assertTrue(inBucket(day + "09000001.jpg"));

		longPress("09:00:00", R.id.long_detlete_all);
		until(() -> shows("2024-01-31\nNo records"));
		assertFalse(inBucket(day + "09000001.jpg"));

		tap("Settings");
		phone.top().findViewById(R.id.fragment_settings_v_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		until(() -> !inBucket(FRONT + "/20240130/07000001.jpg"));
		assertTrue(inBucket(GARAGE + "/IR20240131/08000001.jpg"));
	}

	@Test
	public void eachTabListsItsKindsPairsShotsByMomentAndKeepsSharedEvents() throws Exception {
		// bob asks for a share of alice's front door and she accepts
		ask(0x8B, "<userId>" + userId("bob", "bob12345") + "</userId><devId>" + FRONT + "</devId><ownerAccount>alice</ownerAccount>");
		ask(0x8D, "<userId>" + userId("alice", "alice123") + "</userId><askAccount>bob</askAccount><devId>" + FRONT
				+ "</devId><result>0</result>");
		String d = "20240215";
		put(FRONT + "/" + d + "/10000001.jpg", FRONT + "/" + d + "/10000002.jpg", FRONT + "/" + d + "/10000501.jpg",
				FRONT + "/" + d + "/10001002.jpg", FRONT + "/IR" + d + "/11000001.jpg",
				FRONT + "/MSG" + d + "/02_12000001.jpg", FRONT + "/LOCK" + d + "/Tom/02/13000001.jpg",
				GARAGE + "/" + d + "/14000001.jpg");
		messages("bob", "bob12345");
		pickDay(2024, 1, 15);
		waitForRows("10:00:00", "10:00:05", "14:00:00");
		assertNull(row("10:00:10"));
		assertNull(row("11:00:00"));
		assertNull(row("12:00:00"));

		// a picture 02 of the same moment makes the event open in the detail screen
		row("10:00:00").performClick();
		DetailImageActivity detail = waitForScreen(DetailImageActivity.class);
		assertTrue(detail.findViewById(R.id.img2).isShown());
		assertFalse(detail.findViewById(R.id.img3).isShown());
		detail.finish();
		waitForScreen(HomeActivity.class);
		row("10:00:05").performClick();
		waitForScreen(PicViewerActivity.class).finish();
		waitForScreen(HomeActivity.class);

		// the shared device's event offers no deletion
		assertFalse(offersDeletion("10:00:00"));

		tap("Motion");
		waitForRows("11:00:00");
		assertNull(row("10:00:00"));
		tap("Lock");
		waitForRows("12:00:00", "13:00:00");
		assertNotNull(find(row("12:00:00"), "Lock alarm:Forced opening", false));
		assertNotNull(find(row("13:00:00"), "Unlock record:Fingerprint", false));
		assertNotNull(find(row("13:00:00"), "User:Tom", false));

		// deleting everything removes the own device's events only
		tap("Settings");
		phone.top().findViewById(R.id.fragment_settings_v_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		until(() -> !inBucket(GARAGE + "/" + d + "/14000001.jpg"));
		assertTrue(inBucket(FRONT + "/" + d + "/10000001.jpg"));
	}

	@Test
	public void aDayOfMoreThanAThousandPicturesIsDeletedWhole() throws Exception {
		String[] keys = new String[1002];
		for (int i = 0; i < keys.length; i++)
			keys[i] = (i % 2 == 0 ? FRONT : AccountTest.BACK) + "/IR20240331/" + String.format("%06d", i) + (i < 2 ? "01.jpg" : "02.jpg");
		put(keys);
		messages("alice", "alice123");
		pickDay(2024, 2, 31);
		tap("Motion");
		waitForRows("00:00:00", "00:00:01");
		longPress("00:00:00", R.id.long_detlete_all);
		until(() -> shows("2024-03-31\nNo records"));
		assertFalse(inBucket(keys[0]) || inBucket(keys[1001]));
	}

	@Test
	public void aSharedEventsRowOffersNoDeletionAfterShowingAnOwnEvent() throws Exception {
		// carol's list: the front door, shared with her, and her side gate, ten events each
		for (int i = 10; i < 20; i++)
			put(FRONT + "/20240410/" + i + "000001.jpg", "MY800173N0000005/20240410/" + i + "300001.jpg");
		messages("carol", "carol123");
		pickDay(2024, 3, 10);
		ListView list = phone.top().findViewById(R.id.fragment_message_listview);
		until(() -> list.getCount() == 20 && row("2024-04-10") != null);
		// scrolled down to the end and up again, the rows take each other's views
		scroll(list, 60);
		assertTrue(offersDeletion("Side gate"));
		scroll(list, -60);
		assertFalse(offersDeletion("Front door"));
	}

	@Test
	public void aSettingsReplyWithoutTheKeyIdListsNothingAndIsAskedOncePerListing() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		put(FRONT + "/" + today + "/05060701.jpg");
		System.setProperty("ralrilor.s3id", "");
		try {
			logInAnswered("alice", "alice123");
			tap("Messages");
			phone.runFor(2000);
		} finally {
			System.clearProperty("ralrilor.s3id");
		}
		assertNull(row("05:06:07"));
		// once when the tab was made at the login, once when it was opened
		assertEquals(3, printed.toString().split("TMS 0x3b ").length);
	}

	@Test
	public void theCloudPictureGridShowsTheFilesUnderItsPrefix() throws Exception {
		put(FRONT + "/20240301/09000001.jpg", FRONT + "/20240301/09000002.jpg", FRONT + "/20240302/09000001.jpg");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudPicActivity.class)
				.putExtra("devid", FRONT).putExtra("prefix", FRONT + "/20240301").putExtra("time", "2024-03-01");
		CloudPicActivity grid = Robolectric.buildActivity(CloudPicActivity.class, intent).setup().get();
		GridView cells = grid.findViewById(R.id.gridview);
		until(() -> cells.getAdapter() != null);
		assertEquals(2, cells.getAdapter().getCount());
		phone.step();
		assertNotNull(find(cells, "09000002.jpg", false));
	}
}
