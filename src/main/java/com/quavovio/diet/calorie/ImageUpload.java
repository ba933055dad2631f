/*
 * Lets the user choose a meal photo from the gallery or take one with the camera, shows a preview,
 * and on send turns the image into a 300 by 300 JPEG encoded in Base64. The photo goes out as a
 * POST through a fresh JSONParser when the network check reports a connection; otherwise it is
 * stored as an UploadImage record in DatabaseHandler. onActivityResult sets file_path and
 * image_name, and the send listener reads them, so an image must be chosen before sending. uid,
 * mobile and isConnected come from the launching intent and are passed back when the screen
 * returns to SnapMeal.
 */
package com.quavovio.diet.calorie;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import net.iharder.Base64;

public class ImageUpload extends Activity implements OnClickListener {

	EditText image_path;
	ImageView layout_title;
	TextView layout_title1;
	ImageView imgView;
	Button upload;
	Resources res;
	Button camera;
	Button save;
	Bitmap bitmap;
	Bundle bundle;
	Intent intent;
	Spinner meal_taken;
	Spinner meal_type;
	CheckBox quality;
	Dialog popup;

	/**
	 * Request code for the gallery picker. The camera uses 0, and onActivityResult tells the two
	 * results apart by these values.
	 */
	public static int GALLERY_IMAGE_PICK = 5555;
	/**
	 * Stays null until onActivityResult resolves a chosen image; the send listener refuses to
	 * upload while it is null.
	 */
	String file_path = null;

	DatabaseHandler db_handler;
	JSONParser jsonParser = new JSONParser();
	ProgressDialog dialog;
	int uid;
	String mobile, timestamp;

	long str_meal_taken;
	long str_meal_type;
	boolean isChecked,isConnected;
	int compressQuality;
	String delimiter;
	String save_file_path,encoded_image,image_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			// Defaults give a full-quality upload. The send listener lowers compressQuality to 40
			// when the quality box is unchecked.
			compressQuality = 100;
			isChecked = true;
			delimiter = "$$$";

			setContentView(R.layout.image_upload);

			res = getResources();
			db_handler = new DatabaseHandler(ImageUpload.this);

			// The launching intent must carry the extras "uid", "mobile" and "connected". With no
			// extras, bundle is null, the next line throws, and the catch shows the crash toast.
			bundle = this.getIntent().getExtras();
			uid = bundle.getInt("uid");
			mobile = bundle.getString("mobile");
			isConnected = bundle.getBoolean("connected");
			save = (Button) findViewById(R.id.btn_save);
			save.setText(R.string.send_button);

			upload = (Button) findViewById(R.id.upload);

			camera = (Button) findViewById(R.id.camera);

			imgView = (ImageView) findViewById(R.id.image_view);
			layout_title = (ImageView) findViewById(R.id.layout_title);

			layout_title.setImageDrawable(this.getResources().getDrawable(
					R.drawable.snap_a_meal_title));
			meal_taken = (Spinner) findViewById(R.id.meal_taken);
			meal_type = (Spinner) findViewById(R.id.meal_type);
			quality = (CheckBox) findViewById(R.id.quality);

