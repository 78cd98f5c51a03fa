/*
 * Shows the final welcome page. Its proceed button records through DataManager that the first
 * launch is done, opens MainActivity and closes the hosting activity.
 */
package com.drarania.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarania.android.R;
import com.drarania.android.activity.MainActivity;
import com.drarania.android.utils.DataManager;

/**
 * The last welcome page. Its button ends the first launch and opens the main screen.
 */
public class Welcome3Fragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.fragment_welcome_3, container, false);
		out.findViewById(R.id.btnProceed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataManager.getInstance().setFirstLaunch(getActivity(), false);
				startActivity(new Intent(getActivity(), MainActivity.class));
				// Finishing removes the welcome screen from the back stack, so Back from the main
				// screen does not return to it.
				getActivity().finish();
			}
		});
		return out;
	}
}
