/*
 * Holds the device's currently chosen location and the list of locations it may switch to, as
 * filled in by ParseJson.getDeviceLocation. The Location* strings describe the chosen one, Success
 * and Selectable copy the reply's flags, and Options collects one DeviceLocationOption for each
 * entry of the reply's options array that was kept.
 */
package com.drarania.android.webapi.parse;

import com.drarania.android.sfandroidpoc.logging.SFLog;

import java.util.ArrayList;

public class DeviceLocation {
	
	/**
	 * Stays null until the first addOption call, so callers of getOptions must handle null when no
	 * option was added.
	 */
	private ArrayList<DeviceLocationOption> Options;
	
	private String LocationCName; // cname parameter of location
	private String LocationDescription;
	private String LocationCity;
	private String LocationShortName;
	private String LocationVpnOnly;
	private String LocationCountryCode;
	private String LocationTls;
	private String LocationAuth;
	private String LocationConnectionType;
	private String LocationRedirectHttps;

	private boolean Success;
	private boolean Selectable;
	
	public DeviceLocation(){

	}

	public String getLocationCName() {
		return LocationCName;
	}
	public void setLocationCName(String locationCName) {
		LocationCName = locationCName;
	}
	public String getLocationDescription() {
		return LocationDescription;
	}
	public void setLocationDescription(String locationDescription) {
		LocationDescription = locationDescription;
	}
	public String getLocationCity() {
		return LocationCity;
	}
	public void setLocationCity(String locationCity) {
		LocationCity = locationCity;
	}
	public String getLocationCountryCode() {
		return LocationCountryCode;
	}
	public void setLocationCountryCode(String locationCountryCode) {
		LocationCountryCode = locationCountryCode;
	}
	public String getLocationShortName() {
		return LocationShortName;
	}
	public void setLocationShortName(String locationShortName) {
		LocationShortName = locationShortName;
	}
	public String getLocationVpnOnly() {
		return LocationVpnOnly;
	}
	public void setLocationVpnOnly(String locationVpnOnly) {
		LocationVpnOnly = locationVpnOnly;
	}
	public String getLocationTls() {
		return LocationTls;
	}

	public void setLocationTls(String locationTls) {
		LocationTls = locationTls;
	}

	public String getLocationAuth() {
		return LocationAuth;
	}
	public void setLocationAuth(String locationAuth) {
		LocationAuth = locationAuth;
	}
	public String getLocationConnectionType() {
		return LocationConnectionType;
	}
	
	public void setLocationConnectionType(String locationConnectionType) {
		LocationConnectionType = locationConnectionType;
	}
	public String getLocationRedirectHttps() {
		return LocationRedirectHttps;
	}
	public void setLocationRedirectHttps(String locationRedirectHttps) {
		LocationRedirectHttps = locationRedirectHttps;
	}

	public boolean getSelectable() {
		return Selectable;
	}

	public void setSelectable(boolean selectable) {
		this.Selectable = selectable;
	}

	public boolean getSuccess() {
		return Success;
	}

	public void setSuccess(boolean success) {
		Success = success;
	}

	/**
	 * Returns the field itself rather than a copy, so changes made through it affect this object.
	 */
	public ArrayList<DeviceLocationOption> getOptions() {
		return Options;
	}

	/**
	 * Creates the list on the first call only, and the warning is logged only then, with that
	 * first option's description. Options keep insertion order and duplicates are not filtered.
	 */
	public void addOption(DeviceLocationOption option) {
		if (Options == null){
			Options= new ArrayList<DeviceLocationOption>();
			SFLog.w("DEVICELOCATION", "ADDOPTION: "+option.getDescription());
		}
		Options.add(option);
	}
}
