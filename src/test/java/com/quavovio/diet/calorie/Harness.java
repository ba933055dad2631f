package com.quavovio.diet.calorie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mealservice.MealService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests share: the web-service stand-in, the network switch and waiting for replies. */
final class Harness {

    static final MealService SERVICE = startService();

    private static MealService startService() {
        try {
            return MealService.start(MealService.DEFAULT_PORT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void offline() {
        network(null);
    }

    static void online() {
        network(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    private static void network(NetworkInfo active) {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
    }

    /** Runs the main looper until done holds, as replies come in from worker threads. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Posts a form to the stand-in as its operator or another device would. */
    static String post(String path, String... nameValues) {
        Map<String, String> form = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.put(nameValues[i], nameValues[i + 1]);
        }
        return SERVICE.handle(path, form);
    }

    /** Registers a user on the stand-in and returns its uid. */
    static String register(String name, String mobile) {
        String reply = post("/register", "firstname", name, "email", mobile + "@example.com", "mobile", mobile, "country_code", "+91");
        return reply.split("\"")[1];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Waits for activity to finish and starts the activity it asked for. */
    static <T extends Activity> T next(Activity activity, Class<T> type) {
        await(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through the login form and returns the home screen it opens. */
    static SnapMeal login(String mobile) {
        SnapMeal app = Robolectric.buildActivity(SnapMeal.class).setup().get();
        type(app, R.id.et_mobile, mobile);
        app.findViewById(R.id.btn_login).performClick();
        return next(app, SnapMeal.class);
    }

    static void signedIn(String uid) {
        context().getSharedPreferences("quavovio", 0).edit().putBoolean("first_time", true).putString("registered_uid", uid).commit();
    }

    /** Stores a signed-in user with today's calories, as login and the start-up fetch do, and opens home offline. */
    static SnapMeal home(String calories) {
        offline();
        DatabaseHandler db = new DatabaseHandler(context());
        db.insertPatientData("null$$$5$$$Esha$$$null$$$0$$$0$$$null$$$9000000006$$$esha@example.com$$$5"
                + "$$$1$$$mg/dl$$$2$$$mmHg$$$3$$$kg$$$4$$$cm");
        db.updateNutritionData("null$$$graph$$$fat$$$40$$$proteins$$$60$$$crabs$$$250$$$calories$$$" + calories
                + "$$$prev_calories$$$1500");
        signedIn("5");
        return Robolectric.buildActivity(SnapMeal.class).setup().get();
    }

    /** Keeps a photo in the outbox, as ImageUpload does offline. */
    static void pending(DatabaseHandler db, String uid, String timestamp) {
        UploadImage image = new UploadImage();
        image.setUid(uid);
        image.setImage("aGVsbG8=");
        image.setImage_name(uid + "-" + timestamp + ".jpg");
        image.setTimestamp(timestamp);
        image.setLayout_no("5");
        image.setMeal_type("0");
        image.setType("1");
        image.setMobile("9000000010");
        image.setImage_key(java.util.UUID.randomUUID().toString());
        db.insertUploadImageDetails(image);
    }

    /** How many meals the stand-in keeps with this field value. */
    static long meals(String field, String value) {
        synchronized (SERVICE) {
            return SERVICE.meals.stream().filter(m -> value.equals(m.fields.get(field)) && m.image.length > 0).count();
        }
    }
}
