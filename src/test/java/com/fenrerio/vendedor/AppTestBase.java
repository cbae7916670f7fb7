/*
 * Shared Robolectric base that puts every test on the same starting state. Before each test it
 * clears the Firestore singleton and FirebaseAdmin's cached reference and lists by reflection,
 * signs out, loads SampleData and drains the main looper. Helpers then let a test sign in the way
 * LoginActivity would, switch MainActivity's bottom navigation tabs, read Firestore documents
 * synchronously and collect the visible texts of a view tree. Each helper that starts queued work
 * idles the main looper before reading the result, because posted work only runs then.
 */
package com.fenrerio.vendedor;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.fenrerio.vendedor.sample.SampleData;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Each test starts from the sample data in an empty database, signed out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class AppTestBase {

    @Before
    public void loadSampleData() throws Exception {
        // FirebaseFirestore keeps its instance in a static field; nulling it makes the next
        // getInstance build a new one, so one test's writes do not leak into the next.
        Field instance = FirebaseFirestore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FirebaseAdmin caches a reference of its own, which would otherwise still point at the
        // previous test's instance.
        FirebaseAdmin.firebaseFirestore = null;
        // The places and products lists of FirebaseAdmin are reached by reflection and replaced
        // with new empty lists, so entries loaded by an earlier test are gone.
        for (String list : new String[]{"places", "products"}) {
            Field field = FirebaseAdmin.class.getDeclaredField(list);
            field.setAccessible(true);
            field.set(null, new ArrayList<>());
        }
        FirebaseAuth.getInstance().signOut();
        SampleData.load();
        // Drains whatever SampleData.load left queued, so its writes are in place before the test
        // body runs.
        idle();
    }

    /**
     * Runs every task queued on the main looper; UI updates, Firestore callbacks and activity
     * results appear only after this call.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Signed in as LoginActivity leaves it: the sign-in service's user and userID, userName stored. */
    public static void signIn(String userID, String userName) {
        FirebaseAuth.getInstance().signInWithPhoneNumber("+520000000000");
        // commit rather than apply, so the values are on disk before the activity under test reads
        // them.
        prefs().edit().putString("userID", userID).putString("userName", userName).commit();
    }

    /** Selects a tab of MainActivity's bottom navigation and returns the fragment it shows. */
    public static Fragment openTab(MainActivity activity, int tab) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        // The tab switch is carried out by a fragment transaction that only completes after
        // idling.
        idle();
        // The visible screen is the NavHostFragment's primary navigation fragment, held by its
        // child manager and not by the activity's own manager.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * getResult throws on an unfinished task, which is why idle runs first; a document that does
     * not exist gives a snapshot whose toObject returns null.
     */
    public static <T> T document(String collection, String id, Class<T> type) {
        Task<DocumentSnapshot> task = FirebaseAdmin.getFirestoreReference().collection(collection).document(id).get();
        idle();
        return task.getResult().toObject(type);
    }

    /**
     * Maps every document of the collection onto type, in query order; an empty collection gives
     * an empty list.
     */
    public static <T> List<T> documents(String collection, Class<T> type) {
        Task<QuerySnapshot> task = FirebaseAdmin.getFirestoreReference().collection(collection).get();
        idle();
        List<T> all = new ArrayList<>();
        for (QueryDocumentSnapshot snapshot : task.getResult()) {
            all.add(snapshot.toObject(type));
        }
        return all;
    }

    /** The texts of the visible TextViews under view, in layout order (snackbars included once shown). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so INVISIBLE and GONE both stop the recursion
        // here.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Buttons and other TextView subclasses contribute their text too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
