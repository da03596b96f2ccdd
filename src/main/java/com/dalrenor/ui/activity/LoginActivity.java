package com.dalrenor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.dialog.ControlDialog;
import com.dalrenor.utilities.CheckGooglePlayServiceOn;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.widget.EditTextWidget;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;

/**
 * Signs in with e-mail and password, then lets NavigationUtility.loginNavigation choose the next
 * screen. Links to SignupActivity and ForgotPassword.
 */
public class LoginActivity extends AppCompatActivity {
    EditTextWidget email, password;
    Button button;
    TextView gotoSignup, gotoForgotPassword;
    String TAG = "log";

    FirebaseUser user;

    private CustomizeAppBar appbar;
    TextInputLayout ti_email, ti_password;

    private ProgressBar progressBar;

    /**
     * Set by UserProfileActivity after a logout ("finish" extra), when this screen starts a new
     * task: back then closes the app instead of returning anywhere.
     */
    private boolean finishOnBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        finishOnBack = getIntent().getBooleanExtra("finish", false);

        appbar = new CustomizeAppBar(this);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);

        ti_email = findViewById(R.id.ti_email);
        ti_password = findViewById(R.id.ti_password);

        progressBar = findViewById(R.id.loadingPanel);
        progressBar.setVisibility(View.GONE);

        email.setAddTextChangedListener(ti_email);
        password.setAddTextChangedListener(ti_password);

        button = findViewById(R.id.login_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while a sign-in is in flight; every path that does not start one, or
                // that fails, turns it back on.
                button.setEnabled(false);
                if (isPlayServicesAvailable()) {
                    tryLogin();
                } else button.setEnabled(true);
            }
        });

        gotoSignup = findViewById(R.id.login_goto_signup);
        gotoSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                intent.putExtra("CallbyLogin", true);
                startActivity(intent);
            }
        });

        gotoForgotPassword = findViewById(R.id.login_forgot_password);
        gotoForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPassword.class));
            }
        });
    }

    /**
     * Same order and messages as the sign-up form: the first empty field gets the error and stops
     * the check.
     */
    private boolean checkEditText() {
        if (checkNotNullorEmpty(email.getValue())) {
            if (checkNotNullorEmpty(password.getValue())) {
                return true;
            } else {
                ti_password.setError(getString(R.string.fields_cant_empty));
                return false;
            }
        } else {
            ti_email.setError(getString(R.string.fields_cant_empty));
            return false;
        }
    }

    private boolean checkNotNullorEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    public void tryLogin() {
        if (checkEditText()) {
            progressBar.setVisibility(View.VISIBLE);
            loginWithEmail();
        } else button.setEnabled(true);
    }

    public void loginWithEmail() {
        TataFirebaseRepository.getInstance(this).getAuth()
                .signInWithEmailAndPassword(email.getValue(), password.getValue())
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithEmail:success");
                            user = TataFirebaseRepository.getInstance(LoginActivity.this).getCurrentUser();
                            goToActivity(user);
                        } else {
                            // Shown on the password field, as the sign-up form shows its errors on
                            // a field. A network failure is told apart by its message only.
                            String error_msg = getString(R.string.email_or_password_wrong);
                            try {
                                throw task.getException();
                            } catch (FirebaseAuthInvalidCredentialsException e) {
                                Log.i(TAG, "invalid credentials");
                            } catch (Exception e) {
                                Log.e(TAG, "" + e.getMessage());
                                if (e.getMessage() != null && e.getMessage().contains("A network error")) {
                                    error_msg = getString(R.string.mustconnection2internet);
                                }
                            }
                            ti_password.setError(error_msg);
                            progressBar.setVisibility(View.GONE);
                            button.setEnabled(true);
                        }
                    }
                });
    }

    private void goToActivity(final FirebaseUser user) {
        NavigationUtility.getInstance().loginNavigation(this, user);
    }

    /**
     * A missing Play Services shows a dialog, and an outdated one prompts an update. Either way
     * sign-in does not start, and the caller re-enables the button.
     */
    public boolean isPlayServicesAvailable() {

        if (CheckGooglePlayServiceOn.playServicesIsntAvailable(this)) {
            ControlDialog.getInstance().createPlayServicesDialog(getSupportFragmentManager());
            return false;
        }

        if (CheckGooglePlayServiceOn.isntUpdated(this)) {
            CheckGooglePlayServiceOn.activateGooglePlayServices(this, getString(R.string.updateUserPlayServices, getString(R.string.device_name)), getString(R.string.downloadUserPlayServices, getString(R.string.device_name)));
            return false;
        }

        return true;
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
        if (finishOnBack) {
            finishAffinity();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Called by NavigationUtility once the next screen is started, before it finishes this one.
     */
    public void stopActivity() {
        try {
            progressBar.setVisibility(View.GONE);
            button.setEnabled(true);
        } catch (Exception e) {

        }
    }
}
