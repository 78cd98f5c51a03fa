/*
 * Keeps one process-wide Apache HttpClient and its pooled connection manager in static fields,
 * builds both on first use and reuses them afterwards. Each reuse through getHttpClient first
 * closes expired connections. shutdown releases the pool, so the next getHttpClient builds a fresh
 * client and manager.
 */
package com.drarania.android.webapi;

import com.drarania.android.sfandroidpoc.Constant;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory{

  private static final String TAG = "[SF] HttpClientFactory";
  
  private static HttpClient httpClient;
  private static ClientConnectionManager connectionManager;
  
  public static HttpClient getHttpClient(){
    if (httpClient != null){
      connectionManager.closeExpiredConnections();
    }else{
      // Sets HTTP/1.1 without Expect: 100-continue and a UTF-8 content charset.
      // Constant.HTTP_TIMEOUT is used for connecting, for socket reads and for waiting on a pooled
      // connection. The pool holds at most 20 connections in total.
      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setUseExpectContinue(params, false);
      HttpProtocolParams.setContentCharset(params, "UTF-8");
      HttpConnectionParams.setConnectionTimeout(params, Constant.HTTP_TIMEOUT);
      HttpConnectionParams.setSoTimeout(params, Constant.HTTP_TIMEOUT);
      ConnManagerParams.setTimeout(params, Constant.HTTP_TIMEOUT);
      ConnManagerParams.setMaxTotalConnections(params, 20);

      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

      connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
      httpClient = new DefaultHttpClient(connectionManager, params);
    }
    return httpClient;
   }
  
  public static void shutdown(){
    if (connectionManager != null){
      connectionManager.shutdown();
      // Clearing httpClient, not connectionManager, is what makes the next getHttpClient rebuild
      // both.
      httpClient = null;
    }
   }
  
  public static void closeExpiredConnections(){
    if (connectionManager != null){
      connectionManager.closeExpiredConnections();
      // Besides expired connections, also closes those idle for more than 10000 ms, that is 10
      // seconds.
      connectionManager.closeIdleConnections(10000L, TimeUnit.MILLISECONDS);
    }
  }
  
  
}
