package com.quavovio.diet.calorie;

import static com.quavovio.diet.calorie.Harness.await;
import static com.quavovio.diet.calorie.Harness.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final DatabaseHandler db = new DatabaseHandler(context());

    /** A reading as insertData reads it: dcsmid, values, units, mdate, mtime, "rmkid-remarks", oor, flag. */
    private String reading(int uid, String dcsmid, String value1, String value2, String mtime) {
        // These are the twelve values p0 to p11; the remark "3-after lunch" is later sent split at
        // the dash into "3" and "after lunch".
        String[] values = {dcsmid, value1, value2, "mg/dl", "mg/dl", mtime, mtime, "3-after lunch", "", "0", "", "0"};
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < values.length; i++) {
            params.add(new BasicNameValuePair("p" + i, values[i]));
        }
        // Returns the row key that later appears as the last field sent to the service; for uid 0
        // the test expects "0".
        return db.insertData(params, uid);
    }

    private int unsynced() {
        // Rows still at flag 0 have not been acknowledged by the service.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM dcstrack_data WHERE flag = ?", new String[] {"0"});
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void syncedReadingsReachTheServiceAndAreFlagged() {
        String first = reading(9, "1", "110", "0", "1700000000");
        String second = reading(9, "2", "120", "80", "1700000100");
        assertEquals("0", reading(0, "1", "100", "0", "1700000000"));
        db.syncData(9, "9000000009", "http://localhost:" + mealservice.MealService.DEFAULT_PORT + "/sync", db);
        await(() -> unsynced() == 0);
        // Locks the service because its readings list is filled from server threads.
        synchronized (Harness.SERVICE) {
            String[] sent = Harness.SERVICE.readings.stream().filter(r -> r[11].equals(first)).findFirst().get();
            // The remark arrives split into "3" and "after lunch", followed by "0", uid 9 and,
            // last, the key.
            assertArrayEquals(new String[] {"1", "110", "0", "mg/dl", "mg/dl", "1700000000", "1700000000", "3", "after lunch", "0", "9", first}, sent);
            assertEquals(1, Harness.SERVICE.readings.stream().filter(r -> r[11].equals(second)).count());
        }
    }

    @Test
    public void aReplyFlagsTheKeyInItsFirstSegment() {
        String first = reading(9, "1", "110", "0", "1700000000");
        String second = reading(9, "1", "111", "0", "1700000060");
        JSONParser parser = new JSONParser();
        parser.db_handler = db;
        // The keys sit between the first and second $$$, each ended by ":-", and both rows get
        // flagged.
        parser.onPostExecute("null$$$" + first + ":-" + second + ":-$$$null");
        assertEquals(0, unsynced());
    }

    @Test
    public void anUpgradeKeepsTheFoodTableAndAddsTheImageTable() {
        // Creating the file at version 2 with only the old food table makes DatabaseHandler run
        // its upgrade on first access.
        SQLiteDatabase old = context().openOrCreateDatabase("diabeta", 0, null);
        old.execSQL("CREATE TABLE dcdiet_pfood (pfid INTEGER, name TEXT, pvalue INTEGER)");
        old.setVersion(2);
        old.close();
        UploadImage image = new UploadImage();
        image.setImage_key("k1");
        db.insertUploadImageDetails(image);
        assertEquals(1, db.getPendingImageDetails().size());
        // No patient rows exist, so the check with a null uid is false.
        assertFalse(db.checkIfEntryExists("dcpatient", null));
    }

    @Test
    public void readsGiveTheLatestReadingsUnitsMembersAndSmiley() {
        assertNull(db.getGraphData("1", 9));
        db.insertConfig(9, "1", "mmol/l");
        for (int i = 0; i < 6; i++) {
            reading(9, "1", String.valueOf(100 + i), "0", String.valueOf(1700000000 + i * 60));
        }
        reading(9, "2", "120", "80", "1700000000");
        String graph = db.getGraphData("1", 9);
        // The graph starts with "null-" and the newest value, which is 105 from the sixth reading.
        assertEquals("null-105-", graph.substring(0, 9));
        // After six readings the graph has five matches of a dash, two digits and a slash.
        assertEquals(5, graph.split("-\\d\\d/").length - 1);
        // Two-value readings come joined by a colon, as in 120:80.
        assertEquals("null-120:80-", db.getGraphData("2", 9).substring(0, 12));
        // The latest value carries the unit stored for dcsmid 1.
        assertEquals("105 mmol/l", db.getBglValue(9).substring(0, 10));
        db.insertConfig(9, "1", "mg/dl");
        assertEquals("mg/dl", db.getConfig(9, "1"));
        assertNull(db.getConfig(9, "4"));

        db.insertPatientData("null$$$12$$$Gita$$$null$$$0$$$0$$$null$$$9000000012$$$g@example.com$$$12"
                + "$$$1$$$mg/dl$$$2$$$mmHg$$$3$$$kg$$$4$$$cm");
        // Only member 12 has a patient row, so 13 yields null in its slot.
        db.updateMemeberList(new int[] {12, 13}, 9);
        assertArrayEquals(new String[] {"Gita$$$12", null}, db.getMembersList(9));

        assertNull(db.getLastPressedSmiley(9));
        db.updateSmiley(2, 1700000000L, 9);
        db.updateSmiley(4, 1700000900L, 9);
        db.updateSmiley(1, 1700000500L, 9);
        // The smiley with the latest timestamp wins, not the last one written.
        assertEquals("4", db.getLastPressedSmiley(9));
    }
}
