/*
 * Settings screen for the signed-in user. It shows the stored user id, toggles a do-not-disturb
 * flag, picks a ringtone, switches the app language, deletes messages and logs out. Each setting
 * is read from and written to one named SharedPreferences file with commit(), which writes before
 * returning. Row clicks arrive at onClick, which either acts inline or hands off to
 * changeLanguage, doPickRingtone or logoff. Those open a custom dialog or the system ringtone
 * picker, and the real work happens in the dialog's button listeners or in onActivityResult. Both
 * the language change and logoff stop pushService before opening another activity with
 * FLAG_ACTIVITY_CLEAR_TOP; only the language change starts the service again.
 */
package com.ralrilor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.AboutActivity;
import com.ralrilor.activity.AlterUserPwdActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.application.Config;
import com.ralrilor.component.pushService;

import java.util.Locale;

/**
 * Registers itself as the click listener for every settings row and the switch image, so one
 * onClick dispatches by view id.
 */
public class FragmentSettings extends Fragment implements OnClickListener {
	Intent intent;
	private View vAbout;
	private View vAlterPwd;
	private View vLogout;
	private View vRing;
	private View vDisturb;
	private View vAccount;
	private View vDelete;
	private View vlanguage;
	ImageView mSwitch;

	private TextView txvUser;

