/*
 * Drives MainActivity over the sample data. Signed out, it forwards to LoginActivity. Signed in,
 * its tabs open their screens and the menu tab's popup signs out. Starting up writes the messaging
 * token to the user's users document and to preferences, and stores the user's place. The write is
 * skipped when the stored token already matches, and nothing is stored for a user who has no users
 * document.
 */
package com.fenrerio.vendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import com.fenrerio.vendedor.ui.auth.LoginActivity;
import com.fenrerio.vendedor.ui.historial.HistorialFragment;
import com.fenrerio.vendedor.ui.orders.OrdersFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;


/** Start gate, tabs and sign out, push token sync and user place: MainActivity. */
public class MainActivityTest extends AppTestBase {

    private MainActivity start() {
        // setup runs create, start and resume; the idle after it lets the sign-in check and the
        // Firestore callbacks finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void signedOutOpensLogin() {
        MainActivity activity = start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInTabsOpenTheirScreensAndMenuSignsOut() {
        signIn("seller1", "Ana López");
        MainActivity activity = start();
        // With a user signed in, nothing else is started, so the gate let the activity through.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity.getSupportActionBar());
        assertTrue(openTab(activity, R.id.navigation_orders) instanceof OrdersFragment);
        assertTrue(openTab(activity, R.id.navigation_other_sellers) instanceof OtherSellersFragment);
        assertTrue(openTab(activity, R.id.navigation_messages) instanceof HistorialFragment);

        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        // The exit item signs out, removes userID from preferences and starts LoginActivity again.
        popup.getMenu().performIdentifierAction(R.id.nav_more_exit, 0);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs().contains("userID"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After signing out, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The users document's token field. */
    public static class UserToken {
        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    @Test
    public void tokenIsWrittenOnlyWhenItChangesAndUserPlaceIsStored() {
        signIn("seller1", "Ana López");
        start();
        // The same token must reach both the document and the userTokenFCM preference.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, document("users", "seller1", UserToken.class).getToken());
        assertEquals(token, prefs().getString("userTokenFCM", null));
        // Mercado Juárez is seller1's place in the sample data, stored as userPlace during
        // start-up.
        assertEquals("Mercado Juárez", prefs().getString("userPlace", null));

        // Only the document changes, so preferences still hold the current token; a second start
        // sees no change, and the document keeping older proves it was not rewritten.
        FirebaseAdmin.getFirestoreReference().collection("users").document("seller1").update("token", "older");
        start();
        assertEquals("older", document("users", "seller1", UserToken.class).getToken());
    }

    @Test
    public void tokenIsNotStoredWhenTheWriteFails() {
        // nobody has no users document in the sample data, so the token write fails and neither
        // preference may be set.
        signIn("nobody", "Nadie");
        start();
        assertNull(prefs().getString("userTokenFCM", null));
        assertNull(prefs().getString("userPlace", null));
    }
}
