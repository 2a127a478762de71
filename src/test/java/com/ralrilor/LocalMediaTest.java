package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.activity.DerviceSettingActivity;
import com.ralrilor.activity.DetailActivity;
import com.ralrilor.activity.ImageGridActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.VideoGridActivity;
import com.ralrilor.bean.ImageBucket;
import com.ralrilor.bean.VideoBucket;
import com.ralrilor.util.ImageHelper;
import com.ralrilor.util.VideoHelper;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 20: the snapshots and recordings the call screen left, by day folder. */
public class LocalMediaTest extends PhoneTest {
	static final String DEV = "AB12CD34EF560001"; // alice's "Front door"

	/** PATH_APP stays the same for the whole run: start each test with no files of the device. */
	@Before
	public void noFiles() {
		ChoosePhotosActivity.delete(new File(LoginActivity.PATH_APP + "/" + DEV));
	}

	/** A file as the call screen writes it, under PATH_APP/<devId>/. */
	static File put(String path) throws Exception {
		File f = new File(LoginActivity.PATH_APP + "/" + DEV + "/" + path);
		f.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** Opens the device's settings and there the entry with that text. */
	private void openFromDeviceSettings(String entry) {
		logInAs("alice", "alice123");
		assertTrue(phone.waitFor(() -> shows("Front door"), 5000));
		tapRow("Front door");
		waitForScreen(DerviceSettingActivity.class);
		tap(entry);
	}

	/** Taps the cell of the grid in front that shows that text. */
	private void tapCell(String text) {
		AdapterView<?> grid = phone.top().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (find(grid.getChildAt(i), text, false) != null) {
				grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, i);
				phone.step();
				return;
			}
		throw new AssertionError("no cell \"" + text + "\" on " + phone.top());
	}

	private String cellCount(String folder) {
		AdapterView<?> grid = phone.top().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (find(grid.getChildAt(i), folder, false) != null)
				return ((TextView) grid.getChildAt(i).findViewById(R.id.media_count)).getText().toString();
		return null;
	}

	private String title() {
		return ((TextView) phone.top().findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void picturesByDayOpenTheirMomentAndDeleteAChosenDay() throws Exception {
		put("pic/20240131/102030.png");
		put("pic/20240131/102045.png");
		put("pic/20240201/090000.png");
		openFromDeviceSettings("Local pictures");
		waitForScreen(ChoosePhotosActivity.class);
		assertTrue(phone.waitFor(() -> "2".equals(cellCount("20240131")), 5000));
		assertEquals("1", cellCount("20240201"));

		tapCell("20240131");
		waitForScreen(ImageGridActivity.class);
		assertTrue(shows("10:20:30") && shows("10:20:45"));
		tapCell("10:20:45");
		DetailActivity detail = waitForScreen(DetailActivity.class);
		assertTrue(phone.waitFor(() -> shows("102045"), 5000));
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.vp_detail)).getAdapter().getCount());
		detail.finish();
		phone.step();
		phone.top().finish();
		waitForScreen(ChoosePhotosActivity.class);

