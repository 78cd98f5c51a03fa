/*
 * Shows the first welcome page in the pager; it only inflates its layout, unattached, because the
 * pager adds the view itself.
 */
package com.drarania.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarania.android.R;

/**
 * Welcome page 1 of 3.
 */
public class Welcome1Fragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_welcome_1, container, false);
	}
}
