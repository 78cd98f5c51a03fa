/*
 * Dialog showing the bytes sent and received in the current VPN session, read from DataManager and
 * refreshed on every VPN state change. onCreateDialog registers the fragment as a VpnStatus
 * listener and onDestroyView removes it, so refreshes arrive only while the view exists. The
 * static frag field holds the most recently created instance and is cleared when the view is
 * destroyed.
 */
package com.drarania.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.drarania.android.R;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.Convert;
import com.drarania.android.utils.DataManager;

import de.blinkt.openvpn.core.VpnStatus;

public class SessionInfoDialogFragment extends DialogFragment implements VpnStatus.StateListener {
    private static final String TAG = "SessionInfoDialogFragment";

    private static String TITLE = "title";

    /**
     * Each newInstance call replaces it and onDestroyView sets it to null, so a later getInstance
     * then builds a fresh one.
     */
    private static SessionInfoDialogFragment frag = null;

    private View view;
    private TextView textMsgText;

    public SessionInfoDialogFragment() {

    }

    public static SessionInfoDialogFragment newInstance(String title) {
        frag = new SessionInfoDialogFragment();

        Bundle args = new Bundle();
        args.putString(TITLE, title);
        frag.setArguments(args);

        return frag;
    }

    public static SessionInfoDialogFragment getInstance() {
    	if (frag == null) {
    		frag = new SessionInfoDialogFragment();
    	}
    	return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		VpnStatus.addStateListener(this);
        // The title comes from the arguments bundle that newInstance sets.
        String title = getArguments().getString(TITLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_warning, null);

        TextView titleMsgText = (TextView) view.findViewById(R.id.dlg_title_text);
        titleMsgText.setText(title);

        textMsgText = (TextView) view.findViewById(R.id.dlg_msg_text);
        // Fills the text once before the dialog is shown, so it doesn't have to wait for a state
        // change.
        updateSessionInfo();

        // The click handler is empty, so the button only closes the dialog through AlertDialog's
        // default dismissal.
        builder.setView(view).setPositiveButton(R.string.dialog_positive_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
		VpnStatus.removeStateListener(this);
    	frag = null;
    	super.onDestroyView();
    }

	@Override
	public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
		// State updates may arrive off the main thread, so the TextView is changed on the UI
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateSessionInfo();
			}
		});
	}
	
	private void updateSessionInfo() {
		long in = DataManager.getInstance().getTrafficIn(getActivity());
		long out = DataManager.getInstance().getTrafficOut(getActivity());
		
		SFLog.d(TAG, "updateSessionInfo() [in=" + in + ", out=" + out + "]");

		// If DataManager returns -1 for either counter, the dialog shows that no session data is
		// available.
		if (in != -1 && out != -1) {
			// The leading spaces line "Sent:" up under "Received:".
			textMsgText.setText("        Sent: " + Convert.humanReadableByteCount(out, false) + "\n\nReceived: " + Convert.humanReadableByteCount(in, false));
		} else {
			textMsgText.setText("Session information is not available. Enable VPN connection.");
		}
	}
}
