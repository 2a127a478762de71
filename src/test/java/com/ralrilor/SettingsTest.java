/*
 * Tests the settings tab after a login through the login screen. They check the switches and
 * choices against the app's shared preferences, and the screens the tab opens by waiting for each
 * activity in front. The system ringtone picker never opens: Robolectric records the intent the
 * app started, and the test hands a result back to the activity. The last test also follows the
 * push link on the server from the login through the log off to the next launch.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.AboutActivity;
import com.ralrilor.activity.AlterUserPwdActivity;
import com.ralrilor.activity.FloatWindowGuideActivity;
import com.ralrilor.activity.FloatWindowHelpActivity;
import com.ralrilor.activity.HelpActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LauchActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.NotifyGuideActivity;
import com.ralrilor.activity.NotifyHelpActivity;
import com.ralrilor.activity.PermissionSetActivity;
import com.ralrilor.activity.SolutionActivity;
import com.ralrilor.component.pushService;
import com.ralrilor.widget.HackyViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 21: the settings tab and the screens it leads to. */
public class SettingsTest extends PhoneTest {

	/**
	 * Logs in and switches to the settings tab, where the account's name shows.
	 */
	private HomeActivity openSettings() {
		HomeActivity home = logInAs("alice", "alice123");
		tap("Settings");
		assertTrue(shows("alice"));
		return home;
	}

	@Test
	public void doNotDisturbAndTheRingtoneAreStoredForPushAndCalls() {
		HomeActivity home = openSettings();
		// Reading false back with a default of true proves the switch wrote false, and not that
		// the key was merely left unset.
		click(R.id.img_switch);
		assertTrue(prefs().getBoolean("isDisturbOpen", false));
		assertEquals(home.getString(R.string.hint_disturb), ShadowToast.getTextOfLatestToast());
		click(R.id.img_switch);
		assertFalse(prefs().getBoolean("isDisturbOpen", true));

		// the system's ringtone picker: the user picks a tone
		home.findViewById(R.id.fragment_settings_v_ring).performClick();
		// Reads the intent the app started for a result, so that the test can answer it as the
		// picker would.
		Intent picker = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// receiveResult delivers the result to the activity's onActivityResult, where the chosen
		// tone is stored under mCustomRingtone.
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs().getString("mCustomRingtone", null));
		assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chineseRestartsHomeInChinese() {
		HomeActivity home = openSettings();
		tap("Language");
		tapInDialog("Chinese (Simplified)");
		// The language change recreates the home screen, so the test waits for a different
		// HomeActivity instance rather than any one.
		until(() -> phone.top() instanceof HomeActivity && phone.top() != home);
		assertEquals("SIMPLIFIED_CHINESE", prefs().getString("Language", null));
		assertTrue(shows("设置"));
		// The push service must still be running after the restart.
		assertNotNull(phone.service(pushService.class));
	}

	@Test
	public void aboutShowsTheVersionAndFindsNoNewerOne() {
		openSettings();
		tap("About");
		waitForScreen(AboutActivity.class);
		assertTrue(shows("Version 1.0"));
		tapRow("Check for updates");
		until(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void helpOpensTheAnswerOfEachProblem() {
		openSettings();
		tap("About");
		tap("Help");
		waitForScreen(HelpActivity.class);
		tap("Wi-Fi setup fails");
		waitForScreen(SolutionActivity.class);
		assertTrue(shows("use a 2.4 GHz network"));
		// Finishing the answer screen returns to the list of problems.
		phone.top().finish();
		waitForScreen(HelpActivity.class);
		tap("Recorded videos do not play");
		waitForScreen(SolutionActivity.class);
		assertTrue(shows("Download a video player"));
	}

	@Test
	public void permissionGuidesShowEachBrandsPages() {
		openSettings();
		tap("About");
		tap("Permission settings");
		waitForScreen(PermissionSetActivity.class);
		tap("Floating window permission");
		waitForScreen(FloatWindowHelpActivity.class);
		tap("Xiaomi phones");
		FloatWindowGuideActivity floating = waitForScreen(FloatWindowGuideActivity.class);
		assertTrue(shows("Xiaomi phones"));
		// Each brand's guide has its own number of pages: two for this one, four for the one
		// opened below.
		assertEquals(2, ((HackyViewPager) floating.findViewById(R.id.viewpager)).getAdapter().getCount());
		floating.finish();
		phone.step();
		phone.top().finish();
		waitForScreen(PermissionSetActivity.class);
		tap("Notification permission");
		waitForScreen(NotifyHelpActivity.class);
		tap("Meizu phones");
		NotifyGuideActivity notify = waitForScreen(NotifyGuideActivity.class);
		assertEquals(4, ((HackyViewPager) notify.findViewById(R.id.viewpager)).getAdapter().getCount());
	}

	@Test
	public void changePasswordOpensFromSettingsAndChecksItsFields() {
		openSettings();
		tap("Change password");
		waitForScreen(AlterUserPwdActivity.class);
		// Each row holds the old password, the new one, its repeat and the toast expected. Each
		// row fills in more than the row before it, so the toast names the first check that fails,
		// and the short repeat shows that the length rule applies to it as well.
		String[][] cases = {
				{ "", "", "", "Please enter the old password" },
				{ "alice123", "", "", "Please enter a new password" },
				{ "alice123", "abc12", "", "The password must be 6 to 18 characters" },
				{ "alice123", "abc123", "", "Please enter the new password again" },
				{ "alice123", "abc123", "abc12", "The password must be 6 to 18 characters" },
				{ "alice123", "abc123", "abc124", "The two new passwords do not match" } };
		for (String[] c : cases) {
			type(R.id.alteruserpwd_edt_old, c[0]);
			type(R.id.alteruserpwd_edt_new, c[1]);
			type(R.id.alteruserpwd_edt_new2, c[2]);
			tap("OK");
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(phone.top() instanceof AlterUserPwdActivity);
		// No case reaches the server: the screen stays up and the stored password is unchanged.
		assertEquals("alice123", prefs().getString("KEY_USER_PSW", null));
	}

	@Test
	public void logOffStopsPushForgetsThePasswordAndTheNextLaunchAsksForIt() {
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		// Both boxes are ticked, so logging off must forget the password even though it was kept.
		tap("Remember password");
		tap("Log in automatically");
		logIn("alice", "alice123");
		HomeActivity home = waitForScreen(HomeActivity.class);
		until(() -> server.linked("alice"));
		tap("Settings");
		tap("Log off");
		tapInDialog("OK");
		waitForScreen(LoginActivity.class);
		assertTrue(home.isFinishing());
		// the service restarts itself idle: no push link any more
		until(() -> !server.linked("alice") && phone.service(pushService.class) != null);
		assertNull(prefs().getString("KEY_USER_PSW", null));
		assertTrue(prefs().getBoolean("isLogoff", false));

		// A fresh launch still fills in the account, but it must not log in automatically, so no
		// push link comes back.
		phone.top().finish();
		phone.step();
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		assertTrue(shows("alice"));
		assertFalse(server.linked("alice"));
	}
}
