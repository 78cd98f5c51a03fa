/*
 * Builds backend request URLs and form fields for device, account, analytics, support and location
 * calls, then hands each request to a background service through an Intent, so none of these
 * methods waits for a response. Device identity comes from DataManager: the UUID, a token, the
 * version, and a password read from the stored Certificate. Most calls go to ExecutorService with
 * the whole query string in the "url" extra, an empty "body" and the caller's Messenger as
 * "handler". The account and support calls instead pass form fields to ExecutorPostService, which
 * posts them and sends the reply text to that Messenger.
 */
package com.drarania.android.webapi;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.webapi.parse.Certificate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class APIFacade
{
    private static final String TAG = "[SF] APIFacade";

    /**
     * Single shared instance. getInstance creates it on the first call and returns it to every
     * later caller. The class holds no other state.
     */
    private static APIFacade apiFacade = null;

    public static APIFacade getInstance()
    {
        if (apiFacade == null)
        {
            apiFacade = new APIFacade();
        }
        return apiFacade;
    }

    /**
     * Register device's UUID with the SF backend.
     */
    public void registerUUID(Context ctx, Messenger replyTo)
    {
        // The id, token and version values are appended as returned. Only the device name goes
        // through URLEncoder, so spaces and symbols in it are escaped: "My Phone" becomes
        // "My+Phone".
        StringBuilder url = new StringBuilder();
        url.append("https://api.vpnservice.example").append("/v2/device/register.php");

        url.append("?id=");
        url.append(DataManager.getInstance().getUUID(ctx));

        url.append("&token=");
        url.append(DataManager.getInstance().getToken(ctx));

        url.append("&name=");
        String deviceName = DataManager.getInstance().getDeviceName();
        try
        {
			url.append(URLEncoder.encode(deviceName, "UTF-8"));
		}
        catch (UnsupportedEncodingException e)
        {
			// If encoding fails, the exception is logged and reported and the name value stays
			// empty, as in "&name=&platform=". The request is still sent.
			e.printStackTrace();
			Crashlytics.logException(e);
		}

        url.append("&platform=").append(Constant.SF_PLATFORM);

        url.append("&version=");
        url.append(DataManager.getInstance().getVersion(ctx));

        // startService returns at once. This method only queues the request and does not wait for
        // a reply. replyTo travels in the Intent so the service can reach the caller.
        Intent intent = new Intent(ctx, ExecutorService.class);
        intent.putExtra("url", url.toString());
        intent.putExtra("body", "");
        intent.putExtra("handler", replyTo);

        ctx.startService(intent);
    }

    // -----------------------
    // Trial subscription
    // -----------------------
    public void checkTrialSubscription(Context ctx, Messenger replyTo)
    {
        StringBuilder url = new StringBuilder();
        // Everything, including the service start, is inside one try. If the certificate cannot be
        // read, or is null so that getPassword throws, the error is logged and reported and no
        // request is sent.
        try
        {
            Certificate cert = DataManager.getInstance().getCertificate(ctx);
            String devicePassword = cert.getPassword();
            // Parameter order is id, device_password, token, platform, version. None of these
            // values is URL-encoded, so each is sent exactly as DataManager or the certificate
            // returns it.
            url.append("https://api.vpnservice.example").append("/v2/device/update.php");

            url.append("?id=");
            url.append(DataManager.getInstance().getUUID(ctx));

            url.append("&device_password=");
            url.append(devicePassword);

            url.append("&token=");
            url.append(DataManager.getInstance().getToken(ctx));

            url.append("&platform=").append(Constant.SF_PLATFORM);

            url.append("&version=");
            url.append(DataManager.getInstance().getVersion(ctx));

            Intent intent = new Intent(ctx, ExecutorService.class);
            intent.putExtra("url", url.toString());
            intent.putExtra("body", "");
            intent.putExtra("handler", replyTo);

            ctx.startService(intent);
        }
        catch (Exception e)
        {
            SFLog.e(TAG, "Error checking trial subscription because: " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * The pairing request is sent even when the certificate step fails. If getCertificate throws,
     * the URL carries only id. If it returns null, "&password=" is already appended before
     * getPassword throws, so the URL ends with an empty password.
     */
    public void startPairing(Context ctx, Messenger replyTo)
    {
        // https://<host>/v2/device/startpairing.php?id=<uuid>&password=<device_password>
        StringBuilder url = new StringBuilder();
        url.append("https://api.vpnservice.example").append("/v2/device/startpairing.php");
        url.append("?id=");
        url.append(DataManager.getInstance().getUUID(ctx));

        try
        {
            Certificate cert = DataManager.getInstance().getCertificate(ctx);
            url.append("&password=");
            url.append(cert.getPassword());
        }
        catch (Exception e)
        {
            SFLog.e(TAG, e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        Intent intent = new Intent(ctx, ExecutorService.class);
        intent.putExtra("url", url.toString());
        intent.putExtra("body", "");
        intent.putExtra("handler", replyTo);

        ctx.startService(intent);
    }

    /**
     * Get Device Certificate
     */
    public void getCertificate(Context ctx, Messenger replyTo)
    {
        // getCertificate, getStatus and getStatistics each identify the device only by its UUID in
        // id, with no password or token.
        String url = "https://api.vpnservice.example" + "/v2/device/authconfig.php" + "?id="
                + DataManager.getInstance().getUUID(ctx);

        Intent intent = new Intent(ctx, ExecutorService.class);
        intent.putExtra("url", url);
        intent.putExtra("body", "");
        intent.putExtra("handler", replyTo);

        ctx.startService(intent);
    }

    public void getStatus(Context ctx, Messenger replyTo)
    {
        String url = "https://api.vpnservice.example" + "/v2/account/state.php" + "?id="
                + DataManager.getInstance().getUUID(ctx);
        Intent intent = new Intent(ctx, ExecutorService.class);
        intent.putExtra("url", url);
        intent.putExtra("body", "");
        intent.putExtra("handler", replyTo);

        ctx.startService(intent);
    }

    public void getStatistics(Context ctx, Messenger replyTo)
    {
        String url = "https://api.vpnservice.example" + "/v2/device/statistics.php" + "?id="
                + DataManager.getInstance().getUUID(ctx);
        Intent intent = new Intent(ctx, ExecutorService.class);
        intent.putExtra("url", url);
        intent.putExtra("body", "");
        intent.putExtra("handler", replyTo);

        ctx.startService(intent);
    }

    /**
     * Send user activity events to SF backend.
     */
    public void sendEvent(Context ctx, Messenger replyTo, Constant.EventType eventType,
            boolean isDevelopment, String message)
    {

        // https://<host>/v2/analytics/raise.php?id=UUID&event=EVENT&platform=PLATFORM&dev=true|false
        // [&msg=MESSAGE]
        StringBuilder url = new StringBuilder();

        // The query always carries id, event, platform and dev. dev is the boolean printed as
        // "true" or "false". event is the toString() text of eventType, appended without encoding.
        url.append("https://api.vpnservice.example").append("/v2/analytics/raise.php");

        url.append("?id=");
        String uuid = DataManager.getInstance().getUUID(ctx);
        url.append(uuid);
        url.append("&event=");
        url.append(eventType.toString());
        url.append("&platform=").append(Constant.SF_PLATFORM);
        url.append("&dev=");
        url.append(isDevelopment);

        // msg is optional. A null message leaves the parameter out. A non-null one is URL-encoded,
        // so "a&b" becomes "a%26b" and cannot split the query.
        if (message != null)
        {
            url.append("&msg=");
            try
            {
                url.append(URLEncoder.encode(message, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        Intent intent = new Intent(ctx, ExecutorService.class);
        intent.putExtra("url", url.toString());
        intent.putExtra("body", "");
        intent.putExtra("handler", replyTo);

        ctx.startService(intent);
    }

    /**
     * Send purchase receipts to SF backend.
     */
    public void sendReceipt(Context ctx, Messenger replyTo, String json_str)
    {

        // https://<host>/v2/subscription/subscribe-play.php?id=<uuid>&receipt=<receipt>

        StringBuilder url = new StringBuilder();

        url.append("https://api.vpnservice.example").append("/v2/subscription/subscribe-play.php");

        url.append("?id=");
        String uuid = DataManager.getInstance().getUUID(ctx);

        url.append(uuid);

        // A null receipt sends only the id. Otherwise the JSON text is URL-encoded into the
        // receipt parameter, which turns braces and quotes into escapes such as %7B and %22.
        if (json_str != null)
        {
            url.append("&receipt=");
            try
            {
                url.append(URLEncoder.encode(json_str, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        Intent intent = new Intent(ctx, ExecutorService.class);
        intent.putExtra("url", url.toString());
        intent.putExtra("body", "");
        intent.putExtra("handler", replyTo);

        ctx.startService(intent);
    }

    /**
     * Recovery reuses sendReceipt with the same receipt JSON. The log line runs only after the
     * request has been handed to the service.
     */
    public void recoverAcount(Context ctx, Messenger replyTo, String json_str)
    {
        // recovery is done by resending the receipt
        sendReceipt(ctx, replyTo, json_str);
        SFLog.i(TAG, "Recoving account");
    }

    public void loginDeviceWithAccount(Context ctx, Messenger replyTo, String username,
            String password)
    {
        // POST https://<host>/v2/account/logindevice.php
        /*
         * email - user email address, user_password - user account password, id - device's UUID,
         * device_password - device's password. These are sent as form fields.
         */
        String uuid = "";
        String device_password = "";
        StringBuilder url = new StringBuilder();
        // The URL and all four form fields are built inside the try, but the Intent is started
        // after it in any case. A failure in either DataManager lookup therefore leaves the URL
        // empty and the field map empty, and the service still starts.
        HashMap<String, String> mapForm = new HashMap<String, String>();
        try
        {
            uuid = DataManager.getInstance().getUUID(ctx);
            Certificate cert = DataManager.getInstance().getCertificate(ctx);
            // A null certificate is tolerated here: device_password stays the empty string and the
            // login is still attempted with it.
            if (cert != null)
            {
                device_password = cert.getPassword();
            }
            url.append("https://api.vpnservice.example").append("/v2/account/logindevice.php");
            mapForm.put("email", username);
            mapForm.put("user_password", password);
            mapForm.put("id", uuid);
            mapForm.put("device_password", device_password);
        }
        catch (Exception e)
        {
            SFLog.e(TAG, "Error creating URL caused by " + e.getMessage());
        }
        SFLog.i(TAG, "Attempting to log in account " + username + " with device " + uuid);
        // The field HashMap goes in as a Serializable extra. ExecutorPostService reads it back by
        // the same EXTRA_FIELDS key and adds each entry as a text part of a multipart POST.
        Intent intent = new Intent(ctx, ExecutorPostService.class);
        intent.putExtra(ExecutorPostService.EXTRA_URL, url.toString());
        intent.putExtra(ExecutorPostService.EXTRA_FIELDS, mapForm);
        intent.putExtra(ExecutorPostService.EXTRA_MESSENGER, replyTo);

        ctx.startService(intent);

    }

    public void registerAccount(Context ctx, Messenger replyTo, String username, String password)
    {
        // Registration sends only the email and password fields. It makes no device lookup and has
        // no try block.
        StringBuilder url = new StringBuilder();
        url.append("https://api.vpnservice.example").append("/v2/account/register.php");

        HashMap<String, String> mapForm = new HashMap<String, String>();
        mapForm.put("email", username);
        mapForm.put("password", password);

        SFLog.i(TAG, "Attempting to log in account " + username);
        Intent intent = new Intent(ctx, ExecutorPostService.class);
        intent.putExtra(ExecutorPostService.EXTRA_URL, url.toString());
        intent.putExtra(ExecutorPostService.EXTRA_FIELDS, mapForm);
        intent.putExtra(ExecutorPostService.EXTRA_MESSENGER, replyTo);

        ctx.startService(intent);

    }

    public void getSupportTopics(Context ctx, Messenger replyTo)
    {
        StringBuilder url = new StringBuilder();
        // Support topics are requested with no query parameters and no device identity.
        url.append("https://api.vpnservice.example").append("/v2/support/client/topics.php");

        SFLog.i(TAG, "Requesting support topics");
        Intent intent = new Intent(ctx, ExecutorService.class);
        intent.putExtra("url", url.toString());
        intent.putExtra("body", "");
        intent.putExtra("handler", replyTo);

        ctx.startService(intent);
    }

    // TODO NEED TO ACTUALLY VALIDATE THE TOPIC
    public void sendSupportMessage(Context ctx, Messenger replyTo, String topic, String message,
            ArrayList<File> attachments)
    {
        // Both values start as null. If the UUID lookup fails, both stay null. If the certificate
        // is null or throws, deviceId is set but device_password stays null. The report is still
        // posted, with null values in the map for the missing fields.
        String deviceId = null;
        String device_password = null;
        try
        {
            deviceId = DataManager.getInstance().getUUID(ctx);
            Certificate cert = DataManager.getInstance().getCertificate(ctx);
            device_password = cert.getPassword();
        }
        catch (Exception e)
        {
            SFLog.e(TAG, "Error generating message b/c no UUID and/or cert because: "
                    + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        HashMap<String, String> mapForm = new HashMap<String, String>();
        mapForm.put("id", deviceId);
        mapForm.put("device_password", device_password);
        mapForm.put("subject", topic);
        mapForm.put("description", message);

        
        Intent intent = new Intent(ctx, ExecutorPostService.class);
        // Attachments travel as an ArrayList<File> extra, which works because ArrayList and File
        // are both Serializable. The service adds each readable file as a "log" part.
        intent.putExtra(ExecutorPostService.EXTRA_URL, "https://api.vpnservice.example"
                + "/v2/support/client/report.php");
        intent.putExtra(ExecutorPostService.EXTRA_FIELDS, mapForm);
        intent.putExtra(ExecutorPostService.EXTRA_ATTACHMENTS, attachments);
        intent.putExtra(ExecutorPostService.EXTRA_MESSENGER, replyTo);
        ctx.startService(intent);
    }
    
    
    public void getDeviceLocation(Context ctx, Messenger replyTo)
    {
    	//https://<host>/v2/device/location/?id=<device_id>&device_password=<password>
    	try
    	{
            Certificate cert = DataManager.getInstance().getCertificate(ctx);
            // Unlike setDeviceLocation, this method checks for a null certificate, so in that case
            // nothing is sent and nothing is logged. Only an exception from DataManager or
            // startService reaches the catch.
            if (cert != null)
            {
                String devicePassword = cert.getPassword();
                String deviceId = DataManager.getInstance().getUUID(ctx);
                StringBuilder url = new StringBuilder();
                url.append("https://api.vpnservice.example").append("/v2/device/location/");
                // id and device_password are concatenated in without URL encoding.
                url.append("?id=" + deviceId +"&device_password=" + devicePassword);
                Intent intent = new Intent(ctx, ExecutorService.class);
                intent.putExtra("url", url.toString());
                intent.putExtra("body", "");
                intent.putExtra("handler", replyTo);

                ctx.startService(intent);
            }
        }
        catch (Exception e)
        {
            SFLog.e(TAG, "Cannot get vpn location: "
                    + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    
    public void setDeviceLocation(Context ctx, Messenger replyTo,String country)
    {
    	//https://<host>/v2/device/location/setlocation.php?id=<device_id>&device_password=<password>&cname=<country>
    	try
    	{
            Certificate cert = DataManager.getInstance().getCertificate(ctx);
            // A null certificate throws here and is caught, so nothing is sent. The country value
            // is URL-encoded.
            String devicePassword = cert.getPassword();
            String deviceId = DataManager.getInstance().getUUID(ctx);
            StringBuilder url = new StringBuilder();
            url.append("https://api.vpnservice.example").append("/v2/device/location/setlocation.php");
            // Only cname is encoded, so "United Kingdom" becomes "United+Kingdom". A null country
            // makes URLEncoder.encode throw, the catch below logs it, and no request goes out.
            url.append("?id=" + deviceId +"&device_password=" + devicePassword + "&cname=" + URLEncoder.encode(country, "UTF-8"));
            Intent intent = new Intent(ctx, ExecutorService.class);
            intent.putExtra("url", url.toString());
            intent.putExtra("body", "");
            intent.putExtra("handler", replyTo);

            ctx.startService(intent);
        }
        catch (Exception e)
        {
            SFLog.e(TAG, "Cannot get vpn location: "
                    + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    
    public void getDeviceIp(Context ctx, Messenger replyTo)
    {
    	//https://<host>/v2/device/ip.php
    	try
    	{
            // Calls the ip endpoint with no query parameters. The try covers only building the
            // Intent and starting the service.
            StringBuilder url = new StringBuilder();
            url.append("https://api.vpnservice.example").append("/v2/device/ip.php");
            Intent intent = new Intent(ctx, ExecutorService.class);
            intent.putExtra("url", url.toString());
            intent.putExtra("body", "");
            intent.putExtra("handler", replyTo);

            ctx.startService(intent);
    		
    	}
        catch (Exception e)
        {
        	SFLog.e(TAG, "Cannot get device ip: "+ e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    
}
