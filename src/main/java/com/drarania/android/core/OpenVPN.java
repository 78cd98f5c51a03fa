package com.drarania.android.core;

import com.drarania.android.sfandroidpoc.logging.SFLog;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;

/**
 * Log entry points for the VPN code: each call becomes a log item in SFLog's buffer.
 */
public class OpenVPN {

	public interface SaveLogsListener {
		void saveLogs(List<VpnStatus.LogItem> list);
	}

	public static void logError(String tag, int stringResId) {
		SFLog.logItem(new VpnStatus.LogItem(VpnStatus.LogLevel.ERROR, tag, stringResId));
	}

	public static void logInfo(String tag, int stringResId, Object... formatArgs) {
		SFLog.logItem(new VpnStatus.LogItem(VpnStatus.LogLevel.INFO, tag, stringResId, formatArgs));
	}

	public static void logMessage(VpnStatus.LogLevel level, String prefix, String message) {
		SFLog.logItem(new VpnStatus.LogItem(level, prefix, message));
	}
}
