/*
 * Holds the IP, location and success values read by ParseJson.getDeviceIp, all kept as strings, so
 * success is text rather than a boolean.
 */
package com.drarania.android.webapi.parse;

public class DeviceIp {

	private String Ip;
	private String Location;
	private String Success;
	public String getIp() {
		return Ip;
	}
	public void setIp(String ip) {
		Ip = ip;
	}
	public String getLocation() {
		return Location;
	}
	public void setLocation(String location) {
		Location = location;
	}
	public String getSuccess() {
		return Success;
	}
	public void setSuccess(String success) {
		Success = success;
	}

}
