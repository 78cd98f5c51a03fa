/*
 * Drives an OpenVPN connection from an activity: a background thread parses the stored config into
 * a VpnProfile, probes UDP to pick the transport, registers the profile and asks Android for VPN
 * consent. Once consent exists, startOpenVpnThread arms a one-shot timeout timer and starts a
 * worker thread that copies the minivpn asset and starts the OpenVPN service with the profile's
 * intent. The launching flag, the selected profile, the retry count and the timer are shared
 * between the caller's thread, the connect thread and the timer thread. disconnect stops the
 * tunnel through the management interface of the service that setService supplied.
 */
package com.drarania.android.sfandroidpoc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.controller.MessageController;
import com.drarania.android.core.ConfigParser;
import com.drarania.android.core.OpenVPN;
import com.drarania.android.core.ProfileManager;
import com.drarania.android.core.VpnProfile;
import com.drarania.android.sfandroidpo.connection.ConnectionStateTracker;
import com.drarania.android.sfandroidpo.connection.UdpTester;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.webapi.APIFacade;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager {
    private static final String CONFIG_FILE = "drarania.android.ovpn";
    private static final String TAG = "ConnectionManager";
    /**
     * Guards connectToServer against overlapping launches; set inside the connect thread and
     * cleared on any failure there, on a bad profile and in disconnect.
     */
    private boolean isLaunchVPN = false;
    private boolean isVPNAuthorized = false;
    /**
     * Request code for the VPN consent activity, so the returned result can be matched in the
     * activity's onActivityResult.
     */
    public static final int START_VPN_PROFILE = 70;
    private boolean mCmfixed = false;
    /**
     * Counts startOpenVpnThread calls since the last give-up; read and reset by the timeout task
     * on the timer thread.
     */
    private int retryCount = 0;
    /**
     * At most one timeout is pending, because each startOpenVpnThread cancels the previous timer
     * before arming a new one.
     */
    private Timer connectionTimer;

    private Context appContext;
    private ConnectionStateTracker tracker;
    private String ipAddress = null;
    /**
     * Static, so shared by every instance in the process; once the binary has been copied and made
     * executable, writeMiniVPN skips further copies.
     */
    private static boolean minivpnwritten = false;

    /**
     * Set by the connect thread before launchVPN, then read by launchVPN and by the worker thread
     * that builds the service intent.
     */
    private VpnProfile mSelectedProfile = null;
    protected OpenVpnService mService;

    public ConnectionManager(Context context) {
        appContext = context;
        // The tracker gets a back reference to this manager and is handed each timeout timer in
        // startOpenVpnThread.
        tracker = new ConnectionStateTracker(context, this);
        SFLog.i(TAG, "------- ConnectionManager() [this=" + this + ",tracker=" + tracker +"]");
    }

    public ConnectionStateTracker getStateTracker() {
        return tracker;
    }

    public boolean isLaunchingVPN() {
        return isLaunchVPN;
    }

    public void setLaunchingVPN(boolean launchingVPN) {
        this.isLaunchVPN = launchingVPN;
    }

    public void setVPNAuthorized(boolean vpnAuthorized) {
        this.isVPNAuthorized = vpnAuthorized;
    }

    public boolean isVPNAuthorized() {
        return isVPNAuthorized;
    }

    public void setService(OpenVpnService mService) {
        SFLog.i(TAG, "setService() [service=" + mService + "]");
        // Replacing a live service is allowed but logged, since disconnect only reaches the newest
        // one.
        if (null != this.mService) {
            SFLog.w(TAG, "setService() [old=" + this.mService + ", new=" + mService);
        }
        this.mService = mService;
    }

    /**
     * Does nothing while a launch is in progress. Since connect only starts a thread, failures
     * inside that thread never reach these catch blocks: the thread reports them itself.
     */
    public void connectToServer(final Activity act) {
        if (!isLaunchingVPN()) {
            // Resets the auto-disabled-manual setting to false for every attempt that is not
            // blocked by a launch in progress.
            DataManager.getInstance().setAutoDisabledManual(act, false);

            SFLog.d(TAG, "connectToServer() ");
            try {
                connect(act);
            } catch (IOException e) {
                SFLog.e(TAG, e.getMessage());
                APIFacade.getInstance().sendEvent(act, null, Constant.EventType.CONNECTION_ERROR, false, e.getMessage().toString());
            } catch (ConfigParser.ConfigParseError e) {
                SFLog.e(TAG, e.getMessage());
                APIFacade.getInstance().sendEvent(act, null, Constant.EventType.CONNECTION_ERROR, false, e.getMessage().toString());
            }
        }
    }

    /**
     * Runs on a new thread because file reads and the UDP probe block. Any exception there is
     * shown to the user and clears the launching flag set below, so a later attempt can start.
     */
    private void connect(final Activity activity) throws IOException, ConfigParser.ConfigParseError {

        new Thread() {
            @Override
            public void run() {
                SFLog.i(TAG, "connect() -> Converting profile... Thread ID=" + Thread.currentThread().getId());
                // The server name is read before the flag is set; it is the host the UDP probe
                // targets.
                String LocationCName = DataManager.getInstance().getServerCName(appContext);
                setLaunchingVPN(true);
                ConfigParser p = new ConfigParser();
                try {
                    // The config is read from app-private storage under DataManager.CERT_FILENAME;
                    // a parse error lands in the catch below like any other exception.
                    InputStream is = appContext.openFileInput(DataManager.CERT_FILENAME);

                    p.parseConfig(is);
                    VpnProfile prof = p.convertProfile();


                    boolean useUdp = false;
                    SFLog.i(TAG, "connect() -> Test UDP");
                    UdpTester test = new UdpTester(LocationCName, Constant.OPENVPN_PORT);

                    // Force-TCP skips the probe entirely; otherwise a probe to the server on
                    // OPENVPN_PORT decides, and a failed probe falls back to TCP. Example: force
                    // TCP off and the probe succeeds, so mUseUdp ends up true.
                    boolean skipTest = DataManager.getInstance().isForceTcp(appContext);
                    if (skipTest) {
                        SFLog.i(TAG, "connect() -> Test UDP skipped -> force TCP setting enabled");
                        useUdp = false;
                    } else if (test.doTest()) {
                        SFLog.i(TAG, "connect() -> Test UDP -> SUCCESS use UDP");
                        useUdp = true;
                    } else {
                        SFLog.d(TAG, "connect() -> Test UDP -> FAILED use TCP");
                        useUdp = false;
                    }
                    prof.mUseUdp = useUdp;

                    mSelectedProfile = prof;

                    ProfileManager pm = ProfileManager.getInstance(appContext);

                    // The profile is registered with ProfileManager before launchVPN, which reads
                    // it back from mSelectedProfile.
                    pm.addProfile(prof);
                    launchVPN(activity);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    setLaunchingVPN(false);
                    MessageController.doShowMessage(activity, "CONNECTION ERROR", "Can't start the connection. Try again.");
                }
            }
        }.start();
    }

    public void disconnect(Context ctx) {
        SFLog.i(TAG, "disconnect() stopOpenVPN and stopService");
        // stopVPN needs both a service and its management interface; without either, only an error
        // is logged.
        if (mService != null && mService.getManagement() != null) {
            try {
                mService.getManagement().stopVPN();
            } catch (Exception e) {
                SFLog.e(TAG, "Failed to cleanly stop VPN service: " + e.getMessage());
            }
        } else {
            SFLog.e(TAG, "disconnect() can't close Tunnel [mService=" + mService + "]");
        }
        // Cleared even when no tunnel could be stopped, so connectToServer is no longer blocked
        // afterwards.
        setLaunchingVPN(false);
    }

    /**
     * Synchronized so two callers cannot both cancel and replace connectionTimer at once. Worked
     * count: retryCount starts at 0 and rises by one per call; the timeout after the fifth call
     * sees 5, which is not below CONNECTION_ESTABLISH_RETRY_COUNT, so auto-connect is switched off
     * and the count resets, giving five attempts in all.
     */
    public synchronized void startOpenVpnThread(final Activity act) {
        SFLog.i(TAG, "startOpenVpnThread() setup short cut");
        if (connectionTimer != null)
            connectionTimer.cancel(); // Terminate the timer thread
        connectionTimer = new Timer();
        // After CONNECTION_ESTABLISH_TIMEOUT (60000 ms) the task tears the attempt down, reports a
        // DISABLED event and then retries or gives up; in this class only a later
        // startOpenVpnThread or stopOpenVpnThread cancels it.
        connectionTimer.schedule(new TimerTask() {
            public void run() {
                disconnect(act);
                APIFacade.getInstance().sendEvent(act, null, Constant.EventType.DISABLED, false, "Disabled openVPN tunnel action");
                // Without auto-connect there is no retry: the user is told to try again and the
                // count resets.
                if (DataManager.getInstance().isAutoConnect(act)) {
                    if (retryCount < Constant.CONNECTION_ESTABLISH_RETRY_COUNT) {
                        connectToServer(act);
                    } else {
                        DataManager.getInstance().setAutoConnect(act, false);
                        MessageController.doShowMessage(act, "CONNECTION TIMEOUT", "Can't connect to the server. Retried " + retryCount + " times. Changed to manual mode.");
                        SFLog.i(TAG, "CONNECTION TIMEOUT >>> Can't connect to the server. Can't connect to the server. Retried " + retryCount + " times. connectionTimer=" + connectionTimer);
                        retryCount = 0;
                    }
                } else {
                    MessageController.doShowMessage(act, "CONNECTION TIMEOUT", "Can't connect to the server. Try again.");
                    SFLog.i(TAG, "CONNECTION TIMEOUT >>> Can't connect to the server. Try again. connectionTimer=" + connectionTimer);
                    retryCount = 0;
                }
            }
        }, Constant.CONNECTION_ESTABLISH_TIMEOUT);
        tracker.addTimeoutTimer(connectionTimer);
        retryCount++;
        // The connection itself runs on a separate worker thread while the timer keeps counting
        // alongside it.
        new startOpenVpnThread(act).start();
    }

    public void stopOpenVpnThread(Activity act) {
        SFLog.i(TAG, "stopOpenVpnThread() stop the connection thread");
        // Only cancels the pending timeout; it neither stops the tunnel nor resets retryCount.
        if (connectionTimer != null)
            connectionTimer.cancel();
    }


    private void launchVPN(Activity activity) {
        // checkProfile returns a string resource id. Anything but no_error_found aborts before
        // asking for consent, and clears the launching flag so a later attempt can start.
        int vpnok = mSelectedProfile.checkProfile();
        if (vpnok != R.string.no_error_found) {
            setLaunchingVPN(false);
            MessageController.doShowMessage(activity, "INCORRECT PROFILE", "There is some problem in your profile");
        } else {
            // VpnService.prepare returns an Intent while the user has not yet consented, and null
            // once this app is the prepared VPN app; only the null path starts the connection
            // here.
            Intent intent = VpnService.prepare(activity);
            if (intent != null) {
                try {
                    // The consent result comes back to the activity with request code
                    // START_VPN_PROFILE; this method does not wait for it.
                    activity.startActivityForResult(intent, START_VPN_PROFILE);
                } catch (ActivityNotFoundException ane) {
                    // Some system images ship without VPN support
                    OpenVPN.logError(TAG, R.string.no_vpn_support_image);
                }
            } else {
                SFLog.w(TAG, (isVPNAuthorized() ? "Authorized" : "Not Authorized"));
                // A null intent means consent already exists, so the flag is recorded as
                // authorized before starting.
                setVPNAuthorized(true);
                SFLog.w(TAG, "The VPN application is already prepared.! So start Thread");
                startOpenVpnThread(activity);
            }
        }

    }

    /**
     * Returns true when the binary is already present and executable, or after a successful copy;
     * returns false when copying fails or the executable bit cannot be set.
     */
    private boolean writeMiniVPN(Context ctx) {
        File mvpnout = new File(ctx.getCacheDir(), "minivpn");
        if (!mvpnout.exists() || !mvpnout.canExecute()) {
            if (!minivpnwritten) {

                try (InputStream mvpn = ctx.getAssets().open("minivpn");
                     FileOutputStream fout = new FileOutputStream(mvpnout)) {

                    // Copies the asset into the cache directory in 4096-byte chunks; read returns
                    // -1 at the end of the asset, which ends the loop.
                    byte[] buf = new byte[4096];
                    int lenread = mvpn.read(buf);
                    while (lenread > 0) {
                        fout.write(buf, 0, lenread);
                        lenread = mvpn.read(buf);
                    }
                    // Closed before the executable bit is set, so every byte is written first; the
                    // automatic close at the end of the try has no further effect.
                    fout.close();
                    if (!mvpnout.setExecutable(true))
                        return false;
                    minivpnwritten = true;

                } catch (IOException e) {
                    SFLog.e(TAG, "Error writing minivpn", e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Worker thread started once per startOpenVpnThread call; it holds the activity only as a
     * plain Context.
     */
    private class startOpenVpnThread extends Thread {
        private final Context ctx;

        public startOpenVpnThread(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            startOpenVpn();
        }

        /**
         * No service is started when the binary copy fails or when no profile has been selected;
         * either case only logs.
         */
        void startOpenVpn() {
            // We got the Permission, now choose what to do
            if (ctx != null) {
                // check for the binary needed first
                if(!writeMiniVPN(ctx)) {
                    OpenVPN.logMessage(VpnStatus.LogLevel.DEBUG, "", "Error writing minivpn binary");
                } else {
                    OpenVPN.logMessage(VpnStatus.LogLevel.DEBUG, "", ctx.getString(R.string.building_configration));
                    if (mSelectedProfile != null) {
                        Intent startVPN = mSelectedProfile.getStartServiceIntent(ctx);
                        SFLog.i(TAG, "Starting openvpn service [startVPN=" + startVPN + "]");
                        ctx.startService(startVPN);
                    }
                }

            }
        }

    }
}
