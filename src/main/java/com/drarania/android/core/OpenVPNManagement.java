/*
 * Operations a VPN controller exposes; NetworkStateReceiver calls them to pause, resume or
 * reconnect the tunnel.
 */
package com.drarania.android.core;

public interface OpenVPNManagement {

	public static int mBytecountInterval = 2;

	public enum pauseReason {
		noNetwork, userPause, screenOff
	}

	public void pause(pauseReason reason);

	public void resume();

	public void networkChange();

	public boolean stopVPN();

	public void updateState();

	public void reconnect();
}
