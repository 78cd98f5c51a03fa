/*
 * Stand-in for the VpnStatus class of the OpenVPN for Android library, which no registry serves:
 * log items, connection levels and the state listeners that the tunnel service reports to.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {

	public enum LogLevel {
		INFO, ERROR, WARNING, DEBUG, VERBOSE
	}

	public enum ConnectionStatus {
		LEVEL_CONNECTED, LEVEL_CONNECTING, LEVEL_NOTCONNECTED, LEVEL_ERROR
	}

	public interface StateListener {
		void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
	}

	/**
	 * A line for the log: either a plain message or a string resource with its format arguments,
	 * rendered when a context is at hand.
	 */
	public static class LogItem {
		private final LogLevel level;
		private final String prefix;
		private final String message;
		private final int resId;
		private final Object[] args;

		public LogItem(LogLevel level, String prefix, String message) {
			this.level = level;
			this.prefix = prefix;
			this.message = message;
			this.resId = 0;
			this.args = null;
		}

		public LogItem(LogLevel level, String prefix, int resId, Object... args) {
			this.level = level;
			this.prefix = prefix;
			this.message = null;
			this.resId = resId;
			this.args = args;
		}

		public String getString(Context context) {
			String text = message;
			if (text == null) {
				text = context != null ? context.getString(resId, args) : "resource " + resId;
			}
			return level + " " + (prefix == null || prefix.isEmpty() ? "" : prefix + ": ") + text;
		}
	}

	private static final List<StateListener> stateListeners = new ArrayList<StateListener>();
	private static String lastState = "NOPROCESS";
	private static String lastMessage = "";

	/** The new listener hears the current state at once. */
	public static synchronized void addStateListener(StateListener listener) {
		if (!stateListeners.contains(listener)) {
			stateListeners.add(listener);
			listener.updateState(lastState, lastMessage, 0, levelOf(lastState));
		}
	}

	public static synchronized void removeStateListener(StateListener listener) {
		stateListeners.remove(listener);
	}

	/** Called by the tunnel service for each state it passes through. */
	public static synchronized void updateStateString(String state, String message) {
		lastState = state;
		lastMessage = message;
		for (StateListener listener : new ArrayList<StateListener>(stateListeners)) {
			listener.updateState(state, message, 0, levelOf(state));
		}
	}

	private static ConnectionStatus levelOf(String state) {
		if ("CONNECTED".equals(state)) {
			return ConnectionStatus.LEVEL_CONNECTED;
		} else if ("NOPROCESS".equals(state)) {
			return ConnectionStatus.LEVEL_NOTCONNECTED;
		} else if ("FATAL".equals(state)) {
			return ConnectionStatus.LEVEL_ERROR;
		}
		return ConnectionStatus.LEVEL_CONNECTING;
	}
}
