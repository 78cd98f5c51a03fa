/*
 * Shows two buttons that lead to ways of adding time. One opens SubscribeActivity with the caller
 * name and the current expired state as extras; the other opens IncentivesActivity. The action bar
 * is set up with up navigation and a title, then hidden.
 */
package com.drarania.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.drarania.android.R;
import com.drarania.android.utils.DataManager;

public class AddTimeActivity extends FragmentActivity {

	private Button purchaseASubscriptionBtn;
	private Button incentivesBtn;
	
	private String uuid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_time);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.menu_addtime);
		getActionBar().hide();
		uuid = DataManager.getInstance().getUUID(this);
		
		purchaseASubscriptionBtn = (Button) findViewById(R.id.purchase_a_subscription_btn);
		purchaseASubscriptionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(AddTimeActivity.this, SubscribeActivity.class); 
				// The expired flag is taken at click time, not when this screen was created.
				i.putExtra(SubscribeActivity.SUBSCRIBE_ACTIVITY_CALLER, "AddTimeActivity"); 					//this is the reference 
				i.putExtra(SubscribeActivity.SUBSCRIBE_ACTIVITY_EXPIRED_MESSAGE,DataManager.getInstance().isAccountExpired(getApplicationContext()));	//this is the status	showMessage
				startActivity(i); 
			}
		});
		
		incentivesBtn = (Button) findViewById(R.id.incentives_btn);
		incentivesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddTimeActivity.this,IncentivesActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes this screen and returns to whatever is below it on the back stack,
		// rather than starting a parent activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
