/*
 * Checks whether a UDP server answers by sending a fixed hello datagram from up to three threads
 * started 200 ms apart, each waiting up to one second for any reply. doTest returns true as soon
 * as a success is seen, either between starts or while waiting; otherwise it waits for the
 * remaining threads and returns the last reported result. Workers report through the synchronized
 * returnResult, which sets the shared result, counts finished threads and notifies the waiting
 * caller.
 */
package com.drarania.android.sfandroidpo.connection;

import com.drarania.android.sfandroidpoc.logging.SFLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

public class UdpTester
{
	private static final String TAG = "UdpTester";

	/**
	 * All three threads start within about 400 ms, and each can wait the full receive timeout, so
	 * a complete failure takes at least about 1.4 s.
	 */
	static final int THREAD_COUNT = 3;
	static final int SO_TIMEOUT = 1000;
	static final int RETEST_DELAY = 200;

	final List<Thread> testThreads;
	public final String hostname;
	public final int port;
	/**
	 * Written by worker threads in returnResult; the last report wins.
	 */
	public boolean result = false;
	/**
	 * Changed only while holding this object's lock, in returnResult.
	 */
	private int finished = 0;

	public UdpTester(String host, int port)
	{
		this.hostname = host;
		this.port = port;
		testThreads = new LinkedList<Thread>();
	}

	public boolean doTest()
	{
		boolean success = true;

		// Initiate threads, with delay
		for (int i = 0; i < THREAD_COUNT; i++)
		{
			final Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean result = sendUDPPacket(hostname, port);
					returnResult(result);
				}
			}, "UDPTest-" + i);
			testThreads.add(t);

			t.start();

			// Sleep
			try
			{
				Thread.sleep(RETEST_DELAY);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// Check result
			if (result)
			{
				return success;
			}
		}

		synchronized (this)
		{
			// Pass i waits for the (i+1)th report. If two threads have already reported, finished
			// is 2, so passes 0 and 1 skip the wait and pass 2 waits for the third.
			for (int i = 0; i < THREAD_COUNT; i++)
			{
				try
				{
					// A result that came before this wait was already notified: don't wait for it.
					if (finished <= i)
						wait();
				}
				catch (InterruptedException e)
				{
					SFLog.d(TAG, "Interrupted waiting for UDP test result");
					// The interrupt flag is restored, so each later wait() throws at once and an
					// interrupted caller falls through to the last result.
					Thread.currentThread().interrupt();
				}

				if (result)
				{
					return success;
				}
			}
		}

		success = result;

		return success;
	}

	public synchronized void returnResult(boolean result)
	{
		this.result = result;
		finished++;
		notify();
	}

	private String getUDPHelloData() {
		return "38:76:cd:a4:be:7c:12:56:2c:c9:dc:0d:f7:ed:f9:45:7d:46:51:80:31:26:7c:e0:f2:6e:43:c3:07:00:00:00:01:4f:f3:35:c7:00:00:00:00:00";
	}

	// Converts a string of hex digit pairs into bytes
	public byte[] hexStringToByteArray(String s) {
		// Expects an even number of hex digits: "4f" becomes 4*16+15 = 79. An odd length throws on
		// the last pair.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
				+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	private boolean sendUDPPacket(String hostname, int port)
	{
		DatagramSocket clientSocket = null;
		try {
			SFLog.d(TAG, "Creating socket");
			clientSocket = new DatagramSocket();
			InetAddress IPAddress = InetAddress.getByName(hostname);

			byte[] receiveData = new byte[1024];
			// Colons are removed first because the converter reads characters strictly in pairs.
			byte[] sendData = hexStringToByteArray(this.getUDPHelloData().replace(":", ""));

			// Without this, receive() would block for as long as the server stays silent. With it,
			// a timeout raises an IOException, which returns false.
			clientSocket.setSoTimeout(SO_TIMEOUT);

			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);
			SFLog.d(TAG, "Sending packet (" + sendData.length + " bytes), hostname=" + hostname);
			clientSocket.send(sendPacket);

			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			SFLog.d(TAG, "Receiving packet");
			clientSocket.receive(receivePacket);

			// Any reply counts as success; its contents are not inspected.
			return true;
		} catch (IOException ioe) {
			SFLog.e(TAG, "Problem testing UDP for " + hostname + ":" + port + " - " + ioe.getMessage());
			return false;
		} finally {
			// Closed on every path where the socket was created, including timeouts and unknown
			// hosts.
			if (clientSocket != null) {
				clientSocket.close();
			}
		}
	}
}
