package com.drarania.android.sfandroidpoc.logging;

import android.content.Context;
import android.util.Log;

import com.drarania.android.core.OpenVPN;
import com.drarania.android.sfandroidpoc.Constant;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's log: every line goes to android.util.Log and into an in-memory buffer. Once the buffer
 * holds SF_LOG_WRITE_TO_FILE_SIZE items and a listener is set, the items are handed to the
 * listener, which saves them, and the buffer starts again.
 */
public class SFLog {
	private static List<VpnStatus.LogItem> buffer = new ArrayList<VpnStatus.LogItem>();
	private static OpenVPN.SaveLogsListener listener;
	private static Context context;

	public static void setListener(OpenVPN.SaveLogsListener saveLogsListener) {
		listener = saveLogsListener;
	}

	public static void initLogBuffer(Context ctx) {
		context = ctx;
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		logItem(new VpnStatus.LogItem(VpnStatus.LogLevel.INFO, tag, msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		logItem(new VpnStatus.LogItem(VpnStatus.LogLevel.DEBUG, tag, msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		logItem(new VpnStatus.LogItem(VpnStatus.LogLevel.WARNING, tag, msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		logItem(new VpnStatus.LogItem(VpnStatus.LogLevel.ERROR, tag, msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		logItem(new VpnStatus.LogItem(VpnStatus.LogLevel.ERROR, tag, msg + ": " + tr));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		logItem(new VpnStatus.LogItem(VpnStatus.LogLevel.VERBOSE, tag, msg));
	}

	public static void logItem(VpnStatus.LogItem item) {
		List<VpnStatus.LogItem> full = null;
		synchronized (SFLog.class) {
			buffer.add(item);
			if (buffer.size() >= Constant.SF_LOG_WRITE_TO_FILE_SIZE && listener != null) {
				full = buffer;
				buffer = new ArrayList<VpnStatus.LogItem>();
			}
		}
		if (full != null) {
			listener.saveLogs(full);
		}
	}

	/**
	 * The buffered items, one a line, rendered with the context given to initLogBuffer.
	 */
	public static synchronized String getLogStr() {
		StringBuilder sb = new StringBuilder();
		for (VpnStatus.LogItem item : buffer) {
			sb.append(item.getString(context)).append("\n");
		}
		return sb.toString();
	}

	public static synchronized void clearLog() {
		buffer.clear();
	}
}
