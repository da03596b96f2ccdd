/*
 * Creates an email and password account with Firebase Authentication. A button tap disables the
 * button, checks Google Play services and validates the four fields in order. Once the terms
 * dialog reports acceptance, it starts signupWithEmail. On success it stores a TataUser record and
 * the privacy acceptance, sets the Firebase display name, then hands off to NavigationUtility; on
 * failure it maps the exception to an error on the confirm-password field.
 */
package com.dalrenor.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalrenor.model.TataUser;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.SavePrivacyTermsPolicy;
import com.dalrenor.tata.R;
import com.dalrenor.ui.dialog.ControlDialog;
import com.dalrenor.ui.dialog.TermsUtility;
import com.dalrenor.utilities.CheckGooglePlayServiceOn;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.widget.EditTextWidget;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.util.HashMap;
import java.util.Map;

public class SignupActivity extends AppCompatActivity {
    EditTextWidget fullname, lastname, password, confirm_pwd, email;
    TextView button;
    String TAG = "log";
    /**
     * Read from the CallbyLogin extra, false when the extra is absent.
     */
    private boolean calledByLogin = false;
    private AuthCredential credential;

    private FirebaseAuth mAuth;
    private Task<AuthResult> createUserTask;
    FirebaseUser user;

    private CustomizeAppBar appbar;
    TextInputLayout ti_fullname, ti_email, ti_password, ti_confpwd;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        try {
            calledByLogin = getIntent().getBooleanExtra("CallbyLogin", false);
        } catch (Exception e) {
        }

        appbar = new CustomizeAppBar(this);

        fullname = findViewById(R.id.fullname);
        email = findViewById(R.id.email);
        confirm_pwd = findViewById(R.id.confirm_pwd);
        password = findViewById(R.id.password);

        ti_fullname = findViewById(R.id.ti_fullname);
        ti_email = findViewById(R.id.ti_email);
        ti_password = findViewById(R.id.ti_password);
        ti_confpwd = findViewById(R.id.ti_confirm_password);



        progressBar = findViewById(R.id.loadingPanel);
        progressBar.setVisibility(View.GONE);

        button =  findViewById(R.id.signup_button);


