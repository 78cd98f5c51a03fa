/*
 * Runs form POSTs queued as Intents, one at a time on the IntentService worker thread, and reports
 * each outcome through a Messenger. Each Intent carries a URL, a map of text fields, optional file
 * attachments and the reply Messenger. Fields and files are packed into one multipart body and
 * sent with the shared client from HttpClientFactory. The response text comes back under
 * EXTRA_RESULT, and any exception instead returns a JSON object with result false and an errortext
 * message.
 */
package com.drarania.android.webapi;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.drarania.android.sfandroidpoc.Constant.JSONConstants;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ExecutorPostService extends IntentService {

  /**
   * Only delegates to the superclass and adds no behaviour.
   */
  @Override
  public ComponentName startService(Intent service) {
    return super.startService(service);
  }   
  /**
   * Extra keys shared with callers such as APIFacade. EXTRA_URL and EXTRA_MESSENGER reuse "url"
   * and "handler", the same names used for ExecutorService intents.
   */
  public static final String EXTRA_URL = "url";  
  public static final String EXTRA_MESSENGER = "handler";
  public static final String EXTRA_FIELDS = "fields";
  public static final String EXTRA_RESULT = "result";
  public static final String EXTRA_ATTACHMENTS = "attachments";
  private static final String TAG = "ExecutorPostService";
    
  public ExecutorPostService(){
    super("draraniaHTTPPostexecutor");
  }
  @SuppressWarnings("unchecked")
@Override
  protected void onHandleIntent(Intent intent) {
    // A null Intent, or one with no extras, is dropped without any reply to the caller.
    if (intent == null) return;
      
    Bundle extras = intent.getExtras();
      
    if (extras == null) return;
    
    String url = extras.getString(EXTRA_URL);
    // The fields extra must be a HashMap<String,String>. If it is missing, fields.size() below
    // throws, and the outer catch turns that into an error reply.
    HashMap<String, String> fields = (HashMap<String, String>)extras.get(EXTRA_FIELDS);
    ArrayList<File> files = (ArrayList<File>)extras.get(EXTRA_ATTACHMENTS);
    
    SFLog.d(
      TAG,
      "ExecutorPostService [TreadId=" + Thread.currentThread().getId() + "]"
    );
       
    try{
        HttpClient client = HttpClientFactory.getHttpClient();

        HttpPost post = new HttpPost(url);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(fields.size());
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        for (Map.Entry<String, String> field : fields.entrySet()){
          nameValuePairs.add(new BasicNameValuePair(field.getKey(), field.getValue()));
          builder.addTextBody(field.getKey(), field.getValue());
        }
        // Attachments are optional. Each missing or unreadable file is logged and skipped, and
        // every remaining file is added under the same part name "log".
        if (files != null){
          for (File attachment: files){
            FileBody filebody = null;
            if (!attachment.exists() || !attachment.canRead()){
              SFLog.e(TAG, "Could not locate the file " + attachment.getName()); 
              attachment = null;
            }
            if (attachment != null){
              filebody = new FileBody(attachment);
              builder.addPart("log", filebody);
            }
          }
        }
        
        // If the version name cannot be read, the User-Agent header is sent as an empty string.
        // Otherwise it reads like "Android (2.1)" for version name 2.1.
        String userAgent = "";
        try {
            String version = DataManager.getInstance().getVersionName(getApplicationContext());
            userAgent = String.format("Android (%s)", version);
        } catch (Exception e) {
            SFLog.e(TAG, "No User Agent found b/c " + e.getMessage());
        }
        post.setHeader(JSONConstants.HTTP_USER_AGENT, userAgent);

        post.setEntity(builder.build());
        HttpResponse response = client.execute(post);
        BufferedReader rd = new BufferedReader(new InputStreamReader(
            response.getEntity().getContent()));

    
        // Every line read gets a trailing newline, so a one-line body {} is delivered as {}
        // followed by a newline. The HTTP status is only logged, so non-2xx bodies reach the
        // caller the same way successes do.
        String line = "";
        String resultStr = "";
        while ((line = rd.readLine()) != null) {
          resultStr = resultStr + line + "\n";
        }
        SFLog.i(TAG,"POST response "+response.getStatusLine() + " - " + resultStr);
        
        Messenger messenger = (Messenger) extras.get(EXTRA_MESSENGER);
        
        if (messenger != null){
          Message msg = Message.obtain();
          Bundle bundle = new Bundle();
          bundle.putString(EXTRA_RESULT, resultStr);
          msg.setData(bundle);
          
          try {
            messenger.send(msg);
          } catch (android.os.RemoteException e1) {
            Log.w(getClass().getName(), "Exception sending message", e1);
          }
        }
        
    }catch (Exception e){
      SFLog.e(TAG, "Error posting support message b/c: " + e.getMessage());
      // Builds an error reply such as {"result":false,"errortext":"Exception in post b/c
      // timeout"}. If there is no Messenger, the send throws, and the inner catch only logs it.
      JSONObject responseObject = new JSONObject();
      try {
        responseObject.put("result", false);
        responseObject.put("errortext", "Exception in post b/c " + e.getMessage());

        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_RESULT, responseObject.toString());
        msg.setData(bundle);
        Messenger messenger = (Messenger) extras.get(EXTRA_MESSENGER);
        messenger.send(msg);
      } catch (Exception e2){
        Log.e(TAG, "Everything went to hell b/c " + e2.getMessage());
      }
    }       
 }

 

}
