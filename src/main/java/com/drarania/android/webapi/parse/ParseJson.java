/*
 * Turns JSONObject replies from the web API into the parse package's data objects, with one public
 * method for each kind of reply. Each method creates its result object first and then copies
 * fields in a fixed order. A JSONException stops copying at the first missing or mistyped key,
 * prints the stack trace and returns the partly filled object, so fields after the failing one
 * keep their defaults. The class holds no state, so one instance can serve every reply.
 */
package com.drarania.android.webapi.parse;

import android.util.Log;

import com.drarania.android.sfandroidpoc.Constant.JSONConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to parse JSON objects provided by the Web API
 * 
 */
public class ParseJson {
    private static final String TAG = "ParseJson";
    
    // Default constructor
    public ParseJson() {}
    
    // isSuccess()
    public boolean isSuccess(JSONObject json) {
        // Set default to failure
        boolean success = false;
        
        // Check input
        if (json != null) {
            // Returns false for a null object, a missing or JSON-null success key, or a value that
            // cannot be read as a boolean. It returns true only when the key reads as true.
            try {
                // Success is either true or false, if it is not defined, we assume it false
                if (!json.isNull(JSONConstants.SUCCESS)) {
                    if (json.getBoolean(JSONConstants.SUCCESS)) success = true;
                }
            } catch (JSONException e) {
                // we cannot parse the response, we assume the success is 'false'
                e.printStackTrace();
            }
        }
        
        return success;
    }
    
