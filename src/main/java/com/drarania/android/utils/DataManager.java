/*
 * Persists a VPN client's settings and state through one shared instance. Flags, counters, version
 * and billing strings go to SharedPreferences: the private PREFS_FILE, two stores that each hold a
 * single key, and the default preferences. A Certificate is cached in memory, serialized to
 * app-private storage and expanded into an OpenVPN client config. Most accessors lock on the
 * instance so that read-modify-write steps, such as the traffic and session totals, do not
 * interleave with other calls. checkAutoConnection combines the stored flags with live network and
 * tracker state to decide whether to start a connection, and the log helpers write to and trim a
 * file on external storage.
 */
package com.drarania.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.billing.BillingConfig;
import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.webapi.parse.Certificate;

import de.blinkt.openvpn.core.OpenVpnService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.UUID;

public class DataManager {
	/**
	 * Created by the first getInstance call and returned by every later call; the synchronized
	 * blocks below all lock this object.
	 */
	private static DataManager instance;
	/**
	 * Cached by the first getUUID call that has a non-null context; null until then.
	 */
	private String deviceUUID;
    /**
     * In-memory copy set by setCertificate or loaded by getCertificate; once non-null,
     * getCertificate never reads the file again.
     */
    private Certificate certificate;
    /**
     * Held only in memory, so it is false again after every process start until
     * setAccountExpired(true) runs.
     */
    private boolean isExpired = false;

    /**
     * The public keys below are read and written through PreferenceManager's default
     * SharedPreferences, not through PREFS_FILE.
     */
    public static final String PREFS_AUTO_DISABLED_MANUAL = "sf_auto_connect_dis_manual";
    public static final String PREFS_AUTO_CONNECT = "sf_auto_connect";
    public static final String PREFS_AUTO_BOOT = "sf_auto_boot";
    public static final String PREFS_IS_PAIRED = "sf_is_paired";
    public static final String PREFS_FORCE_TCP = "sf_force_tcp";
    public static final String PREFS_SERVER_CNAME = "sf_server_cname";
    public static final String PREFS_SHOW_OFF_NOTIFICATION = "sf_off_notification";

    private static String TAG = "DataManager";
    /**
     * The keys from here through PREFS_SESSIONS_COUNT are stored in PREFS_FILE; REGISTERED_USER
     * and HAS_RECEIVED_TRIAL use the default preferences instead.
     */
    protected static final String PREFS_FIRST_LAUNCH = "sf_first_lunch";
    protected static final String PREFS_IS_REGISTERED_UUID = "isUUIDRegistered";
    protected static final String PREFS_TOKEN = "accountToken";
    protected static final String PREFS_TRAFFIC_IN =  "sf_traffic_in";
    protected static final String PREFS_TRAFFIC_OUT =  "sf_traffic_out";
    protected static final String PREFS_ISSAVED_CERT =  "isSavedCertificate";
    protected static final String PREFS_PENDING_BILLING =  "sf_pending_billing";
    protected static final String PREFS_LAST_LAUNCH_VERSION =  "sf_last_launch_version";
    protected static final String PREFS_SESSIONS_COUNT =  "sf_sessions_count";
    /**
     * Passed as the name to getSharedPreferences, which gives a store separate from the default
     * preferences.
     */
    protected static final String PREFS_FILE = "drarania_data.xml";
    /**
     * Used both as the name of its own preferences store and as the only key inside it;
     * EVALUATION_TIME_REMAINING works the same way.
     */
    protected static final String DISABLE_AUTO_CONNECT_PREFERENCE = "disable_auto_connect_preference";
    public static final String EVALUATION_TIME_REMAINING = "evaluation_time_remaining";
    protected static final String REGISTERED_USER = "registered_user";
    protected static final String HAS_RECEIVED_TRIAL = "has_received_trial";
    /**
     * CA_FILENAME is opened from the APK assets. CERT_FILENAME names the generated OpenVPN config
     * and CERT_CLASS_FILENAME the serialized Certificate, both in app-private storage.
     */
    protected static final String CA_FILENAME ="ca.crt";
    public static final String CERT_FILENAME = "certificate.file";
    protected static final String CERT_CLASS_FILENAME = "certificate.dat";

