/*
 * Shows feedback to the user: short toasts at the bottom of the screen, one-button alert dialogs,
 * a warning dialog fragment and an ongoing status notification. The toast and dialog helpers act
 * only when the Context is an Activity that is not finishing; otherwise they do nothing. The int
 * overloads resolve the string resource and hand off to the String versions. The notification
 * helpers accept any non-null Context except a finishing Activity, and they post and cancel under
 * one shared Constant.NOTIFICATION_ID.
 */
package com.drarania.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.Gravity;
import android.widget.Toast;

import com.drarania.android.R;
import com.drarania.android.activity.MainActivity;
import com.drarania.android.fragments.WarningDialogFragment;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;

import java.lang.ref.WeakReference;

public class UIUtils {
	
	private static final String TAG = "UIUtils";

	/**
	 * An Application or Service Context fails the instanceof test, so no toast appears for it.
	 */
	public static void showSimpleToast(final Context context, final int stringId) {
		if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			Toast toast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}

	public static void showSimpleToast(final Context context, final String text) {
		if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}

	/**
	 * Calls context.getString before any check, so context must be non-null here even though the
	 * String overload tolerates null.
	 */
	public static void showSimpleDialogWithListener(Context context, int stringId, DialogInterface.OnClickListener listener) {
		String text = context.getString(stringId);
		showSimpleDialogWithListener(context, text, listener);
	}

	public static void showSimpleDialogWithListener(Context context, String text, DialogInterface.OnClickListener listener) {
		if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage(text);
			// The only button is the neutral one, labelled with the platform OK string, and its
			// click goes to the caller's listener.
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.ok), listener);
			dialog.show();
		}
	}

	public static void showSimpleDialog(Context context, int stringId) {
		String text = context.getString(stringId);
		showSimpleDialog(context, text);
	}

	public static void showSimpleDialog(Context context, String text) {
		if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage(text);
			// The default listener only dismisses the dialog.
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	public static void showErrorDialog(WeakReference<Activity> weakActivity, String title, String msgText, FragmentManager fm) {
		// If the Activity was collected or is finishing, no fragment is shown.
		Activity activity = weakActivity.get();
		if (activity != null && !activity.isFinishing()) {
			WarningDialogFragment.newInstance(title, msgText).show(fm, "WarningDialogFragment");
		}
	}

	/**
	 * NOTIFICATION_ID is shared with the cancel calls below and in hideNotification, so these
	 * must stay in step.
	 */
	public static void showNotification(Context context, boolean isOn) {
		// Unlike the toast and dialog helpers, a non-Activity Context passes this check.
		if (context != null && !(context instanceof Activity && ((Activity) context).isFinishing())) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The stored preference wins over isOn: when the icon is turned off, any shown
			// notification is cancelled whatever isOn says.
			boolean show = DataManager.getInstance().isShowNotificationIcon(context);
			SFLog.d(TAG, "showNotification() show=[" + show + "] enable=[" + isOn + "]");
			if (show) {
				String status = "";
				int iconId = -1;

				// isOn picks only the icon and text. For example, isOn=false with the preference
				// on still posts an ongoing notification showing the disabled state.
				if (isOn) {
					iconId = R.drawable.ic_stat_notify_on;
					status = context.getString(R.string.notification_enable);
				} else {
					iconId = R.drawable.ic_stat_notify_off;
					status = context.getString(R.string.notification_disable);
				}

				// An ongoing notification cannot be swiped away. It goes only through cancel(NOTIFICATION_ID).
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(iconId).setOngoing(true).setUsesChronometer(false)
						.setContentTitle(context.getString(R.string.app_name)).setContentText(status);
				Intent resultIntent = new Intent(context, MainActivity.class);
				// This ensures that navigating backward from the Activity leads out of
				// your application to the Home screen.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addParentStack(MainActivity.class);
				stackBuilder.addNextIntent(resultIntent);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
				// extras on each call.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				// Posting under the same ID replaces the shown notification in place, so toggling
				// isOn swaps icon and text without stacking.
				mNotificationManager.notify(Constant.NOTIFICATION_ID, mBuilder.build());
			} else {
				mNotificationManager.cancel(Constant.NOTIFICATION_ID);
			}
		}
	}

	public static void hideNotification(Context context) {
		if (context != null && !(context instanceof Activity && ((Activity) context).isFinishing())) {
			SFLog.d(TAG, "hideNotification()");
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(Constant.NOTIFICATION_ID);
		}
	}
	/**
	 * Appends each element's toString followed by a newline; an empty array gives an empty string.
	 */
	public static String printStackTrace(StackTraceElement[] elements) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < elements.length; i++) {
			sb.append(elements[i] + "\n");
		}
		return sb.toString();
	}
}
