package com.fenrerio.vendedor.ui.auth;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.MainActivity;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.User;

import java.util.Arrays;
import java.util.List;

public class LoginActivity extends AppCompatActivity {
    private static final int RC_SIGN_IN = 123;

    private TextInputEditText txtTel;
    private TextView lblMensaje;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        lblMensaje = findViewById(R.id.lblTransactionMessage);
        txtTel = findViewById(R.id.txtTel);

        Button btnIniciar = findViewById(R.id.btnIniciar);

        //El vendedor cuyo inicio de sesión seguía abierto cuando se recreó esta pantalla
        if (savedInstanceState != null) {
            user = (User) savedInstanceState.getSerializable("user");
        }

        requestLocationPermission();

        //Solo se pide a Firestore el vendedor del número ingresado (en login), así que se puede escribir de inmediato
        lblMensaje.setText("Ingresa tu número telefónico a 10 dígitos");
        txtTel.setEnabled(true);
        btnIniciar.setEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("user", user);
    }

    //Este método valida que el teléfono ingresado sea de un vendedor válido
    public void login(View view) {
        //Obtener de Firestore solo el vendedor con el número ingresado, para verificar que exista
        FirebaseAdmin.getFirestoreReference().collection("users").whereEqualTo("phone", txtTel.getText().toString()).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (!task.isSuccessful()) {
                            Snackbar.make(lblMensaje, "Revisa tu conexión a internet e intentalo de nuevo", Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        for (QueryDocumentSnapshot documento : task.getResult()) {
                            user = documento.toObject(User.class);
                            Log.d("Usuarios", "222");

                            //Si lo encuentra, iniciar el login de Firebase Authentication por número de teléfono
                            List<AuthUI.IdpConfig> providers = Arrays.asList(
                                    new AuthUI.IdpConfig.PhoneBuilder()
                                            .setDefaultNumber("+52" + user.getPhone())
                                            .build());

                            startActivityForResult(
                                    AuthUI.getInstance()
                                            .createSignInIntentBuilder()
                                            .setIsSmartLockEnabled(false)
                                            .setAvailableProviders(providers)
                                            .build(),
                                    RC_SIGN_IN);
                        }
                    }
                });
    }//Final del Método

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("Login", "Login exitoso: 1");

        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            Log.d("Login", "Login exitoso: 2");

            if (resultCode == RESULT_OK) {
                //Si el Login fue exitoso, guardar el ID del vendedor y pasar al Dashboard
                Log.d("Login", "Login exitoso: 3" + user.getId());

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("userID", user.getId());
                editor.putString("userName", user.getName());
                editor.apply();

                startActivity(new Intent(this, MainActivity.class));
            } else {
                //Login fallido, manejar errores
                if (response == null) {
                    Snackbar.make(lblMensaje, "Error ", Snackbar.LENGTH_LONG).show();
                    return;
                }

                if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    //Verificar la conexión a internet
                    Snackbar.make(lblMensaje, "Revisa tu conexión a internet e intentalo de nuevo", Snackbar.LENGTH_LONG).show();
                    return;
                }

                Log.e("Error", "Sign-in error: ", response.getError());
            }///Final else-login fallido
        }//Final del if-request code
    }//Final de onActivityResult

    @Override
    public void onBackPressed() {
        //QUITAR LA ACTIVIDAD DE LA PILA
        finishAffinity();
    }//Final onBackPressed

    //Este método valida que se hayan concedido los permisos de ubicación
    private void requestLocationPermission() {
        int fineLocationState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if(fineLocationState != PackageManager.PERMISSION_GRANTED && coarseLocationState!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(this, "Es necesario conceder el permiso de Ubicación!", Toast.LENGTH_LONG).show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 55);
            }
        }
    }//Final requestLocationPermission

    //Método que avisa al usuario si no se concedió el permiso de ubicación
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 55) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Es necesario conceder el permiso de Ubicación!", Toast.LENGTH_LONG).show();
            }
        }
    }//Final de onRequestPermissionsResult
}