			// Runs last because the listeners it registers use the buttons, spinners and checkbox
			// found above.
			submit_button_handler();

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash),Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Registers the send, gallery and camera listeners. Only the send listener reads the image
	 * state that onActivityResult left behind.
	 */
	public void submit_button_handler() {

		try {
			save.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {

					System.out.println("checked quality : "+ quality.isChecked());
					try {
						if (file_path != null) {

							isChecked = quality.isChecked();
							
							if(!isChecked)
							{
								compressQuality = 40;
							}
							// Hides the send button so it can't be tapped twice during an upload;
							// the catch below shows it again.
							save.setVisibility(View.GONE);
							
							// meal_taken is sent one-based and meal_type as it is: with the first
							// item of each spinner selected (id 0), type is "1" and meal_type is
							// "0".
							str_meal_taken = meal_taken.getSelectedItemId() + 1;
							str_meal_type = meal_type.getSelectedItemId();
							// Unix time in whole seconds as a string, e.g. 12,345,678 ms gives
							// "12345".
							timestamp = Long.toString(System.currentTimeMillis() / 1000);
							System.gc();
							// Decodes the full file at file_path, not the preview bitmap. The
							// result is forced to 300 by 300 whatever its aspect ratio, compressed
							// as JPEG at compressQuality, and Base64-encoded into encoded_image.
							Bitmap bitmapOrg = BitmapFactory.decodeFile(file_path);

							System.gc();
							bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg,300, 300, true);
							System.gc();
							ByteArrayOutputStream bao = new ByteArrayOutputStream();
							System.gc();
							bitmapOrg.compress(Bitmap.CompressFormat.JPEG,compressQuality, bao);
							System.gc();
							byte[] ba = bao.toByteArray();
							System.gc();
							encoded_image = Base64.encodeBytes(ba);
							// The record is filled in both branches but stored only in the offline
							// one. image_key exists only here and is not among the POST
							// parameters.
							UploadImage uImage = new UploadImage();
							String image_key = UUID.randomUUID().toString();
							uImage.setUid(String.valueOf(uid));
							uImage.setImage(encoded_image);
							uImage.setImage_name(image_name);
							uImage.setTimestamp(timestamp);
							uImage.setLayout_no("5");
							uImage.setMeal_type(String.valueOf(str_meal_type));
							uImage.setType(String.valueOf(str_meal_taken));
							uImage.setMobile(mobile);
							uImage.setImage_key(image_key);

							// Online branch: the eight form fields go to JSONParser, which posts
							// them in the background, so the saved toast appears before any reply
							// arrives.
							if (Check_network_status.is_network_connected(getApplicationContext())) {
								ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

								params.add(new BasicNameValuePair("layout_no","5"));
								params.add(new BasicNameValuePair("uid",String.valueOf(uid)));
								params.add(new BasicNameValuePair("image",encoded_image));
								params.add(new BasicNameValuePair("image_name",image_name));
								params.add(new BasicNameValuePair("timestamp",timestamp));
								params.add(new BasicNameValuePair("type",String.valueOf(str_meal_taken)));
								params.add(new BasicNameValuePair("meal_type", String.valueOf(str_meal_type)));
								params.add(new BasicNameValuePair("mobile",mobile));

								// A new instance is needed because an AsyncTask can be executed
								// only once.
								jsonParser = new JSONParser();
								jsonParser.webServiceMethodCall(res.getString(R.string.web_service_url_insert),
										"POST",params,db_handler);
								

								Toast.makeText(getApplicationContext(),res.getString(R.string.image_upload_saved),Toast.LENGTH_SHORT).show();
							} else {
								// Offline branch: keeps the record in the local database for a
								// later upload.
								db_handler.insertUploadImageDetails(uImage);
								Toast.makeText(getApplicationContext(),
										"Image saved but not uploaded. Please connect to internet for automatic upload",
										Toast.LENGTH_SHORT).show();
							}

							// Goes back to SnapMeal with the user's extras; finish() runs first so
							// this screen is not returned to.
							Intent i = new Intent(getApplicationContext(),SnapMeal.class);
							i.putExtra("current_uid", uid);
							i.putExtra("current_mobile", mobile);
							i.putExtra("connected", isConnected);
							finish();
							startActivity(i);

						} else if (file_path == null) {
							Toast.makeText(getApplicationContext(),
									"Please select an image", Toast.LENGTH_SHORT)
									.show();
						} else {

							Toast.makeText(getApplicationContext(),
									"No Internet connection", Toast.LENGTH_SHORT)
									.show();

						}
					} catch (Exception e) {
						// Any exception in this handler ends here, including decode and scaling
						// failures, not only network errors; the send button comes back for a retry.
						save.setVisibility(View.VISIBLE);
						Toast.makeText(getApplicationContext(),
								"Internet connection timeout",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}

			});

			upload.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// The picked image's URI comes back in onActivityResult under
					// GALLERY_IMAGE_PICK.
					Intent i = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, GALLERY_IMAGE_PICK);
				}
			});
			camera.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no output URI given, the camera returns only a thumbnail bitmap in the
					// "data" extra.
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(i, 0);

				}
			});

		} catch (Exception e1) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash),Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Turns a camera or gallery result into file_path and image_name and shows a preview.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Camera result: this branch runs whatever the result code, as long as data is
			// present.
			if (requestCode == 0 && data != null) {
				Bundle extras = data.getExtras();
				Bitmap thumbnail = (Bitmap) extras.get("data");
				imgView = (ImageView) findViewById(R.id.image_view);
				imgView.setImageBitmap(thumbnail);
				timestamp = Long.toString(System.currentTimeMillis() / 1000);
				// Saves the thumbnail into the media store, titled and described by the timestamp,
				// so it gets a file path the send listener can decode like a gallery image.
				String uri = MediaStore.Images.Media.insertImage(
						getContentResolver(), thumbnail, timestamp, timestamp);
				// Setting the codes to OK and 1 keeps the gallery branch below from running, since
				// 1 is not GALLERY_IMAGE_PICK.
				resultCode = Activity.RESULT_OK;
				requestCode = 1;
				data.setData(Uri.parse(uri));
				Uri selectedImageUri = data.getData();
				String selectedImagePath = getPath(selectedImageUri);
				file_path = selectedImagePath;
				String[] tempArr = selectedImagePath.split("/");
				// image_name is the last path segment, e.g. "/a/b/c.jpg" gives "c.jpg".
				image_name = tempArr[tempArr.length - 1];

			}

			if (resultCode == Activity.RESULT_OK
					&& requestCode == GALLERY_IMAGE_PICK)
				if (data != null) {
					Uri selected_image_uri = data.getData();
					String filePath = null;
					String file_manager_string;
					file_manager_string = selected_image_uri.getPath();
					// Prefers the media store file path and falls back to the URI's own path.
					String selectedImagePath = getPath(selected_image_uri);

					// Decode the selected image and display it

					if (selectedImagePath != null) {
						filePath = selectedImagePath;
					} else if (file_manager_string != null) {
						filePath = file_manager_string;
					} else {
						Toast.makeText(getApplicationContext(), "Unknown Path",
								Toast.LENGTH_SHORT).show();
					}
					if (filePath != null) {
						try {
							decodeFile(filePath);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"Unknown Path", Toast.LENGTH_SHORT).show();
						}

					} else {
						bitmap = null;
					}

					// file_path is set even when both lookups failed. filePath is then null, the
					// split below throws, and the outer catch shows the crash toast.
					file_path = filePath;

					String[] tempArr = filePath.split("/");
					image_name = tempArr[tempArr.length - 1];

				}

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash),Toast.LENGTH_LONG).show();
		}

	}	
	

	/**
	 * Reads the DATA column of the first row the media store returns for the URI. Returns null
	 * when the query gives no cursor or throws.
	 */
	public String getPath(Uri uri) {
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor to this activity's lifecycle.
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash),Toast.LENGTH_LONG).show();
		}
		return null;
	}

	/**
	 * Loads a downsampled copy into the preview and keeps it in bitmap; the first pass reads only
	 * the dimensions.
	 */
	public void decodeFile(String fileName) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, o);

			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 1024;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves both sides until each is below 1024. For 3000 by 2000 this gives 1500 by 1000
			// with scale 2, then 750 by 500 with scale 4. If the bounds read fails, both sides are
			// -1 and scale stays 1.
			while (true) {
				if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE) {
					break;
				}
				width_tmp = width_tmp / 2;
				height_tmp = height_tmp / 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bitmap = BitmapFactory.decodeFile(fileName, o2);
			imgView.setImageBitmap(bitmap);

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash),Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * super.onBackPressed already finishes the activity; SnapMeal is then opened through
	 * startNewActivity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			finish();
			startNewActivity();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The buttons use the anonymous listeners from submit_button_handler, so this interface method
	 * does nothing.
	 */
	@Override
	public void onClick(View arg0) {
		
	}
	/**
	 * Opens SnapMeal with the phone number under "mobile", whereas the send listener passes it as
	 * "current_mobile".
	 */
	public void startNewActivity() {

		try {
			intent = new Intent(getApplicationContext(), SnapMeal.class);
			intent.putExtra("current_uid", uid);
			intent.putExtra("mobile", mobile);
			intent.putExtra("connected", isConnected);
			finish();
			startActivity(intent);

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts whatever activity answers the given action string, passing the user's extras plus
	 * form_no.
	 */
	public void startNewActivity(String action, String form_no) {

		try {
			intent = new Intent(action);
			intent.putExtra("uid", uid);
			intent.putExtra("mobile", mobile);
			intent.putExtra("connected", isConnected);
			intent.putExtra("form_no", form_no);
			finish();
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), res.getString(R.string.app_crash),Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_diabeta_care, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The about item opens a popup and reports the item handled; every other item goes to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean firedFromXML = false;
		switch (item.getItemId()) 
		{
	
		case R.id.about_us:
			this.createPopup(R.layout.about_us);
			firedFromXML = true;
			break;
		default:
			firedFromXML =  super.onOptionsItemSelected(item);
		}
		
		return firedFromXML;
	}
	
	/**
	 * Builds a new Dialog on each call, with no title bar, closable with back, showing the given
	 * layout.
	 */
	public void createPopup(int layoutresourceid)
	{
		popup=new Dialog(this);
		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popup.setCancelable(true);
		popup.setContentView(layoutresourceid);
		popup.show();
	}

}
