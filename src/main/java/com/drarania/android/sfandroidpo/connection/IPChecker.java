/*
 * Polls a web endpoint for the device's public IPv4 address on its own thread and reports each
 * outcome to an IPListener. run() loops while running is true. A valid address goes to queriedIP
 * and the next check follows 30 seconds later; a failure or a reply that is not an address calls
 * limitedAccess and waits 120 seconds. ConnectionStateTracker starts it on ENABLED and stops it
 * with finish() plus an interrupt.
 */
package com.drarania.android.sfandroidpo.connection;

import android.content.Context;

import com.drarania.android.sfandroidpoc.Constant.JSONConstants;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class IPChecker implements Runnable
{
	private static final String TAG = "IPChecker";

	public interface IPListener
	{
		public void queriedIP(String ip);
		public void limitedAccess();
	}

	private final IPListener listener;
	private final Context context;
	/**
	 * The initial value is never used, because each pass of run sets 30 s or 120 s before
	 * sleeping.
	 */
	private int sleepDuration = 60000;
	/**
	 * Checked at the top of each pass; finish() clears it.
	 */
	private boolean running = true;

	public IPChecker(Context context, IPListener callback)
	{
		this.listener = callback;
		this.context = context;
	}

	public void finish()
	{
		running = false;
	}

	public String getIP(Context context) throws IOException
	{
        SFLog.i(TAG, "Get IP");
        URL url = new URL("http://update.ipcheck.example/ip.php");
        URLConnection conn = url.openConnection();

        // Build user-agent string
        String version = DataManager.getInstance().getVersion(context);
		String vendor = "Drarania";
		// For version "1.2" this gives "<vendor>Android/1.2(SF 1.2; <os.name>; <os.version>;
		// <os.arch>) <vendor>/1.2".
		String userAgent = vendor + "Android" + "/" + version + "(" + "SF" +
            " " + version + "; " + System.getProperty("os.name") + "; " +
            System.getProperty("os.version") + "; " + System.getProperty("os.arch") + ") " + vendor + "/" + version;
        
        // One-second timeouts keep a slow server from stalling the loop. A timeout throws an
        // IOException, which run treats like a bad reply.
        conn.setReadTimeout(1000);
        conn.setConnectTimeout(1000);
		conn.addRequestProperty(JSONConstants.HTTP_USER_AGENT, userAgent);
        // Starts the query
		InputStream input = conn.getInputStream();
        conn.connect();

        BufferedReader in = new BufferedReader(new InputStreamReader(input));

        StringBuilder sb = new StringBuilder();
        String response;

        try {
            // readLine drops line breaks, so a multi-line body is joined into one string before
            // matching.
            while ((response = in.readLine()) != null) {
                sb.append(response);
            }
        } finally {
            in.close();
        }

        response = sb.toString();

        if (!response.matches("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b")) {
            // Was not an IP address
            SFLog.w(TAG, "Response was not an IP address: " +
                    (response.length() < 141 ? response : response.substring(0, 140) + "..."));
            response = null;
        }

        return response;
	}

	@Override
	public void run()
	{
		String ip;

		while (running)
		{
			SFLog.i(TAG, "IP check loop");
			ip=null;
			// An IOException leaves ip null, and that null is handled below like a reply that is
			// not an address.
			try
			{
				ip = getIP(context);
			}
			catch (IOException e)
			{
			}
			SFLog.i(TAG, "IP address = "+ip);
			
			if (ip == null)
			{
				sleepDuration = 120000;
				listener.limitedAccess();
			}
			else
			{
				sleepDuration = 30000;
				listener.queriedIP(ip);
			}

			try
			{
				SFLog.i(TAG, "Sleeping for "+(sleepDuration/1000)+"s");
				Thread.sleep(sleepDuration);
			}
			catch (InterruptedException e)
			{
				SFLog.i(TAG, "IPChecker interrupted, returning");
				// An interrupt during the sleep ends the thread even if finish() was never called.
				break;
			}
		}
	}
}