    // getError()
    public Error getError(JSONObject json) {
        // Prepare the Error
        Error error = new Error();
        
        // json must not be null, since only JSONException is caught. If the code key is missing,
        // the text is not read either.
        try {
            error.setCode( json.getInt(JSONConstants.ERROR) );
            error.setText( json.getString(JSONConstants.ERROR_TEXT) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return error;
    }
    
    // getCertificate()
    public Certificate getCertificate(JSONObject json) {
        // Prepare the Certificate
        Certificate cert = new Certificate();
        
        try {
            cert.setCertificate( json.getString(JSONConstants.CERTIFICATE) );
            cert.setPassword( json.getString(JSONConstants.PASSWORD) );
            cert.setKey( json.getString(JSONConstants.KEY) );
            
            // Gendate
            String serverTimestamp = json.getString(JSONConstants.GENDATE);
            // The timestamp must be year-month-day then 24-hour time, separated by a space, and it
            // is parsed in the device's default time zone. If it does not match, the certificate
            // has no date, but its other three fields stay set.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = format.parse(serverTimestamp);
            cert.setGendate(date);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
                
        return cert;
    }
    
    // getStatus()
    public Status getStatus(JSONObject json) {
        Log.d(TAG, "getStatus() ["+json+"]");
        
        // Prepare the Status
        Status status = new Status();
        
        try {
            // Days remaining arrive as text and are converted here. A non-numeric value throws
            // NumberFormatException, which this catch does not handle, so it reaches the caller.
            status.setDaysRemaining( Integer.valueOf(json.getString(JSONConstants.DAYS_REMANING)) );
            status.setSubscriptionType( json.getString(JSONConstants.SUBSCRIPTION_TYPE) );
            status.setExpirationOffset( json.getInt(JSONConstants.EXPIRATION_OFFSET) );
            status.setToken( json.getString(JSONConstants.TOKEN) );
            
            // Expiration and Created are JSON objects themselves
            JSONObject expiration = json.getJSONObject(JSONConstants.EXPIRATION);
            JSONObject created = json.getJSONObject(JSONConstants.CREATED);
                        
            status.setExpiration( getSFDate(expiration) );
            status.setCreated( getSFDate(created) );

            // Unlike getPairingStatus, a missing is_paired key here stops the rest, so the trial
            // flag and user keep their defaults. When the reply has no trial key, the trial is
            // treated as expired.
            status.setPairedStatus( json.getBoolean(JSONConstants.IS_PAIRED) );

            // lets check the is_trial_expired
            if (json.has(JSONConstants.IS_TRIAL_EXPIRED))
                status.setIs_trial_expired( json.getBoolean(JSONConstants.IS_TRIAL_EXPIRED) );
            else
                status.setIs_trial_expired(true);

            // Let's check the user property
            if (json.has(JSONConstants.USER_NAME))
                status.setUser( json.getString(JSONConstants.USER_NAME) );

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return status;
    }
    
    // PRIVATE METHOD
    private SFDate getSFDate(JSONObject json) {
        // Prepare the SFDate object
        SFDate sfdate = new SFDate();
        
        try {
            // The timezone values are stored as given. The date below is parsed in the device's
            // default time zone, not in the one named here. A parse failure leaves the date unset
            // but keeps the timezone fields.
            sfdate.setTimezone( json.getString(JSONConstants.TIMEZONE) );
            sfdate.setTimezoneType( json.getInt(JSONConstants.TIMEZONE_TYPE) );
            
            // date
            String serverTimestamp = json.getString(JSONConstants.DATE);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = format.parse(serverTimestamp);
            sfdate.setDate(date);
            
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return sfdate;
    }
    
    // getStatistics()
    public Statistics getStatistics(JSONObject json) {
        // Prepare the Statistics
        Statistics stats = new Statistics();
        
        try {
            // The Statistics setters clamp negative values to zero, so -5 from the server is
            // stored as 0.
            stats.setBandwidth( json.getLong(JSONConstants.BANDWIDTH) );
            stats.setCrunched( json.getLong(JSONConstants.CRUNCHED) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
                
        return stats;
    }
    
    // getDeviceLocation()
    public DeviceLocation getDeviceLocation(JSONObject json) {
        // Prepare the DeviceLocation object
        DeviceLocation deviceLocation = new DeviceLocation();
        
        try {
            // location is a json object in itself
            JSONObject location = json.getJSONObject(JSONConstants.LOCATION);
            // The selected CName is kept so that each option can be compared with it below.
            String selectedLocationCName = location.getString(JSONConstants.CNAME);
            deviceLocation.setLocationCName(selectedLocationCName);
            deviceLocation.setLocationCity( location.getString(JSONConstants.CITY));
            deviceLocation.setLocationDescription( location.getString(JSONConstants.DESCRIPTION));
            deviceLocation.setLocationCountryCode( location.getString(JSONConstants.COUNTRYCODE));
            deviceLocation.setLocationShortName( location.getString(JSONConstants.SHORTNAME));
            deviceLocation.setSuccess( json.getBoolean(JSONConstants.SUCCESS));
            deviceLocation.setSelectable(json.getBoolean(JSONConstants.SELECTABLE));

            // options array of json
            JSONArray options = json.getJSONArray(JSONConstants.OPTIONS);
            
            // Entries whose description is the string "null" are skipped, so the options list can
            // be shorter than the array, or stay null if every entry is skipped. A JSONException
            // inside the loop stops it, and the options already added are kept.
            for( int i = 0; i < options.length(); i++ ) {
                JSONObject joption = options.getJSONObject(i);
                DeviceLocationOption dataoption = new DeviceLocationOption();
                if (!"null".equals(joption.getString(JSONConstants.DESCRIPTION))) {
                    String currentCName = joption.getString(JSONConstants.CNAME);
                    dataoption.setCName(currentCName);
                    dataoption.setDescription(joption.getString(JSONConstants.DESCRIPTION));
                    dataoption.setCity(joption.getString(JSONConstants.CITY));
                    dataoption.setCountryCode(joption.getString(JSONConstants.COUNTRYCODE));
                    dataoption.setShortName(joption.getString(JSONConstants.SHORTNAME));
                    dataoption.setVpnOnly(joption.getString(JSONConstants.VPNONLY));
                    dataoption.setTls(joption.getString(JSONConstants.TLS));
                    dataoption.setAuth(joption.getString(JSONConstants.AUTH));
                    dataoption.setConnectionType(joption.getString(JSONConstants.CONNECTIONTYPE));
                    dataoption.setRedirectHttps(joption.getString(JSONConstants.REDIRECTHTTPS));

                    dataoption.setSelectedCName(selectedLocationCName);
                    // Only an exact match counts: with a selected CName of "us1" and options "us1"
                    // and "de2", only the first gets Selected true.
                    boolean selected = (currentCName.equals(selectedLocationCName))?true:false;
                    dataoption.setSelected(selected);

                    deviceLocation.addOption(dataoption);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return deviceLocation;
    }
    
    // getDeviceIp()
    public DeviceIp getDeviceIp(JSONObject json) {
        // Prepare the DeviceIp object
        DeviceIp out = new DeviceIp();
        
        try {
            // success is read as a string here, unlike the boolean read in isSuccess.
            out.setIp( json.getString(JSONConstants.IP) );
            out.setLocation( json.getString(JSONConstants.LOCATION) );
            out.setSuccess( json.getString(JSONConstants.SUCCESS) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return out;
    }
    
    // getSendReceiptAnswer()
    public SendReceiptAnswer getSendReceiptAnswer(JSONObject json) {
        // Prepare the SendReceiptAnswer object
        SendReceiptAnswer answer = new SendReceiptAnswer();
        
        try {
            // Fields after a failing key keep the SendReceiptAnswer defaults of 0 and "unknown".
            answer.setDays( json.getInt(JSONConstants.DAYS) );
            answer.setProductId( json.getString(JSONConstants.PRODUCT_ID) );
            answer.setPromotionId( json.getString(JSONConstants.PROMOTION_ID) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return answer;
    }

    // getToken()
    public String getToken(JSONObject json) {
        // Returns an empty string when the token key is missing or cannot be read.
        String out = "";

        try {
            out = json.getString(JSONConstants.TOKEN);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return out;
    }

    // getPairingStatus()
    public boolean getPairingStatus(JSONObject json) {
        // Defaults to false when is_paired is absent or not a boolean. Here the failure is logged
        // rather than printed as a stack trace.
        boolean isPaired = false;

        try {
            // Is_paired might be there, might be not
            isPaired = json.getBoolean(JSONConstants.IS_PAIRED);
        } catch(JSONException e) {
            Log.e(TAG, "Error parsing JSON status to get pairing information b/c "+e.getMessage());
        }

        return isPaired;
    }

}
