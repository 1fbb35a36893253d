/*
 * Login screen that fills its fields and option checkboxes from the plugin's preferences file and
 * writes each checkbox change straight back. On login it validates the fields, shows a progress
 * dialog, and hands an account-lookup URL, the Handler and itself to
 * NetworkUtilities.submitRequest. The answer arrives in onResult, the SyncOperationCaller
 * callback, which closes the progress dialog. A success goes to onLoginResult, which replaces the
 * stored credentials and finishes with RESULT_OK. A failure puts text into mErrorMsg and shows one
 * of the managed dialogs built in onCreateDialog.
 */
package com.dg.gtd.toodledo.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dg.android.common.Logger;
import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.Utility;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.connection.ConnectionHelper;
import com.dg.gtd.toodledo.demo.R;
import com.dg.gtd.toodledo.demo.Welcome;
import com.dg.gtd.toodledo.sync.SyncOperationCaller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends Activity implements SyncOperationCaller {

	static final String TAG = AuthenticatorActivity.class.getSimpleName();

	/**
	 * Ids for showDialog and onCreateDialog; each id matches one case there.
	 */
	private static final int DIALOG_PROGRESS = 0;

	private static final int DIALOG_AUTH_FAILED = 1;

	private static final int DIALOG_EMPTY_FIELD = 2;

	private static final int DIALOG_GENERIC = 3;

	private static final int DIALOG_NOT_CONNECTED = 4;

	private EditText mUsernameEdit;

	private EditText mPasswordEdit;

	/**
	 * Each checkbox mirrors one boolean preference whose key comes from a string resource.
	 */
	private CheckBox syncCompleted;

	private CheckBox setAutoReminder;

	private CheckBox setFolderSort;

	private CheckBox hideUntilDefault;

	private CheckBox hideErrorNotification;

	private CheckBox hideRunningNotification;

	private CheckBox mapFloatingToOptionallyOn;

	/**
	 * mUsername and mPassword start as the stored values and are replaced by the field contents on
	 * each login attempt. onLoginResult saves them.
	 */
	private String mUsername;

	private String mUserId;

	private String mPassword;

	/**
	 * Set just before DIALOG_AUTH_FAILED or DIALOG_GENERIC is shown; those dialogs read it only
	 * when they are built.
	 */
	private String mErrorMsg;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, so work
	 * posted to it runs on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Null until the first request is sent. It is kept so that cancelling the progress dialog can
	 * interrupt it.
	 */
	private Thread mAuthThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		SharedPreferences preferences = getSharedPreferences(Constants.PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		// The literal keys match Constants.USERID, USERNAME and PASSWORD. A missing key gives
		// null, and setText(null) shows an empty field.
		mUserId = preferences.getString("userId", null);
		mUsername = preferences.getString("username", null);
		mPassword = preferences.getString("password", null);

		mUsernameEdit = findViewById(R.id.user);
		mUsernameEdit.setText(mUsername);
		mPasswordEdit = findViewById(R.id.password);
		mPasswordEdit.setText(mPassword);

		// checkboxes

		syncCompleted = findViewById(R.id.syncCompletedTasks);
		// A missing key leaves the checkbox unchecked.
		syncCompleted.setChecked(preferences.getBoolean(
				getString(R.string.key_pref_syncCompletedTasks), false));

		setAutoReminder = findViewById(R.id.setAutoReminder);
		setAutoReminder.setChecked(preferences.getBoolean(
				getString(R.string.key_pref_setAutoReminder), false));

		setFolderSort = findViewById(R.id.setFolderSort);
		setFolderSort.setChecked(preferences.getBoolean(
				getString(R.string.key_pref_setFoldersSort), false));

		hideErrorNotification = findViewById(R.id.hideErrorNotification);
		hideErrorNotification.setChecked(preferences.getBoolean(
				getString(R.string.key_pref_hideErrorNotifications), false));

		hideRunningNotification = findViewById(R.id.hideRunningNotification);
		hideRunningNotification.setChecked(preferences.getBoolean(
				getString(R.string.key_pref_hideRunningNotifications), false));

		hideUntilDefault = findViewById(R.id.hideUntilDefault);
		hideUntilDefault.setChecked(preferences.getBoolean(
				getString(R.string.key_pref_hideUntilDefault), false));

		mapFloatingToOptionallyOn = findViewById(R.id.supportOptionallyOn);
		mapFloatingToOptionallyOn.setChecked(preferences.getBoolean(
				getString(R.string.key_pref_supportOptionallyOn), false));

		// Show what's new
		Welcome.showStartupChangeLog(this, false, false);
	}

	/**
	 * Takes a View so it can act as a click handler. The request is sent only when both fields are
	 * filled and a connection exists.
	 */
	public void handleLogin(View view) {
		Logger.d(TAG, "entering handleLogin");

		mUsername = mUsernameEdit.getText().toString();
		mPassword = mPasswordEdit.getText().toString();

		if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
			showDialog(DIALOG_EMPTY_FIELD);
		} else {
			if (!NetworkUtilities.isConnected(this)) {
				showDialog(DIALOG_NOT_CONNECTED);
			} else {
				showProgress();

				// The request key is the MD5 of the username followed by a fixed suffix.
				String key = ConnectionHelper.md5(mUsername + "YOUR_API_KEY");

				try {
					// url_account_lookup is a format string whose positional arguments are filled
					// in order: app id, key, username and password. The last two are URL-encoded
					// so characters such as '&' or spaces cannot break the query.
					String url = getString(R.string.url_account_lookup, "YOUR_APP_ID",
							key, URLEncoder.encode(mUsername, "UTF-8"), URLEncoder.encode(mPassword, "UTF-8"));

					// OP_LOGIN comes back to onResult with the outcome, so the result can be
					// routed to onLoginResult.
					mAuthThread = NetworkUtilities.submitRequest(OP_LOGIN, url, mHandler, this);
				}
				catch (UnsupportedEncodingException e) {
					// An encoding failure goes through onResult like a failed request. That closes
					// the progress dialog and shows the auth-failed dialog with the exception
					// message.
					onResult(OP_LOGIN, false, null, e.getMessage());
				}
			}
		}
	}

	private static final int OP_LOGIN = 0;

	/**
	 * Writes the clicked checkbox's state under that box's preference key and commits it at once.
	 * A view id not listed here changes nothing.
	 */
	public void handleCheckbox(View view) {
		SharedPreferences preferences = getSharedPreferences(Constants.PREF_FILE_NAME,
				Context.MODE_PRIVATE);

		switch (view.getId()) {
			case R.id.syncCompletedTasks:
				preferences.edit().putBoolean(getString(R.string.key_pref_syncCompletedTasks),
						((CheckBox) view).isChecked()).commit();
				break;
			case R.id.setAutoReminder:
				preferences.edit().putBoolean(getString(R.string.key_pref_setAutoReminder),
						((CheckBox) view).isChecked()).commit();
				break;
			case R.id.setFolderSort:
				preferences.edit().putBoolean(getString(R.string.key_pref_setFoldersSort),
						((CheckBox) view).isChecked()).commit();
				break;
			case R.id.hideErrorNotification:
				preferences.edit().putBoolean(getString(R.string.key_pref_hideErrorNotifications),
						((CheckBox) view).isChecked()).commit();
				break;
			case R.id.hideRunningNotification:
				preferences.edit().putBoolean(
						getString(R.string.key_pref_hideRunningNotifications),
						((CheckBox) view).isChecked()).commit();
				break;
			case R.id.hideUntilDefault:
				preferences.edit().putBoolean(getString(R.string.key_pref_hideUntilDefault),
						((CheckBox) view).isChecked()).commit();
				break;
			case R.id.supportOptionallyOn:
				preferences.edit().putBoolean(getString(R.string.key_pref_supportOptionallyOn),
						((CheckBox) view).isChecked()).commit();
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		removeDialog(id);
		switch (id) {
			case DIALOG_PROGRESS:
				// Indeterminate and cancellable, so the back key can abandon the login.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getText(R.string.ui_activity_authenticating));
				pd.setIndeterminate(true);
				pd.setCancelable(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Logger.i(TAG, "dialog cancel has been invoked");
						// When a request is running, cancelling interrupts it and closes the
						// activity without calling setResult, so the caller gets RESULT_CANCELED.
						// With no thread yet, only the dialog closes.
						if (mAuthThread != null) {
							mAuthThread.interrupt();
							finish();
						}
					}
				});

				return pd;

			case DIALOG_AUTH_FAILED:
				// The message is taken from mErrorMsg when the dialog is built.
				return new AlertDialog.Builder(this).setTitle(R.string.login_activity_loginfail_title).setMessage(mErrorMsg).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

			case DIALOG_EMPTY_FIELD:
				return new AlertDialog.Builder(this).setTitle(R.string.login_activity_validation_title).setMessage(R.string.login_activity_validation_empty_field).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

			case DIALOG_NOT_CONNECTED:
				return new AlertDialog.Builder(this).setTitle(R.string.no_connection).setMessage(R.string.use_different_connection).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

			case DIALOG_GENERIC:
				return new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(mErrorMsg).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

			default:
				// Unknown ids get no dialog.
				Logger.d(TAG, "null");
				return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void showProgress() {
		showDialog(DIALOG_PROGRESS);
	}

	/**
	 * dismissDialog expects DIALOG_PROGRESS to have been shown, which handleLogin does before any
	 * path that reaches onResult.
	 */
	protected void hideProgress() {
		dismissDialog(DIALOG_PROGRESS);
	}

	@Override
	public void onResult(int op, boolean success, JSONTokener result, String error) {
		hideProgress();
		// showDialog reuses a dialog made earlier, which would keep the earlier message
		removeDialog(DIALOG_AUTH_FAILED);
		removeDialog(DIALOG_GENERIC);

		try {
			// OP_LOGIN is the only operation that has success handling here.
			if (success) {
				switch (op) {
					case OP_LOGIN:
						onLoginResult(result);
						break;
				}

			} else {
				Logger.e(TAG, "onResult: execution failed");
				// A failure body must be a JSON object with errorCode and errorDesc. A code of 7
				// with description "x" becomes the message "7=x". Without a body, the caller's
				// error string is used as it is.
				if (result != null) {
					JSONObject response = (JSONObject) result.nextValue();
					long errorCode = response.getLong("errorCode");
					String errorDesc = response.getString("errorDesc");
					mErrorMsg = errorCode + "=" + errorDesc;
				} else {
					mErrorMsg = error;
				}

				// Login failures get the login-failure title. Any other operation would get the
				// generic error dialog.
				if (op != OP_LOGIN) {
					showDialog(DIALOG_GENERIC);
				} else {
					showDialog(DIALOG_AUTH_FAILED);
				}
			}
		}
		catch (JSONException e) {
			// Missing error fields or unparsable JSON still reach the user, through the generic
			// dialog with the exception text.
			Logger.e(TAG, "onResult", e);
			mErrorMsg = e.toString();
			showDialog(DIALOG_GENERIC);
		}
	}

	/**
	 * Reads the lowercase "userid" field of the response, which is different from the "userId"
	 * preference key it is stored under.
	 */
	private void onLoginResult(JSONTokener result) {
		try {
			JSONObject response = (JSONObject) result.nextValue();
			String userId = response.getString("userid");

			SharedPreferences preferences = getSharedPreferences(Constants.PREF_FILE_NAME,
					Context.MODE_PRIVATE);
			mUserId = userId;

			// save new credentials
			Utility.clearCredentials(this);

			// These writes must come after clearCredentials, which would otherwise erase them.
			preferences.edit().putString("username", mUsername).commit();
			preferences.edit().putString("userId", mUserId).commit();
			preferences.edit().putString("password", mPassword).commit();

			// activity successful
			Intent intent = new Intent();
			// The caller gets RESULT_OK with the boolean extra "authenticated" set to true.
			intent.putExtra("authenticated", true);
			setResult(RESULT_OK, intent);
			finish();
		}
		catch (JSONException e) {
			// A response without "userid" fails before clearCredentials, so the stored credentials
			// stay unchanged and the activity stays open.
			Logger.e(TAG, "onLoginResult", e);
			mErrorMsg = e.toString();
			showDialog(DIALOG_GENERIC);
		}
	}
}
