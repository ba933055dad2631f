package com.quavovio.diet.calorie;

import static com.quavovio.diet.calorie.Harness.await;
import static com.quavovio.diet.calorie.Harness.context;
import static com.quavovio.diet.calorie.Harness.home;
import static com.quavovio.diet.calorie.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Gives the full bar width in pixels, taken from the calorie drawable's bitmap.
     */
    private static int barWidth(SnapMeal app) {
        return ((BitmapDrawable) app.getResources().getDrawable(R.drawable.calorie)).getBitmap().getWidth();
    }

    /**
     * Gives how far the marker circle is pushed from the bar's left edge.
     */
    private static int markerMargin(SnapMeal app) {
        return ((RelativeLayout.LayoutParams) app.findViewById(R.id.circle).getLayoutParams()).leftMargin;
    }

    /** Opens home on a 2.x release, where the native bar is drawn in place of the gauge page. */
    private static SnapMeal homeOnRelease2(String calories) {
        String release = Build.VERSION.RELEASE;
        // RELEASE is set before home() builds the activity, because the screen picks its layout
        // while it is created. The finally block restores the value so later tests see the real
        // release.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "2.3.6");
        try {
            return home(calories);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", release);
        }
    }

    @Test
    public void homeShowsNameTodaysCaloriesOnTheBarAndYesterdays() {
        SnapMeal app = homeOnRelease2("1750");
        assertEquals("Esha", text(app, R.id.user_name));
        assertEquals(View.GONE, app.findViewById(R.id.cal_view).getVisibility());
        assertEquals("1750", text(app, R.id.calorie_text));
        // 1750 calories place the marker at exactly half the bar width.
        assertEquals(barWidth(app) / 2, markerMargin(app));
        assertEquals("1500", text(app, R.id.old_cal_value));
    }

    @Test
    public void homeBarPinsTheMarkerPastTheEndAndShowsNoDataForZero() {
        SnapMeal app = homeOnRelease2("5000");
        // 5000 calories pin the marker at the bar width less 8.
        assertEquals(barWidth(app) - 8, markerMargin(app));
        app = homeOnRelease2("0");
        // Zero calories show the no-data text and hide the marker.
        assertEquals(app.getString(R.string.no_data_found), text(app, R.id.calorie_text));
        assertEquals(View.GONE, app.findViewById(R.id.circle).getVisibility());
    }

    @Test
    public void homeOnThisReleaseLoadsTheGaugePage() throws Exception {
        SnapMeal app = home("1750");
        assertEquals("1750", text(app, R.id.cal_val));
        assertEquals(View.GONE, app.findViewById(R.id.calories_view).getVisibility());
        // The web view loads the bundled nutrition page, and that asset must not be empty.
        assertEquals("file:///android_asset/www/nutrition.html", shadowOf(app.cal_view).getLastLoadedUrl());
        assertTrue(app.getAssets().open("www/nutrition.html").read() > 0);
    }

    @Test
    public void onlineStartStoresUnitsAndNutritionAndToastsTheUpdateText() {
        String uid = Harness.register("Farah", "9000000007");
        // The operator endpoint stores the nutrition values that the app will fetch for this uid.
        Harness.post("/operator", "uid", uid, "fat", "10", "proteins", "20", "crabs", "30", "calories", "1900", "prev_calories", "1600");
        Harness.signedIn(uid);
        Robolectric.buildActivity(SnapMeal.class).setup();
        DatabaseHandler db = new DatabaseHandler(context());
        // The values are read only after the update toast appears.
        await(() -> "Snap A Meal is up to date.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1900", db.getCaloriesData());
        assertEquals("1600", db.getPreviousCaloriesData());
        // Config keys "1" and "4" hold the units that the start-up fetch stored.
        assertEquals("mg/dl", db.getConfig(Integer.parseInt(uid), "1"));
        assertEquals("cm", db.getConfig(Integer.parseInt(uid), "4"));
    }

    @Test
    public void tellAFriendOpensAShareChooser() {
        SnapMeal app = home("1750");
        app.findViewById(R.id.btn_friend).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Have you tried Snap A Meal?", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text carries the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.quavovio.diet.calorie"));
    }

    @Test
    public void aboutUsOpensThePopupOnHomeAndSnapScreens() {
        SnapMeal app = home("1750");
        shadowOf(app).clickMenuItem(R.id.about_us);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // The snap screen is opened directly with uid 5 in its extras.
        ImageUpload snap = Robolectric.buildActivity(ImageUpload.class, new Intent().putExtra("uid", 5)).setup().get();
        shadowOf(snap).clickMenuItem(R.id.about_us);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
