package com.drarania.android.webapi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.drarania.android.sfandroidpoc.logging.SFLog;

import org.json.JSONObject;

/**
 * Sends each request APIFacade starts it with ("url", "body") on its worker thread, and replies to
 * the "handler" Messenger, when one is given, with the answer's JSON text under "result".
 */
public class ExecutorService extends IntentService {
	private static final String TAG = "ExecutorService";

	public ExecutorService() {
		super("draraniaHTTPexecutor");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) return;
		Bundle extras = intent.getExtras();

		JSONObject answer = ServerConnection.makeRequest(extras.getString("url"), extras.getString("body"));

		Messenger messenger = (Messenger) extras.get("handler");
		if (messenger != null) {
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("result", String.valueOf(answer));
			msg.setData(bundle);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				SFLog.e(TAG, "Exception sending message", e);
			}
		}
	}
}