		tap("Edit");
		tapCell("20240201");
		assertEquals("Selected 1 folder(s)", title());
		tap("Delete");
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1 folder(s)", false) != null);
		tapInDialog("OK");
		assertFalse(new File(LoginActivity.PATH_APP + "/" + DEV + "/pic/20240201").exists());
		assertTrue(new File(LoginActivity.PATH_APP + "/" + DEV + "/pic/20240131/102030.png").exists());
		assertEquals(null, cellCount("20240201"));
		assertEquals("Local pictures", title());
	}

	@Test
	public void recordingsByDayShowTheirThumbnails() throws Exception {
		put("video/20240131/102030.mp4");
		put("video/20240131/102030-thumbnail.png");
		put("video/20240131/110000.mp4");
		put("video/20240131/110000-thumbnail.png");
		openFromDeviceSettings("Local videos");
		waitForScreen(ChooseVideoActivity.class);
		assertTrue(phone.waitFor(() -> "2".equals(cellCount("20240131")), 5000));

		tapCell("20240131");
		VideoGridActivity grid = waitForScreen(VideoGridActivity.class);
		assertTrue(shows("10:20:30") && shows("11:00:00"));
		AdapterView<?> cells = grid.findViewById(R.id.gridview);
		assertEquals(2, cells.getCount());
		ImageView thumbnail = cells.getChildAt(0).findViewById(R.id.media_img);
		assertTrue(phone.waitFor(() -> thumbnail.getDrawable() != null, 5000));
		grid.finish();
		waitForScreen(ChooseVideoActivity.class);

		tap("Edit");
		tap("Delete");
		assertEquals("Please select at least one folder", ShadowToast.getTextOfLatestToast());
		phone.top().findViewById(R.id.all_nornal).performClick();
		tap("Delete");
		tapInDialog("OK");
		assertFalse(new File(LoginActivity.PATH_APP + "/" + DEV + "/video/20240131").exists());
	}

	@Test
	public void selectAllAndNoneCountTheFoldersAndAnEmptyChoiceIsRefused() throws Exception {
		put("pic/20240130/080000.png");
		put("pic/20240131/102030.png");
		put("pic/20240201/090000.png");
		openFromDeviceSettings("Local pictures");
		ChoosePhotosActivity photos = waitForScreen(ChoosePhotosActivity.class);
		assertTrue(phone.waitFor(() -> cellCount("20240130") != null, 5000));
		tap("Edit");
		assertEquals("Select folders", title());

		photos.findViewById(R.id.all_nornal).performClick();
		assertEquals("Selected 3 folder(s)", title());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.all_selected).getVisibility());
		photos.findViewById(R.id.all_selected).performClick();
		assertEquals("Select folders", title());
		tap("Delete");
		assertEquals("Please select at least one folder", ShadowToast.getTextOfLatestToast());

		tapCell("20240130");
		tapCell("20240131");
		assertEquals("Selected 2 folder(s)", title());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.all_nornal).getVisibility());
		tapCell("20240201");
		assertEquals(View.VISIBLE, photos.findViewById(R.id.all_selected).getVisibility());
		tapCell("20240131");
		assertEquals("Selected 2 folder(s)", title());
		tap("Done");
		assertEquals("Local pictures", title());
		assertEquals(3, new File(LoginActivity.PATH_APP + "/" + DEV + "/pic").list().length);
	}

	@Test
	public void snapshotsGroupByDayFolderAndMoment() throws Exception {
		put("pic/20240131/102030.png");
		put("pic/20240131/102031.png");
		put("pic/20240201/090000.png");
		put("pic/stray.png");
		ImageHelper images = new ImageHelper();
		List<ImageBucket> days = images.getImageBuckets(LoginActivity.PATH_APP + "/" + DEV + "/pic/");
		assertEquals(2, days.size());
		assertEquals("20240201", days.get(0).bucketName); // the newest day first
		assertEquals(2, days.get(1).imageList.size());
		assertTrue(days == images.getImageBuckets(LoginActivity.PATH_APP + "/" + DEV + "/pic/"));

		List<String> moment = images.getDetailImageItems(LoginActivity.PATH_APP + "/" + DEV + "/pic/20240131", "102030");
		assertEquals(1, moment.size());
		assertTrue(moment.get(0).endsWith("/20240131/102030.png"));

		put("video/20240131/102030.mp4");
		put("video/20240131/102030-thumbnail.png");
		List<VideoBucket> videos = new VideoHelper().getVideoBuckets(LoginActivity.PATH_APP + "/" + DEV + "/video/");
		assertEquals(1, videos.get(0).videoList.size());
		assertTrue(videos.get(0).videoList.get(0).toString().endsWith("102030.mp4"));
	}
}
