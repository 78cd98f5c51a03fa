/*
 * Immutable pair of a coarse connection state and an optional message; the one-argument
 * constructor leaves the message null. ConnectionStateTracker builds these from VPN status
 * updates.
 */
package com.drarania.android.sfandroidpo.connection;

public class ConnectionState
{
	public enum State
	{
		DISABLED,		// No connection
		INITIALIZING,	// Connection in progress
		ENABLED,		// Connected
		ERROR			// Error
	}

	private final State state;
	private final String messageId;

	public ConnectionState(State state, String messageId)
	{
		this.state = state;
		this.messageId = messageId;
	}

	public ConnectionState(State st)
	{
        this.state = st;
        this.messageId = null;
	}

	public State getState()
	{
		return state;
	}

	public String getMessageId()
	{
		return messageId;
	}
}
