/*
 * Activity that only shows the support and help layout, with no logic of its own beyond the
 * default fragment-activity setup.
 */
package com.drarania.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.drarania.android.R;

public class SupportHelpActivity extends FragmentActivity {

	private static final String TAG = "SupportActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supporthelp);
	}
}
