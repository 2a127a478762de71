/*
 * Checks the lock users of FRONT, reached by answering a ring and opening the call's settings.
 * Adds, deletes and push switches go through the app's screens. Each change is then checked
 * against the server's bell record, whose lockUsers entries hold the name, password and push flag
 * at indexes 0, 1 and 2. The second test walks the input checks one after another and shows that
 * none of the refused entries reaches the server.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.LockPushManagerActivity;
import com.ralrilor.activity.LockUserDelActivity;
import com.ralrilor.activity.LockUserRegisterActivity;
import com.ralrilor.activity.UserMnangerActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: the lock users kept on the device. */
public class LockUserTest extends PhoneTest {
	private void openLockUsers() {
		playSettings("alice", "alice123", FRONT);
		// Waits for the version text, so the settings list has loaded before a row is tapped.
		until(() -> shows("V2.0.9"));
		tapRow("Lock users");
		waitForScreen(UserMnangerActivity.class);
	}

	private void openRegister() {
		tapRow("Add a lock user");
		LockUserRegisterActivity reg = waitForScreen(LockUserRegisterActivity.class);
		// the Add button works once the device's list has come
		until(() -> reg.findViewById(R.id.addlockuser_btn_sure).hasOnClickListeners());
	}

	/** Types a name and password, taps Add and waits for that message. */
	private void add(String name, String password, int message) {
		type(R.id.addlockuser_edt_user, name);
		type(R.id.addlockuser_edt_pwd, password);
		tap("Add");
		// The message resource is resolved on the screen in front, and the wait ends only once its
		// text is shown.
		String text = phone.top().getString(message);
		until(() -> shows(text));
	}

	/**
	 * Returns null when the server holds no user of that name.
	 */
	private String[] lockUser(String name) {
		for (String[] user : server.bell(FRONT).lockUsers)
			if (user[0].equals(name))
				return user;
		return null;
	}

	@Test
	public void lockUsersAreAddedDeletedAndTheirPushSwitched() {
		openLockUsers();
		openRegister();
		add("Tom", "246810", R.string.lock_add_user_ok);
		assertEquals("246810", lockUser("Tom")[1]);
		tap("Back");

		tapRow("Delete lock users");
		waitForScreen(LockUserDelActivity.class);
		until(() -> shows("Tom") && shows("管理员"));
		inRow("Tom", R.id.listview_item_lockuser_delete_img).performClick();
		// Confirms the deletion in the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_lockuserdelete_all).performClick();
		until(() -> shows("Deleted successfully") && !shows("Tom"));
		assertEquals(null, lockUser("Tom"));
		tap("Back");

		tapRow("Notifications per user");
		waitForScreen(LockPushManagerActivity.class);
		until(() -> shows("管理员"));
		inRow("管理员", R.id.switch_on).performClick();
		until(() -> inRow("管理员", R.id.switch_off).isShown());
		// Switching off sets the flag to "0"; switching back on sets it to "1".
		assertEquals("0", lockUser("管理员")[2]);
		inRow("管理员", R.id.switch_off).performClick();
		until(() -> inRow("管理员", R.id.switch_on).isShown());
		assertEquals("1", lockUser("管理员")[2]);
	}

	@Test
	public void namesAndPasswordsAreCheckedAndTheAdministratorStays() {
		openLockUsers();
		openRegister();
		// Each line trips a different check: an empty name, a space, two characters, 32
		// characters, an empty password and a five-digit password.
		add("", "246810", R.string.lock_set_username);
		add("a b", "246810", R.string.LockManager_username_error);
		add("ab", "246810", R.string.device_length_short);
		add("abcdefghijklmnopqrstuvwxyz012345", "246810", R.string.device_length);
		add("Tom", "", R.string.lock_set_pwd);
		add("Tom", "12345", R.string.lock_pwd_length);
		// the administrator's name (refused by the device) and password (refused by the app)
		add("管理员", "246810", R.string.lock_user_exist);
		add("Tom", "123456", R.string.lock_pwd_exist);
		List<String[]> users = server.bell(FRONT).lockUsers;
		// Only the administrator entry is left, so no refused add reached the server.
		assertEquals(1, users.size());
		tap("Back");

		tapRow("Delete lock users");
		waitForScreen(LockUserDelActivity.class);
		until(() -> shows("管理员"));
		inRow("管理员", R.id.listview_item_lockuser_delete_img).performClick();
		// Lets the refusal's message appear before it is checked.
		phone.step();
		assertTrue(shows("The administrator cannot be deleted"));
		assertEquals(1, users.size());
	}
}
