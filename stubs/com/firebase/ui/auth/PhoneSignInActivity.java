// Stand-in for FirebaseUI Auth's phone sign-in screen (a sign-in service, not rebuilt here). It shows the
// number it was given; "Verificar" signs that number in and returns RESULT_OK, back returns RESULT_CANCELED
// with no data, as the real flow does when the user backs out.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class PhoneSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phone = getIntent().getStringExtra(AuthUI.EXTRA_PHONE);

        TextView number = new TextView(this);
        number.setText(phone);
        number.setTextSize(24);
        Button verify = new Button(this);
        verify.setText("Verificar");
        verify.setOnClickListener(v -> {
            FirebaseAuth.getInstance().signInWithPhoneNumber(phone);
            setResult(RESULT_OK, new Intent());
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(number);
        layout.addView(verify);
        setContentView(layout);
    }
}