    /**
     * Lazily creates the instance on the first call and hands out the same object afterwards.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Reads true until setFirstLaunch(context, false) has been committed, because an absent key
     * defaults to true.
     */
    public boolean isFirstLaunchEver(Context context) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            return prefs.getBoolean(PREFS_FIRST_LAUNCH, true);
        }
    }

    /**
     * Compares the versionName saved by updateStoredApplicationVersion with the installed one as
     * plain strings. Any difference, including a downgrade, gives true. After a fresh install
     * nothing is saved, so "0" is compared with, for example, "2.1" and the result is true.
     * Reading never updates the saved value, so the result stays true until
     * updateStoredApplicationVersion runs.
     */
    public boolean isFirstLaunchOnApplicationUpdate(Context context) {
        boolean result = false;
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String savedVersion = prefs.getString(PREFS_LAST_LAUNCH_VERSION, "0");
            String curVersion = "0";
            try {
                // If the lookup of the app's own package fails, curVersion stays "0", which
                // matches only a store that never had a version written.
                curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                SFLog.v(TAG, e.getMessage());
            }
            SFLog.w(TAG, "Saved Version: " + savedVersion);
            SFLog.w(TAG, "Current Version: "+ curVersion);
            if (!savedVersion.equals(curVersion)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Saves the installed versionName so that isFirstLaunchOnApplicationUpdate reports false until
     * the next version change. A failed lookup stores "0".
     */
    public void updateStoredApplicationVersion(Context context) {
        synchronized (this) {
            String currentVersion = "0";
            try {
                currentVersion =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                SFLog.v(TAG, e.getMessage());
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString(PREFS_LAST_LAUNCH_VERSION, currentVersion);
            // commit writes synchronously, so the value is on disk when this method returns.
            prefEditor.commit();
            SFLog.v(TAG, "updateStoredApplicationVersion, " + currentVersion);
        }
    }

    /**
     * Set to true by every setAutoConnect call. checkAutoConnection connects only while this reads
     * false, which is the default.
     */
    public boolean isAutoDisabledManual(Context context) {
        synchronized (this) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean result = pref.getBoolean(PREFS_AUTO_DISABLED_MANUAL, false);
            Log.d(TAG, "isAutoDisabledManual() result=" + result);
            return result;
        }
    }

    /**
     * An absent key reads true, so auto-connect counts as on after a fresh install.
     */
    public boolean isAutoConnect(Context context) {
        synchronized (this) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean result = pref.getBoolean(PREFS_AUTO_CONNECT, true);
            Log.d(TAG, "isAutoConnect() result=" + result);
            return result;
        }
    }

    /**
     * Every call sets the manual flag to true, whatever the value of on, and checkAutoConnection
     * requires that flag to be false.
     */
    public void setAutoConnect(Context context, boolean on) {
        synchronized (this) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean(PREFS_AUTO_CONNECT, on);
            prefEditor.commit();
            // The nested call locks the same monitor again, which Java allows because monitors are
            // reentrant.
            setAutoDisabledManual(context, true);
        }
    }

    /**
     * Defaults to false; setIsPaired is the writer in this class.
     */
    public boolean isPaired(Context context) {
        synchronized (this) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean result = pref.getBoolean(PREFS_IS_PAIRED, false);
            Log.d(TAG, "isPaired() result=" + result);
            return result;
        }
    }

    public void setIsPaired(Context context, boolean isPaired) {
        synchronized (this) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean(PREFS_IS_PAIRED, isPaired);
            prefEditor.commit();
        }
    }

    /**
     * A null context makes this a no-op instead of failing on getDefaultSharedPreferences.
     */
    public void setAutoDisabledManual(Context context, boolean on) {
        if (context != null) {
            synchronized (this) {
                Log.w(TAG, "setAutoDisabledManual() [state=" + on + "]");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean(PREFS_AUTO_DISABLED_MANUAL, on);
                prefEditor.commit();
            }
        }
    }

    /**
     * Defaults to true when the key was never written.
     */
    public boolean isShowNotificationIcon(Context context) {
        synchronized (this) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean result = pref.getBoolean(PREFS_SHOW_OFF_NOTIFICATION, true);
            return result;
        }
    }

    /**
     * Defaults to false when unset; this class has no setter for the key.
     */
    public boolean isForceTcp(Context context) {
        synchronized (this) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean result = pref.getBoolean(PREFS_FORCE_TCP, false);
            return result;
        }
    }

    /**
     * Builds a new host name on every call from three dot-joined parts: a RandomString with length
     * argument 10, the device UUID, and a fixed domain. The random part differs per call, and the
     * value saved by setServerCName is not read. With a null context and no cached UUID, string
     * concatenation puts "null" in the middle label.
     */
    public String getServerCName(Context context) {
        synchronized (this) {
            String random = RandomString.GetRandomString(10);
            String uuid = getUUID(context);
            String hostname = "tunnel-hosts.example";
            String result = random + "." + uuid + "." +  hostname;
            return result;
        }
    }

	/**
	 * Stores the name under PREFS_SERVER_CNAME in the default preferences.
	 */
	public void setServerCName(Context context, String serverCName) {
        synchronized (this) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString(PREFS_SERVER_CNAME, serverCName);
            prefEditor.commit();
        }
    }

	/**
	 * A null or empty user is only logged, and any previously stored user is kept.
	 */
	public void setRegisteredUser(Context context, String user) {
        if (user != null && !user.isEmpty()) {
            synchronized (this) {
                Log.w(TAG, "setRegisteredUser to " + user);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString(REGISTERED_USER, user);
                prefEditor.commit();
            }
        } else {
            Log.w(TAG, "Failed to set registered user because it is blank or null");
        }
	}

    /**
     * Returns "none" when no user was ever stored.
     */
    public String getRegisteredUser(Context context) {
        synchronized (this) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String result = prefs.getString(REGISTERED_USER, "none");
            return result;
        }
    }

	/**
	 * A null context is ignored.
	 */
	public void setReceivedTrial(Context context, boolean receivedTrial) {
        if (context != null) {
            synchronized (this) {
                Log.w(TAG, "hasReceivedTrial to " + receivedTrial);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean(HAS_RECEIVED_TRIAL, receivedTrial);
                prefEditor.commit();
            }
        }
	}

    /**
     * Defaults to false when never set.
     */
    public boolean hasReceivedTrial(Context context) {
        synchronized (this) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean result = prefs.getBoolean(HAS_RECEIVED_TRIAL, false);
            return result;
        }
    }

    /**
     * The context is not used; the answer comes from the in-memory isExpired flag.
     */
    public boolean isAccountExpired(Context context) {
        return isExpired;
    }

    /**
     * A missing state tracker counts as not enabled. connectionManager itself must be non-null.
     */
    public boolean isConnectionEnable(ConnectionManager connectionManager){
		boolean result = false;
		if (connectionManager.getStateTracker() != null){
			result = connectionManager.getStateTracker().isEnabled();
		}
        SFLog.d(TAG, "isConnectionEnable() result= " + result);
        return result;
	}

    public void setAccountExpired(boolean value) {
        isExpired = value;
    }

    /**
     * Matches running services against OpenVpnService by fully qualified class name.
     * Integer.MAX_VALUE removes the limit on how many entries are returned, and on Android 8.0 and
     * later the list covers only the caller's own services.
     */
    public boolean isOpenVPNServiceRunning(Context context){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.d(TAG, "isAutoConnect() service run =" + service.service.getClassName());
            if (OpenVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


	/**
	 * PREFS_FIRST_LAUNCH lives in PREFS_FILE, so clearing the default preferences does not reset
	 * it.
	 */
	public void setFirstLaunch(Context context, boolean val) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean(PREFS_FIRST_LAUNCH, val);
            prefEditor.commit();
        }
	}

	/**
	 * Defaults to false until setUUIDRegistered(context, true) commits.
	 */
	public boolean isUUIDRegistered(Context context) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            return prefs.getBoolean(PREFS_IS_REGISTERED_UUID, false);
        }
	}

	public void setUUIDRegistered(Context context, boolean val) {
        if (context != null) {
            synchronized (this) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean(PREFS_IS_REGISTERED_UUID, val);
                prefEditor.commit();
            }
        }
	}

	/**
	 * Reads from the store named EVALUATION_TIME_REMAINING. When the key is absent, the fallback
	 * is the integer resource default_evaluation_period, so a fresh install reports the full
	 * period.
	 */
	public int getDaysRemaining(Context context){
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(EVALUATION_TIME_REMAINING, Context.MODE_PRIVATE);
            return prefs.getInt(EVALUATION_TIME_REMAINING, context.getResources().getInteger(R.integer.default_evaluation_period));
        }
	}

	/**
	 * A null context is ignored; otherwise the count replaces the stored one rather than being
	 * added to it.
	 */
	public void setDaysRemaining(Context context, int daysRemaining) {
        if (context != null) {
            synchronized (this) {
                SharedPreferences prefs = context.getSharedPreferences(EVALUATION_TIME_REMAINING, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putInt(EVALUATION_TIME_REMAINING, daysRemaining);
                prefEditor.commit();
            }
        }
	}

	/**
	 * Defaults to true when the key was never written.
	 */
	public boolean getDisableAutoconnectPreference(Context context) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(DISABLE_AUTO_CONNECT_PREFERENCE, Context.MODE_PRIVATE);
            return prefs.getBoolean(DISABLE_AUTO_CONNECT_PREFERENCE, true);
        }
	}

	/**
	 * Writes without locking on this instance, unlike the getter; a null context is ignored.
	 */
	public void setDisableAutoconnectPreference(Context context, boolean disableAutoconnect) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(DISABLE_AUTO_CONNECT_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean(DISABLE_AUTO_CONNECT_PREFERENCE, disableAutoconnect);
            prefEditor.commit();
        }
	}


    /**
     * Asks DeviceUuidFactory once and caches the string for later calls. With a null context
     * before any successful call, the result is null.
     */
    public String getUUID(Context context) {
        if (deviceUUID == null && context != null) {
            deviceUUID = new DeviceUuidFactory(context).getDeviceUuid().toString();
        }
		return deviceUUID;
    }

    /**
     * The first call creates a random UUID and commits it to PREFS_FILE, so later calls return the
     * same token. An absent key reads as the empty default and triggers generation. The method
     * takes no lock, so two first calls racing could each store a different token, and the later
     * commit wins.
     */
    public String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String token = prefs.getString(PREFS_TOKEN, "");
        if (token.equals("")) {
        	token = UUID.randomUUID().toString();
        	SFLog.i(TAG, ">>> Generate new TOKEN!");

        	SharedPreferences.Editor prefEditor = prefs.edit();
        	prefEditor.putString(PREFS_TOKEN, token);
        	prefEditor.commit();
        }
        return token;
    }

    /**
     * Returns versionCode as text; a failed package lookup gives "-1".
     */
    public String getVersion(Context context) {
        int ver = -1;
        try {
            ver = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        return  "" + ver;
    }

    /**
     * A failed lookup leaves the empty default. A null versionName becomes "null" through the
     * string concatenation.
     */
    public String getVersionName(Context context) {
        String ver = "";
        try {
            ver = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return  "" + ver;
    }

    /**
     * A null context gives false. The flag is set by both setCertificate and
     * generateCertificateFile.
     */
    public boolean isCertificateSaved(Context context) {
        boolean result = false;
        if (context != null) {
            synchronized (this) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                result = prefs.getBoolean(PREFS_ISSAVED_CERT, false);
            }
        }
        return result;
    }

	/**
	 * Caches cert, writes its serialized form to CERT_CLASS_FILENAME and sets the saved flag, then
	 * builds the OpenVPN config from the same object. The return value comes only from the config
	 * step. An I/O error while writing the serialized copy is printed and does not change it. cert
	 * must be non-null, because generateCertificateFile reads its password, certificate and key.
	 */
	public boolean setCertificate(Context context, Certificate cert) {
        boolean result = false;

        if (context != null) {
            synchronized (this) {
                certificate = cert;

                byte[] certBytes = serializeObject(cert);
                FileOutputStream fos;
                try {
                    // Store the serialized Certificate object
                    fos = context.openFileOutput(CERT_CLASS_FILENAME, Context.MODE_PRIVATE);
                    // The flag is committed only after the write and close succeed, so an
                    // exception here skips it.
                    fos.write(certBytes);
                    fos.close();

                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putBoolean(PREFS_ISSAVED_CERT, true);
                    prefEditor.commit();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Generate OVPN Certificate File
                result = generateCertificateFile(context, CERT_FILENAME, certificate);
            }
        }
        return result;
    }


	/**
	 * Returns the cached copy when present. Otherwise it reads CERT_CLASS_FILENAME into a buffer
	 * of one million bytes and deserializes it. readObject stops after one object, so unused zero
	 * bytes at the end of the buffer are never parsed. Any failure, such as a missing file, is
	 * logged and leaves the result null.
	 */
	public Certificate getCertificate(Context context) {
        if (certificate != null) {
            return certificate;
        } else {
            byte[] certBytes = new byte[1000000];
            FileInputStream fis;
            try {
                fis = context.openFileInput(CERT_CLASS_FILENAME);
                fis.read(certBytes);
                fis.close();
                // A null from deserializeObject leaves certificate null, so the next call tries
                // the file again.
                Certificate cert = (Certificate)deserializeObject(certBytes);
                certificate = cert;
            } catch (Exception e) {
                SFLog.e(TAG, "No certificate found");
            }
            return certificate;
        }
    }

    /**
     * Writes an OpenVPN client config under the given name in app-private storage. The result is
     * true once the whole file is written. I/O errors are logged, reported to Crashlytics and
     * give false.
     */
    public boolean generateCertificateFile(Context context, String name, Certificate cert) {
        boolean result = false;

        if (context != null) {
            try {
                String newline = "\n";
                // A new random host name is drawn each time, so every regenerated config has a
                // different remote line.
                String serverCName = getServerCName(context);

                // MODE_PRIVATE truncates any existing file of this name, so each call replaces the
                // whole config.
                FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);

                outputStreamWriter.write("# Multiple-server OpenVPN configuration file for RaptorVPN");
                outputStreamWriter.append(newline + "client");
                outputStreamWriter.append(newline + "resolv-retry infinite");
                outputStreamWriter.append(newline + "nobind");
                outputStreamWriter.append(newline + "persist-key");
                outputStreamWriter.append(newline + "persist-tun");
                outputStreamWriter.append(newline + "cipher AES-128-CBC # AES");
                outputStreamWriter.append(newline + "comp-lzo");
                outputStreamWriter.append(newline + "verb 3");
                outputStreamWriter.append(newline + "dev tun");
                outputStreamWriter.append(newline + "reneg-sec 0");
                outputStreamWriter.append(newline + "remote " + serverCName + " 443 udp");
                // getUUID returns the cached value here, so the UUID on this line matches the
                // middle label of serverCName.
                outputStreamWriter.append(newline + "auth-user-pass " + getUUID(context) + " " + cert.getPassword());
                // Tells OpenVPN to request credentials through its management interface.
                outputStreamWriter.append(newline + "management-query-passwords");

                // ===============> CA <============ >>
                outputStreamWriter.append(newline + "<ca>");
                // The CA is copied line by line from the bundled asset. A read that fails partway
                // fails the whole write.
                InputStream inputStream = context.getAssets().open(CA_FILENAME);
                // Every line is appended after a newline, so the block comes out as "<ca>", each
                // asset line, then "</ca>", each on its own line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 4096);
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        outputStreamWriter.append(newline + line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    // Rethrown after logging, so the outer catch returns false and the saved flag
                    // is not set.
                    throw e;
                } finally {
                    // The asset stream is closed on both paths; an error while closing is only
                    // logged.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                outputStreamWriter.append(newline + "</ca>");
                // ===============> CA <============  <<<<

                outputStreamWriter.append("" + newline);
                outputStreamWriter.append(newline + "<cert>");
                // No newline is added before "</cert>", so the closing tag lands on the last line
                // of the certificate text unless that text ends with a newline. The key block
                // below works the same way.
                outputStreamWriter.append(newline + cert.getCertificate());
                outputStreamWriter.append("</cert>");
                outputStreamWriter.append("" + newline);
                outputStreamWriter.append(newline + "<key>");
                outputStreamWriter.append(newline + cert.getKey() );
                outputStreamWriter.append("</key>");
                // Names ta.key as a file; this method does not write that file.
                outputStreamWriter.append(newline + "tls-auth ta.key 1");
                outputStreamWriter.close();
                fos.close();

                // The saved flag is set only after the whole config has been written and closed.
                SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean(PREFS_ISSAVED_CERT, true);
                prefEditor.commit();
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return result;
    }

    // Serialize Object
    private byte[] serializeObject(Object object) {
        // Returns the Java-serialized bytes, or null after an IOException, for example when the
        // object graph holds a member that is not Serializable.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(object);
            out.close();

            // Get the bytes of the serialized object
            byte[] buf = bos.toByteArray();
            return buf;
        } catch (IOException ioe) {
            Log.e("serializeObject", "error", ioe);
            ioe.printStackTrace();
            Crashlytics.logException(ioe);
            return null;
        }
    }

    // Deserialize Object
    private Object deserializeObject(byte[] b) {
        // Any failure, such as a corrupt stream or an unknown class, is logged and gives null.
        // Unlike serializeObject, it does not report to Crashlytics.
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            Log.e("deserializeObject", "io error", e);
            return null;
        }
    }

    /////////////////////////////////////
    // Traffic summary
    public void setTrafficData(Context context, long in, long out) {
        // Adds in and out to the stored totals. If either argument is -1, both values are stored
        // as given instead, which resets the totals. For example, stored 100/50 and a call of (20,
        // 5) give 120/55, while (-1, 7) stores -1/7.
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (in == -1 || out == -1) {
                prefEditor.putLong(PREFS_TRAFFIC_IN, in);
                prefEditor.putLong(PREFS_TRAFFIC_OUT, out);
            } else {
                // Reading the old totals and committing the new ones happen under the lock, so
                // concurrent calls cannot lose an addition.
                long prevInVal = prefs.getLong(PREFS_TRAFFIC_IN, 0);
                long prevOutVal = prefs.getLong(PREFS_TRAFFIC_OUT, 0);
                prefEditor.putLong(PREFS_TRAFFIC_IN, prevInVal + in);
                prefEditor.putLong(PREFS_TRAFFIC_OUT, prevOutVal + out);
            }

            prefEditor.commit();
        }
    }

    /**
     * -1 means the total was never written or was reset with -1.
     */
    public long getTrafficIn(Context context) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            return prefs.getLong(PREFS_TRAFFIC_IN, -1);
        }
    }

    public long getTrafficOut(Context context) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            return prefs.getLong(PREFS_TRAFFIC_OUT, -1);
        }
    }


    /**
     * Decodes seven fragments with the shared secure key and joins them in the order 1 through 7.
     * The decoding order above has no effect on the result. The comparison with the fixed expected
     * string only chooses which log lines are written, and the joined string is returned either
     * way.
     */
    public String getPublicPassword() {
        String ss3 = Convert.decodeString(Convert.getStringFromArray(BillingConfig.CRYPT_PUBLIC_KEY_3), Convert.getStringFromArray(BillingConfig.SECURE_KEY));
        String ss1 = Convert.decodeString(Convert.getStringFromArray(BillingConfig.CRYPT_PUBLIC_KEY_1), Convert.getStringFromArray(BillingConfig.SECURE_KEY));
        String ss6 = Convert.decodeString(Convert.getStringFromArray(BillingConfig.CRYPT_PUBLIC_KEY_6), Convert.getStringFromArray(BillingConfig.SECURE_KEY));
        String ss2 = Convert.decodeString(Convert.getStringFromArray(BillingConfig.CRYPT_PUBLIC_KEY_2), Convert.getStringFromArray(BillingConfig.SECURE_KEY));
        String ss5 = Convert.decodeString(Convert.getStringFromArray(BillingConfig.CRYPT_PUBLIC_KEY_5), Convert.getStringFromArray(BillingConfig.SECURE_KEY));
        String ss4 = Convert.decodeString(Convert.getStringFromArray(BillingConfig.CRYPT_PUBLIC_KEY_4), Convert.getStringFromArray(BillingConfig.SECURE_KEY));
        String ss7 = Convert.decodeString(Convert.getStringFromArray(BillingConfig.CRYPT_PUBLIC_KEY_7), Convert.getStringFromArray(BillingConfig.SECURE_KEY));
        String key = ss1 + ss2 + ss3 + ss4 + ss5 + ss6 + ss7;
        if (key.equals("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0fD18lmLSOqkEziRX0aaKxjW8m1AtoLcwcXB5KUU1KyXGBJAu3jgk34F77Rk2EguHoGNoM7dTNb8zvpiaDW530gOfFG8HdnfLxB83u+260/QfgQdOK53W7/S9+HP9e9ltGXtIeKagk9eP20hg7o1XNa+PsmZJHHYKWKI6sFIhMF0NLcu71O50ve1/zaFDrfPghvB9lPA9W8XntfPF2uAmUSNOlymrod8WwHZwOwasAfOUnZfT/Zqwbp9IlvSK7BOZMwEDy6J6hMCqJk/KeccbaMAh1/ykFiGtSf/KYGsQ0ez9TcQjkNNi61tLiYOY+kDE/342ng4IvKw2bRxH0YHsQIDAQAB")) {
            SFLog.i(TAG, "=================== getPublicPassword() SUCCESS =============");
        } else {
            SFLog.i(TAG, "=================== getPublicPassword() FAILED =============");
            SFLog.e(TAG, "-<  [" + key + "]");
            SFLog.e(TAG, "-<  [MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0fD18lmLSOqkEziRX0aaKxjW8m1AtoLcwcXB5KUU1KyXGBJAu3jgk34F77Rk2EguHoGNoM7dTNb8zvpiaDW530gOfFG8HdnfLxB83u+260/QfgQdOK53W7/S9+HP9e9ltGXtIeKagk9eP20hg7o1XNa+PsmZJHHYKWKI6sFIhMF0NLcu71O50ve1/zaFDrfPghvB9lPA9W8XntfPF2uAmUSNOlymrod8WwHZwOwasAfOUnZfT/Zqwbp9IlvSK7BOZMwEDy6J6hMCqJk/KeccbaMAh1/ykFiGtSf/KYGsQ0ez9TcQjkNNi61tLiYOY+kDE/342ng4IvKw2bRxH0YHsQIDAQAB]");
        }

        return key;
    }

    // pending Billing (Purchase)
    public void setPendingBilling(Context context, String originalJson) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        if (originalJson.equals("")) {
            prefEditor.putString(PREFS_PENDING_BILLING, "");
        } else {
            prefEditor.putString(PREFS_PENDING_BILLING, Convert.decodeString(originalJson, Convert.getStringFromArray(BillingConfig.SECURE_KEY)));
        }
        prefEditor.commit();
    }

    /**
     * Returns the stored form passed through decodeString with the billing key; the empty default
     * means nothing is pending.
     */
    public String getPendingBilling(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = prefs.getString(PREFS_PENDING_BILLING, "");
        SFLog.d(TAG, "getPendingBilling() s=" + s);
        if (!s.equals("")) {
            s = Convert.decodeString(s, Convert.getStringFromArray(BillingConfig.SECURE_KEY));
        }
        return s;
    }

    /**
     * True for any non-empty stored value; the value is not decoded.
     */
    public boolean isPendingBilling(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return !prefs.getString(PREFS_PENDING_BILLING, "").equals("");
    }

    // Check if TUN module available
    public boolean isTunModuleAvailable() {
        // File.length() returns 0 for a missing file, so a missing module gives false; the file
        // must be longer than 10 bytes.
        File tunModuleFile = new File ("/system/lib/modules/tun.ko");
        return  (tunModuleFile.length() > 10);
    }

    // Check if device connected to network
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, for example in airplane mode, gives false; otherwise
        // NetworkInfo.isAvailable decides.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null ? network.isAvailable() : false;
    }

    // Check and launch auto connection
    public void checkAutoConnection(Activity activity, ConnectionManager cm) {
        // Connects only when all of these hold: the activity is non-null, a certificate is saved,
        // auto-connect is on, a network is active, the tracker reports no enabled connection, and
        // the manual flag is false. Evaluation stops at the first false condition. For example,
        // after a fresh install with a saved certificate and an active network, auto-connect
        // defaults to true and the manual flag to false, so it connects.
        if (activity != null && DataManager.getInstance().isCertificateSaved(activity)) {
            if (DataManager.getInstance().isAutoConnect(activity)
                    && DataManager.getInstance().isNetworkConnected(activity)
                    && !DataManager.getInstance().isConnectionEnable(cm)
                    && !DataManager.getInstance().isAutoDisabledManual(activity)) {
                cm.connectToServer(activity);
            }
        }
    }

    /**
     * Writes text and a line break to the log file at the root of external storage, appending or
     * truncating according to isAppend. Any failure, such as unavailable storage, is logged and
     * returns false. text must be non-null. The synchronized modifier takes the same monitor as
     * the blocks in the other methods.
     */
    public synchronized boolean writeLogsToFile(String text, boolean isAppend) {
        SFLog.d(TAG, "appendLogsToFile [text.len=" + text.length() + "]");
        boolean result = true;

        String path =  Environment.getExternalStorageDirectory().getAbsolutePath();
        File logFile = new File(path + "/" + Constant.SF_LOG_FILE_NAME);

        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, isAppend));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (Exception e) {
            SFLog.e(TAG, "Cannot write to " + path + ": " + e.getMessage());
            result = false;
        }

        SFLog.d(TAG, "appendLogsToFile Finish");

        return result;
    }

    /**
     * Drops the oldest session once the file holds more than SF_LOGS_SESSION_NUM sessions. The
     * first pass counts session-begin lines and stops as soon as the count passes the limit. The
     * second pass copies into a .tmp file, skipping every line before the second marker, and then
     * the .tmp file replaces the log. For example, with a limit of 3 and 5 sessions, only the
     * first session and any lines before it are removed, leaving 4; a later call trims another
     * one.
     */
    public void updateLogsFile(Context context) {
        // The stored session count is only logged; trimming relies on the markers in the file
        // itself.
        SFLog.d(TAG, "updateLogsFile sessionsnum=[" + DataManager.getInstance().getSessionNumber(context) + "]");

        String path =  Environment.getExternalStorageDirectory().getAbsolutePath();
        File logFile = new File(path + "/" + Constant.SF_LOG_FILE_NAME);
        File tmpFile =  new File(path + "/" + Constant.SF_LOG_FILE_NAME + ".tmp");

        if (logFile.exists()) {
            try {
                BufferedReader reader = null;
                boolean isMoreThanN = false;
                int sessionNum = 0;
                String line;
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"));
                // The temp file is created or truncated before counting, so when no trim is needed
                // the second pass copies every line into it and the log is still replaced.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8"));


                while ((line = reader.readLine()) != null) {
                    if (line.contains(Constant.SF_BEGIN_SESSION_KEY)) {
                        sessionNum++;
                        SFLog.d(TAG, "sessionNum=[" + sessionNum + "]");
                        if (sessionNum > Constant.SF_LOGS_SESSION_NUM) {
                            isMoreThanN = true;
                            break;
                        }
                    }
                }
                reader.close();

                reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"));
                sessionNum = 0;
                while ((line = reader.readLine()) != null) {
                    if (line.contains(Constant.SF_BEGIN_SESSION_KEY)) {
                        sessionNum++;
                        SFLog.d(TAG, " REWRITE sessionNum=[" + sessionNum + "]");
                    }

                    if (isMoreThanN) {
                        // Lines before the first marker have sessionNum 0 and are dropped together
                        // with the first session.
                        if (sessionNum > 1) {
                            writer.println(line);
                        }
                    } else {
                        writer.println(line);
                    }
                }

                reader.close();
                writer.close();

                // The original is deleted first, because renaming onto an existing file can fail
                // on some file systems.
                logFile.delete();
                tmpFile.renameTo(logFile);

            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Defaults to 0 when nothing was added.
     */
    public long getSessionNumber(Context context) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            return prefs.getLong(PREFS_SESSIONS_COUNT, 0);
        }
    }

    /**
     * Adds to the stored count rather than replacing it; for example, a stored 4 plus 1 gives 5,
     * and a negative argument lowers the count.
     */
    public void addSessionNumber(Context context, long sessionNumber) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();
            long count = prefs.getLong(PREFS_SESSIONS_COUNT, 0);
            prefEditor.putLong(PREFS_SESSIONS_COUNT, count + sessionNumber);
            prefEditor.commit();
        }
    }
    /**
     * Returns the consumer friendly device name
     */
    public String getDeviceName() {
        // When the model already starts with the manufacturer, only the model is shown, so the
        // maker is not repeated. The check is case-sensitive. For example, "vendor" with "vendor
        // X1" gives "Vendor X1", and "vendor" with "X1" gives "Vendor X1" by the other branch.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    private String capitalize(String s) {
        // Null or empty input gives an empty string. Otherwise only the first character is
        // uppercased, and the rest is kept unchanged.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

}
