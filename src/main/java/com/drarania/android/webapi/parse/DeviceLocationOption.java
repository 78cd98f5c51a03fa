/*
 * Describes one location the device can pick, built by ParseJson.getDeviceLocation from an entry
 * of the reply's options array. Besides the entry's own strings, each option carries the CName of
 * the location currently in use and a Selected flag that is true only when its own CName matches
 * it, so a list can mark the current choice without going back to the parent DeviceLocation.
 */
package com.drarania.android.webapi.parse;

public class DeviceLocationOption {

	private String CName; // cname parameter of location
	private String Description;
	private String City;
	private String ShortName;
	private String VpnOnly;
	private String CountryCode;
	private String Tls;
	private String Auth;
	private String ConnectionType;
	private String RedirectHttps;
	/**
	 * Set by an exact, case-sensitive comparison of CName with SelectedCName, made once at parse
	 * time; changing either value later does not update it.
	 */
	private boolean Selected;
	private String SelectedCName;
	
	public String getCName() {
		return CName;
	}

	public DeviceLocationOption(){
		// Nothing to do here		
	}

	public void setCName(String cName) {
		CName = cName;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getCountryCode() {
		return CountryCode;
	}

	public void setCountryCode(String countryCode) {
		CountryCode = countryCode;
	}

	public String getShortName() {
		return ShortName;
	}

	public void setShortName(String shortName) {
		ShortName = shortName;
	}

	public String getVpnOnly() {
		return VpnOnly;
	}

	public void setVpnOnly(String vpnOnly) {
		VpnOnly = vpnOnly;
	}

	public String getTls() {
		return Tls;
	}

	public void setTls(String tls) {
		Tls = tls;
	}
	
	public String getAuth() {
		return Auth;
	}

	public void setAuth(String auth) {
		Auth = auth;
	}

	public String getConnectionType() {
		return ConnectionType;
	}

	public void setConnectionType(String connectionType) {
		ConnectionType = connectionType;
	}

	public String getRedirectHttps() {
		return RedirectHttps;
	}

	public void setRedirectHttps(String redirectHttps) {
		RedirectHttps = redirectHttps;
	}

	public boolean getSelected() {
		return Selected;
	}

	public void setSelected(boolean selected) {
		Selected = selected;
	}

	public String getSelectedCName() {
		return SelectedCName;
	}

	public void setSelectedCName(String selectedCName) {
		SelectedCName = selectedCName;
	}
}
