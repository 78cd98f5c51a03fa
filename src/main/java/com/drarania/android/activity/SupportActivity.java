/*
 * Collects a support request, a subject picked from a spinner plus a free-text description, and
 * sends it with the app's log file through APIFacade. onCreate first checks the launch extras for
 * a device id and password, then the paired state from DataManager. On failure it reports
 * BAD_ID_OR_PASSWORD or NOT_PAIRED through sendResultBack. The spinner listener, the text watcher
 * and onStart all call checkEnableButton, which keeps the submit button and character counter in
 * step with the inputs. The server reply arrives as a Message on supportCallback through a
 * Messenger. On success a dialog's OK closes the screen; on failure the button is rechecked and an
 * error is shown.
 */
package com.drarania.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.fragments.WarningDialogFragment;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.UIUtils;
import com.drarania.android.webapi.APIFacade;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class SupportActivity extends FragmentActivity implements WarningDialogFragment.WarningDialogListener {

	private static final String TAG = "SupportActivity";

	/**
	 * Result codes passed to setResult by sendResultBack, each with a message under
	 * SUPPORT_RESULT.
	 */
	public static final Integer SUCCESS = 17;
	public static final Integer BAD_ID_OR_PASSWORD = 33;
	public static final Integer NOT_PAIRED = 49;
	public static final Integer BACK_PRESSED = 65;

	/**
	 * DEVICE_ID and DEVICE_PASSWORD are the launch extras onCreate requires.
	 */
	public static final String DEVICE_ID = "device_id";
	public static final String DEVICE_PASSWORD = "device_pwd";
	public static final String SUPPORT_RESULT = "support_result";
	public static final String RESPONSE_CODE = "error_code";

	/**
	 * Parses a topic reply as a JSON string under "result" with a "success" flag and, on failure,
	 * an "errortext"; the outcome is only logged after the progress bar is hidden.
	 */
	Handler supportTopicCallback = new Handler() {
		public void handleMessage(Message msg) {
			SFLog.i(TAG, "supportTopicCallback returned");

			// retrieve result
			showLoading(false);
			try {
				String result = msg.getData().getString("result");
				JSONObject resultObj = new JSONObject(result);
				Boolean success = resultObj.getBoolean("success");

				if (!success) {
					String error = resultObj.getString("errortext");
					SFLog.e(TAG, "Could retrieve support topics because " + error);
				} else {
					SFLog.i(TAG, "Received topics and populating list.");

				}
			} catch (Exception e) {
				SFLog.e(TAG, "Error with topic callback handler " + e.getMessage());
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}
	};

	/**
	 * Built while the activity is constructed, so its messages are handled on that thread and may
	 * update views; the send result arrives as a JSON string under "result".
	 */
	Handler supportCallback = new Handler() {
		public void handleMessage(Message msg) {
			SFLog.i(TAG, "supportCallback returned");

			// retrieve result
			showLoading(false);
			try {
				String result = msg.getData().getString("result");

				// A missing result is raised as an exception so it follows the same path as bad
				// JSON: progress hidden, button rechecked, toast shown.
				if (result == null) {
					throw new Exception("Result from server is null");
				}

				JSONObject resultObj = new JSONObject(result);
				Boolean success = resultObj.getBoolean("success");

				if (success) {
					SFLog.i(TAG, "Support request sent.");
					// Success shows a non-cancelable dialog whose OK closes the activity.
					displaySettingsDialog(SupportActivity.this,
							getResources().getString(R.string.support_activity_request_title),
							getResources().getString(R.string.support_activity_request_sent),
							1);

				} else {
					String error = resultObj.getString("errortext");
					// Rechecks the inputs because the button was disabled when the request was
					// sent.
					checkEnableButton();
					UIUtils.showSimpleDialog(
							SupportActivity.this,
							getResources().getString(
									R.string.support_activity_failed));

					SFLog.e(TAG, "Error sending support request because " + error);
				}
			} catch (Exception e) {
				showLoading(false);
				checkEnableButton();
				SFLog.e(TAG, "Issue with supportCallback handler " + e.getMessage());
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.support_activity_failed),
						Toast.LENGTH_LONG).show();

				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);

		Intent i = getIntent();

		String device_id = i.getStringExtra(DEVICE_ID);
		String device_pwd = i.getStringExtra(DEVICE_PASSWORD);

		SFLog.i(TAG, "Device id: " + device_id);

		if (device_id == null || device_pwd == null) {

			String resultMessage = getResources().getString(
					R.string.support_activity_invalid_credentials);

			// Logs only whether each value is null, never the password itself.
			SFLog.e(TAG, "Failed because device device id and/or password was null.  Device id "
					+ (device_id == null ? "NULL" : "Not NULL") + " and password "
					+ (device_pwd == null ? "NULL" : "Not NULL"));

			sendResultBack(BAD_ID_OR_PASSWORD, resultMessage);
		}

		boolean pairedState = DataManager.getInstance().isPaired(
				getApplicationContext());

		if (!pairedState) {
			String resultMessage = getResources().getString(
					R.string.support_acitivity_pair_first);

			SFLog.e(TAG, "User not logged in/device not paired.");
			sendResultBack(NOT_PAIRED, resultMessage);
		}

		// setup support selection
		Spinner spinnerSubject = (Spinner) findViewById(R.id.spinnerSubject);
		// Any change of subject, including losing the selection, rechecks whether submit may be
		// enabled.
		spinnerSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				checkEnableButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				checkEnableButton();

			}
		});

		Button btnSendReport = (Button) findViewById(R.id.btnSubmitSupport);
		btnSendReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editTextDescription = (EditText) findViewById(R.id.support_problem_details_text);
				Spinner spinnerSubject = (Spinner) findViewById(R.id.spinnerSubject);

				String description = editTextDescription.getText().toString();
				// Same rules as checkEnableButton: at least the minimum description length and a
				// subject other than position 0, which is treated as the placeholder entry.
				if (description.length() < Constant.SUPPORT_DESCRIPTION_MINIMUM) {
					UIUtils.showSimpleDialog(
							SupportActivity.this,
							getResources().getString(
									R.string.support_activity_topic_description_issue));
				} else if (spinnerSubject.getSelectedItemPosition() == 0) {
					UIUtils.showSimpleDialog(
							SupportActivity.this,
							getResources()
									.getString(
											R.string.support_activity_topic_list));
				} else {
					String subject = spinnerSubject.getSelectedItem().toString();

					((Button) findViewById(R.id.btnSubmitSupport)).setEnabled(false);

					showLoading(true);

					// The log file is looked up at the root of external storage; a missing or
					// unreadable file is only logged and is still added as an attachment.
					File root = Environment.getExternalStorageDirectory();
					File file = new File(root, Constant.SF_LOG_FILE_NAME);
					if (!file.exists() || !file.canRead()) {
						SFLog.e(TAG, "Couldn't find support log file.");
					}

					ArrayList<File> attachments = new ArrayList<File>();
					attachments.add(file);
					// Runs asynchronously; the reply comes back on supportCallback, which hides
					// the progress bar and either closes the screen or re-enables submit.
					APIFacade.getInstance().sendSupportMessage(
							v.getContext(),
							new Messenger(supportCallback),
							subject,
							description,
							attachments);
				}
			}
		});

		EditText editTextDescription = (EditText) findViewById(R.id.support_problem_details_text);
		// Only afterTextChanged acts, rechecking the button and counter after each edit.
		editTextDescription.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkEnableButton();
			}
		});

	}

	/**
	 * Shows an alert whose OK finishes this activity; nothing is shown if the context is not an
	 * Activity or is already finishing.
	 */
	private void displaySettingsDialog(Context context, String title, String message,
			int dialogCode) {
		if (context != null && context instanceof Activity) {
			if (!((Activity) context).isFinishing()) {
				AlertDialog ad = new 	AlertDialog.Builder(context).create();
				ad.setCancelable(false);
				ad.setTitle(title);
				ad.setMessage(message);
				ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();

							}
						});
				ad.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		SFLog.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		SFLog.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onPostResume() {
		SFLog.d(TAG, "onPostResume()");
		super.onPostResume();
	}

	@Override
	protected void onStart() {
		SFLog.d(TAG, "onStart()");
		super.onStart();
		// Runs the check once on start so the button and counter match the inputs before the user
		// changes anything.
		checkEnableButton();
	}

	@Override
	protected void onResume() {
		SFLog.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onStop() {
		SFLog.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back always closes through sendResultBack with BACK_PRESSED.
		sendResultBack(BACK_PRESSED, "back pressed");
	}

	/**
	 * Common exit path: the message goes under SUPPORT_RESULT, the code becomes the activity
	 * result code, then the activity finishes.
	 */
	private void sendResultBack(Integer resultCode, String resultMsg) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(SUPPORT_RESULT, resultMsg);
		setResult(resultCode, returnIntent);
		finish();
	}

	private void showLoading(boolean isLoading) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
		if (isLoading) {
			pb.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the bar takes no space while hidden.
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Enables submit only for a real subject and a long enough description, then sets the
	 * counter's visibility, colour and text to match.
	 */
	private void checkEnableButton() {
		Button btnSendReport = (Button) findViewById(R.id.btnSubmitSupport);
		int subjectPos = ((Spinner) findViewById(R.id.spinnerSubject)).getSelectedItemPosition();
		int numChars = ((EditText) findViewById(R.id.support_problem_details_text)).getText()
				.toString().length();

		// With a minimum of 20: subject position 2 and 25 characters enables; position 0, or any
		// subject with 19 characters, disables.
		boolean enabled = !(subjectPos == 0 || numChars < Constant.SUPPORT_DESCRIPTION_MINIMUM);
		btnSendReport.setEnabled(enabled);

		TextView tvNumChars = (TextView) findViewById(R.id.support_chars_remaining_text);

		// With empty text the counter is hidden. Otherwise it shows the count still to type over
		// the minimum: 12 typed with a minimum of 20 reads "8/20".
		if (numChars == 0) {
			tvNumChars.setVisibility(View.GONE);
		} else {
			tvNumChars.setVisibility(View.VISIBLE);
			String sNumChars = String.format("Number of characters remaining: %d/%s", Constant.SUPPORT_DESCRIPTION_MINIMUM - numChars,
					Constant.SUPPORT_DESCRIPTION_MINIMUM);

			// if I can enable button, then text shouldn't be red
			if (enabled) {
				tvNumChars.setTextColor(getResources().getColor(R.color.status_enable));
			} else {
				tvNumChars.setTextColor(getResources().getColor(R.color.status_error));

			}

			// Once submitting is allowed the count is replaced by a ready message.
			if (!enabled) {
				tvNumChars.setText(sNumChars);
			} else {
				tvNumChars.setText("Can submit request!");
			}
		}
	}

	/**
	 * Both warning dialog buttons just finish the activity, without setting a result.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		finish();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		finish();
	}
}
