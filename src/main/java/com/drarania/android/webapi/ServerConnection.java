/*
 * Sends a JSON message as an HTTP POST and returns the server's reply, either as raw text or as a
 * parsed JSONObject. Both public methods go through executeHttpRequest, which builds the POST with
 * JSON content-type and keep-alive headers and turns any failure while executing or reading into a
 * null result. makeRequest also builds a failure object first, so callers get JSON they can test
 * through its success flag even when the network or parsing fails.
 */
package com.drarania.android.webapi;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.sfandroidpoc.Constant.JSONConstants;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.Convert;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection {
	private static final String TAG = "[SF]ServerConnection";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String APPLICATION_JSON = "application/json";
	private static final String CONNECTION = "Connection";
	private static final String KEEP_ALIVE = "Keep-Alive";
	private static final boolean DEBUG = false;

	/**
	 * Returns the parsed reply, or the prepared failure object when the request yields null or the
	 * body is not valid JSON. It returns null only if the failure object could not be built and
	 * the request also fails.
	 */
	public static JSONObject makeRequest(String url, String message) {
		Log.d(TAG, "makeRequest() [url=" + url+"]");

		// return this value in case of error
		JSONObject json = null;
		String jsonSerialized = null;

		try {
			// Prepare the error answer
			json = prepareErrorAnswer();
		} catch (JSONException e) {
			SFLog.e(TAG, "makeRequest() JSONException" + e.getMessage());
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		try {
			jsonSerialized = executeHttpRequest(message, url);

			// A null answer means executeHttpRequest caught an error, so the failure object is
			// kept.
			if (jsonSerialized != null) {
				json = new JSONObject(jsonSerialized);
			}
		} catch (Exception e) {
			SFLog.e(TAG, "makeRequest() exception" + e.getMessage());
		}
		return json;
	}

	/**
	 * Unlike makeRequest, this returns null on failure and leaves it to the caller to interpret
	 * the text.
	 */
	public static String makeRequestString(String url, String message) {
		Log.d(TAG, "makeRequest() [url=" + url+"]");

		// return this value
		String response = null;

		try {
			response = executeHttpRequest(message, url);
		} catch (IOException e) {
			SFLog.e(TAG, "makeRequest() IOException" + e.getMessage());
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		// return the response consisting string if any
		return response;
	}

	private static JSONObject prepareErrorAnswer() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSONConstants.SUCCESS, false);
		json.put(JSONConstants.ERROR, -1);
		json.put(JSONConstants.ERROR_TEXT, "Internet connection problem. Try again.");
		return json;
	}

	private static String executeHttpRequest(String message, String url)
			throws IOException {

		HttpClient httpClient = HttpClientFactory.getHttpClient();
		HttpResponse httpResponse;
		String serverAnswer = null;

		InputStream responseIS;

		// creating HTTP entity
		HttpEntity entity = new StringEntity(message, "UTF-8");

		// Preparing POST HTTP request
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader(CONTENT_TYPE, APPLICATION_JSON);
		httpPost.addHeader(CONNECTION, KEEP_ALIVE);
		httpPost.setEntity(entity);

		// Any exception in this block, including a reply without an entity, is logged and turned
		// into a null return. The status code is only logged, so a body sent with any status is
		// returned as the answer.
		try {
			// Sending POST HTTP request
			httpResponse= httpClient.execute(httpPost);
			
			// Fetching the response
			responseIS = httpResponse.getEntity().getContent();
			serverAnswer = Convert.convertStreamToString(responseIS);
			
			Log.d(TAG, (httpResponse == null) ? "HttpResponse after request = null" : 
				"HttpResponse after request: "+ httpResponse.getStatusLine().getStatusCode());

		} catch (Exception e) {
			SFLog.e(TAG, "executeHttpRequest(): Cannot reach the server ("+e.getMessage()
					+"). Check connection to "+url);
			return null;
		}
		return serverAnswer;
	}

}
