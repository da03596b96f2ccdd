package com.dalrenor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.CustomizeAppBar;

/**
 * Entry page of sign-up: leads to the e-mail sign-up form (SignupActivity), or to LoginActivity
 * for a user who already has an account. A sharing link (SHARED_LINK) is passed on.
 */
public class SignupWelcome extends AppCompatActivity {

    private CustomizeAppBar appbar;
    private Button signupWithEmail;
    private TextView gotoLogin;
    private TataSharedDynamicLink sharedLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_welcome);

        appbar = new CustomizeAppBar(this);
        sharedLink = getIntent().getParcelableExtra("SHARED_LINK");

        signupWithEmail = findViewById(R.id.signup_welcome_email_button);
        signupWithEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoActivity(SignupActivity.class);
            }
        });

        gotoLogin = findViewById(R.id.signup_welcome_goto_login);
        gotoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoActivity(LoginActivity.class);
            }
        });
    }

    /**
     * Left behind once a user has signed in from the screens it leads to, so back from the
     * screens after those does not return here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (TataFirebaseRepository.getInstance(this).getCurrentUser() != null) {
            finish();
        }
    }

    private void gotoActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        if (sharedLink != null) {
            intent.putExtra("SHARED_LINK", sharedLink);
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Called by NavigationUtility.signupNavigation with type "SignupWelcome" before it finishes
     * this screen. No sign-in runs on this page itself, so nothing is left to stop.
     */
    public void stopActivity() {
    }
}
