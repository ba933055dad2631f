/*
 * Starts the meal service on its default port, carrying on if that port is already bound. It then
 * takes SnapMeal through Robolectric's create-start-resume setup, drains the main looper, and
 * writes the visible view tree under the activity title, one line per text or spinner view.
 */
package com.quavovio.diet.calorie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.BindException;

import mealservice.MealService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the host would: the web-service stand-in on its port, then SnapMeal, and
 * prints what its first screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try {
            MealService.start(MealService.DEFAULT_PORT);
        } catch (BindException alreadyRunning) {
            // the stand-in was started on its own
        }
        SnapMeal app = Robolectric.buildActivity(SnapMeal.class).setup().get();
        // Drains tasks posted to the main looper during setup so the printed views reflect them.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder("== " + app.getTitle() + " ==\n");
        print(app.findViewById(android.R.id.content), screen);
        System.out.print(screen);
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped along with its whole subtree, and
     * TextView is tested first, so buttons and edit fields print as text lines.
     */
    private static void print(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets, and a view with neither prints
            // [null].
            screen.append(name).append(": ").append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
        } else if (view instanceof Spinner) {
            screen.append(name).append(": ").append(((Spinner) view).getSelectedItem()).append('\n');
        } else if (name.equals("layout_title")) {
            screen.append(name).append(": image\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
