/*
 * Carries a certificate, its key, a password and the generation date as a serializable bean.
 */
package com.drarania.android.webapi.parse;

import java.io.Serializable;
import java.util.Date;

/**
 * The device's VPN credentials, filled by ParseJson.getCertificate and stored by DataManager.
 */
public class Certificate implements Serializable {
	/**
	 * Fixed so that stored copies still deserialize after class changes that keep the fields
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String certificate;
	private String key;
	private String password;
	private Date gendate;

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setGendate(Date gendate) {
		this.gendate = gendate;
	}
}
