/*
 * Checks the local pictures and recordings screens reached from the front door's settings. Each
 * test writes files under the app folder for FRONT with save, opens the screen through
 * openFromDeviceSettings and waits until the day grid shows its counts. It then works the grid
 * through tapCell and cellCount, and checks both the views and the files left on disk. In edit
 * mode the title, select-all buttons and delete dialog are checked against the number of folders
 * chosen. Every helper reads phone.top() when called, so it acts on whichever screen is in front
 * at that moment.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.activity.DetailActivity;
import com.ralrilor.activity.ImageGridActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.VideoGridActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 20: the snapshots and recordings the call screen left, by day folder. */
public class LocalMediaTest extends PhoneTest {
	/** Opens the device's settings and there the entry with that text. */
	private void openFromDeviceSettings(String entry) {
		// Logs in from launch on every call, so each test starts from the login screen.
		logInAs("alice", "alice123");
		openDevice("Front door");
		tap(entry);
	}

	/** Taps the cell of the grid in front that shows that text. */
	private void tapCell(String text) {
		// Only the cells laid out now are scanned, so a cell scrolled out of view is not found.
		AdapterView<?> grid = phone.top().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (find(grid.getChildAt(i), text, false) != null) {
				// Adding getFirstVisiblePosition turns the child index into the adapter position
				// the click needs.
				grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, i);
				phone.step();
				return;
			}
		throw new AssertionError("no cell \"" + text + "\" on " + phone.top());
	}

	/**
	 * Returns the count label of the first laid-out cell showing folder, or null when none does;
	 * tests use null to check that a day is gone.
	 */
	private String cellCount(String folder) {
		AdapterView<?> grid = phone.top().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (find(grid.getChildAt(i), folder, false) != null)
				return ((TextView) grid.getChildAt(i).findViewById(R.id.media_count)).getText().toString();
		return null;
	}

	/**
	 * Edit mode changes this title, for example to "Select folders" or "Selected 2 folder(s)".
	 */
	private String title() {
		return ((TextView) phone.top().findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void picturesByDayOpenTheirMomentAndDeleteAChosenDay() throws Exception {
		// Two pictures on 20240131, one on 20240201 and one directly under pic, so the grid should
		// show two day cells counting 2 and 1.
		save("pic/20240131/102030.png");
		save("pic/20240131/102045.png");
		save("pic/20240201/090000.png");
		save("pic/stray.png");
		openFromDeviceSettings("Local pictures");
		ChoosePhotosActivity photos = waitForScreen(ChoosePhotosActivity.class);
		// Waits until the 20240131 cell shows 2 before the adapter is read.
		until(() -> "2".equals(cellCount("20240131")));
		// the newest day first; a file outside the day folders is no day
		AdapterView<?> days = photos.findViewById(R.id.gridview);
		assertEquals(2, days.getCount());
		assertEquals("1", cellCount("20240201"));
		// Child 0 holds the later day, 20240201.
		assertNotNull(find(days.getChildAt(0), "20240201", false));

		tapCell("20240131");
		waitForScreen(ImageGridActivity.class);
		// A file named 102030 is labelled 10:20:30.
		assertTrue(shows("10:20:30") && shows("10:20:45"));
		tapCell("10:20:45");
		DetailActivity detail = waitForScreen(DetailActivity.class);
		until(() -> shows("102045"));
		// The pager holds only the tapped picture, not the whole day.
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.vp_detail)).getAdapter().getCount());
		detail.finish();
		phone.step();
		// Closes the image grid as well, to get back to the day list.
		phone.top().finish();
		waitForScreen(ChoosePhotosActivity.class);

		tap("Edit");
		// In edit mode a tap selects the cell instead of opening it.
		tapCell("20240201");
		assertEquals("Selected 1 folder(s)", title());
		tap("Delete");
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1 folder(s)", false) != null);
		tapInDialog("OK");
		assertFalse(new File(LoginActivity.PATH_APP + "/" + FRONT + "/pic/20240201").exists());
		// Only the chosen day is removed; the other day's picture stays.
		assertTrue(new File(LoginActivity.PATH_APP + "/" + FRONT + "/pic/20240131/102030.png").exists());
		assertEquals(null, cellCount("20240201"));
		// The title going back shows that edit mode has ended.
		assertEquals("Local pictures", title());
	}

	@Test
	public void recordingsByDayShowTheirThumbnails() throws Exception {
		save("video/20240131/102030.mp4");
		// The cell count of 2 shows that thumbnail files beside the recordings are not counted.
		save("video/20240131/102030-thumbnail.png");
		save("video/20240131/110000.mp4");
		save("video/20240131/110000-thumbnail.png");
		openFromDeviceSettings("Local videos");
		waitForScreen(ChooseVideoActivity.class);
		until(() -> "2".equals(cellCount("20240131")));

		tapCell("20240131");
		VideoGridActivity grid = waitForScreen(VideoGridActivity.class);
		assertTrue(shows("10:20:30") && shows("11:00:00"));
		AdapterView<?> cells = grid.findViewById(R.id.gridview);
		assertEquals(2, cells.getCount());
		ImageView thumbnail = cells.getChildAt(0).findViewById(R.id.media_img);
		// The thumbnail is loaded after the grid appears, so the test waits for it.
		until(() -> thumbnail.getDrawable() != null);
		grid.finish();
		waitForScreen(ChooseVideoActivity.class);

		tap("Edit");
		// Selects every day folder before Delete.
		phone.top().findViewById(R.id.all_nornal).performClick();
		tap("Delete");
		tapInDialog("OK");
		assertFalse(new File(LoginActivity.PATH_APP + "/" + FRONT + "/video/20240131").exists());
	}

	@Test
	public void selectAllAndNoneCountTheFoldersAndAnEmptyChoiceIsRefused() throws Exception {
		save("pic/20240130/080000.png");
		save("pic/20240131/102030.png");
		save("pic/20240201/090000.png");
		openFromDeviceSettings("Local pictures");
		ChoosePhotosActivity photos = waitForScreen(ChoosePhotosActivity.class);
		until(() -> cellCount("20240130") != null);
		tap("Edit");
		assertEquals("Select folders", title());

		// Select-all swaps all_nornal for all_selected, and all_selected clears the choice.
		photos.findViewById(R.id.all_nornal).performClick();
		assertEquals("Selected 3 folder(s)", title());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.all_selected).getVisibility());
		photos.findViewById(R.id.all_selected).performClick();
		assertEquals("Select folders", title());
		tap("Delete");
		// With nothing chosen, Delete only shows a toast.
		assertEquals("Please select at least one folder", ShadowToast.getTextOfLatestToast());

		tapCell("20240130");
		tapCell("20240131");
		assertEquals("Selected 2 folder(s)", title());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.all_nornal).getVisibility());
		// Choosing all three cells by hand also shows all_selected.
		tapCell("20240201");
		assertEquals(View.VISIBLE, photos.findViewById(R.id.all_selected).getVisibility());
		tapCell("20240131");
		assertEquals("Selected 2 folder(s)", title());
		tap("Done");
		assertEquals("Local pictures", title());
		// Done leaves edit mode without deleting, so all three folders remain.
		assertEquals(3, new File(LoginActivity.PATH_APP + "/" + FRONT + "/pic").list().length);
	}
}
