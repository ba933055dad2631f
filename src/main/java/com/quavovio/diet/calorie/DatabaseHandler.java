/*
 * Local SQLite storage for a diet and health tracking app: patient profiles, tracked readings,
 * per-metric unit choices, family member links, smiley ratings, nutrition totals and images
 * waiting to upload. Readings are keyed by a random UUID and carry a flag that syncData reads as
 * unsynced when 0; syncData posts those rows through JSONParser, and updateFlag sets a row's flag
 * to 1 by its key. Several incoming and outgoing strings are fields joined by "$$$", split with
 * the escaped delimiter. Each method fetches its own handle from the helper, and many close it
 * before returning.
 */
package com.quavovio.diet.calorie;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	// All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;
 
    // Database Name
    private static final String DATABASE_NAME = "diabeta";
 
    // Table Names
    private static final String DCPATIENT_TABLE = "dcpatient";
    private static final String DCSTRACK_DATA_TABLE = "dcstrack_data";
    private static final String DCPATIENT_FW_TABLE = "dcpatient_fw";
    private static final String DCSUSER_CHOICE_TABLE = "dcsuser_choice";
    private static final String DCSTRACK_SC_TABLE = "dcstrack_sc";
    private static final String DCDIET_PFOOD_TABLE = "dcdiet_pfood";
    public static final String DCIMAGE_UPLOAD_TABLE="dcimage_upload";
    
    // DC Patient Table Columns
    private static final String PID = "pid";
    private static final String FIRSTNAME = "firstname";
    private static final String LASTNAME = "lastname";
    private static final String DOB = "dob";
    private static final String YOB = "yob";
    private static final String SEX = "sex";
    private static final String PHONE_M = "phone_m";
    private static final String EMAIL = "email";
    private static final String UID = "uid";
 
    // DC STrack Data Table Columns
    private static final String DCSMID = "dcsmid";
    private static final String VALUE1 = "value1";
    private static final String VALUE2 = "value2";
    private static final String VALUE1_UNITS = "value1_units";
    private static final String VALUE2_UNITS = "value2_units";
    private static final String MDATE = "mdate";
    private static final String MTIME = "mtime";
    private static final String REMARKS = "remarks";
    private static final String CREATED = "created";
    private static final String RMKID = "rmkid";
    private static final String OOR = "oor";
    private static final String FLAG = "flag";
    private static final String DEVICE_KEY="device_key";
    
    // DC Family List Table Columns
    private static final String MID = "mid";
    
    // DC STrack calander Columns
    private static final String DATE = "date";
    
    // DC Settings Choice Table Columns
    private static final String UNITS = "units";
    
    // Other Columns
    private static final String SID = "sid";
    private static final String M_TYPE = "type";
    private static final String NAME = "name";
    
    //Pre-fixed String Values
    private static final String VALUE = "value";
    
    //DC Diet Food Columns
    private static final String PFID="pfid";
    private static final String PVALUE="pvalue";
    
    //DC Pending Image Columns
    public static final String IMAGE_KEY="image_key";
    public static final String MOBILE="mobile";
    public static final String MEAL_TYPE="meal_type";
    private static final String LAYOUT_NO="layout_no";
    private static final String IMAGE="image";
    private static final String IMAGE_NAME="image_name";
    private static final String TIMESTAMP="timestamp";
    
    JSONParser jsonParser;
    
    //Create Delimiter for Data string
    String join = "$$$";
    /**
     * join builds "$$$"-separated results; split needs the escaped form because String.split takes
     * a regex in which $ is an anchor.
     */
    String delimiter = "\\$\\$\\$";
    //Create Columns Name Array
    String[] dcpatient_cols = {PID,FIRSTNAME,LASTNAME,DOB,YOB,SEX,PHONE_M,EMAIL,UID};
    String[] dcstrack_data_cols = {DEVICE_KEY,DCSMID,VALUE1,VALUE2,VALUE1_UNITS,VALUE2_UNITS,MDATE,MTIME,REMARKS,UID,CREATED,RMKID,OOR,FLAG};
    String[] dcpatient_fw_cols = {UID,MID};
    String[] dcsuser_choice_cols = {UID,DCSMID,UNITS};
    String[] dcstrack_sc= {SID,VALUE,DATE,UID};
	 String[] dcimage_upload_cols = {IMAGE_NAME,IMAGE,MEAL_TYPE,M_TYPE,UID,MOBILE,TIMESTAMP};
	 
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
        String CREATE_DCPATIENT_TABLE = "CREATE TABLE IF NOT EXISTS " + DCPATIENT_TABLE + " (" 
        		+ PID + " INTEGER, " + FIRSTNAME + " TEXT, " + LASTNAME + " TEXT, " + DOB + " INTEGER, " + YOB + " INTEGER, "
        		+ SEX + " TEXT, " + PHONE_M + " TEXT, "+ EMAIL + " TEXT, " + UID + " INTEGER)";
        db.execSQL(CREATE_DCPATIENT_TABLE);
        
        // device_key is the primary key, so a second row with the same key is rejected; insertData
        // fills it with a fresh random UUID. mtime is read back as seconds since the epoch by the
        // graph methods.
        String CREATE_DCSTRACK_DATA_TABLE = "CREATE TABLE IF NOT EXISTS " + DCSTRACK_DATA_TABLE + " (" + DEVICE_KEY +" TEXT PRIMARY KEY, " +DCSMID 
        		+ " INTEGER NOT NULL, " + VALUE1 + " INTEGER, " + VALUE2 + " INTEGER, " + VALUE1_UNITS + " TEXT, " + VALUE2_UNITS + " TEXT, " 
        		+ MDATE + " INTEGER, " + MTIME + " INTEGER, " + REMARKS + " TEXT, "+ UID + " INTEGER, "
        		+ CREATED + " INTEGER, " + RMKID + " INTEGER, " + OOR + " INTEGER, " + FLAG + " INTEGER"+")";
        db.execSQL(CREATE_DCSTRACK_DATA_TABLE);
        
        String CREATE_DCFAMILY_TABLE = "CREATE TABLE IF NOT EXISTS " + DCPATIENT_FW_TABLE + " (" + UID + " INTEGER, " 
        		+ MID + " INTEGER)";
        db.execSQL(CREATE_DCFAMILY_TABLE);
        
        String CREATE_DCSUSER_CHOICE_TABLE = "CREATE TABLE IF NOT EXISTS " + DCSUSER_CHOICE_TABLE + " (" + UID + " INTEGER, "
        		+ DCSMID + " INTEGER, " + UNITS + " TEXT)";
        db.execSQL(CREATE_DCSUSER_CHOICE_TABLE);
        
        String CREATE_DCSTRACK_SC_TABLE = "CREATE TABLE IF NOT EXISTS " + DCSTRACK_SC_TABLE + " (" + SID +" INTEGER AUTO INCREMENT PRIMARY KEY, "+VALUE+" INTEGER, "
        		+DATE+" INTEGER, "+UID+" INTEGER)";
        db.execSQL(CREATE_DCSTRACK_SC_TABLE);
        
        String CREATE_DCDIET_PFOOD_TABLE = "CREATE TABLE IF NOT EXISTS " + DCDIET_PFOOD_TABLE + " (" + PFID + " INTEGER, " + NAME + " TEXT, " + PVALUE + " INTEGER)";
        db.execSQL(CREATE_DCDIET_PFOOD_TABLE);
        
       // Every column here is TEXT, including timestamp, which newGetAllPendingDcImageDataUploads
       // still reads with getInt.
       String CREATE_DCIMAGE_UPLOAD_TABLE = "CREATE TABLE IF NOT EXISTS " + DCIMAGE_UPLOAD_TABLE + " (" + UID + " TEXT, " + IMAGE_KEY + " TEXT, "
        		+IMAGE+" TEXT,"+IMAGE_NAME+" TEXT, "+TIMESTAMP+" TEXT, "+LAYOUT_NO+" TEXT, "+MEAL_TYPE+" TEXT, "+M_TYPE
        		+" TEXT, "+ MOBILE+ " TEXT )";
        db.execSQL(CREATE_DCIMAGE_UPLOAD_TABLE);
    }
    
    /**
     * Returns true when the query yields at least one row and false otherwise; the table name is
     * placed straight into the SQL.
     */
    public boolean checkIfEntryExists(String TABLE_NAME,String uid){
    	String selectquery;
    	String[] selectionArgs = null;
		SQLiteDatabase db=this.getReadableDatabase();
		// A null uid turns the check into "does the table have any row at all".
		if(uid!=null){
			selectquery="SELECT  * FROM " + TABLE_NAME + " WHERE "+UID+" = ?";
			selectionArgs = new String[]{uid};
		}
		else{
			selectquery = "SELECT  * FROM " + TABLE_NAME;
		}
		Cursor c=db.rawQuery(selectquery, selectionArgs);
		if(c!=null && c.moveToFirst()){
			c.close();
			return true;
		}
			c.close();
			return false;	
		}
 
    // Upgrading database
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Every upgrade, from any older version, creates dcdiet_pfood and any other table it lacks
    	// through onCreate; tables that exist keep their data and layout.
    	onCreate(db);
    }
	/**
	 * Creates only dcdiet_pfood with the same statement onCreate uses; IF NOT EXISTS makes it a
	 * no-op when the table is already there.
	 */
	public void newTable(SQLiteDatabase db)
	{
        String CREATE_DCDIET_PFOOD_TABLE = "CREATE TABLE IF NOT EXISTS " + DCDIET_PFOOD_TABLE + " (" + PFID + " INTEGER, " + NAME + " TEXT, " + PVALUE + " INTEGER)";
        db.execSQL(CREATE_DCDIET_PFOOD_TABLE);

	}
    
    /**
     * Reads params by position: 0 dcsmid, 1 and 2 the values, 3 and 4 their units, 5 mdate, 6
     * mtime, 7 "rmkid-remarks", 9 oor, 11 flag; indices 8 and 10 are not read.
     */
    public String insertData(List<NameValuePair> params, int id){
    	SQLiteDatabase db=this.getWritableDatabase();
    	
    	UUID device_id=UUID.randomUUID();
    	
    	//Inserting Values to DC_STRACK_DATA Table
		ContentValues values = new ContentValues();
		// A non-positive id stores nothing and returns "0" in place of a device key.
		if(id>0){
		values.put(DEVICE_KEY,device_id.toString());
		values.put(DCSMID,params.get(0).getValue());
		values.put(VALUE1,params.get(1).getValue());
		values.put(VALUE2,params.get(2).getValue());
		values.put(VALUE1_UNITS,params.get(3).getValue());
		values.put(VALUE2_UNITS,params.get(4).getValue());
		values.put(MDATE,params.get(5).getValue());
		values.put(MTIME,params.get(6).getValue());
		// Param 7 must contain a hyphen, or index 1 throws outside the try: "3-After lunch" gives
		// rmkid 3 and remarks "After lunch", while "3-a-b" keeps only "a".
		values.put(REMARKS,params.get(7).getValue().split("-")[1]);
		values.put(UID,id);
		// created is filled with the same value as mdate.
		values.put(CREATED,params.get(5).getValue());
		values.put(RMKID,params.get(7).getValue().split("-")[0]);
		values.put(OOR,params.get(9).getValue());
		values.put(FLAG,params.get(11).getValue());
    		
		try {
			long val=db.insert(DCSTRACK_DATA_TABLE, null, values);
			System.out.println("Value Inserted : "+val);
		} 
		catch (Exception e) {
            e.printStackTrace();
        }
		db.close();
		// The generated key is returned even when the insert reported failure, since db.insert
		// returns -1 instead of throwing on constraint errors.
		return device_id.toString();
    	}
		db.close();
		return "0";
    }
    
    /**
     * Expects at least 18 "$$$" fields: field 0 is skipped, fields 1–9 fill the patient columns
     * and fields 10–17 hold four unit choices. Returns the new row id, or 0 if the uid already
     * existed or the insert threw.
     */
    public long insertPatientData(String value){
    	SQLiteDatabase db=this.getWritableDatabase();
    	long val=0;
    	String[] data=value.split(delimiter);
    	
    	int k=1;
    	ContentValues values = new ContentValues();
		for(int i=0;i<dcpatient_cols.length;i++){
			values.put(dcpatient_cols[i], data[k]);
			k++;	
		}
		
		//Checking Whether The Same User is In the Database or Not		
		Cursor c=db.query(DCPATIENT_TABLE,new String[]{PID},UID+"=?",new String[]{data[9]},null,null,null);
		// Inserts only when no patient row has this uid; an existing row is printed and left
		// unchanged.
		if(!c.moveToFirst()){
			//Inserting Values to DC_PATIENT Table
			try {
				val=db.insert(DCPATIENT_TABLE, null, values);
				System.out.println("Value Inserted : "+val);
			}
			catch (Exception e) {
				e.printStackTrace();
				val=0;
			}
		}
		else{
			for(int i=0;i<c.getColumnCount();i++){
			System.out.println(c.getColumnName(i)+" : "+c.getString(i));
			}
		}
		c.close();
		
		//Inserting Values to User Choice Table
		for(int i=1;i<=4;i++){
			// After the column loop k is 10, so pairs (10,11), (12,13), (14,15), (16,17) become
			// dcsmid and units for the uid in field 9, which must parse as an int.
			insertConfig(Integer.parseInt(data[9]),data[k],data[k+1]);
			k=k+2;
		}
		db.close();
    	return val;
    }
    
    /**
     * Upsert keyed on (uid, dcsmid): returns the new row id on insert, or the number of updated
     * rows when the pair already existed.
     */
    public long insertConfig(int uid,String dcsmid,String units){
    	SQLiteDatabase db=this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	long val;
    	Cursor c=db.query(DCSUSER_CHOICE_TABLE,new String[]{UNITS},UID+"=? and "+DCSMID+"=?",new String[]{String.valueOf(uid),dcsmid},null,null,null);
    	if(!c.moveToFirst()){
    	values.put(UID,uid);
		values.put(DCSMID,dcsmid);
		values.put(UNITS,units);
		val=db.insert(DCSUSER_CHOICE_TABLE, null, values);
    	}
    	else{
    		ContentValues new_values = new ContentValues();
    		new_values.put(UNITS, units);
    		val=db.update(DCSUSER_CHOICE_TABLE, new_values, UID+"=? and "+DCSMID+"=?", new String[]{String.valueOf(uid),dcsmid});
    	}
    	c.close();
    	db.close();
    	return val;
    }
    
	//Pulling the Pending Image Details
	public JSONObject newGetAllPendingDcImageDataUploads(){
		// Stays null when the table is empty; otherwise holds one entry per image_key, a later row
		// with the same key replacing an earlier one.
		JSONObject pending_uploads = null;
		int counter=0;
		SQLiteDatabase db=this.getReadableDatabase();
		try{
			String selectQuery = "SELECT  * FROM " + DCIMAGE_UPLOAD_TABLE;
			Cursor c=db.rawQuery(selectQuery, null);
			if(c.moveToFirst()){
				pending_uploads = new JSONObject();
				do{
					counter++;
					JSONObject data_list = new JSONObject();
					String image_key=c.getString(c.getColumnIndex(IMAGE_KEY));
					data_list.put(UID, c.getString(c.getColumnIndex(UID)));
					data_list.put("imageName", c.getString(c.getColumnIndex(IMAGE_NAME)));
					// The TEXT timestamp is parsed by getInt and turned back into a string.
					data_list.put("timestamp", String.valueOf(c.getInt(c.getColumnIndex(TIMESTAMP))));
					data_list.put("imageKey",image_key);
					System.out.println("Counter "+counter);
					pending_uploads.put(image_key, data_list);
				}while(c.moveToNext());
			}
			c.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		db.close();
		return pending_uploads;
	}
	
    
	//Inserting Uploaded Image Details
	public void insertUploadImageDetails(UploadImage uImage){
		// Each UploadImage getter maps to one column; any exception is printed and swallowed, and
		// a failed insert prints -1.
		try{
		SQLiteDatabase db = this.getWritableDatabase();
	    ContentValues values = new ContentValues();
	    values.put(LAYOUT_NO,uImage.getLayout_no());
	    values.put(IMAGE_NAME, uImage.getImage_name());
	    values.put(IMAGE, uImage.getImage());
	    values.put(TIMESTAMP, uImage.getTimestamp());
	    values.put(MEAL_TYPE, uImage.getMeal_type());
	    values.put(M_TYPE, uImage.getType());
	    values.put(UID, uImage.getUid());
	    values.put(MOBILE,uImage.getMobile());
	    values.put(IMAGE_KEY,uImage.getImage_key());
	    long row=db.insert(DCIMAGE_UPLOAD_TABLE, null, values);
	    System.out.println("Image Primary KEY: "+row);
	    db.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
   }
	
   //Image Delete After Being Uploaded
  public void deleteUploadedImage(String uid){
	  SQLiteDatabase db=this.getWritableDatabase();
	  // Matches on uid, so every pending image of that user is removed, not a single image.
	  int i=db.delete(DCIMAGE_UPLOAD_TABLE, UID+" = ?", new String[]{uid});
	  System.out.println("Image Deletion Status "+i);
	  db.close();
  }
  
    /**
     * Returns an empty map, never null, when nothing is pending or the query throws.
     */
    public HashMap<String, ArrayList<NameValuePair>> getPendingImageDetails(){
		SQLiteDatabase db=this.getReadableDatabase();
		int counter=0;
		HashMap<String, ArrayList<NameValuePair>> paramsList = new HashMap<String, ArrayList<NameValuePair>>();
		try{
		String selectQuery = "SELECT  * FROM " + DCIMAGE_UPLOAD_TABLE;
		Cursor c=db.rawQuery(selectQuery, null);
		if(c.moveToFirst()){
			do{
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				String image_key=c.getString(c.getColumnIndex(IMAGE_KEY));
				counter++;
				// layout_no is always sent as "5"; the stored layout_no column is not read.
				params.add(new BasicNameValuePair(LAYOUT_NO,"5"));
				params.add(new BasicNameValuePair(UID, c.getString(c.getColumnIndex(UID))));
				params.add(new BasicNameValuePair("image", c.getString(c.getColumnIndex(IMAGE))));
				params.add(new BasicNameValuePair("image_name", c.getString(c.getColumnIndex(IMAGE_NAME))));
				params.add(new BasicNameValuePair("timestamp", c.getString(c.getColumnIndex(TIMESTAMP))));
				params.add(new BasicNameValuePair(M_TYPE, c.getString(c.getColumnIndex(M_TYPE))));
				params.add(new BasicNameValuePair(MEAL_TYPE, c.getString(c.getColumnIndex(MEAL_TYPE))));
				params.add(new BasicNameValuePair(MOBILE, c.getString(c.getColumnIndex(MOBILE))));
				params.add(new BasicNameValuePair("imageKey", image_key));
				// Keyed by image_key, so rows sharing a key collapse to the last one read.
				paramsList.put(image_key, params);
			}while(c.moveToNext());
		}
		c.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		db.close();
		return paramsList;
	}
    
	/**
	 * Replaces all stored nutrition values with five name/value pairs taken from fields 2–11 of a
	 * "$$$"-separated string.
	 */
	public void updateNutritionData(String res){
    	SQLiteDatabase db=this.getWritableDatabase();
    	String[] data={"fat","proteins","crabs","calories","prev_calories"};
    	int k=2;
    	int l=0;
    	// Clearing first means the table holds only the latest five pairs, so lookups by name see
    	// a single row.
    	db.delete(DCDIET_PFOOD_TABLE, null, null);
    	// i runs 2, 4, 6, 8, 10, so k reads pairs (2,3) through (10,11); each odd field must parse
    	// as an int. Example: fields 2 and 3 "calories" and "1800" store name calories with value
    	// 1800.
    	for(int i=2;i<=10;i=i+2){
    		ContentValues values = new ContentValues();
    		values.put(NAME, res.split(delimiter)[k]);
    		values.put(PVALUE, Integer.parseInt(res.split(delimiter)[k+1]));
    		db.insert(DCDIET_PFOOD_TABLE, null, values);
    		k=k+2;
    		l++;
    	}
	}
    
    /**
     * Appends a new row on every call without removing older ones; getLastPressedSmiley picks the
     * one with the largest date.
     */
    public void updateSmiley(int value,long date,int uid){
    	SQLiteDatabase db=this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    		values.put(VALUE, value);
    		values.put(DATE, date);
    		values.put(UID, uid);
    		long val=db.insert(DCSTRACK_SC_TABLE, null, values);		
    		System.out.println("Smiley : "+val);
    }
    
    /**
     * Posts every unsynced reading of this uid in one request; rows keep flag 0 here and only
     * change when updateFlag is called with their device key.
     */
    public void syncData(int uid,String mobile,String url,DatabaseHandler db_handler){
    	SQLiteDatabase db=this.getWritableDatabase();
    	System.out.println("Sync Data");
    	int i=0;
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("layout_no", "true"));
    	params.add(new BasicNameValuePair("bulk_sync", "true"));
    	// Cursor indices follow this projection order: 0 device_key, 1 dcsmid through 7 mtime, 8
    	// rmkid, 9 remarks, 10 oor.
    	Cursor c=db.query(DCSTRACK_DATA_TABLE,new String[]{DEVICE_KEY,DCSMID,VALUE1,VALUE2,VALUE1_UNITS,VALUE2_UNITS,MDATE,MTIME,RMKID,REMARKS,OOR},UID+"=? and "+FLAG+"=?",new String[]{String.valueOf(uid),"0"},null,null,null);
    	c.moveToFirst();
    	while(!c.isAfterLast()){    		   		
    		    		
    		// Each row becomes paramN as
    		// dcsmid:value1:value2:value1_units:value2_units:mdate:mtime:rmkid:remarks:oor:uid:device_key,
    		// with N counting from 0.
    		params.add(new BasicNameValuePair("param"+i,c.getString(1)+":"
		    		+c.getString(2)+":"
		    		+c.getString(3)+":"
		    		+c.getString(4)+":"
		    		+c.getString(5)+":"
		    		+c.getString(6)+":"
		    		+c.getString(7)+":"
		    		+c.getString(8)+":"
		    		+c.getString(9)+":"
		    		+c.getString(10)+":"
		    		+String.valueOf(uid)+":"
		    		+c.getString(0)));
    		
    		i++;
    		// One "check"="true" pair is added per row, so the list carries as many as there are
    		// rows.
    		params.add(new BasicNameValuePair("check","true"));
    		c.moveToNext();
    	}
    	c.close();
    	// number equals the count of param entries; with no unsynced rows only layout_no,
    	// bulk_sync and number=0 are sent.
    	params.add(new BasicNameValuePair("number",String.valueOf(i)));
    	jsonParser = new JSONParser();
    	jsonParser.webServiceMethodCall(url, "POST", params, db_handler);
    	db.close();
    }
    
    /**
     * Sets flag to 1 for the row with this key only if it is still 0; returns 1 when updated and 0
     * when the key is unknown or already synced.
     */
    public int updateFlag(String device_key){
    	SQLiteDatabase db=this.getWritableDatabase();
    	ContentValues new_values = new ContentValues();
    	int i=0;
    	
    	//Checking for an unsynced entry with this device key
		Cursor c2=db.query(DCSTRACK_DATA_TABLE,new String[]{UID},FLAG+"=? and "+DEVICE_KEY+"=?",new String[]{"0",device_key},null,null,null);
		if(c2.moveToFirst()){
			new_values.put(FLAG, "1");
	    	i = db.update(DCSTRACK_DATA_TABLE, new_values, DEVICE_KEY+"=?",new String[]{device_key});
		}
		c2.close();
		return i;
    }
    
    /**
     * Adds a (uid, mid) link for each member not linked yet; returns the row id of the last
     * insert, or 0 if every pair already existed or the array is empty.
     */
    public long updateMemeberList(int[] member_uids,int uid){
    	SQLiteDatabase db=this.getWritableDatabase();
    	long val=0;
    	ContentValues values = new ContentValues();
    	
    	for(int i=0;i<member_uids.length;i++){
    		Cursor c=db.query(DCPATIENT_FW_TABLE,new String[]{UID},UID+"=? and "+MID+"=?",new String[]{String.valueOf(uid),String.valueOf(member_uids[i])},null,null,null);
    		if(!c.moveToFirst()){
    			values.put(UID, uid);
    			values.put(MID, member_uids[i]);
    			val = db.insert(DCPATIENT_FW_TABLE, null, values);
    		}
    		c.close();
    	}
    	db.close();
		return val;
    }
    
    /**
     * Returns "name$$$value" for a matching row, or null when none of the rows checked matches.
     */
    public String getNutritionData(String current_title){
		SQLiteDatabase db=this.getReadableDatabase();
		String response=null;
    	int i=0;
    	Cursor c=db.query(DCDIET_PFOOD_TABLE,new String[]{NAME,PVALUE},null,null,null,null,null);
		if(c.moveToFirst()){
			c.moveToPrevious();
			c.moveToFirst();
			// Checks at most the first three rows in cursor order; the match uses contains and the
			// last match wins, so "calories" also matches a row named "prev_calories".
			while(!c.isAfterLast() && i<3){
				System.out.println("title :"+current_title+"  name :"+c.getString(0));
				if(c.getString(0).contains(current_title)){
					response=c.getString(0)+join+c.getString(1);
				}
				i++;
				c.moveToNext();
			}
		}		
		c.close();
    	System.out.println("response :"+response);
    	
		return response;
    }
    
    /**
     * Returns the stored calories value as text, or "0" when updateNutritionData has not stored
     * one.
     */
    public String getCaloriesData(){
		SQLiteDatabase db=this.getReadableDatabase();
		String value="0";
    	Cursor c=db.query(DCDIET_PFOOD_TABLE,new String[]{PVALUE},NAME+"=?",new String[]{"calories"},null,null,null);
		if(c.moveToFirst()){
			value=c.getString(0);
		}
		c.close();
    	System.out.println("cal_val : "+value);
    	return value;
    }
    
    /**
     * Same lookup for the prev_calories row, also defaulting to "0".
     */
    public String getPreviousCaloriesData(){
		SQLiteDatabase db=this.getReadableDatabase();
		String value="0";
    	Cursor c=db.query(DCDIET_PFOOD_TABLE,new String[]{PVALUE},NAME+"=?",new String[]{"prev_calories"},null,null,null);
		if(c.moveToFirst()){
			value=c.getString(0);
		}
		c.close();
    	System.out.println("prev_cal_val : "+value);
    	return value;
    }
    
    /**
     * Returns the value of this uid's row with the largest date, or null if none exists.
     */
    public String getLastPressedSmiley(int uid){
    	SQLiteDatabase db=this.getReadableDatabase();
    	Cursor c=db.query(DCSTRACK_SC_TABLE,new String[]{VALUE},UID+"=?",new String[]{String.valueOf(uid)},null,null,DATE+" DESC");
    	String value=null;
    	if(c.moveToFirst()){
    		value=c.getString(0);
    	}
    	c.close();
    	return value;
    }
    
    /**
     * Returns the chosen units for this metric and user, or null when no choice was stored.
     */
    public String getConfig(int uid,String dcsmid){
    	String units=null;
    	
    	SQLiteDatabase db=this.getReadableDatabase();
    	
		Cursor c=db.query(DCSUSER_CHOICE_TABLE,new String[]{UNITS},DCSMID+"=? and "+UID+"=?",new String[]{dcsmid,String.valueOf(uid)},null,null,null);
		if(c.moveToFirst()){
		units=c.getString(0);	
		}
		c.close();
		return units;
    }
    
    /**
     * Builds text from the five newest readings of one metric by mtime; the result stays null when
     * there are none.
     */
    public String getGraphData(String type,int uid){
    	int n=0;
    	String date;
    	String response=null;
    	SQLiteDatabase db=this.getReadableDatabase();

		// Metric "2" keeps two values per reading, so it takes a separate branch that also reads
		// value2.
		if(!type.equals("2")){
    	Cursor c=db.query(DCSTRACK_DATA_TABLE,new String[]{VALUE1,MTIME},DCSMID+"=? and "+UID+"=?",new String[]{type,String.valueOf(uid)},null,null,MTIME + " DESC");
    	c.moveToFirst();
    	while(!c.isAfterLast() && n<5){
	    	//Setting Date on the Graph Points
	    	long epoch=Long.parseLong(c.getString(1)+"000");
	    	System.out.println("Raw Date : "+new Date(epoch));
	    	date=new SimpleDateFormat("dd/MM HH:mm").format(new Date(epoch));
	    	System.out.println("Graph Date : "+date);
	      	// Each reading adds "-value-date", newest first.
	      	response=response+"-"+c.getString(0)+"-"+date;
	    	n++;
	    	c.moveToNext();
    	}
    	c.close();
		}
		else{
   	Cursor c=db.query(DCSTRACK_DATA_TABLE,new String[]{VALUE1,VALUE2,MTIME},DCSMID+"=? and "+UID+"=?",new String[]{type,String.valueOf(uid)},null,null,MTIME + " DESC");
   	c.moveToFirst();
   	while(!c.isAfterLast() && n<5){
    	//Setting Date on the Graph Points
   		long epoch=Long.parseLong(c.getString(2)+"000");
   		System.out.println("Epoch : "+epoch);
    	System.out.println("Raw Date : "+new Date(epoch));
    	date=new SimpleDateFormat("dd/MM HH:mm").format(new Date(epoch));
    	System.out.println("Graph Date : "+date);
    	// Here each reading adds "-value1:value2-date".
    	response=response+"-"+c.getString(0)+":"+c.getString(1)+"-"+date;
    	n++;
    	c.moveToNext(); 
		}
   	c.close();
		}
		db.close();
		return response;
    }
    
    /**
     * Uses only the newest metric "1" reading: "value units", seven spaces, then the date; null
     * when there is no such reading.
     */
    public String getBglValue(int uid){
    	int n=0;
    	String date;
    	String response=null;
    	SQLiteDatabase db=this.getReadableDatabase();

   	Cursor c=db.query(DCSTRACK_DATA_TABLE,new String[]{VALUE1,MTIME},DCSMID+"=? and "+UID+"=?",new String[]{"1",String.valueOf(uid)},null,null,MTIME + " DESC");
   	c.moveToFirst();
   	while(!c.isAfterLast() && n<1){
		long epoch=Long.parseLong(c.getString(1)+"000");
		date=new SimpleDateFormat("dd/MM HH:mm").format(new Date(epoch));
		// Units come from getConfig for metric "1", so they follow the user's stored choice.
		response=c.getString(0)+" "+getConfig(uid,"1")+"       "+date;
		n++;
		c.moveToNext();
		}
   	c.close();
		return response;
    }
    
   /**
    * Returns one entry per linked member, in cursor order; the array is empty when the uid has no
    * links.
    */
   public String[] getMembersList(int uid){
   	String[] member_list;
   	int i=0;
   	SQLiteDatabase db=this.getReadableDatabase();

	Cursor c=db.query(DCPATIENT_FW_TABLE,new String[]{MID},UID+"=?", new String[]{String.valueOf(uid)},null,null,null);
   	c.moveToFirst();
   	// The array is sized from the row count before the loop fills it.
   	member_list=new String[c.getCount()];
   	c.moveToPrevious();
   	c.moveToFirst();
   	while(!c.isAfterLast()){
		// An entry is null when the member has no patient row.
		member_list[i]=getMemberDetails(Integer.parseInt(c.getString(0)));
		i++;
		c.moveToNext();
		}
   	c.close();
   	db.close();
		return member_list;
   }
   /**
    * Returns "firstname$$$uid", or null when no patient has this uid.
    */
   public String getMemberDetails(int uid){
   	SQLiteDatabase db=this.getReadableDatabase();
   	
   	Cursor c=db.query(DCPATIENT_TABLE,new String[]{FIRSTNAME,UID},UID+"=?", new String[]{String.valueOf(uid)},null,null,null);
   	String details=null;
   	if(c.moveToFirst()){
   	details=c.getString(0)+join+c.getString(1);
   	}
   	c.close();
	return details;
   }
   
   /**
    * Note the reversed order from getMemberDetails: this returns "uid$$$firstname" for the patient
    * with this mobile number, or null.
    */
   public String getUserDetails(String mobile){
	    SQLiteDatabase db=this.getReadableDatabase();
	   	Cursor c=db.query(DCPATIENT_TABLE,new String[]{UID,FIRSTNAME},PHONE_M+"=?", new String[]{mobile},null,null,null);
	   	String details=null;
	   	if(c.moveToFirst()){
	   	details=c.getString(0)+join+c.getString(1);
	   	}
	   	c.close();
	   	return details;
   }
 
   /**
    * Closes the helper's writable database handle, opening one first if none is open.
    */
   @Override
   public void close() {
   SQLiteDatabase db=this.getWritableDatabase();
 	db.close();
 	}
}
