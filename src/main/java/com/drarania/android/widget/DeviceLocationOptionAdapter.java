/*
 * Binds each location option to a reused or newly inflated row, showing its description and "city,
 * country code" and marking the selected one.
 */
package com.drarania.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarania.android.R;
import com.drarania.android.webapi.parse.DeviceLocationOption;

import java.util.ArrayList;

/**
 * Rows of the locations list: description, city and country, with the selected location marked.
 */
public class DeviceLocationOptionAdapter extends ArrayAdapter<DeviceLocationOption> {

	public DeviceLocationOptionAdapter(Context context, ArrayList<DeviceLocationOption> items) {
		super(context, R.layout.location_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every field below is set on each call; skipping one would leave
		// the previous item's value visible.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.location_item, parent, false);
		}
		DeviceLocationOption option = getItem(position);
		((TextView) row.findViewById(R.id.tvFirstLine)).setText(option.getDescription());
		((TextView) row.findViewById(R.id.speed)).setText(option.getCity() + ", " + option.getCountryCode());
		row.setSelected(option.getSelected());
		// INVISIBLE rather than GONE keeps the marker's space, so selected and unselected rows
		// line up.
		row.findViewById(R.id.item).setVisibility(option.getSelected() ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
