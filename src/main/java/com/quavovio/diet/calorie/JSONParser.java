/*
 * Posts form-encoded parameters to a URL on a background thread, flattens the JSON reply into one
 * string joined by "$$$", and on the UI thread acts on the reply's second segment. Depending on
 * that segment, it updates DatabaseHandler flags, config or nutrition data, or calls the listener.
 * webServiceMethodCall stores the URL, parameters and database handler in fields before starting
 * the task; doInBackground reads them; onPostExecute receives its return value. A failed
 * connection or read gives "000", and each instance can run only once.
 */
package com.quavovio.diet.calorie;

import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser extends AsyncTask<String, Void, String> 
{
	String result =null;
	InputStream is=null;
	StringBuilder sb=null;
	String url="";
	String res;
	JSONArray jArray;
	/**
	 * join builds the reply string. delimiter is the same "$$$" escaped, because String.split
	 * takes a regular expression in which $ is an anchor.
	 */
	String join = "$$$", delimiter = "\\$\\$\\$";
	List<NameValuePair> param = new ArrayList<NameValuePair>();
	/**
	 * Used only for app_update replies, so it must be set before such a reply arrives.
	 */
	public AsyncListener listener = null;
	DatabaseHandler db_handler;
	
	// constructor
	public JSONParser() 
	{
	}

	public String webServiceMethodCall(String url,String method, List<NameValuePair> params,DatabaseHandler db_handler) 
	{
		try{	
			
			this.url = url;
			this.param = params;
			this.db_handler = db_handler;
			
			
			// device_key is taken only from the 13th entry of a 13-entry list. With ImageUpload's
			// eight entries it stays null.
			if(params.size() == 13)
			{
				device_key = params.get(12).getValue();
			}
			
			
			// Runs the request on a background thread. The res returned below therefore holds the
			// field's value from before this call's reply: null for a new instance.
			execute("");
		}
		catch(Exception e)
		{
			
		}

		return res;
	
	}
	String device_key;
	
	@Override
	protected void onPostExecute(String result) 
	{
		
		super.onPostExecute(result);
		
		try{
			
		res  = result;
		System.out.println("On Post Execute : "+res+" key : "+device_key);
		
		if(res  !=  null)
		{
			// "000" is what doInBackground returns when the connection or the read failed.
			if (res.equals("000")) 
			{
				System.out.println("Error in connection");
			}
		
			else
			{
					
				
					// For array replies, segment 0 is "null", from how doInBackground builds the
					// string, so segment 1 is the first array element.
					if(res.split(delimiter)[1].equals("data_inserted"))
					{
						db_handler.updateFlag(device_key);
					}
					else if(!res.split(delimiter)[1].equals("cannot_register") && res.split(delimiter).length != 3 && !res.split(delimiter)[1].equals("0") && !res.split(delimiter)[1].equals("not_registered") && !res.split(delimiter)[1].equals("graph"))
					{ 
						System.out.println("djjjj");
						
						if (res.split(delimiter)[3].equals("mmol/l")  || res.split(delimiter)[3].equals("mg/dl"))
						{
							System.out.println("dj");
							
							String[] temp = res.split(delimiter);
							int l=2;
							// temp[1] is an id and four pairs follow. l goes 2, 4, 6, 8, so the
							// pairs are (2,3), (4,5), (6,7) and (8,9), which needs at least ten
							// segments.
							for(int k=1;k<=4;k++)
							{
								db_handler.insertConfig(Integer.parseInt(temp[1]), temp[l], temp[++l]);
								++l;
							}
						}
					}
					else if(res.split(delimiter).length > 2 && !res.split(delimiter)[1].equals("graph") && !res.split(delimiter)[1].equals("app_update"))	
					{
						System.out.println("length");
						// Keys are separated by ":-". The first key keeps the seven-character
						// "null$$$" prefix, which substring(7) removes, and a trailing ":" is cut
						// by splitting on ":".
						String[] device_keys = res.split(":-");
						
						for(int i = 0; i < device_keys.length; i++)
						{
							
							
							if(device_keys[i].startsWith("null") && !device_keys[i].endsWith(":"))
							{
								db_handler.updateFlag(device_keys[i].substring(7));
							}
							else if(device_keys[i].endsWith(":") && !device_keys[i].startsWith("null"))
							{
								db_handler.updateFlag(device_keys[i].split(":")[0]);
							}
							else if(device_keys[i].startsWith("null") && device_keys[i].endsWith(":"))
							{
								
								db_handler.updateFlag(device_keys[i].substring(7).split(":")[0]);
							}
							else
							{
								db_handler.updateFlag(device_keys[i]);
							}
						}
						
					}
				else if(res.split(delimiter)[1].equals("graph"))
				{
					System.out.println("get graph data "+res);
					db_handler.updateNutritionData(res);
				}
				else if(res.split(delimiter)[1].equals("app_update"))
				{
					System.out.println("App Version : "+res);
					// Segment 2 holds the version text shown by the listener.
					listener.showAppVersionToast(res.split(delimiter)[2]);
				}
			}
		 }
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(String... args) 
	{
		String blank = null;
		try 
		{
			System.out.println("Params : "+param+" url : "+url);
			
			final HttpClient httpclient = new DefaultHttpClient();
			final HttpPost httppost = new HttpPost(url);

			// Sends the stored parameters URL-encoded as the POST body.
			httppost.setEntity(new UrlEncodedFormEntity(param));
			final HttpResponse response = httpclient.execute(httppost);
			final HttpEntity entity = response.getEntity();
			is = entity.getContent();
			
		}
		catch(Exception e)
		{
			Log.e("log_tag", "Error in http connection"+e.toString());
			// Any failure to connect or send is reported as "000".
			return "000";
		}

		try
		{
			// Decodes the body as ISO-8859-1 and keeps every line with a trailing newline.
			final BufferedReader reader= new BufferedReader(new InputStreamReader(is,"iso-8859-1"));
			sb=new StringBuilder();
			sb.append(reader.readLine()+"\n");

			String line="0";
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();

			result=sb.toString();

		}
		catch(Exception e)
		{
			 Log.e("log_tag", "Error converting result "+e.toString());
			 return "000";
		}

		
		try 
		{
			System.out.println("Result : "+result);
			if(result  != null)
			{
				JSONArray jsonArray = new JSONArray(result);
				final int total_length;
				total_length = jsonArray.length();
		
				final 
				String[] members=new String[total_length];
				if(total_length > 0)
				{
					for(int i = 0; i < total_length; i++)
					{
						members[i] = jsonArray.getString(i);
						if(members[i] != null && members[i].startsWith("-"))
						{
							members[i] = jsonArray.getString(i).substring(1);
						}	
						else if(members[i] != null && members[i].equals(""))
						{
							members[i] = "null";
						}
						// blank starts as null, so the joined string begins with "null":
						// ["a","-b",""] becomes "null$$$a$$$b$$$null".
						blank = blank + join + members[i];
					}
				}	
				else
				{
					JSONObject json_data = new JSONObject(result);
					blank = json_data.getString("value");
				}
			
			}
			
			else
			{
				blank = "null";
			}
			
		} catch (JSONException e) 
		{
			// On a parse error the method returns blank as far as it was built, which is null if
			// nothing was added.
			e.printStackTrace();
		}
		 catch (ParseException e) 
		 {
			 e.printStackTrace();
		 }
		
		return blank;
	}

}
