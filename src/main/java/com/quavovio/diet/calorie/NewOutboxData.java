/*
 * Screen listing pending image uploads as cards. onCreate binds the views and a DatabaseHandler,
 * then calls displayOutboxData. That method reads the pending uploads as one JSON object and
 * builds an OutboxBean for each key, with a label and date/time text taken from the entry's
 * "timestamp" in seconds. It keeps ListItems sorted newest first and hands the list to a fresh
 * OutboxAdapter. convertCanvasToBitmap and customSetText are helpers that onCreate and
 * displayOutboxData do not call.
 */
package com.quavovio.diet.calorie;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class NewOutboxData extends Activity {
    ArrayList<String> outboxListData = new ArrayList<String>();
    ListView outboxList;
    ProgressBar loading;
    TextView nodata;
    DatabaseHandler db;
    SharedPreferences prefs;
    Resources res;
    RadioGroup radioGroup;
    private ListView outboxlistview;
    ImageView imgView;
    private ArrayList<OutboxBean> ListItems = new ArrayList<OutboxBean>();
    private OutboxAdapter adapter;
    TextView name;
    /**
     * Sorts by epoch string, descending; string order matches numeric order when the timestamps
     * have the same digit count, so "1700000000" sorts before "1600000000".
     */
    Comparator<OutboxBean> myComparator = new Comparator<OutboxBean>() {

        @Override
        public int compare(OutboxBean obj1, OutboxBean obj2) {
            return obj2.getTxt_epoch_time().compareTo(obj1.getTxt_epoch_time());
        }
    };
    


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newoutbox);
        name = (TextView) findViewById(R.id.name);
        imgView = (ImageView) findViewById(R.id.image_view);
        String title = "<font color=#00abe1>" + "OutboxData" + "</font>";
        name.setText(Html.fromHtml(title));
        db = new DatabaseHandler(this);
        prefs = getSharedPreferences("quavovio", Context.MODE_PRIVATE);
        res = getResources();
        loading = (ProgressBar) findViewById(R.id.loading);
        outboxlistview = (ListView) findViewById(R.id.outboxlist);
        nodata = (TextView) findViewById(R.id.no_data);
        
        displayOutboxData();

    }
    
    /**
     * Returns a bitmap just large enough for the text in one line, or null if creation fails;
     * empty text gives zero width, which createBitmap rejects.
     */
    public Bitmap convertCanvasToBitmap(String text, float textSize, int textColor) {
        
        Bitmap image = null;
        try {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float baseline = -textPaint.ascent(); // ascent() is negative
        int width = (int) (textPaint.measureText(text));
        // Height runs from the top of the ascent to the bottom of the descent: ascent -30 and
        // descent 8 give baseline 30 and height 38, and the text is drawn at y = 30.
        int height = (int) (baseline + textPaint.descent());
         image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, textPaint);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return image;
    }


    public void displayOutboxData() {

        // ListItems is not cleared here, so each call adds to the beans left by earlier calls.
        outboxListData = new ArrayList<String>();
        JSONObject image_list = db.newGetAllPendingDcImageDataUploads();
        try {
            // A null result shows the no-data text; an empty JSON object shows the list but adds
            // nothing and sets no adapter.
            if (image_list != null) {
               
                    outboxlistview.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);

                    Iterator<String> pendingImageData = image_list.keys();
                    while (pendingImageData.hasNext()) {
                        OutboxBean tBean = new OutboxBean();
                        String image_key = pendingImageData.next();
                        JSONObject image_details;
                        // A value that is not a JSONObject still adds a bean, with all its fields
                        // left unset.
                        if (image_list.get(image_key) instanceof JSONObject) {
                            image_details = new JSONObject(image_list.get(image_key).toString());
                            tBean.setTxt_name("Snap a meal.");
                            SimpleDateFormat sdatef = new SimpleDateFormat("dd/M/yy");
                            // The timestamp is in seconds, so it is multiplied by 1000 for Date.
                            // "dd/M/yy" gives day, unpadded month and two-digit year, and "hh:mm
                            // a" gives a 12-hour time with an AM/PM marker, both in the default
                            // time zone.
                            String finaldate = sdatef.format(new Date(Long
                                    .parseLong(image_details.getString("timestamp")) * 1000));
                            SimpleDateFormat stimef = new SimpleDateFormat("hh:mm a");
                            String finaltime = stimef.format(new Date(Long
                                    .parseLong(image_details.getString("timestamp")) * 1000));
                            tBean.setTxt_time("Date : " + finaldate + " Time : "
                                    + finaltime);
                            tBean.setTxt_epoch_time(image_details.getString("timestamp"));
                        }
                        ListItems.add(tBean);
                        // Sorting and rebuilding the adapter after each entry means the list ends
                        // fully sorted once the loop completes.
                        Collections.sort(ListItems, myComparator);
                        adapter = new OutboxAdapter(NewOutboxData.this,
                                ListItems);
                        adapter.notifyDataSetChanged();
                        outboxlistview.setAdapter(adapter);

                    }
                }
            

            else {
                nodata.setVisibility(View.VISIBLE);
                outboxlistview.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any parse failure, such as a missing or non-numeric timestamp, ends the loop; beans
            // already added stay shown.
            e.printStackTrace();
        }
      
    }
	       
	    
    /**
     * visibility is a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void customSetText(TextView noData, String text, int visibility) {
        noData.setText(text);
        noData.setVisibility(visibility);

    }



}