        // Links each field to its TextInputLayout, the same layouts that checkEditText writes its
        // errors to.
        fullname.setAddTextChangedListener(ti_fullname);
        email.setAddTextChangedListener(ti_email);
        password.setAddTextChangedListener(ti_password);
        confirm_pwd.setAddTextChangedListener(ti_confpwd);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled first so a second tap cannot start a parallel sign-up; validation
                // failures, missing or outdated Play services, and failed requests turn it back
                // on.
                button.setEnabled(false);
                if(isPlayServicesAvailable()){
                    trySignup();
                } else button.setEnabled(true);
            }
        });

    }

    /**
     * The checks run in a fixed order and stop at the first failure, so each attempt shows at most
     * one error. Full name, email, password and confirmation must be non-empty; then the password
     * needs at least 8 characters; then both passwords must match. Example: "abc1234" has 7
     * characters and fails before the match is checked, while "abc12345" passes the length check.
     */
    private boolean checkEditText(){
        if(checkNotNullorEmpty(fullname.getValue())){
            if(checkNotNullorEmpty(email.getValue())){
                if(checkNotNullorEmpty(password.getValue())){
                    if(checkNotNullorEmpty(confirm_pwd.getValue())){

                        if(password.getValue().length()<8){
                            ti_password.setError(getString(R.string.error_pwd_tooshort));
                            return false;
                        } else if(!password.getValue().equals(confirm_pwd.getValue())){
                            ti_confpwd.setError(getString(R.string.error_same_passwords));
                            return false;
                        } else return true;


                    } else {
                        ti_confpwd.setError(getString(R.string.fields_cant_empty));
                        return false;
                    }
                } else {
                    ti_password.setError(getString(R.string.fields_cant_empty));
                    return false;
                }
            }else {
                ti_email.setError(getString(R.string.fields_cant_empty));
                return false;
            }
        }else {
            ti_fullname.setError(getString(R.string.fields_cant_empty));
            return false;
        }
    }

    /**
     * True only for a non-null, non-empty string; whitespace-only text counts as filled.
     */
    private boolean checkNotNullorEmpty(String str){
        if (str != null && !str.isEmpty())
            return true;
        return false;
    }

    public void signupWithEmail() {
        mAuth = FirebaseAuth.getInstance();

        Log.i("I WAS", "FIRST SIGNIN");
        // Email and password are read again here from the widgets; createUserTask keeps the
        // pending task.
        createUserTask = mAuth.createUserWithEmailAndPassword(email.getValue(), password.getValue());

        // Passing the activity as the first argument scopes the listener to it, so the listener is
        // removed if the activity stops before the task completes.
        createUserTask.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {

                    // Sign in success, update UI with the signed-in user's information

                    user = FirebaseAuth.getInstance().getCurrentUser();

                    // Both the full name and the display name take the full-name field; the
                    // language comes from the app_language resource.
                    TataUser tataUser = new TataUser();
                    tataUser.setEmail(email.getValue());
                    tataUser.setFullname(fullname.getValue());
                    tataUser.setId(user.getUid());
                    tataUser.setProvider(user.getProviderId());
                    tataUser.setDisplayName(fullname.getValue());
                    tataUser.setLanguage(getString(R.string.app_language));

                    TataFirebaseRepository.getInstance(SignupActivity.this).saveUser(tataUser);
                    new SavePrivacyTermsPolicy().savePrivacy(SignupActivity.this);

                    /* Update profile */
                    UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                            .setDisplayName(fullname.getValue()).build();
                    // updateEmail is started without waiting for its result.
                    user.updateEmail(email.getValue());
                    // Navigation waits for the profile update to finish but happens whether or not
                    // it succeeded; only success is logged.
                    user.updateProfile(profileUpdates)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Log.d(TAG, "User profile updated.");
                                    }
                                    progressBar.setVisibility(View.GONE);
                                    goToActivity(user);
                                }

                            });

                    Log.d(TAG, "signInWithEmail:success");
                } else {
                    // If sign in fails, display a message to the user.

                    String error_msg = getString(R.string.email_or_password_wrong);

                    Map<String, Object> params = new HashMap<>();
                    boolean network_error = false;
                    try {
                        // Rethrowing the task's exception lets the catch clauses dispatch on its
                        // type. Only a user collision replaces the default wrong-credentials
                        // message, using error_account_already_in_use.
                        throw task.getException();
                    } catch (FirebaseAuthWeakPasswordException e) {
                        Log.i("FILO", "weak");
                        params.put("error", "WeakPassword");
                    } catch (FirebaseAuthInvalidCredentialsException e) {
                        Log.i("FILO", "weakinvalid");
                        params.put("error", "InvalidCredentials");
                    } catch (FirebaseAuthUserCollisionException e) {
                        Log.i("FILO", "weakcollision");
                        params.put("error", "UserCollision");
                        error_msg = getString(R.string.error_account_already_in_use);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        // A message containing "A network error" marks a connectivity failure, for
                        // which no field error is shown.
                        network_error = e.getMessage().contains("A network error");
                        params.put("error", e.getMessage());
                    }

                    if (!network_error) {
                        // Errors go on the confirm-password layout whichever field caused them.
                        ti_confpwd.setError(error_msg);
                    }
                    progressBar.setVisibility(View.GONE);
                    button.setEnabled(true);


                }
            }
        });

    }

    private void goToActivity(final FirebaseUser user) {
        // Passes the literal caller name "SignupActivity" along with the new user.
        NavigationUtility.getInstance().signupNavigation(this, "SignupActivity", user);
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
     * Missing Play services opens a dialog and outdated ones trigger an update prompt. Both return
     * false, and the click handler then re-enables the button.
     */
    public boolean isPlayServicesAvailable(){

        if(CheckGooglePlayServiceOn.playServicesIsntAvailable(this)){
            /* Google Play Services is missing */

            ControlDialog.getInstance().createPlayServicesDialog(getSupportFragmentManager());
            return false;
        }

        if(CheckGooglePlayServiceOn.isntUpdated(this)){
            CheckGooglePlayServiceOn.activateGooglePlayServices(this, getString(R.string.updateUserPlayServices, getString(R.string.device_name)), getString(R.string.downloadUserPlayServices, getString(R.string.device_name)));
            return false;
        }

        return true;
    }

    /**
     * If validation fails, the button is re-enabled at once. Otherwise the progress bar and the
     * auth request wait until TermsUtility calls accepted.
     */
    public void trySignup(){
        if(checkEditText()) {

            TermsUtility termsUtility = new TermsUtility();
            TermsUtility.ListenerTerms listenerTerms = new TermsUtility.ListenerTerms() {
                @Override
                public void accepted() {
                    progressBar.setVisibility(View.VISIBLE);
                    signupWithEmail();
                }
            };
            termsUtility.chooseHowShow(SignupActivity.this, null, listenerTerms);
        } else button.setEnabled(true);
    }

    /**
     * Hides the progress bar and ignores any exception that raises.
     */
    public void stopActivity(){
        try {
                progressBar.setVisibility(View.GONE);
        } catch (Exception e){

        }
    }


}
