package com.quavovio.diet.calorie;

import static com.quavovio.diet.calorie.Harness.await;
import static com.quavovio.diet.calorie.Harness.context;
import static com.quavovio.diet.calorie.Harness.meals;
import static com.quavovio.diet.calorie.Harness.pending;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MealUploadTest {

    /** The host's gallery: a MediaStore-style provider that tells the picked photo's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Each test sets this before a pick; it is static because Robolectric creates the provider
         * itself.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and selection, so any query returns one row holding path under the
            // DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert gets this fixed URI back, and a query on it then yields path; this is
            // how the camera test names its file.
            return Uri.parse("content://media/external/images/media/2");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at path in the mode asked for, whatever the URI.
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the snap screen from home's button, through the manifest's intent-filter. */
    private static ImageUpload snapScreen() {
        // home() turns the network off, so any upload waits until a test calls online().
        SnapMeal home = Harness.home("1750");
        home.findViewById(R.id.btn_upload_image).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // Resolving the button's intent through the package manager proves that the manifest
        // routes it to ImageUpload.
        assertEquals(ImageUpload.class.getName(), context().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        Robolectric.setupContentProvider(Gallery.class, "media");
        return Robolectric.buildActivity(ImageUpload.class, open).setup().get();
    }

    /** Picks a photo named name, from the gallery's provider or else as the file manager's file URI. */
    private static ImageUpload snapWithPhoto(String name, boolean fromGallery) throws Exception {
        ImageUpload snap = snapScreen();
        File photo = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 40 by 30 JPEG so the screen can decode and preview it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.path = photo.getAbsolutePath();
        snap.findViewById(R.id.upload).performClick();
        // The upload button must start an ACTION_PICK for a result.
        Intent pick = shadowOf(snap).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A gallery pick gives a content URI that is resolved through Gallery, while a
        // file-manager pick gives the file URI directly. Either way, the name that is sent is the
        // file's name.
        Uri picked = fromGallery ? Uri.parse("content://media/external/images/media/1") : Uri.fromFile(photo);
        shadowOf(snap).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(((ImageView) snap.findViewById(R.id.image_view)).getDrawable());
        return snap;
    }

    @Test
    public void snappedMealIsSentOnlineAndKeptPendingOffline() throws Exception {
        ImageUpload snap = snapWithPhoto("lunch.jpg", true);
        Harness.online();
        snap.findViewById(R.id.btn_save).performClick();
        // The saved toast shows at once, before the upload finishes.
        assertEquals(snap.getString(R.string.image_upload_saved), ShadowToast.getTextOfLatestToast());
        // The service keeps the meal under the picked file's name.
        await(() -> meals("image_name", "lunch.jpg") == 1);
        Intent back = shadowOf(snap).getNextStartedActivity();
        assertEquals(SnapMeal.class.getName(), back.getComponent().getClassName());
        // Going back carries uid 5, the user that home() stored.
        assertEquals(5, back.getIntExtra("current_uid", 0));

        ImageUpload offline = snapWithPhoto("dinner.jpg", true);
        offline.findViewById(R.id.btn_save).performClick();
        // Offline, the photo is queued for uid 5 and the screen still closes.
        assertTrue(new DatabaseHandler(context()).checkIfEntryExists("dcimage_upload", "5"));
        assertTrue(offline.isFinishing());
    }

    @Test
    public void aFileManagerPickAndACameraPhotoAreSentWithTheirFileNames() throws Exception {
        ImageUpload snap = snapWithPhoto("breakfast.jpg", false);
        Harness.online();
        snap.findViewById(R.id.btn_save).performClick();
        await(() -> meals("image_name", "breakfast.jpg") == 1);

        ImageUpload camera = snapScreen();
        // The camera result is stored through the provider, so path sets the name camera.jpg that
        // is sent with it.
        Gallery.path = new File(context().getCacheDir(), "camera.jpg").getAbsolutePath();
        camera.findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera returns only a thumbnail bitmap, under the "data" extra.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        Harness.online();
        camera.findViewById(R.id.btn_save).performClick();
        await(() -> meals("image_name", "camera.jpg") == 1);
    }

    @Test
    public void sendWithoutAPhotoAsksForOne() {
        // The screen is opened directly with uid 5 and no photo chosen.
        ImageUpload snap = Robolectric.buildActivity(ImageUpload.class, new Intent().putExtra("uid", 5)).setup().get();
        snap.findViewById(R.id.btn_save).performClick();
        assertEquals("Please select an image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromTheSnapScreenOpensHomeForTheSameUser() {
        ImageUpload snap = Robolectric.buildActivity(ImageUpload.class, new Intent().putExtra("uid", 5)).setup().get();
        snap.onBackPressed();
        Intent home = shadowOf(snap).getNextStartedActivity();
        assertEquals(SnapMeal.class.getName(), home.getComponent().getClassName());
        assertEquals(5, home.getIntExtra("current_uid", 0));
    }

    @Test
    public void pendingImagesAreSentOnResumeAndRemoved() {
        DatabaseHandler db = new DatabaseHandler(context());
        // Two photos are queued for uid 71 before home opens for that user.
        pending(db, "71", "1700000000");
        pending(db, "71", "1700000100");
        Robolectric.buildActivity(SnapMeal.class, new Intent().putExtra("current_uid", 71)).setup();
        // Home sends the queue when it starts; the wait ends when both photos arrive and the table
        // is empty.
        await(() -> meals("uid", "71") == 2 && !db.checkIfEntryExists("dcimage_upload", null));

        pending(db, "72", "1700000200");
        pending(db, "72", "1700000300");
        ContentValues unreadable = new ContentValues();
        unreadable.put("image", "a"); // the service refuses this upload
        // Overwrites only the second photo's data, so that its upload alone fails.
        db.getWritableDatabase().update("dcimage_upload", unreadable, "timestamp = ?", new String[] {"1700000300"});
        Robolectric.buildActivity(SnapMeal.class, new Intent().putExtra("current_uid", 72)).setup();
        await(() -> meals("uid", "72") == 1);
        // The refused photo keeps an entry for uid 72 after the other one arrives.
        assertTrue(db.checkIfEntryExists("dcimage_upload", "72"));
    }

    @Test
    public void outboxListsPendingImagesNewestFirstWithBadges() {
        NewOutboxData empty = Robolectric.buildActivity(NewOutboxData.class).setup().get();
        // With nothing queued, the outbox shows its no-data view.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_data).getVisibility());

        DatabaseHandler db = new DatabaseHandler(context());
        pending(db, "81", "1700000000");
        pending(db, "81", "1700000500");
        NewOutboxData outbox = Robolectric.buildActivity(NewOutboxData.class).setup().get();
        ListView list = outbox.findViewById(R.id.outboxlist);
        assertEquals(View.GONE, outbox.findViewById(R.id.no_data).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Rows are newest first, so the 1700000500 photo is row 0.
        assertEquals("1700000500", ((OutboxBean) list.getAdapter().getItem(0)).getTxt_epoch_time());
        View row = list.getAdapter().getView(0, null, list);
        TextDrawable badge = (TextDrawable) ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
        Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        badge.setBounds(0, 0, 40, 40);
        // Drawing the badge onto a shadowed canvas lets the test read back its letter.
        badge.draw(canvas);
        assertEquals("S", ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnTextEvent(0).text);

        OutboxBean shortName = new OutboxBean();
        shortName.setTxt_name("Al");
        ArrayList<OutboxBean> rows = new ArrayList<OutboxBean>();
        rows.add(shortName);
        // A two-letter name passes through the adapter unchanged.
        row = new OutboxAdapter(outbox, rows).getView(0, null, list);
        assertEquals("Al", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void uploadTaskPostsPendingImagesAndReportsToItsCaller() {
        DatabaseHandler db = new DatabaseHandler(context());
        pending(db, "131", "1700000000");
        pending(db, "131", "1700000100");
        AtomicReference<HashMap<String, String>> reported = new AtomicReference<HashMap<String, String>>();
        // The last argument is echoed back as "type" in the result map.
        NewImageUploadAsync task = new NewImageUploadAsync(context(), db, context().getResources(), 3);
        // processEndResult receives the result map once uploading ends.
        task.processEndResult = reported::set;
        task.verifyAndUpload(context().getString(R.string.web_service_url_insert), "POST");
        await(() -> reported.get() != null);
        assertEquals("3", reported.get().get("type"));
        assertEquals("200", reported.get().get("response_code"));
        // The body keeps its trailing newline.
        assertEquals("[\"data_inserted\"]\n", reported.get().get("result"));
        assertEquals(2, meals("uid", "131"));
        // All queued photos reach the service, and the task shows a toast once done.
        assertEquals("Images uploaded", ShadowToast.getTextOfLatestToast());
    }
}
