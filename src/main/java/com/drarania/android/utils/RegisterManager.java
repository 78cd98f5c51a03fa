/*
 * Runs a device's two-step server registration: first the UUID is registered, then a certificate
 * is fetched and saved through DataManager. A Timer task fires at once and then every
 * Constant.REGISTER_RETRY_TIMEOUT ms. It reads the shared state field and sends a request only
 * from UNDEFINED or an ERROR state. Replies land on two Handlers, which move state to STARTED,
 * ERROR or DONE. A saved certificate cancels the timer and signals the Messenger given to
 * setCallBack.
 */
package com.drarania.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.controller.MessageController;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.webapi.APIFacade;
import com.drarania.android.webapi.parse.Certificate;
import com.drarania.android.webapi.parse.ParseJson;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterManager {
	private static RegisterManager instance;
	private static String TAG = "RegisterManager";
	private Context context;
	private Timer reconnectTimer;
	private Messenger callback;

	/**
	 * Creates the single instance on first use. The Context passed on that first call is kept, and
	 * any later argument is ignored.
	 */
	public static RegisterManager getInstance(Context context) {
		if (instance == null) {
			instance = new RegisterManager(context);
		}
		return instance;
	}

	private RegisterManager(Context context) {
		this.context = context;
	}

	/**
	 * STARTED values mark a request in flight. UNDEFINED and the ERROR values let the next tick
	 * send again, and DONE makes the tick skip.
	 */
	public static enum RegisterState {
		UNDEFINED, STARTED_UUID, ERROR_UUID, STARTED_CERTIFICATE, ERROR_CERTIFICATE, DONE
	};

	/**
	 * Written by the timer thread and by the Handler callbacks, and read by the timer task to
	 * decide whether to send a request. Volatile, so each thread sees the other's last write.
	 */
	private volatile RegisterState state = RegisterState.UNDEFINED;

	public void startRegistration() {
		// retries every 10 seconds until a certificate is saved
		this.reconnectTimer = new Timer();
		// First run is immediate (delay 0), then every REGISTER_RETRY_TIMEOUT ms on the Timer's own
		// thread.
		reconnectTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Each tick checks the stored certificate first. Once isRegistered holds, the
				// timer cancels itself and sends nothing.
				if (!isRegistered()) {
					// From STARTED_UUID, STARTED_CERTIFICATE or DONE the tick only logs a skip, so
					// a slow reply is never overlapped by a second request.
					if (state == RegisterState.UNDEFINED || state == RegisterState.ERROR_UUID || state == RegisterState.ERROR_CERTIFICATE) {
						// The stored UUID flag picks the step: if it is unset the tick calls
						// registerUUID, and if it is set the tick goes straight to getCertificate.
						// State is set before each call, so the next tick sees the request as in
						// flight.
						if (!DataManager.getInstance().isUUIDRegistered(context)) {
							DataManager.getInstance().getUUID(context);
							SFLog.d(TAG, "[REGISTRATION] Send register UUID call -> uuid=[" + DataManager.getInstance().getUUID(context) + "] token=[***]");
							state = RegisterState.STARTED_UUID;
							APIFacade.getInstance().registerUUID(context, new Messenger(registerCallback));
						} else {
							Log.d(TAG, "[REGISTRATION] send get Certificate call ->");
							DataManager.getInstance().getUUID(context);
							state = RegisterState.STARTED_CERTIFICATE;
							APIFacade.getInstance().getCertificate(context, new Messenger(getCertificateCallback));
						}
					} else {
						Log.w(TAG, "[REGISTRATION] skip register request !!!");
					}
				} else {
					reconnectTimer.cancel();
				}
			}
		}, 0, Constant.REGISTER_RETRY_TIMEOUT);

	}

	/**
	 * A Handler made with new Handler() binds to the Looper of the thread running these field
	 * initialisers, which is the first getInstance caller. Replies are handled on that thread, not
	 * on the timer thread.
	 */
	private Handler registerCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A missing or malformed "result" value throws JSONException, which sets ERROR_UUID so
			// the next tick retries the UUID step.
			String result = msg.getData().getString("result");
			try {
				JSONObject ans = new JSONObject(result);
				SFLog.d(TAG, "[REGISTRATION] handleMessage -> ans=[" + ans + "]");
				ParseJson parser = new ParseJson();
				if (parser.isSuccess(ans)) {
					SFLog.d(TAG, "[REGISTRATION] WEB API call <- registerUUID UUID successfully registered on Sportflux server!");
					SFLog.d(TAG, "[REGISTRATION] save state ->");
					DataManager.getInstance().setUUIDRegistered(context, true);
					SFLog.d(TAG, "[REGISTRATION] flag was set that UUID is registered!");
					// On success the certificate is requested at once instead of waiting for the
					// next tick. If a certificate is already saved, state becomes DONE.
					if (!DataManager.getInstance().isCertificateSaved(context)) {
						state = RegisterState.STARTED_CERTIFICATE;
						APIFacade.getInstance().getCertificate(context, new Messenger(getCertificateCallback));
					} else {
						state = RegisterState.DONE;
					}
				} else {
					SFLog.d(TAG, "[REGISTRATION] WEB API call <- registerUUID ERROR [ans=" + parser.getError(ans).getText() + "]");
					MessageController.doShowMessage(context, "[REGISTRATION] REGISTRATION PROBLEM", parser.getError(ans).getText() + ". Please wait.");
					state = RegisterState.ERROR_UUID;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
				state = RegisterState.ERROR_UUID;
			}
		}
	};

	private Handler getCertificateCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A parse failure, a server error or a failed save each set ERROR_CERTIFICATE. The
			// timer keeps running and, since the UUID flag stays set, calls getCertificate again
			// on its next tick.
			String result = msg.getData().getString("result");
			try {
				JSONObject ans = new JSONObject(result);
				ParseJson parser = new ParseJson();
				if (parser.isSuccess(ans)) {
					Certificate cert = parser.getCertificate(ans);
					SFLog.d(TAG, "[REGISTRATION] WEB API call <- getCertificate RESPONSE: OK");
					// Only a successful save stops the timer and notifies the callback. Otherwise
					// the timer keeps running and retries.
					if (DataManager.getInstance().setCertificate(context, cert)) {
						reconnectTimer.cancel();
						state = RegisterState.DONE;
						sendCallBack();
					} else {
						state = RegisterState.ERROR_CERTIFICATE;
					}
				} else {
					SFLog.d(TAG, "WEB API call <- getCertificate ERROR: [" + parser.getError(ans).getText() + "]");
					MessageController.doShowMessage(context, "REGISTRATION PROBLEM", parser.getError(ans).getText() + ". Please wait.");
					state = RegisterState.ERROR_CERTIFICATE;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
				state = RegisterState.ERROR_CERTIFICATE;
			}
		}
	};

	/**
	 * Needs both the saved flag and a non-null stored certificate; either one alone counts as
	 * unregistered.
	 */
	public boolean isRegistered() {
		return DataManager.getInstance().isCertificateSaved(context) && DataManager.getInstance().getCertificate(context) != null;
	}

	public void setCallBack(Messenger messenger) {
		this.callback = messenger;
	}

	public RegisterState getState() {
		return this.state;
	}

	/**
	 * Sends an empty pooled Message, so the receiver learns only that registration finished. With
	 * no Messenger set nothing is sent, and a RemoteException is only logged.
	 */
	private void sendCallBack() {
		if (callback != null) {
			Message msg = Message.obtain();
			try {
				callback.send(msg);
			} catch (RemoteException e) {
				Log.w(getClass().getName(), "[REGISTRATION] Exception sending message", e);
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}
	}
}
