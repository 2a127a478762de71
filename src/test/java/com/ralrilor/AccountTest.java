package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.allavel.ralrilor.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ralrilor.activity.AlterUserPwdActivity;
import com.ralrilor.activity.DerviceSettingActivity;
import com.ralrilor.activity.HandActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LockMnangerActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.ManagerWiFiPromptActivity;
import com.ralrilor.activity.MipCaptureActivity;
import com.ralrilor.activity.SharedUserActivity;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: the devices tab against the account server, device settings, unlock key, password. */
public class AccountTest extends PhoneTest {
	static final String BACK = "AB12CD34EF560002", SPARE = "AB12CD34EF560004";

	void pullDown() {
		View list = phone.top().findViewById(R.id.fragment_device_listview);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	void typeId(String id) {
		waitForScreen(HomeActivity.class);
		tap("Add");
		waitForScreen(MipCaptureActivity.class);
		tap("Type the ID");
		waitForScreen(HandActivity.class);
		type(R.id.hand_edt, id);
		tap("OK");
	}

	/** On the unlock-key screen: sets that key, typed twice, and saves. */
	void setUnlockKey(String key) {
		tap("Set the unlock key");
		type(R.id.userregister_edt_pwd, key);
		type(R.id.userregister_edt_pwdre, key);
		tap("Save");
	}

	/** On the unlock-key screen: changes the key typed as the old one to the new one, typed twice, and saves. */
	void changeUnlockKey(String old, String key) {
		tap("Change the unlock key");
		type(R.id.userregister_pwd, old);
		type(R.id.userregister_edt_pwd, key);
		type(R.id.userregister_edt_pwdre, key);
		tap("Save");
	}

	/** On the unlock-key screen: opens the deletion and asks for a code; the code the server "sent by SMS", read from its log. */
	String deletionCode() {
		tap("Delete the unlock key");
		tap("Get code");
		toast("The verification code has been sent by SMS");
		Matcher m = Pattern.compile("your code is (\\d{6})").matcher("");
		until(() -> m.reset(printed.toString()).find());
		return m.group(1);
	}

	/** In the settings tab: changes the password typed as the old one to the new one, typed twice. */
	void changePassword(String old, String password) {
		tap("Settings");
		tap("Change password");
		waitForScreen(AlterUserPwdActivity.class);
		type(R.id.alteruserpwd_edt_old, old);
		type(R.id.alteruserpwd_edt_new, password);
		type(R.id.alteruserpwd_edt_new2, password);
		tap("OK");
	}

	/** From now on records each exception that ends a thread, as it ends the app on a phone; it is still printed. */
	static List<Throwable> crashes() {
		List<Throwable> crashes = new Vector<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			crashes.add(e);
			e.printStackTrace();
		});
		return crashes;
	}

	@Test
	public void theListShowsThumbnailsAndSharedMarksAndAPullDownGetsTheServersList() throws Exception {
		save("thumbnail.png"); // the first frame of an earlier call
		logInAs("carol", "carol123");
		until(() -> shows("Front door") && shows("Side gate"));
		// alice's front door is shared with carol; the side gate is her own
		assertTrue(inRow("Front door", R.id.listview_item_device_img_share).isShown());
		assertFalse(inRow("Side gate", R.id.listview_item_device_img_share).isShown());
		until(() -> ((ImageView) inRow("Front door", R.id.listview_item_device_img_snap)).getDrawable() != null);
		assertNull(((ImageView) inRow("Side gate", R.id.listview_item_device_img_snap)).getDrawable());

		// carol adds the spare doorbell on another phone
		ask(0x85, "<userId>" + userId("carol", "carol123") + "</userId><devId>" + SPARE + "W5N6J</devId>");
		assertFalse(shows("Spare doorbell"));
		pullDown();
		until(() -> shows("Spare doorbell"));
	}

	@Test
	public void aPullDownThatFindsNoDevicesLetsTheNextDeviceOpen() {
		logInAs("carol", "carol123");
		until(() -> shows("Side gate"));
		// carol removes both her devices on another phone
		String user = "<userId>" + userId("carol", "carol123") + "</userId><devId>";
		ask(0x86, user + FRONT + "</devId>");
		ask(0x86, user + "MY800173N0000005</devId>");
		pullDown();
		until(() -> shows("No devices yet"));
		typeId(SPARE + "W5N6J");
		toast("Device added");
		waitForScreen(ManagerWiFiPromptActivity.class).finish();
		openDevice("Spare doorbell");
	}

	@Test
	public void leavingTheListDuringAPullDownEndsQuietly() {
		List<Throwable> crashes = crashes();
		HomeActivity home = logInAs("carol", "carol123");
		until(() -> shows("Side gate"));
		pullDown();
		home.onBackPressed(); // the list is fetched 600 ms after the pull
		phone.runFor(2000);
		assertTrue(crashes.isEmpty());
	}

	@Test
	public void aTypedIdAddsTheDeviceToTheAccountAndTheList() {
		logInAs("alice", "alice123");
		typeId(SPARE + "W5N6J");
		toast("Device added");
		waitForScreen(ManagerWiFiPromptActivity.class).finish(); // the Wi-Fi setup is skipped
		waitForScreen(HomeActivity.class);
		until(() -> shows("Spare doorbell"));
		assertTrue(devicesOf("alice", "alice123").contains(SPARE));
	}

	@Test
	public void theSettingsShowTheDeviceAndItsQrCodeAndDeleteIt() throws Exception {
		logInAs("alice", "alice123");
		openDevice("Back door");
		assertTrue(shows(BACK) && shows("Back door"));
		// the code another phone scans to add the device: its ID and key
		tapRow("Show the device QR code");
		Dialog dialog = ShadowDialog.getLatestDialog();
		Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.img_qr)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
		assertEquals(BACK + "M3X9P", new MultiFormatReader().decode(image).getText());
		dialog.dismiss();

		tap("Delete the device");
		tapInDialog("OK");
		toast("Device deleted");
		waitForScreen(HomeActivity.class);
		until(() -> shows("Front door"));
		assertFalse(shows("Back door"));
		assertFalse(devicesOf("alice", "alice123").contains(BACK));
	}

	@Test
	public void aRenamedDeviceShowsTheTypedNameAndTheServerKeepsIt() {
		logInAs("alice", "alice123");
		openDevice("Front door");
		tap("Rename the device");
		type(R.id.alteripcname_edit, " my door ");
		tap("Save");
		toast("Device renamed");
		assertTrue(devicesOf("alice", "alice123").contains("<devName>my door</devName>"));
		until(() -> shows("Device name: my door"));
		waitForScreen(DerviceSettingActivity.class).finish();
		waitForScreen(HomeActivity.class);
		until(() -> shows("Name: my door"));
		pullDown();
		toast("Device list updated");
		until(() -> shows("Name: my door"));
	}

	@Test
	public void aRemovedSharedUserLosesTheDevice() {
		assertTrue(devicesOf("carol", "carol123").contains(FRONT));
		logInAs("alice", "alice123");
		openDevice("Front door");
		tap("Users it is shared with");
		SharedUserActivity users = waitForScreen(SharedUserActivity.class);
		until(() -> shows("carol"));
		ListView list = users.findViewById(R.id.shared_listview);
		list.getChildAt(0).findViewById(R.id.share_user_delete).performClick();
		tapInDialog("OK");
		until(() -> shows("This device is not shared with anyone."));
		assertFalse(devicesOf("carol", "carol123").contains(FRONT));
	}

	@Test
	public void theUnlockKeyIsSetChangedAndDeletedWithTheSmsCode() {
		logInAs("alice", "alice123");
		openDevice("Front door");
		tap("App unlock key");
		waitForScreen(LockMnangerActivity.class);
		setUnlockKey("123456");
		toast("Unlock key set");
		waitForScreen(LockMnangerActivity.class);
		changeUnlockKey("123456", "654321");
		toast("Unlock key changed");
		assertTrue(ask('v', "<devId>" + FRONT + "</devId>").contains("<appUnlockKey>654321</appUnlockKey>"));
		waitForScreen(LockMnangerActivity.class);
		type(R.id.userregister_edt_code, deletionCode());
		tap("Delete");
		toast("Deleted successfully");
		assertTrue(ask('v', "<devId>" + FRONT + "</devId>").contains("<result>1</result>"));
	}

	@Test
	public void aChangedPasswordIsKeptForTheRefreshAndTheNextLoginAndTheOldOneIsRefused() {
		logInAs("alice", "alice123");
		// a password holding "&" and "<" goes through the change, the refresh and the login as typed
		changePassword("alice123", "a&b<c1");
		toast("Password changed");
		assertEquals("a&b<c1", prefs().getString("KEY_USER_PSW", null));
		waitForScreen(HomeActivity.class);
		tap("Devices");
		pullDown();
		toast("Device list updated");

		phone.launch(LoginActivity.class);
		logIn("alice", "a&b<c1");
		waitForScreen(HomeActivity.class);
		assertTrue(devicesOf("alice", "alice123").contains("<result>1</result>"));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void addingRefusesAWrongOrUnknownCodeAndNamesTheOwnerOfAnOwnedDevice() {
		logInAs("alice", "alice123");
		typeId("AB12CD34EF569999K7Q2M");
		toast("Failed to add the device");
		ShadowToast.reset();
		typeId(SPARE + "XXXXX");
		toast("Failed to add the device");
		typeId("AB12CD34EF560003Z8R4T");
		until(() -> dialogShows("bob"));
		tapInDialog("Cancel");
		waitForScreen(HomeActivity.class);
		String list = devicesOf("alice", "alice123");
		assertFalse(list.contains(SPARE) || list.contains("AB12CD34EF560003"));
	}

	@Test
	public void theUnlockKeyRefusesASecondKeyAWrongOldKeyAndAWrongCode() {
		logInAs("alice", "alice123");
		ask('r', "<devId>" + FRONT + "</devId><appUnlockKey>123456</appUnlockKey>");
		openDevice("Front door");
		tap("App unlock key");
		setUnlockKey("111111");
		toast("An unlock key has already been set");
		waitForScreen(LockMnangerActivity.class);
		changeUnlockKey("111111", "654321");
		toast("The old unlock key is wrong");
		phone.top().finish();
		waitForScreen(LockMnangerActivity.class);
		type(R.id.userregister_edt_code, deletionCode().equals("000000") ? "000001" : "000000");
		tap("Delete");
		toast("Wrong verification code");
		assertTrue(ask('v', "<devId>" + FRONT + "</devId>").contains("<appUnlockKey>123456</appUnlockKey>"));
	}

	@Test
	public void anAddWhoseNewListDoesNotParseIsNotReportedAsAdded() {
		logInAs("alice", "alice123");
		// another phone names alice's front door with nothing: the list after the add holds an empty devName
		ask(0x87, "<devId>" + FRONT + "</devId><devName></devName>");
		typeId(SPARE + "W5N6J");
		toast("Cannot reach the server, please check the network");
		waitForScreen(HomeActivity.class);
	}

	@Test
	public void anInterruptedCameraRequestShowsThePermissionHint() {
		logInAs("alice", "alice123");
		tap("Add");
		MipCaptureActivity scan = waitForScreen(MipCaptureActivity.class);
		assertFalse(dialogShows("Allow the camera"));
		// the system's answer to a request the user was interrupted in: no results
		scan.onRequestPermissionsResult(123, new String[0], new int[0]);
		phone.step();
		assertTrue(dialogShows("Allow the camera"));
	}

	@Test
	public void changingThePasswordRefusesAWrongOldOne() {
		logInAs("alice", "alice123");
		changePassword("alice999", "newpass1");
		toast("The old password is wrong");
		assertTrue(devicesOf("alice", "alice123").contains("<result>0</result>"));
	}
}
