/*
 * Runs the app's entry screen and picks one of four views at start: a first-run message, the login
 * or registration form, a screen for users who are not registered, or the home screen with a
 * calorie gauge. onCreate chooses among them using the "first_time" preference and the member row
 * stored in DatabaseHandler. When a network is up, it also sends the config, graph and app-update
 * requests. Login and registration run on a worker thread that waits for the server reply, stores
 * it, saves the preferences and restarts the activity. onResume sends pending image uploads. uid,
 * xml_string and chartType are shared fields, and the JavaScript bridge reads the chart fields.
 */
package com.quavovio.diet.calorie;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SnapMeal extends Activity implements OnClickListener, AsyncListener{

	ConnectivityManager connectivity;
	NetworkInfo mobile_net;
	NetworkInfo wifi;
	
	Button btn_register;
	Button btn_login;
	
	EditText et_mobile;
	EditText et_first_name;
	EditText et_email;
	TextView tv_email;
	TextView tv_first_name;
	TextView tv_user_name;
	TextView tv_register;
	Spinner country_code_list; 
	Spinner spinner_members;
	
	SharedPreferences sp;
	SharedPreferences.Editor edit;
	String mobile = "";
	String current_mobile = "";
	/**
	 * Nothing in this class changes this value, so the worker threads' "< 100" checks always pass
	 * and the dialog progress is always set to 0.
	 */
	int progress_status = 0;
	/**
	 * Created when the activity is constructed on the main thread, so the Runnables that worker
	 * threads post here run on the UI thread, where toasts, dialogs and setContentView must be
	 * called.
	 */
	Handler handler = new Handler();
	
	Resources res;

	ProgressDialog progressBar;
	/**
	 * Regex form of the "$$$" separator used in server replies and DatabaseHandler strings. For
	 * example, "5$$$Ann" splits into ["5", "Ann"].
	 */
	String delimiter = "\\$\\$\\$";
	
	
	DatabaseHandler db_handler;
	
	JSONParser delegate = new JSONParser();
	JSONParser jsonParser;
	
	RelativeLayout.LayoutParams lp;
	Bundle b;
	
	/**
	 * Major Android version from onCreate. initialize uses it to choose between the image gauge (2
	 * or lower) and the WebView gauge (above 2).
	 */
	int osVersion;
	
	LinearLayout register_bg, mobile_bg, first_name, email, layout, first_layout;
	LinearLayout about_us_view, main_layout, main_layout_2;
	ImageView circle, calorie_image, layout_title;
	String[] mobile_list;
	
	TextView cal_val, calorie_text, old_cal_value, message;
	
	
	Intent i;
	/**
	 * Starts as the stored "registered_uid", or 0 when none is stored. A non-zero "current_uid"
	 * extra overrides it, and a successful login or registration sets it again.
	 */
	int uid;
	String user_name;
	
	CalChart chart;
	WebView view, cal_view;
	/**
	 * chartType and xml_string are handed to the page in cal_view through CalChart's JavaScript
	 * methods, so they must be set before the page asks for them.
	 */
	String chartType, xml_string;
	RelativeLayout calories_view, calorie_layout;
	Dialog popup;
	
	/**
	 * "1" while the login form is shown and "2" while the registration form is shown. It is saved
	 * in onSaveInstanceState and read back through the restart intent.
	 */
	String whichLayoutEnabled;
	
	/**
	 * Records whether the last check or request path found a network. It is sent as the
	 * "connected" extra to activities started from here.
	 */
	boolean isConnected;
	
	Context c;
	
	Button bluetooth_sync, exit;
	ImageButton btn_friend, btn_graph, btn_home;
	ImageButton btn_upload_image, btn_outbox_image;
	Context context;
	
	InputMethodManager inputManager;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
      try {
        // initialize later finds the home widgets in this layout, so this call must stay first for
        // the registered path.
        setContentView(R.layout.homepage_diabeta_care);
          
		context = getApplicationContext();
		
		delegate.listener = this;
        
        // Holds "first_time", "registered_uid" and "registered_mobile". Login and registration
        // write them, and this method reads them on each start.
        sp = getSharedPreferences("quavovio", Context.MODE_PRIVATE);
		edit = sp.edit();
		
		// The major version is parsed, so "2.3.6" gives 2, "4.4.2" gives 4 and "15" gives 15; a
		// release string that does not start with a number throws and ends in the crash toast.
		osVersion = Integer.parseInt(android.os.Build.VERSION.RELEASE.split("\\.")[0]);
		
		res = getResources();
		
		inputManager = (InputMethodManager) SnapMeal.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mobile = sp.getString("registered_mobile", null);
		// Bundle.getInt gives 0 for a missing key, so only a non-zero "current_uid" extra replaces
		// the stored uid.
		uid = Integer.parseInt(sp.getString("registered_uid", "0"));
		if(getIntent().getExtras()!=null){
			b = getIntent().getExtras();
			if(b.getInt("current_uid")!=0){
				uid = b.getInt("current_uid");
			}
			else if(b.getInt("app_update")==0){
			}
		}
		
		db_handler = new DatabaseHandler(SnapMeal.this);
		// "first_time" becomes true only after a successful login or registration. Until then the
		// user is sent to a form, or to a message when offline.
		if(!sp.getBoolean("first_time", false)){
			 if(!hasConnectivity()){
				 setContentView(R.layout.open_app_first_time);
				 message = (TextView) findViewById(R.id.message);
					
				 mobile_bg = (LinearLayout) findViewById(R.id.mobile_bg);
				
				 layout_title = (ImageView) findViewById(R.id.layout_title);
				 first_name = (LinearLayout) findViewById(R.id.first_name);
				 email = (LinearLayout) findViewById(R.id.email);
				 
				 layout_title.setImageDrawable(getResources().getDrawable(R.drawable.login_title));
				 first_name.setVisibility(View.GONE);
				 email.setVisibility(View.GONE);
				 mobile_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_form_bg));
				 
				 message.setVisibility(View.VISIBLE);
				 message.setText(res.getString(R.string.first_time));
				 isConnected = false;
			 }
			else{
				if(getIntent().getExtras() != null){
					b = getIntent().getExtras();
					// Only "2" opens registration. Any other or missing value, including the "1"
					// saved from the login form, opens login.
					if(b.getString("whichLayoutEnabled") != null && b.getString("whichLayoutEnabled").equals("2")){
						registerView();
					}
					else{
						loginView();						
					}
				}
				else{
					loginView();
				}
			}
		}
		else{
			// The first "$$$" field of the member row is the display name. A null row means the
			// preference is set but no member is stored for this uid.
			String user_details = db_handler.getMemberDetails(uid);
			
			if(user_details != null){
				user_name = user_details.split(delimiter)[0];
				initialize();
			}
			else {
				nonRegisteredView();
			}
	    }
		
		// These requests are sent on every start while online, for any uid. Only the app-update
		// parser gets this activity as its listener, so only its reply can call back here.
		if(!hasConnectivity()){
			isConnected = false;
		}
		else{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("config", "true"));
			params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
			
			jsonParser = new JSONParser();
			jsonParser.webServiceMethodCall(res.getString(R.string.web_service_url_units), "POST", params, db_handler);

			List<NameValuePair> nparams = new ArrayList<NameValuePair>();
			nparams.add(new BasicNameValuePair("uid", String.valueOf(uid)));
			
			jsonParser = new JSONParser();
			jsonParser.webServiceMethodCall(res.getString(R.string.web_service_url_graph), "POST", nparams, db_handler);
			
			// The installed versionCode lets the server decide whether an update applies. Its
			// reply reaches this activity through the listener.
			int app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			nparams.add(new BasicNameValuePair("app_update", String.valueOf(app_version)));
			
			jsonParser = new JSONParser();
			jsonParser.listener = this;
			jsonParser.webServiceMethodCall(res.getString(R.string.web_service_url_app_update), "POST", nparams, db_handler);
			
			isConnected = true;
		}
		
       }
       catch(Exception e){
    	   e.printStackTrace();
    	   Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_crash), Toast.LENGTH_LONG).show();
       }
    }
    
    /**
     * Shows the shared first-run layout in its login form, with the name and email rows hidden. It
     * pre-fills the mobile number from the "num" extra that onRestoreInstanceState passes after a
     * restart.
     */
    public void loginView(){
		try {
			setContentView(R.layout.open_app_first_time);
			
			first_layout = (LinearLayout) findViewById(R.id.first_layout);
			
			whichLayoutEnabled = "1";
			
			btn_login = (Button) findViewById(R.id.btn_login);
			btn_register = (Button) findViewById(R.id.btn_register);
			 
			et_mobile = (EditText) findViewById(R.id.et_mobile);
			country_code_list = (Spinner) findViewById(R.id.country_code_list);
			et_first_name = (EditText) findViewById(R.id.et_first_name);
			et_email = (EditText) findViewById(R.id.et_email);
			
			tv_first_name = (TextView) findViewById(R.id.tv_first_name);
			tv_email = (TextView) findViewById(R.id.tv_email);
			mobile_bg = (LinearLayout) findViewById(R.id.mobile_bg);
			layout_title = (ImageView) findViewById(R.id.layout_title);
			first_name = (LinearLayout) findViewById(R.id.first_name);
			email = (LinearLayout) findViewById(R.id.email);

			
			layout_title.setImageDrawable(getResources().getDrawable(R.drawable.login_title));
			first_name.setVisibility(View.GONE);
			email.setVisibility(View.GONE);
			mobile_bg.setBackgroundDrawable(res.getDrawable(R.drawable.login_form_bg));
			
			
			if(b!=null){
				if(b.getString("num")!=null){
					et_mobile.setText(b.getString("num"));
				}
			}
			
			btn_login.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					hideKeyboard();
					final String num = et_mobile.getText().toString();	
					final String code = country_code_list.getSelectedItem().toString();
					
					System.out.println("inside login");
							
					// Only an empty number is rejected here. The country code comes from the
					// spinner's selected item, so it cannot be empty unless the spinner is.
					if (num.equals("")) {
						Toast.makeText(getApplicationContext(), "Please enter mobile number", Toast.LENGTH_SHORT).show();
					} else {
						progressBar = new ProgressDialog(view.getContext());
						progressBar.setCancelable(false);
						progressBar.setMessage("Please Wait...");
						progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressBar.setProgress(0);
						progressBar.setMax(100);
						progressBar.show();

						// loginUser waits for the server reply, so it runs off the main thread.
						// The cancel-proof dialog blocks input until a posted Runnable or the
						// restart removes it.
						new Thread(new Runnable() {
							public void run() {
								if (progress_status < 100) {
									loginUser(num, code);
									handler.post(new Runnable() {
										public void run() {
											progressBar.setProgress(progress_status);
										}
									});
								}
							}
						}).start();
					}
				}
			});
			
			btn_register.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					hideKeyboard();
					registerView();
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Runs on a worker thread. It posts the number and country code, waits on the parser's get(),
	 * and on success stores the reply and restarts the activity into the registered path. UI
	 * changes in the failure paths are posted through handler.
	 */
	public void loginUser(final String num, final String code) {
		try {
			isConnected = true;
			List<NameValuePair> params = new ArrayList<NameValuePair>();           
			params.add(new BasicNameValuePair("first_time", "true"));
			params.add(new BasicNameValuePair("mobile", num));
			params.add(new BasicNameValuePair("country_code", code));
			
			jsonParser = new JSONParser();
			jsonParser.webServiceMethodCall(res.getString(R.string.web_service_url_login), "POST", params, db_handler);
			
			String value = null;
			try {
				// An InterruptedException or ExecutionException leaves value null, which the check
				// below sends to the non-registered screen.
				value = jsonParser.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "Network Issue", Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			// No reply, a reply of "000" or a second "$$$" field of "not_registered" all lead to the
			// non-registered screen; any other reply needs at least two fields.
			if(value != null && !value.equals("000")){
				System.out.println("split : "+value.split(delimiter).length);
				if (!value.split(delimiter)[1].equals("not_registered")) {
					// The whole reply is stored. The user is then looked up by number, and
					// "uid$$$name" is split. For example, "42$$$Ann" gives uid 42 and the name
					// Ann.
					db_handler.insertPatientData(value);
					
					String user_details = db_handler.getUserDetails(num);
					
					if(user_details!=null){
						String[] temp = user_details.split(delimiter);			
						uid = Integer.parseInt(temp[0]);
						user_name = temp[1];
						edit.putString("registered_uid", temp[0]);
					}			
					
					// Committed before the restart, so the new instance's onCreate reads
					// first_time as true and loads the member for the saved uid.
					edit.putBoolean("first_time", true);
					edit.putString("registered_mobile", num);
					edit.commit();
					
					progressBar.dismiss();
					// Finishing this instance and starting a fresh one makes onCreate run again
					// with the new preferences instead of changing views in place.
					finish();
					startActivity(new Intent(getApplicationContext(), SnapMeal.class));
				}
				else{
					handler.post(new Runnable() {
						public void run() {
							progressBar.dismiss();
							nonRegisteredView();
						}
					});
				}
			}
			else{
				handler.post(new Runnable() {
					public void run() {
						progressBar.dismiss();
						nonRegisteredView();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				public void run() {
					progressBar.dismiss();
					Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Shows the same first-run layout with the name and email fields visible and the registration
	 * title and background, and wires both buttons for this form.
	 */
	public void registerView() {
		try {
			setContentView(R.layout.open_app_first_time);
			
			whichLayoutEnabled = "2";
			
			btn_login = (Button) findViewById(R.id.btn_login);
			btn_register = (Button) findViewById(R.id.btn_register);
			 
			et_mobile = (EditText) findViewById(R.id.et_mobile);
			country_code_list = (Spinner) findViewById(R.id.country_code_list);
			et_first_name = (EditText) findViewById(R.id.et_first_name);
			et_email = (EditText) findViewById(R.id.et_email);
			
			tv_first_name = (TextView) findViewById(R.id.tv_first_name);
			tv_email = (TextView) findViewById(R.id.tv_email);
			register_bg = (LinearLayout) findViewById(R.id.register_bg);
			layout_title = (ImageView) findViewById(R.id.layout_title);

			layout_title.setImageDrawable(getResources().getDrawable(R.drawable.register_title));		
			register_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_form_bg));
				
			et_first_name.setVisibility(View.VISIBLE);
			et_email.setVisibility(View.VISIBLE);
			tv_first_name.setVisibility(View.VISIBLE);
			tv_email.setVisibility(View.VISIBLE);
			
			btn_login.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Starts a new instance with no extras. That instance shows the login form,
					// because onCreate falls back to loginView while first_time is false.
					startActivity(new Intent(getApplicationContext(), SnapMeal.class));
				}
			});
			
			btn_register.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideKeyboard();
					final String first_name = et_first_name.getText().toString();
					final String email = et_email.getText().toString();
					final String num = et_mobile.getText().toString();	
					final String code = country_code_list.getSelectedItem().toString();
					// All three fields are required. When several are empty, only the first
					// missing one is reported, checked in the order name, email, mobile.
					if(!first_name.equals("") && !email.equals("") && !num.equals("")){
						progressBar = new ProgressDialog(v.getContext());
						progressBar.setCancelable(false);
						progressBar.setMessage("Please Wait...");
						progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressBar.setProgress(0);
						progressBar.setMax(100);
						progressBar.show();

						new Thread(new Runnable() {
							public void run() {
								if (progress_status < 100) {
									registerUser(first_name, email, num, code);
									handler.post(new Runnable() {
										public void run() {
											progressBar.setProgress(progress_status);
										}
									});
								}
							}
						}).start();
					}
					else{
						if(first_name.equals("")){
							Toast.makeText(getApplicationContext(), "First Name field cannot be empty", Toast.LENGTH_SHORT).show();
						}
						else if(email.equals("")){
							Toast.makeText(getApplicationContext(), "Email field cannot be empty", Toast.LENGTH_SHORT).show();
						}
						else if(num.equals("")){
							Toast.makeText(getApplicationContext(), "Mobile field cannot be empty", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Runs on a worker thread. It posts the form fields and a generated password, waits for the
	 * reply, and on success stores it and restarts the activity just as loginUser does.
	 */
	public void registerUser(final String first_name, final String email, final String num, final String code){
		
		isConnected = true;
		List<NameValuePair> params = new ArrayList<NameValuePair>();           
		params.add(new BasicNameValuePair("register", "true"));
		params.add(new BasicNameValuePair("firstname", first_name));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("mobile", num));
		params.add(new BasicNameValuePair("country_code", code));
		// The server is sent an eight-letter lowercase password from randomPassword. It is not
		// kept in this class.
		params.add(new BasicNameValuePair("password", randomPassword()));
		jsonParser = new JSONParser();
		jsonParser.webServiceMethodCall(res.getString(R.string.web_service_url_register), "POST", params, db_handler);
		
		String value = null;
		try {
			value = jsonParser.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Network Issue", Toast.LENGTH_SHORT).show();
					// System.exit is posted to the main thread, so the network-failure toast is
					// followed at once by the process ending.
					System.exit(0);
				}
			});
		}
		
		// A null reply, or a second "$$$" field of "cannot_register", shows the already-registered
		// toast. Any other reply needs at least two fields.
		if ((value != null) && (!value.split(delimiter)[1].equals("cannot_register")))
		{
			db_handler.insertPatientData(value);
			
			String user_details = db_handler.getUserDetails(num);
			
			if(user_details!=null){
				String[] temp = user_details.split(delimiter);			
				uid = Integer.parseInt(temp[0]);
				user_name = temp[1];
				edit.putString("registered_uid", temp[0]);
			}
			
			edit.putBoolean("first_time", true);
			edit.putString("registered_mobile", num);
			edit.commit();
			
			progressBar.dismiss();
			finish();
			startActivity(new Intent(getApplicationContext(), SnapMeal.class));
		}
		else
		{
			handler.post(new Runnable() {
				public void run() {
					progressBar.dismiss();
					Toast.makeText(getApplicationContext(), "Email or Mobile Number is already registered", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Shown when login finds no account or a stored member row is missing. Its only button is
	 * relabelled as exit, and onClick routes its id, btn_save, to exit.
	 */
	public void nonRegisteredView(){
		setContentView(R.layout.non_registered_user);
		
		layout_title = (ImageView) findViewById(R.id.layout_title);
		layout_title.setImageDrawable(getResources().getDrawable(R.drawable.non_registered_title));
		
		exit = (Button) findViewById(R.id.btn_save);
		exit.setText(res.getString(R.string.exit_button));
		exit.setOnClickListener(this);
	}
	
	/**
	 * Sets up the home screen on the homepage layout set in onCreate: the user name, the calorie
	 * gauge, the previous calorie value and the three home buttons. Any exception ends in the
	 * crash toast.
	 */
	public void initialize(){
		try {
		btn_upload_image = (ImageButton) findViewById(R.id.btn_upload_image);
		btn_outbox_image = (ImageButton) findViewById(R.id.btn_outbox_image);
		btn_friend = (ImageButton) findViewById(R.id.btn_friend);
		cal_val = (TextView) findViewById(R.id.cal_val);
		old_cal_value = (TextView) findViewById(R.id.old_cal_value);
		
		layout_title = (ImageView) findViewById(R.id.layout_title);

		layout_title.setImageDrawable(getResources().getDrawable(R.drawable.homepage_title));
		
		tv_user_name = (TextView) findViewById(R.id.user_name);
		tv_user_name.setVisibility(View.VISIBLE);
		tv_user_name.setText(user_name);
		
		cal_view = (WebView) findViewById(R.id.cal_view);
					
		chart = new CalChart(this);
		// The page in cal_view calls getChartType and getXMLData on the object named "Android" to
		// get the chart settings.
		cal_view.addJavascriptInterface(chart, "Android");
		cal_view.getSettings().setJavaScriptEnabled(true);
		cal_view.getSettings().setLightTouchEnabled(true);
		cal_view.setClickable(true);
		
		// Switch the WebView to a software layer when setLayerType is available
		try {
			Method setLayerTypeMethod = cal_view.getClass().getMethod(
					"setLayerType",
					new Class[] { Integer.TYPE, Paint.class });
			setLayerTypeMethod.invoke(cal_view, new Object[] { View.LAYER_TYPE_SOFTWARE, null });
		} catch (NoSuchMethodException nsme) {
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		// chartType must be set before the page is loaded below, because the page reads it back
		// through the bridge.
		chartType = "AngularGauge.swf";
		
		calories_view = (RelativeLayout) findViewById(R.id.calories_view);
		
		circle = (ImageView) findViewById(R.id.circle);
		calorie_image = (ImageView) findViewById(R.id.calorie_image);
		
		calorie_text = (TextView) findViewById(R.id.calorie_text);
		
		calorie_layout = (RelativeLayout) findViewById(R.id.calorie_layout);
				
		lp = new RelativeLayout.LayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
		// Versions 2.x and lower get the image-based bar from buildGraph. Later versions hide
		// those views and use the WebView gauge.
		if(osVersion<=2){
			cal_view.setVisibility(View.GONE);
			
			buildGraph();
		}
		else{
			calories_view.setVisibility(View.GONE);
			calorie_image.setVisibility(View.GONE);
			circle.setVisibility(View.GONE);
			calorie_text.setVisibility(View.GONE);
			
			// getCaloriesData returns the value as a string. A non-numeric value throws and ends
			// in the crash toast.
			Integer cal = Integer.parseInt(db_handler.getCaloriesData());
			
			cal_val.setText(String.valueOf(cal));
			
			// Four bands, 0–1200, 1200–1800, 1800–2200 and 2200–3500, each paired with the colour
			// at the same index in setXMLData.
			setXMLData("Calorie", cal, new String[]{"0", "1200", "1800", "2200"}, new String[]{"1200", "1800", "2200", "3500"});
			// chart is registered only as a JavaScript interface, so calling its onPageFinished
			// directly is what loads nutrition.html and clears the background.
			chart.onPageFinished(cal_view, "file:///android_asset/www/nutrition.html");
		}
		
		String old_calorie = db_handler.getPreviousCaloriesData();
		if(!old_calorie.equals("0")){
			old_cal_value.setText(old_calorie);
		}
		else{
			old_cal_value.setText("0");
		}
		
		button_click_handler();
		
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Places the circle marker along the calorie bar image in proportion to today's calories, on a
	 * 0–3500 scale, and puts the number beside it. Zero calories hides the bar and shows the
	 * no-data text.
	 */
	public void buildGraph(){
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.calorie);
		Integer width = bd.getBitmap().getWidth();
		Integer cal = Integer.parseInt(db_handler.getCaloriesData());
		Double margin = 0.0;
		
		if(cal != 0){
			// Fraction of 3500 times the bitmap width. For example, with cal 1750 and width 300:
			// 1750/3500*100 = 50, then 50 * 300/100 = 150 px from the left.
			margin = (((double)cal/3500)*100)*((double)width/100);
			
			// Values over 3500 would place the marker past the bar. For example, with cal 4000 and
			// width 300 the margin of 342 is clamped to 292.
			if(margin.intValue()>width.intValue()){
				margin = (double) width-8;
			}
			
			lp.setMargins(margin.intValue(), 13, 0, 0);
			
			circle.setLayoutParams(lp);
			
			calorie_text.setVisibility(View.VISIBLE);
			calorie_text.setText(String.valueOf(cal));
			
			// A new params object is needed because lp now belongs to circle. Changing it would
			// also move the marker. The text sits 15 px right of the marker.
			lp = new RelativeLayout.LayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
			lp.setMargins(margin.intValue()+15, 13, 0, 0);
			
			calorie_text.setLayoutParams(lp);
		}
		else{
			calorie_image.setVisibility(View.GONE);
			circle.setVisibility(View.GONE);
			
			calorie_text.setVisibility(View.VISIBLE);
			calorie_text.setText(res.getString(R.string.no_data_found));
		}
	}
	
	/**
	 * Builds the gauge XML into xml_string: a 0–4000 half-circle scale, four colour bands from the
	 * paired min/max arrays, and one dial at value. The arrays need at least four entries.
	 */
	public void setXMLData(String name, double value, String[] min, String[] max){
		String[] colors = new String[]{"FE2E2E", "04B404", "FFBF00", "FE2E2E"};
		xml_string = "<chart baseFontColor='FFFFFF' bgAlpha='0' chartLeftMargin='0' showBorder='0' lowerLimit='0' upperLimit='4000' gaugeStartAngle='180' gaugeEndAngle='0' origW='2000' origH='400' palette='1' tickValueDistance='20' showValue='1'>";
		
		xml_string = xml_string + "<colorRange>";
		for(int i=0; i<4; i++){
			xml_string = xml_string + "<color minValue='"+min[i]+"' maxValue='"+max[i]+"' code='"+colors[i]+"'/>";			
		}
		xml_string = xml_string + "</colorRange>";
						
		// value is a double, so a reading of 1500 is written as dial value '1500.0'.
		xml_string = xml_string + "<dials><dial value='"+String.valueOf(value)+"' rearExtension='10'/></dials></chart>";
		
		System.out.println("Chart XML String : "+xml_string);
	}


	@Override
	public void showAppVersionToast(String version){
		Toast.makeText(getApplicationContext(), version, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * True only when an active network exists and reports itself both available and connected. A
	 * missing network or an exception gives false.
	 */
	public boolean hasConnectivity(){
		try {
			connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivity.getActiveNetworkInfo();

			if (ni != null) {
				if ((ni.isAvailable()) && (ni.isConnected()))
					return true;
				else
					return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	
	public void button_click_handler(){
		try {
		btn_upload_image.setOnClickListener(this);
		btn_friend.setOnClickListener(this);
		btn_outbox_image.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		try{
		super.onResume();
		// Runs on every resume, including the first, so pending images are retried each time the
		// screen returns.
		process_pending_upload_of_images();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * When a network is up, sends one insert request for each pending image entry from
	 * DatabaseHandler, then checks the replies on a worker thread. If any check throws, it is
	 * logged and nothing more is done.
	 */
	public void process_pending_upload_of_images() {
		try {
			if (Check_network_status.is_network_connected(getApplicationContext())) {
				// Each map value is the parameter list for one pending image upload.
				HashMap<String, ArrayList<NameValuePair>> paramsList = db_handler.getPendingImageDetails();
				System.out.println(paramsList);
				if(!paramsList.isEmpty()){
					final ArrayList<JSONParser> requests = new ArrayList<JSONParser>();
					Set keys = paramsList.keySet();  // The set of keys in the map.
					Iterator keyIter = keys.iterator();
						while(keyIter.hasNext()){
							Object key = keyIter.next();
							ArrayList<NameValuePair> params = paramsList.get(key);
							params.remove(key);		
							jsonParser = new JSONParser();
							jsonParser.webServiceMethodCall(res.getString(R.string.web_service_url_insert), "POST", params, db_handler);
							requests.add(jsonParser);
						}
					// Pending images for this uid are deleted only once every request has been
					// answered with data_inserted; the replies are awaited off the main thread.
					new Thread(new Runnable() {
						public void run() {
							try {
								for(JSONParser request : requests){
									// Every reply's second "$$$" field must be "data_inserted".
									// The first other reply, or any exception, stops without
									// deleting anything.
									if(!request.get().split(delimiter)[1].equals("data_inserted")){
										return;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
							// The delete is keyed by uid, not by each request, so the pending
							// images for this user are removed together only after every request
							// succeeded.
							db_handler.deleteUploadedImage(String.valueOf(uid));
							
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), "Image Uploaded", Toast.LENGTH_LONG).show();
								}
							});
						}
					}).start();
				}
			} else
				return;
		} catch (Exception upload_already_running_exception) {
			System.out.println("upload Error " + upload_already_running_exception.getMessage());
		}
	}
	
	/**
	 * Finishes the activity and then ends the process, so no other screen is left running.
	 */
	public void exit(View v){
		finish();
		System.exit(0);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// A typed number restarts the activity on the login form with that number; otherwise
			// the saved layout flag picks login or registration. This instance gives way to it.
			finish();
			if (savedInstanceState.getString("num") != null && !savedInstanceState.getString("num").equals("")) {
				Intent i = new Intent(getApplicationContext(), SnapMeal.class);
				i.putExtra("num", savedInstanceState.getString("num"));
				startActivity(i);
			} else {
				Intent i = new Intent(getApplicationContext(), SnapMeal.class);
				// On the restarted instance, "2" opens registration and anything else opens login,
				// but only while first_time is still false.
				i.putExtra("whichLayoutEnabled", savedInstanceState.getString("whichLayoutEnabled"));
				startActivity(i);
			}
		} catch (Exception error) {
			error.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// et_mobile is null when only the home or non-registered view was ever shown, so no
			// "num" is saved then.
			if(et_mobile != null){
				outState.putString("num", et_mobile.getText().toString());
			}
			outState.putString("whichLayoutEnabled", whichLayoutEnabled);
		} catch (Exception exception) {
			exception.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch(v.getId()){
			case R.id.btn_upload_image:
				// The target screen is found by the intent action string in resources, and "7" is
				// passed as form_no.
				startNewActivity(res.getString(R.string.image_upload_activity), "7"); 
			break;
		
			case R.id.btn_friend:
				sendEmail();
			break;
			
			case R.id.btn_outbox_image:
				Intent outbox = new Intent(getApplicationContext(), NewOutboxData.class);
				startActivity(outbox);
			break;
			
			case R.id.btn_save:
				exit(v);
			break;
			

			}
		} catch (Exception error) {
			error.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Restarts this activity for the current uid, passing the number and connection flag as
	 * extras. The new instance's onCreate uses "current_uid".
	 */
	public void startNewActivity(){
		try {
			finish();
			i = new Intent(getApplicationContext(), SnapMeal.class);
			i.putExtra("current_uid", uid);
			i.putExtra("mobile", mobile);
			i.putExtra("connected", isConnected);
			startActivity(i);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * action is an intent action string taken from resources; form_no goes to the started screen as
	 * an extra.
	 */
	public void startNewActivity(String action, String form_no){
		try {
			finish();
			i = new Intent(action);
			i.putExtra("uid", uid);
			i.putExtra("mobile", mobile);
			i.putExtra("connected", isConnected);
			i.putExtra("form_no", form_no);
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns eight characters from SecureRandom, each 97 plus 0–25, so 'a' to 'z'. For example,
	 * draws of 2 and 0 give "c" then "a".
	 */
	public String randomPassword() {
		int x = 0;
		StringBuffer sb = new StringBuffer();
		try {
			SecureRandom random = new SecureRandom();
			while (x < 8) {
				x = x + 1;
				sb.append((char) (random.nextInt(26) + 97));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}
		return sb.toString();
	}
	
	public void hideKeyboard(){
		try {
			// Closes the soft keyboard for the currently focused view before a request or a view
			// switch.
			inputManager.hideSoftInputFromWindow(SnapMeal.this.getCurrentFocus().getWindowToken(),
			    InputMethodManager.HIDE_NOT_ALWAYS);
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash), Toast.LENGTH_LONG).show();
		}	
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_diabeta_care, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
		    case R.id.about_us:
		    	createPopup(R.layout.about_us);
		    	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Shows the given layout in a dialog with no title that a back press or outside touch can
	 * dismiss.
	 */
	public void createPopup(int layout){
		popup = new Dialog(this);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setCancelable(true);
        popup.setContentView(layout);
        popup.show();
	}
	
	/**
	 * Opens the system chooser with a share intent carrying a fixed subject and text, so the user
	 * picks the app that sends it.
	 */
	public void sendEmail(){
		String email_text = "Snap A Meal enables you to conveniently capture your calorie intake in an easy way and helps in controlling your weight. You just Snap a Meal in the app and you will get your approximate Calorie intake. Click on the link to download the app\n https://play.google.com/store/apps/details?id=com.quavovio.diet.calorie" ;
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/email");
		email.putExtra(Intent.EXTRA_SUBJECT, "Have you tried Snap A Meal?");
		email.putExtra(Intent.EXTRA_TEXT, email_text);
		startActivity(Intent.createChooser(email, "Tell a friend"));
	}
	
	/**
	 * A server value of 0 starts a new instance carrying the uid, mobile, connection flag and
	 * app_update 0. Any other number does nothing. A non-numeric value throws from parseInt.
	 */
	public void appUpdateToast(String app_update){
		int server_app_update = Integer.parseInt(app_update);
		if(server_app_update==0){
			Intent i = new Intent(getApplicationContext(), SnapMeal.class);
			i.putExtra("current_uid", uid);
			i.putExtra("mobile", mobile);
			i.putExtra("connected", isConnected);
			i.putExtra("app_update", Integer.parseInt(app_update));
			startActivity(i);
			
		}
		
	}
	
	/**
	 * Serves as the WebView loader and the JavaScript bridge for the calorie gauge. Its bridge
	 * methods return the outer activity's current chartType and xml_string.
	 */
	private class CalChart extends WebViewClient {
		
		public CalChart(Context ctx) {
			// Stores the context in the outer activity's field c, not in this class.
			c = ctx;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Loads the given URL into the view and makes its background transparent, so the
			// layout shows behind the gauge.
			view.loadUrl(url);
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		
		@JavascriptInterface
		public String getChartType() {
			return chartType;
		}
		
		@JavascriptInterface
		public String getXMLData() {
			System.out.println("Return : "+xml_string);
			return xml_string;
		}
		
	}

	

}
