package com.drarania.android.webapi.parse;

/**
 * An error answer of the Web API: its "error" code and "errortext".
 */
public class Error {
	private int code;
	private String text = "";

	public void setCode(int code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
