/*
 * Exercises LoginActivity's phone sign-in through the PhoneSignInActivity screen. start() opens
 * the login screen, checks that location permission was requested with request code 55, and
 * discards whatever it launched on start-up. A known number goes through the phone screen. After
 * the login screen is recreated, the result stores the seller's userID and userName and opens
 * MainActivity. A number that matches no seller starts nothing, a cancelled sign-in shows an
 * error, and a denied permission shows a toast.
 */
package com.fenrerio.vendedor.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.fenrerio.vendedor.AppTestBase;
import com.fenrerio.vendedor.MainActivity;
import com.fenrerio.vendedor.R;
import com.firebase.ui.auth.PhoneSignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Sign in by phone: LoginActivity with the sign-in stand-in. */
public class LoginActivityTest extends AppTestBase {

    private ActivityController<LoginActivity> start() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        // 55 is the request code the activity must use for the location permission.
        assertEquals(55, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        // Takes the start-up launch off the queue, so later checks see only what the login button
        // starts.
        shadowOf(controller.get()).getNextStartedActivity();
        return controller;
    }

    /**
     * Types the number, taps the login button, and returns the sign-in intent it started, or null
     * when none was started.
     */
    private static Intent typeAndLogin(LoginActivity activity, String phone) {
        ((TextView) activity.findViewById(R.id.txtTel)).setText(phone);
        activity.findViewById(R.id.btnIniciar).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void knownPhoneSignsInAndOpensMain() {
        ActivityController<LoginActivity> controller = start();
        LoginActivity activity = controller.get();
        assertEquals("Ingresa tu número telefónico a 10 dígitos",
                ((TextView) activity.findViewById(R.id.lblTransactionMessage)).getText().toString());
        assertTrue(activity.findViewById(R.id.txtTel).isEnabled());

        Intent signIn = typeAndLogin(activity, "5523456789");
        Activity screen = Robolectric.buildActivity(PhoneSignInActivity.class, new Intent(signIn)).setup().get();
        // The phone screen shows the 10 typed digits with the +52 prefix added.
        assertTrue(texts(screen.getWindow().getDecorView()).contains("+525523456789"));
        // Verifying signs in and ends the phone screen with RESULT_OK and a result intent.
        clickButton(screen, "Verificar");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // The login screen is recreated while the sign-in screen is open.
        activity = controller.recreate().get();
        // The result goes to the recreated activity, which maps the number to seller2, Beto Ruiz,
        // and stores them as userID and userName.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("seller2", prefs().getString("userID", null));
        assertEquals("Beto Ruiz", prefs().getString("userName", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownPhoneBackedOutSignInAndDeniedPermission() {
        LoginActivity activity = start().get();
        // A number with no matching seller starts no sign-in screen.
        assertNull(typeAndLogin(activity, "5500000000"));

        Intent signIn = typeAndLogin(activity, "5512345678");
        // Backing out gives RESULT_CANCELED with no data; the screen shows an error text and
        // stores no user.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Error "));
        assertNull(prefs().getString("userID", null));

        // Denying location for request 55 shows a toast that asks for the permission.
        activity.onRequestPermissionsResult(55, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Es necesario conceder el permiso de Ubicación!", ShadowToast.getTextOfLatestToast());
    }

    private static void clickButton(Activity screen, String text) {
        // Clicks the first view whose text matches; when none matches, get(0) throws and the test
        // fails.
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
