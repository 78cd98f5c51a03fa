package com.drarania.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.drarania.android.sfandroidpoc.Constant;

/**
 * Relays the local SHOW_MSG and HIDE_MSG broadcasts to one listener, so any component in the
 * process can show or hide a message without holding this object.
 */
public class MessageController {
	private static final String TAG = "MessageController";

	private OnShowMessageListener listener = null;

	private ShowMessageReceiver showReceiver;
	private HideMessageReceiver hidewReceiver;

	/**
	 * Removes both receivers, skipping any never registered, so it is harmless before setListener.
	 * The fields keep their values afterwards.
	 */
	public void unregisterMessageReceivers(Context context) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(context);
		if (showReceiver != null) {
			broadcastManager.unregisterReceiver(showReceiver);
		}
		if (hidewReceiver != null) {
			broadcastManager.unregisterReceiver(hidewReceiver);
		}
	}

	/**
	 * With no listener set, the message is dropped.
	 */
	public void showMessage(String title, String msg) {
		if (listener != null) {
			listener.onShowMessage(title, msg);
		}
	}

	public void hideMessage() {
		if (listener != null) {
			listener.onHideMessage();
		}
	}

	/**
	 * Each call creates and registers a fresh pair of receivers. Only the newest pair is kept in
	 * the fields, so call unregisterMessageReceivers before calling this again.
	 */
	public void setListener(Context context, OnShowMessageListener listener) {
		this.listener = listener;

		IntentFilter filter = new IntentFilter(Constant.ACTION_SHOW_MSG);
		showReceiver = new ShowMessageReceiver();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(context);
		broadcastManager.registerReceiver(showReceiver, filter);

		IntentFilter filter2 = new IntentFilter(Constant.ACTION_HIDE_MSG);
		hidewReceiver = new HideMessageReceiver();
		broadcastManager.registerReceiver(hidewReceiver, filter2);
	}

	/**
	 * The EXTRA_TITLE and EXTRA_TEXT keys must match those read in ShowMessageReceiver.
	 */
	public static void doShowMessage(Context context, String title, String text) {
		Intent intent = new Intent();
		intent.setAction(Constant.ACTION_SHOW_MSG);

		intent.putExtra(Constant.EXTRA_TITLE, title);
		intent.putExtra(Constant.EXTRA_TEXT, text);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void doHideMessage(Context context) {
		Intent intent = new Intent();
		intent.setAction(Constant.ACTION_HIDE_MSG);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private class ShowMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only intents from doShowMessage are expected here. An intent without extras gives a
			// null bundle.
			Bundle extra = intent.getExtras();
			showMessage(extra.getString(Constant.EXTRA_TITLE), extra.getString(Constant.EXTRA_TEXT));
		}
	}

	private class HideMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideMessage();
		}
	}

	// INTERFACES

	public interface OnShowMessageListener {

		/**
		 * This is called when MessageController receives a show message
		 * broadcast. The first parameter (title) is title of the message. The
		 * second parameter (message) is text to be displayed to user.
		 */
		public void onShowMessage(String title, String msg);

		/**
		 * This is called when MessageController receives a hide message
		 * broadcast.
		 */
		public void onHideMessage();
	}

}
