/*
 * Callbacks ConnectionStateTracker fires on state changes and on IPs seen while connected.
 */
package com.drarania.android.sfandroidpo.connection;

public interface ConnectionStateListener
{
	public void stateChanged(ConnectionState state);
	public void ipAddressDetermined(String ipAddress);
}
