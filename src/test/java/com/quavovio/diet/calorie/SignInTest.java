package com.quavovio.diet.calorie;

import static com.quavovio.diet.calorie.Harness.await;
import static com.quavovio.diet.calorie.Harness.next;
import static com.quavovio.diet.calorie.Harness.text;
import static com.quavovio.diet.calorie.Harness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void firstStartOfflineShowsTheFirstTimeMessageWithoutFormRows() {
        // With no network and no signed-in user, the first-time message replaces the form.
        Harness.offline();
        SnapMeal app = Robolectric.buildActivity(SnapMeal.class).setup().get();
        assertEquals(View.VISIBLE, app.findViewById(R.id.message).getVisibility());
        assertEquals(app.getString(R.string.first_time), text(app, R.id.message));
        assertEquals(View.GONE, app.findViewById(R.id.first_name).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.email).getVisibility());
    }

    @Test
    public void loginOpensHomeWithTheUsersName() {
        Harness.register("Asha", "9000000001");
        // login types the number, clicks login and opens the screen that SnapMeal asks for next.
        SnapMeal home = Harness.login("9000000001");
        assertEquals("Asha", text(home, R.id.user_name));
    }

    @Test
    public void loginWithoutNumberToastsAndUnknownNumberShowsNonRegisteredScreen() {
        SnapMeal app = Robolectric.buildActivity(SnapMeal.class).setup().get();
        // Focuses the empty number field, as a user would before pressing login.
        shadowOf(app).setCurrentFocus(app.findViewById(R.id.et_mobile));
        app.findViewById(R.id.btn_login).performClick();
        // The refusal toast is checked without waiting, so it comes before any service reply.
        assertEquals("Please enter mobile number", ShadowToast.getTextOfLatestToast());

        type(app, R.id.et_mobile, "9000000999");
        app.findViewById(R.id.btn_login).performClick();
        // An unknown number turns the screen into the non-registered layout, whose btn_save reads
        // as the exit button.
        await(() -> app.findViewById(R.id.btn_save) != null);
        assertEquals(app.getString(R.string.exit_button), text(app, R.id.btn_save));
    }

    private static SnapMeal registerForm() {
        SnapMeal app = Robolectric.buildActivity(SnapMeal.class).setup().get();
        shadowOf(app).setCurrentFocus(app.findViewById(R.id.et_mobile));
        // On the login layout, the register button switches to the register form.
        app.findViewById(R.id.btn_register).performClick();
        return app;
    }

    private static void fill(SnapMeal app, String name, String email, String mobile) {
        type(app, R.id.et_first_name, name);
        type(app, R.id.et_email, email);
        type(app, R.id.et_mobile, mobile);
        app.findViewById(R.id.btn_register).performClick();
    }

    @Test
    public void registerOpensHomeWithTheNewUsersName() {
        SnapMeal app = registerForm();
        fill(app, "Bina", "bina@example.com", "9000000002");
        assertEquals("Bina", text(next(app, SnapMeal.class), R.id.user_name));
    }

    @Test
    public void registerFormRefusesEmptyFieldsAndTakenEmailOrMobileAndLoginGoesBack() {
        SnapMeal app = registerForm();
        await(() -> ShadowToast.shownToastCount() == 1); // the start-up's app-update text
        fill(app, "", "c@example.com", "1");
        // Each empty field is refused by a toast checked at once: first name, then email, then
        // mobile.
        assertEquals("First Name field cannot be empty", ShadowToast.getTextOfLatestToast());
        fill(app, "Chitra", "", "1");
        assertEquals("Email field cannot be empty", ShadowToast.getTextOfLatestToast());
        fill(app, "Chitra", "c@example.com", "");
        assertEquals("Mobile field cannot be empty", ShadowToast.getTextOfLatestToast());

        Harness.register("Dev", "9000000004");
        fill(app, "Chitra", "9000000004@example.com", "9000000005");
        // Five toasts make up the count: the update text, three empty-field refusals and this
        // reply from the service.
        await(() -> ShadowToast.shownToastCount() == 5);
        assertEquals("Email or Mobile Number is already registered", ShadowToast.getTextOfLatestToast());
        // A taken mobile number with a fresh email is refused the same way.
        fill(app, "Chitra", "c@example.com", "9000000004");
        await(() -> ShadowToast.shownToastCount() == 6);
        assertEquals("Email or Mobile Number is already registered", ShadowToast.getTextOfLatestToast());

        app.findViewById(R.id.btn_login).performClick();
        // The login button on the form starts a new SnapMeal that shows the login layout.
        SnapMeal login = Robolectric.buildActivity(SnapMeal.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.first_name).getVisibility());
    }

    @Test
    public void exitOnTheNonRegisteredScreenFinishes() {
        Harness.offline();
        // Offline with stored uid 404, the app opens the non-registered screen, whose btn_save is
        // the exit.
        Harness.signedIn("404");
        SnapMeal app = Robolectric.buildActivity(SnapMeal.class).setup().get();
        SecurityManager kept = System.getSecurityManager();
        // Replacing the security manager makes any System.exit from the click throw instead of
        // ending the test JVM. checkPermission allows everything else, including putting the old
        // manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status); // keeps the test JVM alive
            }
        });
        try {
            app.findViewById(R.id.btn_save).performClick();
        } finally {
            // Restored in finally so that later tests run under the original manager.
            System.setSecurityManager(kept);
        }
        assertTrue(app.isFinishing());
    }

    @Test
    public void recreateKeepsTheTypedNumberAndTheRegisterForm() {
        ActivityController<SnapMeal> login = Robolectric.buildActivity(SnapMeal.class).setup();
        type(login.get(), R.id.et_mobile, "9000000123");
        login.recreate();
        // Recreating finishes the activity and starts a fresh one instead of rebuilding it in
        // place.
        assertTrue(login.get().isFinishing());
        SnapMeal restored = Robolectric.buildActivity(SnapMeal.class, shadowOf(login.get()).getNextStartedActivity()).setup().get();
        // The typed number is carried into the restarted login screen.
        assertEquals("9000000123", text(restored, R.id.et_mobile));

        ActivityController<SnapMeal> register = Robolectric.buildActivity(SnapMeal.class).setup();
        shadowOf(register.get()).setCurrentFocus(register.get().findViewById(R.id.et_mobile));
        register.get().findViewById(R.id.btn_register).performClick();
        register.recreate();
        restored = Robolectric.buildActivity(SnapMeal.class, shadowOf(register.get()).getNextStartedActivity()).setup().get();
        // The register form, not the login layout, comes back after recreation.
        assertEquals(View.VISIBLE, restored.findViewById(R.id.first_name).getVisibility());
        assertEquals(View.VISIBLE, restored.findViewById(R.id.et_email).getVisibility());
    }
}
