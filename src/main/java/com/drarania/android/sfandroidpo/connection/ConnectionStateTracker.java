/*
 * Turns VPN status strings from VpnStatus into ConnectionState values and broadcasts them to
 * registered listeners; status strings missing from stateMapping are ignored. Entering ENABLED
 * cancels any timeout timer, clears the manager's launching flag and starts a single IPChecker
 * thread, whose results come back through queriedIP and limitedAccess. Entering DISABLED stops
 * that thread. Listeners sit in a synchronized list and are notified while its lock is held, so
 * another thread that adds or removes a listener waits until the broadcast ends.
 */
package com.drarania.android.sfandroidpo.connection;

import android.content.Context;

import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class ConnectionStateTracker implements VpnStatus.StateListener, IPChecker.IPListener
{
	private static final String TAG = "ConnectionStateTracker";

	private Context context;
	private ConnectionManager cm;
	/**
	 * The synchronized wrapper guards single calls, but iterating it still needs an explicit lock
	 * on the list, which updateState and queriedIP take.
	 */
	List<ConnectionStateListener> listeners = null;
	/**
	 * Null until the first mapped status arrives, so isEnabled returns false before then.
	 */
	ConnectionState currentState = null;
	IPChecker ipCheck = null;
	Thread ipCheckThread = null;
	/**
	 * Set by addTimeoutTimer and only ever cancelled here, on entering ENABLED.
	 */
	private Timer connectionTimer;
    /**
     * The last mapped state, kept only to detect a step from ERROR to DISABLED.
     */
    private ConnectionState.State prevState = null;

	final Map<String, ConnectionState.State> stateMapping;

	public ConnectionStateTracker(Context context, ConnectionManager cm)
	{
		this.context = context;
		this.cm = cm;
		stateMapping = getStateMappings();
		listeners = Collections.synchronizedList(new LinkedList<ConnectionStateListener>());
		// The tracker receives status updates from construction onward; nothing in this class
		// removes the registration.
		VpnStatus.addStateListener(this);
	}

	public ConnectionState getConnectionState()
	{
		return currentState;
	}

	public void addListener(ConnectionStateListener l)
	{
		synchronized (listeners)
		{
			listeners.add(l);			
		}
	}

	/**
	 * Removes every registration of the listener.
	 */
	public void removeListener(ConnectionStateListener l)
	{
		listeners.removeAll(Collections.singleton(l));
	}
	
	public void addTimeoutTimer(Timer connectionTimer)
	{
		this.connectionTimer = connectionTimer;
	}

	/**
	 * Returns a new map on each call, and the constructor keeps one copy. RESOLVE and AUTH both
	 * map to INITIALIZING, so a RESOLVE followed by an AUTH notifies listeners twice with the same
	 * state.
	 */
	public Map<String, ConnectionState.State> getStateMappings()
	{
		Map<String, ConnectionState.State> out = new HashMap<String, ConnectionState.State>();
		out.put(Constant.CONNECTED, ConnectionState.State.ENABLED);
		out.put(Constant.NOPROCESS, ConnectionState.State.DISABLED);
		out.put(Constant.FATAL, ConnectionState.State.ERROR);
		out.put(Constant.RESOLVE, ConnectionState.State.INITIALIZING);
		out.put(Constant.AUTH, ConnectionState.State.INITIALIZING);
		return out;
	}

	@Override
	public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level)
	{
		// An unmapped status string gives null and falls through without touching prevState or
		// currentState and without notifying anyone.
		ConnectionState.State st = stateMapping.get(state);

		if ((st != null))
		{
            // Checks if the state changed from an error to a disabled and if it did then we set our VPN launch
            // flag to false so it allows us to launch it again.
            if( (ConnectionState.State.ERROR == prevState) && (ConnectionState.State.DISABLED == st) )
            {
                // We need to set this to false so we can launch our connection again.
                cm.setLaunchingVPN(false);
            }
            prevState = st;

            synchronized (this)
            {
                // The timer field is never cleared, so every ENABLED update while a timer is set
                // calls cancel on it again and resets the launching flag.
                if (st == ConnectionState.State.ENABLED && connectionTimer != null)
                {
                    SFLog.d(TAG, "connectionTimer - canceled! connectionTimer=" + connectionTimer);
                    connectionTimer.cancel();

                    // We need to set this to false so we can launch our connection again at a later time.
                    cm.setLaunchingVPN(false);
                }

                // The null check limits this to one checker thread; repeated ENABLED updates leave
                // the running one in place.
                if (st == ConnectionState.State.ENABLED && ipCheckThread == null)
                {
                    SFLog.i(TAG, "Creating IP check thread");
                    ipCheck = new IPChecker(context, this);
                    ipCheckThread = new Thread(ipCheck, "IPChecker");
                    ipCheckThread.start();
                }

                if (st == ConnectionState.State.DISABLED && ipCheckThread != null)
                {
                    // finish() stops the loop at its next check, and interrupt() breaks it out of
                    // Thread.sleep at once.
                    ipCheck.finish();
                    ipCheck = null;
                    ipCheckThread.interrupt();
                    ipCheckThread = null;
                }
            }

            // The message is the raw status joined to the log text: status "X" with log "y" gives
            // "X: y".
            currentState = new ConnectionState(st, state + ": " + logmessage);

            synchronized (listeners)
            {
                for (ConnectionStateListener listener : listeners)
                    listener.stateChanged(currentState);
            }
		}
	}

	public boolean isEnabled()
	{
		SFLog.i(TAG, "isEnabled() currentState="+currentState);
		return currentState!=null && (currentState.getState()==ConnectionState.State.ENABLED);
	}

	@Override
	public void queriedIP(String ip)
	{
		SFLog.i(TAG, "IP = " + ip);
		// Results arriving after the state has left ENABLED are dropped, because the checker may
		// still be finishing a request.
		if(isEnabled())
		{
			synchronized (listeners)
			{
				for(ConnectionStateListener listener : listeners)
					listener.ipAddressDetermined(ip);
			}
		}
	}

	@Override
	public void limitedAccess()
	{
		if(isEnabled())
		{
            // Only logged; listeners are not told about limited access.
            SFLog.logItem(new VpnStatus.LogItem(VpnStatus.LogLevel.DEBUG, TAG, "limitedAccess, no IP recieved"));
		}
	}
}