	/**
	 * Set by changeLanguage from the current Resources configuration; the language dialog's
	 * listeners change its locale and pass it back to updateConfiguration.
	 */
	private Configuration config;
	/**
	 * In-memory copy of the stored "isDisturbOpen" flag, loaded in onCreateView and flipped on
	 * each switch tap so the next tap knows which way to go.
	 */
	private boolean isDisturbOpen = false;

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int RINGTONE_PICKED = 1;
	/**
	 * Holds the picked ringtone URI as a string, or null when the default ringtone was picked.
	 */
	private String mCustomRingtone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container,false);
		vAccount = view.findViewById(R.id.fragment_settings_v_account);
		vAbout = view.findViewById(R.id.fragment_settings_v_about);
		
		vAlterPwd = view.findViewById(R.id.fragment_settings_v_pwd);
		vLogout = view.findViewById(R.id.fragment_settings_v_logoff);
		vlanguage = view.findViewById(R.id.fragment_settings_v_language);
		vDelete = view.findViewById(R.id.fragment_settings_v_delete);
		vDisturb = view.findViewById(R.id.fragment_settings_v_disturb);
		vRing = view.findViewById(R.id.fragment_settings_v_ring);
		txvUser = (TextView) view.findViewById(R.id.fragment_settings_txv_user);

		// The delete row starts hidden and is shown if at least one device's getOWN() is not "0".
		// For example, values "0" and "1" show it, while an empty deviceList keeps it hidden.
		vDelete.setVisibility(View.GONE);
		for (int i = 0; i < Config.deviceList.size(); i++) {

			if (!Config.deviceList.get(i).getOWN().equals("0")) {
				vDelete.setVisibility(View.VISIBLE);
			}
		}

		mSwitch = (ImageView) view.findViewById(R.id.img_switch);

		vAccount.setOnClickListener(this);
		vAbout.setOnClickListener(this);
		vRing.setOnClickListener(this);
		vDisturb.setOnClickListener(this);
		vAlterPwd.setOnClickListener(this);
		vLogout.setOnClickListener(this);
		vlanguage.setOnClickListener(this);
		vDelete.setOnClickListener(this);
		mSwitch.setOnClickListener(this);

		// The stored user id is null when the key is absent, which leaves the user label empty.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang",Context.MODE_MULTI_PROCESS);
		String mAcountStr = sharedPreferences.getString("KEY_USER_ID",null);
		txvUser.setText(mAcountStr);

		// Defaults to false when the flag was never saved, so the switch first appears off.
		isDisturbOpen = sharedPreferences.getBoolean("isDisturbOpen", false);
		Log.i("url", "0 isDisturbOpen= " + isDisturbOpen);
		if (isDisturbOpen) {
			mSwitch.setImageResource(R.drawable.switch_on);
		} else {
			mSwitch.setImageResource(R.drawable.switch_off);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		Intent mIntent;
		// Ids without a case here, such as the account row, fall through to default and do
		// nothing.
		switch (v.getId()) {
		case R.id.img_switch:

			// Each tap inverts the flag, swaps the switch image and commits the new value at once.
			// Only the turn-on path shows the hint toast.
			if (!isDisturbOpen) {
				isDisturbOpen = true;
				mSwitch.setImageResource(R.drawable.switch_on);

				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang",Context.MODE_MULTI_PROCESS);
				Editor editor = sharedPreferences.edit();
				editor.putBoolean("isDisturbOpen", isDisturbOpen);
				editor.commit();
				
				Toast.makeText(this.getActivity(),getString(R.string.hint_disturb), Toast.LENGTH_SHORT).show();

			} else {
				isDisturbOpen = false;
				mSwitch.setImageResource(R.drawable.switch_off);

				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang",Context.MODE_MULTI_PROCESS);
				Editor editor = sharedPreferences.edit();
				editor.putBoolean("isDisturbOpen", isDisturbOpen);
				editor.commit();
			}

			break;

		case R.id.fragment_settings_v_pwd:
			mIntent = new Intent();
			mIntent.setClass(getActivity(), AlterUserPwdActivity.class);
			startActivity(mIntent);
			break;
		case R.id.fragment_settings_v_ring:

			doPickRingtone();
			break;
		case R.id.fragment_settings_v_language:
		    
			Log.i("url", "fragment_settings_v_language");

			changeLanguage();
			break;
		case R.id.fragment_settings_v_delete:

			// The custom layout is applied after show(), because the dialog builds its own content
			// when it is first shown. The views below are then looked up in that window.
			final AlertDialog mDialog = new AlertDialog.Builder(getActivity()).create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.getWindow().setContentView(R.layout.dialog_del_device);

			TextView delContentView = (TextView) mDialog.getWindow().findViewById(R.id.del_content);
			TextView deleteTitleView = (TextView) mDialog.getWindow().findViewById(R.id.delete_title);
			delContentView.setText(R.string.verify_delete_message);
			deleteTitleView.setText(R.string.delete_message);

			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mDialog.dismiss();
				}
			});

			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Assumes the host activity is HomeActivity; any other host makes this cast
					// throw.
					HomeActivity home = (HomeActivity) getActivity();
					home.fragMessage.deleteS3AllMessage(getActivity());
					
					mDialog.dismiss();
				}
			});

			break;
		case R.id.fragment_settings_v_about:
			mIntent = new Intent();
			mIntent.setClass(getActivity(), AboutActivity.class);
			startActivity(mIntent);
			break;
		case R.id.fragment_settings_v_logoff:

			logoff();
			break;
		default:
			break;
		}
	}

	private void changeLanguage() {
		Resources resource = getResources();
		// Captures the configuration that the option listeners below change and reapply.
		config = resource.getConfiguration();

		Locale locale = getResources().getConfiguration().locale;
		final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang",Context.MODE_MULTI_PROCESS);
		// Stored choice, one of "DEFAULT", "SIMPLIFIED_CHINESE" or "ENGLISH", with "DEFAULT" used
		// when nothing is saved yet.
		String selLanguage = sharedPreferences.getString("Language", "DEFAULT");

		final android.app.AlertDialog mDialog = new android.app.AlertDialog.Builder(getActivity()).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);

		mDialog.getWindow().setContentView(R.layout.dialog_language);

		// Marks the saved choice in the dialog; any value other than the first two marks English.
		if (selLanguage.equals("DEFAULT")) {
			mDialog.getWindow().findViewById(R.id.language_auto_selected).setVisibility(View.VISIBLE);
		} else if (selLanguage.equals("SIMPLIFIED_CHINESE")) {
			mDialog.getWindow().findViewById(R.id.language_zh_selected).setVisibility(View.VISIBLE);
		} else {
			mDialog.getWindow().findViewById(R.id.language_english_selected).setVisibility(View.VISIBLE);
		}

		mDialog.getWindow().findViewById(R.id.language_auto).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each option follows the same order: apply the locale to resources, commit the
				// choice, stop pushService, bring HomeActivity forward with CLEAR_TOP so
				// activities above it are cleared, start pushService again, then dismiss.
				config.locale = Locale.getDefault();
				getResources().updateConfiguration(config, null);

				Editor editor = sharedPreferences.edit();
				editor.putString("Language", "DEFAULT");
				editor.commit();

				Intent mIntent = new Intent(getActivity().getApplicationContext(), pushService.class);
				getActivity().stopService(mIntent);
				
				Intent intent = new Intent();
				intent.setClass(getActivity(), HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);
				
				Intent mIntent2 = new Intent(getActivity().getApplicationContext(), pushService.class);
				getActivity().startService(mIntent2);
				
				mDialog.dismiss();
			}
		});
		mDialog.getWindow().findViewById(R.id.language_zh).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same sequence as the automatic option, with a fixed simplified Chinese locale.
				config.locale = Locale.SIMPLIFIED_CHINESE;
				getResources().updateConfiguration(config, null);
				
				Editor editor = sharedPreferences.edit();
				editor.putString("Language", "SIMPLIFIED_CHINESE");
				editor.commit();
				
				Intent mIntent = new Intent(getActivity().getApplicationContext(), pushService.class);
				getActivity().stopService(mIntent);
				
				Intent intent = new Intent();
				intent.setClass(getActivity(), HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);

				Intent mIntent2 = new Intent(getActivity().getApplicationContext(), pushService.class);
				getActivity().startService(mIntent2);


				mDialog.dismiss();

			}
		});

		mDialog.getWindow().findViewById(R.id.language_english).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same sequence, with a fixed English locale.
				config.locale = Locale.ENGLISH;
				getResources().updateConfiguration(config, null);
				Editor editor = sharedPreferences.edit();
				editor.putString("Language", "ENGLISH");
				editor.commit();
				
				Intent mIntent = new Intent(getActivity().getApplicationContext(), pushService.class);
				getActivity().stopService(mIntent);
				
				Intent intent = new Intent();
				intent.setClass(getActivity(), HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);

				Intent mIntent2 = new Intent(getActivity().getApplicationContext(), pushService.class);
				getActivity().startService(mIntent2);
				

				mDialog.dismiss();
			}
		});
	}

	/**
	 * Opens the system ringtone picker, which lists ringtones plus a default entry but no silent
	 * option, with the current choice preselected. The answer arrives in onActivityResult.
	 */
	private void doPickRingtone() {
		try {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// 在铃声选择中是否包含默认铃音，就是那个“Default ringtone”的铃音。
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			// 在铃声选择中是否包含Ringtone铃音
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);
			// 在铃声选择中是否包含静音选项
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			// 指定Uri 作用，在选择中将这个铃声的对应项状态置为选中
			Uri oldRingtoneUri = null;
			// First guess at the current choice: the in-memory custom URI, otherwise the system
			// default ringtone URI.
			if (mCustomRingtone != null) {

				oldRingtoneUri = Uri.parse(mCustomRingtone);
			} else {
				oldRingtoneUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
			SharedPreferences mSharedPreferences = this.getActivity()
					.getSharedPreferences("sanzhonghuichuang",
							Context.MODE_APPEND);

			// The stored value overrides that guess. When the key is absent, as after saveData
			// stores null, this reads the default ringtone URI; an empty stored string keeps the
			// earlier guess.
			String mUri = mSharedPreferences.getString("mCustomRingtone",
					RingtoneManager.getDefaultUri(
							RingtoneManager.TYPE_RINGTONE).toString());
			if (!TextUtils.isEmpty(mUri)) {
				oldRingtoneUri = Uri.parse(mUri);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						oldRingtoneUri);
			} else {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						oldRingtoneUri);
			}

			Log.i("url", "Launch");

			// Failures here, such as no activity handling the picker action, are caught and
			// printed instead of crashing the screen.
			startActivityForResult(intent, RINGTONE_PICKED);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("url", "requestCode: " + requestCode + "  ----resultCode:" + resultCode);
		// Only results other than RESULT_CANCELED are handled, so backing out of the picker keeps
		// the stored ringtone unchanged.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case RINGTONE_PICKED:
				// A null result or the default-ringtone URI both clear mCustomRingtone, so the
				// saved setting goes back to the system default.
				final Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (pickedUri != null&& !RingtoneManager.isDefault(pickedUri)) {
					mCustomRingtone = pickedUri.toString();
				} else {
					mCustomRingtone = null;
				}
				// Saves and shows the success toast even when the choice was reset to the default.
				saveData();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Persists mCustomRingtone. A null value removes the key, which doPickRingtone reads back as
	 * the default ringtone URI.
	 */
	private void saveData() {

		SharedPreferences mSharedPreferences = this.getActivity().getSharedPreferences("sanzhonghuichuang",Context.MODE_APPEND);
		Editor editor = mSharedPreferences.edit();
		editor.putString("mCustomRingtone", mCustomRingtone);

		editor.commit();
		Toast.makeText(getActivity(), getActivity().getString(R.string.ring_success), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks for confirmation; cancel only dismisses the dialog.
	 */
	private void logoff() {

		final AlertDialog mDialog = new AlertDialog.Builder(getActivity()).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_logoff);

		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();
			}
		});

		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Committing before leaving ensures that later readers see the password removed (a
				// null value deletes the key) and isLogoff set to true.
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang",Context.MODE_APPEND);
				Editor editor = sharedPreferences.edit();
				editor.putString("KEY_USER_PSW", null);
				editor.putBoolean("isLogoff", true);
				editor.commit();
				
			
			    // The push service is stopped before switching to the login screen, and the host
			    // activity is finished so back navigation does not return to the settings screen.
			    Intent mIntent = new Intent(getActivity(), pushService.class);
			  		   getActivity().stopService(mIntent);

				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				getActivity().finish();
				mDialog.dismiss();
			}

		});

	}

}
