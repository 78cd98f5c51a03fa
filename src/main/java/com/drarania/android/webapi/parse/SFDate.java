package com.drarania.android.webapi.parse;

import java.util.Date;

/**
 * A date of the Web API, with the time zone it was given in.
 */
public class SFDate {
	private String timezone;
	private int timezoneType;
	private Date date;

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public void setTimezoneType(int timezoneType) {
		this.timezoneType = timezoneType;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
