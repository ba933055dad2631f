/*
 * Posts each pending image-upload record to a server URL in the background and reports the outcome
 * to a callback. verifyAndUpload stores the URL, resets the output map and starts the task only if
 * the database reports entries for "dcimage_upload". doInBackground asks the database for the
 * pending records and posts each one as form fields with one shared client. It keeps only the last
 * entry's status code and body. onPostExecute shows a toast chosen by network state and status,
 * copies both values into the output map and passes that map to processEndResult, which the caller
 * must assign beforehand.
 */
package com.quavovio.diet.calorie;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NewImageUploadAsync extends AsyncTask<String, Void, String> {
	/**
	 * Status of the latest entry posted, written on the background thread and read in
	 * onPostExecute; 0 when that entry's request failed.
	 */
	int response_code;
	String result = null;
    InputStream is = null;
    StringBuilder sb=null;
    public ProcessAysncResult processEndResult;
    Context context;
    DatabaseHandler db_handler;
    /**
     * url is set by verifyAndUpload before the task starts and read by doInBackground; res holds
     * the latest entry's reply body.
     */
    String url = "", res = "", type;
    SharedPreferences prefs;
    /**
     * Map handed to the callback: "type" from the constructor, plus "response_code" and "result",
     * which verifyAndUpload resets to empty strings and onPostExecute fills.
     */
    HashMap<String, String> output = new HashMap<String, String>();
    Resources resources;

	public NewImageUploadAsync(Context c, DatabaseHandler db_handler,
            Resources resources, int type) {
		this.db_handler = db_handler;
		this.context = c;
		this.resources = resources;
		this.type = String.valueOf(type);
		this.output.put("type", String.valueOf(type));
	}

	/**
	 * Returns output at once, before any upload finishes, so its response_code and result are
	 * still empty; final values reach processEndResult. An AsyncTask runs only once, so a second
	 * call on one instance that finds pending entries fails in execute, and that error is only
	 * printed.
	 */
	public HashMap<String, String> verifyAndUpload(String url, String method) {
		try {
			this.url = url;
			this.output.put("response_code", "");
			this.output.put("result", "");
			boolean isPendingImageExists = db_handler
					.checkIfEntryExists("dcimage_upload", null);
		System.out.println("UPLOAD IMAGE PENDING STATUS  " + isPendingImageExists);
			if(isPendingImageExists) {
			   this.execute();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return output;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// When offline, only the network toast shows, whatever the status code; when online,
			// 403 and 200 each get a toast and other codes get none.
			if (!Check_network_status.is_network_connected(context)) {
				Toast.makeText(context,
						resources.getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			} else {
				if(response_code==403)
				{
				Toast.makeText(context, "Session expired", Toast.LENGTH_SHORT).show();   
				}
				if (response_code == 200)
					Toast.makeText(context, "Images uploaded", Toast.LENGTH_SHORT).show();
			}
			// The map is filled and delivered in every case, including offline.
			output.put("response_code", String.valueOf(response_code));
			output.put("result", result);
			process_result();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void process_result() {
		try {
			// If no callback was assigned, this call fails and the error is only printed, so the
			// result is dropped.
			processEndResult.process_aysnc_result(output);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected String doInBackground(String... args) {
		HttpParams httpParameters = new BasicHttpParams();
		// Connection timeout is 20 s and read timeout 10 s.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String session_name = "";
		String session_id = "";
		String session_data = session_name + "=" + session_id;
		String token_session = "";
		HttpPost httppost = new HttpPost(this.url);
		httppost.addHeader("X-CSRF-Token", token_session);
		httppost.addHeader("Cookie", session_data);

		HttpResponse response = null;
		// Each map entry is one pending record, and its value is the form fields to post; an empty
		// map means no request and an empty result.
		HashMap<String, ArrayList<NameValuePair>> paramsList = db_handler.getPendingImageDetails();
		if(!paramsList.isEmpty())
		{
			for(String key:paramsList.keySet())
			{
				// A failed entry must not report the previous entry's status code and reply.
				response_code = 0;
				res = "";
				try {
					// The same HttpPost is reused, and only its form body changes per entry.
					httppost.setEntity(new UrlEncodedFormEntity(paramsList.get(key)));
					response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					response_code = response.getStatusLine().getStatusCode();
System.out.println("Response Code Boss" + response.getStatusLine().getStatusCode());
					is = entity.getContent();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// The body is decoded as ISO-8859-1, and every line gets "\n" appended, so a
					// non-empty res ends with a newline.
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							is, "iso-8859-1"));
					sb = new StringBuilder();
					String line = reader.readLine();
					if (line != null) {
						sb.append(line + "\n");
					}
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					res = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A 200 reply with a body is parsed as JSON; a parse failure is only logged.
				if (response != null) {
					if (response_code == 200) {
						if (!res.isEmpty()) {
							try {
								JSONObject json = new JSONObject(res);
							} catch (Exception e) {
								e.printStackTrace();
								System.out.println("unable to delete images");
							}

						}
					}

				}
			System.out.println("Server Reply " + res);
			}
		}
		// Only the last entry's body is returned, matching response_code, which also holds the
		// last entry's status.
		return res;
	}

}
