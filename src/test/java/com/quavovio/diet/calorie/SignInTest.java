package com.quavovio.diet.calorie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void firstStartOfflineShowsTheFirstTimeMessageWithoutFormRows() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SnapMeal app = Robolectric.buildActivity(SnapMeal.class).setup().get();
        TextView message = app.findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.first_time), message.getText().toString());
        assertEquals(View.GONE, app.findViewById(R.id.first_name).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.email).getVisibility());
    }
}
