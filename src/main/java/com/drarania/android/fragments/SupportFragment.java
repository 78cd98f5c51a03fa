/*
 * Shows the support screen: one button opens the support web page, while the email icon and a text
 * view both open SupportActivity with the device UUID and certificate password. The result comes
 * back through onActivityResult. A MessageController is created in onCreate, given a listener
 * built in onCreateView, attached in onResume and detached in onPause, so its error dialogs appear
 * only while the fragment is resumed. A result code other than BACK_PRESSED shows a dialog with
 * the returned message, and for NOT_PAIRED its OK button starts PairAccountActivity.
 * sendEmailWithAttachment separately builds an email intent that carries the log file, writing
 * that file on a background task.
 */
package com.drarania.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.activity.PairAccountActivity;
import com.drarania.android.activity.SupportActivity;
import com.drarania.android.controller.MessageController;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.UIUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class SupportFragment extends Fragment
	{
		private static final String TAG = "SupportFragment";
		
		/**
		 * Passed to startActivityForResult in loadSupportMessageActivity and matched in
		 * onActivityResult, so support results are told apart from the pairing result.
		 */
		public static final Integer SUPPORT_REQUEST_CODE = 16385;
		
		private Button supportSiteBtn;
		
		private Button troubleshootingTipsBtn;
		private TextView textView;
		
		/**
		 * Created in onCreate, which runs before onResume and onPause use it.
		 */
		private MessageController msgControl;

		private MessageController.OnShowMessageListener msgControlListener;
		/**
		 * Held weakly so the listener does not keep the activity reachable;
		 * UIUtils.showErrorDialog receives this reference rather than the activity itself.
		 */
		private WeakReference<Activity> weakActivity = null;
		

	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{ 
			View out = inflater.inflate(R.layout.fragment_support, container, false);
			
			// Support site
			supportSiteBtn = (Button) out.findViewById(R.id.supportSiteBtn);
			supportSiteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The address is read from a string resource at click time, and ACTION_VIEW
					// leaves the choice of app to the system.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.support_site_url)));
					startActivity(intent);
				}
			});
			
			// The email icon and the text view below both lead to the same support form.
			ImageButton emailImage = (ImageButton) out.findViewById(R.id.btnSendEmail);
			emailImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					loadSupportMessageActivity();
				}
			});
			
			textView = (TextView) out.findViewById(R.id.TextView02);
			textView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					loadSupportMessageActivity();
				}
			});		
			
			weakActivity = new WeakReference<Activity>(getActivity());
			
			// The listener ignores the title and message it is given and shows the fixed
			// could-not-connect text. It is only stored here and is registered in onResume, which
			// runs after the view is created.
			msgControlListener = new MessageController.OnShowMessageListener() {
				@Override
				public void onShowMessage(String title, String msg) {
                    SFLog.d(TAG, "onShowMessage() title=" + title + ", msg=" + msg + ", CurrentThreadId=" + Thread.currentThread().getId());
					UIUtils.showErrorDialog(weakActivity, getString(R.string.dialog_title_error),
                            getString(R.string.msg_title_couldNotConnect) + "\n\n" + getString(R.string.msg_text_couldNotConnect), getFragmentManager());
				}
				@Override
				public void onHideMessage() {
					SFLog.d(TAG, "onHideMessage()");
				}
			};
			
			return out;
		}
		
		
		@Override
	    public void onCreate(Bundle savedInstanceState)
		{
	    	super.onCreate(savedInstanceState);
	    	
	    	msgControl = new MessageController();

		}
		
		
		@Override
		public void onResume()
		{
			// Paired with unregisterMessageReceivers in onPause, so messages are handled only
			// while the fragment is in the foreground.
			msgControl.setListener(getActivity(), msgControlListener);
			super.onResume();
		}

		
		@Override
		public void onPause()
		{
			msgControl.unregisterMessageReceivers(getActivity());
			super.onPause();
		}
	
		
		private void loadSupportMessageActivity()
		{
			// If reading the UUID, the certificate or its password throws, the catch below logs
			// the error and shows a dialog instead of opening the form.
			Intent intent = new Intent(getActivity(), SupportActivity.class);
			try
			{
				intent.putExtra(SupportActivity.DEVICE_ID, DataManager.getInstance().getUUID(getActivity()) );
				intent.putExtra(SupportActivity.DEVICE_PASSWORD, DataManager.getInstance().getCertificate(getActivity()).getPassword() );
				// Started from the fragment rather than the activity, so the result is delivered
				// to this fragment's onActivityResult.
				this.startActivityForResult(intent, SUPPORT_REQUEST_CODE);			
			}
			catch (Exception e)
			{
				SFLog.e(TAG, "Error loading support message page because: " + e.getMessage());
				e.printStackTrace();
				Crashlytics.logException(e);
				UIUtils.showSimpleDialog(getActivity(), "Error opening support ticket.  Please try again or contact Drarania support from the web.");
			}

		}

		
		public void sendEmailWithAttachment()
		{
			// Get current log record to add to end of support ticket
			final 	Intent	intent	= new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.support_message_4)});
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.ics_openvpn_log_file));  			
			
			// resolveActivity returns null when no installed app handles ACTION_SEND for
			// text/plain; then only a toast is shown and no log file is written.
			if (intent.resolveActivity(getActivity().getPackageManager()) != null)
			{
				// Write the log to a file in the background and attach it
				AsyncTask<Void, Void, Integer> fileTask = new AsyncTask<Void, Void, Integer>()
				{
					// Created in onPreExecute and cancelled in onPostExecute.
					ProgressDialog	pd;

					@Override
					protected void onPreExecute()
					{
						Activity activity	= getActivity();

						if ( (activity != null) && (activity.isFinishing() == false) )
						{
							pd	= ProgressDialog.show(activity, "", getActivity().getText(R.string.support_generate_msg), true);
						}
					}

					@Override
					protected Integer doInBackground(Void... params)
					{
						Activity activity	= getActivity();
						// -1 means no attachment. It becomes 0 only when the log file exists and
						// is readable, and onPostExecute opens the chooser only for 0.
						int	result = -1;

						if ( (activity != null) && (activity.isFinishing() == false) )
						{
							SFLog.i(TAG, ">>> sendEmailWithAttachment()");

							// Write the current log buffer to file
							SFLog.initLogBuffer(activity);
							// The buffer is initialised, written to the file, and only then
							// cleared, so its contents reach the file before they are discarded.
							DataManager.getInstance().writeLogsToFile(SFLog.getLogStr(),true);
							SFLog.clearLog();

							// Add device id and version to email
							String deviceId = "\n Device UUID=[" + DataManager.getInstance().getUUID(activity) + "]";
							String token = "\n Token=[" + DataManager.getInstance().getToken(activity) + "]";
							String version = "\n Application version=[" + DataManager.getInstance().getVersion(activity) + "]";
							// The body has three lines, for example "\n Device UUID=[...]"
							// followed by the token and the version in the same form.
							intent.putExtra(android.content.Intent.EXTRA_TEXT,deviceId + token + version);
							
							// Try to put log in email
							File	root	= Environment.getExternalStorageDirectory();
							// The attachment is looked for under external storage by
							// Constant.SF_LOG_FILE_NAME. If writeLogsToFile wrote elsewhere, this
							// check fails and the user sees "Attachment Error".
							File	file	= new File(root, Constant.SF_LOG_FILE_NAME);

							if (file.exists() && file.canRead())
							{
								intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
								result = 0;
							}
						}

						return result;
					}

					@Override
					protected void onPostExecute(Integer result)
					{
						Activity activity	= getActivity();
						// The activity may have finished while the file was being written; then
						// nothing is shown. isAdded also guards startActivity, which needs the
						// fragment attached.
						if ( (activity != null) && (activity.isFinishing() == false) )
						{
							pd.cancel();

							if (isAdded() == true)
							{
								if (result == 0)
								{
									startActivity(Intent.createChooser(intent, "Send email..."));
								}
								else
								{
									Toast.makeText(activity, "Attachment Error", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				};
				fileTask.execute();
			}
			else
			{
				Toast.makeText(getActivity().getBaseContext(), R.string.app_not_available, Toast.LENGTH_LONG).show();
			}
		}
		
		
		 @Override
		 public void onActivityResult(int requestCode, int resultCode, Intent data) 
		 {
			 // Any exception here, including one from reading the extras, is logged and no dialog
			 // is shown.
			 if(requestCode == SUPPORT_REQUEST_CODE)
			 {
				 try
				 {
					 String resultMsg = data.getStringExtra(SupportActivity.SUPPORT_RESULT);
					 if(resultMsg == null) {resultMsg = "Error sending report";}
					 // A missing message falls back to a generic text, and BACK_PRESSED means the
					 // user left the form, so no dialog appears. Example: a NOT_PAIRED result with
					 // message "X" shows "X", and OK opens pairing.
					 if(resultCode != SupportActivity.BACK_PRESSED) {displaySettingsDialog(this.getActivity(), "Support Error", resultMsg, resultCode);}
				 }
				 catch (Exception e)
				 {
                     SFLog.e(TAG, "Error with retrieving report callback b/c " + e.getMessage());
					 e.printStackTrace();
					 Crashlytics.logException(e);
				 }
			 }
			 else if(resultCode == PairAccountActivity.HAVE_ACCOUNT)
			 {
					DataManager.getInstance().setIsPaired(getActivity().getApplicationContext(), true);
			 }
		 }
		 
		 private void displaySettingsDialog(Context context, String title, String message, final int dialogCode)
		 {                             
            // A dialog needs a live activity window, so nothing is shown for a non-activity
            // context or for an activity that is finishing.
            if( ( context != null ) && ( context instanceof Activity ) )
            {
            	if( ( ( Activity ) context ).isFinishing() == false )
            	{
                    AlertDialog ad = new AlertDialog.Builder(context).create();
                    // Not cancelable, so OK is the only way out, and that button is where the
                    // pairing step runs.
                    ad.setCancelable(false);
                    ad.setTitle(title);
                    ad.setMessage(message);
                    ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        	dialog.dismiss();
                            if(dialogCode == SupportActivity.NOT_PAIRED)
                            {
                            	try
    							{
                            		Intent pairActivityIntent = new Intent(getActivity(), PairAccountActivity.class);
                            		// Started from the fragment so the pairing result returns to
                            		// onActivityResult above.
                            		SupportFragment.this.startActivityForResult(pairActivityIntent, PairAccountActivity.HAVE_ACCOUNT);
    							}
    							catch (Exception e)
    							{
    								SFLog.e(TAG, "OnPress - Error pairing accounts because: " + e.getMessage());
    								e.printStackTrace();
    								Crashlytics.logException(e);
    								// The follow-up dialog reuses this method with NO_ACCOUNT as
    								// its code, so what its OK button does depends on whether that
    								// code equals NOT_PAIRED.
    								displaySettingsDialog(SupportFragment.this.getActivity(), "Device Pairing", "There was an error pairing your device.  Please try again or contact Drarania support.", PairAccountActivity.NO_ACCOUNT);
    							}
                            }
                        }
                       });
                    ad.show(); 
            	}
            }  
		 }
	}
