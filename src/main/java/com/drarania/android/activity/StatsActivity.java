/*
 * Fetches two usage statistics from the web API and shows them. onCreate binds the views and shows
 * the spinner, then requests the statistics only when DataManager reports the device registered,
 * the account not expired and the network connected. The reply goes through a Messenger to
 * getStatisticCallback, which parses it with ParseJson and fills both text views on success.
 * Otherwise it logs the server error, and in both cases the spinner is hidden.
 */
package com.drarania.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.webapi.APIFacade;
import com.drarania.android.webapi.parse.ParseJson;
import com.drarania.android.webapi.parse.Statistics;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsActivity extends FragmentActivity {

    private static final String TAG = "StatsActivity";

    private TextView txtBandwidthSaved;
    private TextView txtTrackersBlocked;
    private ProgressBar pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stats);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.stats);
        getActionBar().hide();

        txtBandwidthSaved = (TextView) findViewById(R.id.txtBandwidthSaved);
        txtTrackersBlocked = (TextView) findViewById(R.id.txtTrackersBlocked);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        // The spinner is shown before the checks. If the device is not registered, the account is
        // expired, or there is no network, no request is made and the spinner is hidden again.
        setLoading(true);
        // All three checks must pass. Any failing check skips the request without a message,
        // leaving both fields as the layout defines them.
        if(DataManager.getInstance().isUUIDRegistered(this) &&
                !DataManager.getInstance().isAccountExpired(this) &&
                DataManager.getInstance().isNetworkConnected(this))
        {
            APIFacade.getInstance().getStatistics(this, new Messenger(
                    getStatisticCallback)
            );
        } else {
            setLoading(false);
        }
    }

    /**
     * set the loading UI component's visible status.
     * @param isLoading boolean
     */
    private void setLoading(boolean isLoading) {
        // INVISIBLE keeps the spinner's layout space, so the surrounding views do not shift when
        // loading ends.
        if(isLoading) {
            this.pbLoading.setVisibility(View.VISIBLE);
        } else {
            this.pbLoading.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The handler for the getStatistics web-api call.
     */
    private Handler getStatisticCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler runs on the main thread, which lets it set the text views directly.
            String result = msg.getData().getString("result");
            try {
                JSONObject ans = new JSONObject(result);
                ParseJson parser = new ParseJson();
                if(parser.isSuccess(ans)) {

                    Statistics statistics = parser.getStatistics(ans);
                    setLoading(false);
                    txtBandwidthSaved.setText(statistics.getBandwidth());
                    // Appending an empty string turns the value into a String, so setText takes it
                    // as text.
                    txtTrackersBlocked.setText(statistics.getCrunched()+"");

                    SFLog.d(TAG, "WEB API call <- getStatistics RESPONSE: [sBandwidth=" + statistics.getBandwidth() + ", Crunched()=" + statistics.getCrunched() + "]");
                } else {
                    setLoading(false);
                    SFLog.e(TAG,"WEB API call <- getStatistics ERROR:" + parser.getError(ans).getText());
                }

            } catch (JSONException e) {
                setLoading(false);
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    };
}
