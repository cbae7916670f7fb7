/*
 * Entry screen. Signed-out users are sent to login; signed-in users get the bottom navigation, a
 * popup menu with sign-out, and two background updates. On the signed-in path it starts the places
 * cache loading and links five top-level destinations to the nav host. It also fetches the FCM
 * token and writes it to the user's document when it differs from the one saved in
 * SharedPreferences, and looks up the user to save their place as "userPlace". Both updates read
 * the "userID" key from the default SharedPreferences, which sign-out removes.
 */
package com.fenrerio.vendedor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuInflater;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenrerio.vendedor.models.User;
import com.fenrerio.vendedor.ui.auth.LoginActivity;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_CODE = 55;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //conectamos con la autenticación
        FirebaseAuth auth = FirebaseAuth.getInstance();

        // A signed-out user only gets the login screen; none of the navigation below is set up.
        if (auth.getCurrentUser() == null){
            System.out.println("No logeado");
            //redirigimos al usuario al login
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
        } else {

            //Cargamos el listado de places de firestore para almacenar localmente
            FirebaseAdmin.getPlacesList();

            BottomNavigationView navView = findViewById(R.id.nav_view);
            // Passing each menu ID as a set of Ids because each
            // menu should be considered as top level destinations.
            AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                    R.id.navigation_home, R.id.navigation_orders, R.id.navigation_other_sellers, R.id.navigation_messages, R.id.navigation_menu)
                    .build();
            NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
            NavigationUI.setupWithNavController(navView, navController);

            //Nuevo Popup menu para bottom_menu
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.popUp);
            // Anchoring to the bottom-nav menu item's view makes the popup open at that button;
            // the ContextThemeWrapper applies the popUp style to it.
            PopupMenu popup = new PopupMenu(ctw, findViewById(R.id.navigation_menu));
            MenuInflater inflater = popup.getMenuInflater();

            popup.setOnMenuItemClickListener(item -> {
                if(item.getItemId() == R.id.nav_more_exit){
                    // Signing out and removing "userID" together mean the next start neither skips
                    // login nor reuses the old user's ID for Firestore lookups.
                    FirebaseAuth.getInstance().signOut();
                    //Ya que se envío al usuario al login eliminamos su userId de nuestro SharedPreferences
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.remove("userID");
                    editor.apply();
                    //redirigimos al usuario al login
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }

                // Returning false leaves the click unconsumed; only the exit item has any effect.
                return false;
            });

            inflater.inflate(R.menu.bottom_menu_options, popup.getMenu());

            //Programamos los clics
            navView.setOnNavigationItemSelectedListener(item -> {
                // Every item except the menu one navigates straight to its destination, and the
                // menu item opens the popup instead.
                if(item.getItemId() != R.id.navigation_menu){
                    navController.navigate(item.getItemId(),null);
                }else{
                    popup.show();
                }
                return false; //Para que no marque como seleccionado el item del bottomNav
            });

            //Obtención del token del firebase cloud messaging
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Token de firebase
                        String token = task.getResult();
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        // The update branch runs when no token is saved (null), or when a saved
                        // "abc" differs from a new "xyz"; only an exact match skips the write.
                        if(preferences.getString("userTokenFCM", null) == null || !preferences.getString("userTokenFCM", null).equals(token)){
                            //Actualizar el token en el documento del usuario
                            Log.d("TOKEN", "TOKEN ES DIFERENTE, ACTUALIZAR EN DB");
                            // The user document's ID is the stored "userID" value.
                            DocumentReference userDocument = FirebaseAdmin.getFirestoreReference().collection("users")
                                    .document(preferences.getString("userID", null));

                            Map<String, Object> updateUser = new HashMap<>();
                            updateUser.put("token", token);

                            // The token is saved locally only after the Firestore write succeeds,
                            // so a failed write is tried again the next time this activity is
                            // created.
                            userDocument.update(updateUser).addOnSuccessListener(documentReference -> {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("userTokenFCM",token);
                                editor.apply();
                            });
                        } else {
                            Log.d("TOKEN", "TOKEN ES IGUAL, NO HACER NADA");
                        }

                    });

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();

            String userId = preferences.getString("userID", null);

            // With no stored user ID, the place lookup is skipped entirely.
            if(userId != null){
                FirebaseAdmin.getFirestoreReference()
                        .collection("users")
                        .whereEqualTo("id", userId)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        User user = document.toObject(User.class);
                                        Log.d("filter", user.toString());
                                        editor.putString("userPlace", user.getPlace());
                                        editor.apply();
                                    }
                                } else {
                                    Log.d("Error", "Error getting documents: ", task.getException());
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and every activity below it in the task, so Back
        // leaves the app instead of returning to an earlier screen.
        finishAffinity();
    }
}
