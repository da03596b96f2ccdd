/*
 * Shows the signed-in user's profile and offers logout. onCreate resolves the Firebase user, then
 * registers a subscription listener. Both its success and its failure fill the views through
 * updateView, and success also records whether a subscription exists, which controls the
 * manage-subscription row. logout shows a spinner and asks PersistenceMng to sign out; on success
 * it waits five seconds, resets the Tata list and starts the login activity in a cleared task. The
 * activity finishes itself whenever it is paused, and during logout it also finishes
 * NavBarActivity.latestActivity.
 */
package com.dalrenor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrenor.TataApp;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.TataUser;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.CustomizeAppBar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;

public class UserProfileActivity extends AppCompatActivity {
    private CustomizeAppBar appBar;
    private TextView username;
    private TextView phone_number;
    private TextView provider_title;
    private TextView provider_value;
    private TextView email_value;
    private TextView logout_button;
    private LinearLayout manageSubscription;
    private ImageView image_logout;
    private RelativeLayout progressBarLayout;
    private FirebaseUser firebaseUser;
    private boolean haveSubscription = false;
    /**
     * Set while a logout runs: it stops updateView from hiding the spinner and makes onPause
     * finish NavBarActivity.latestActivity. Only a failed logout clears it.
     */
    boolean logout = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appBar = new CustomizeAppBar(this, getString(R.string.user_profile_detail));
        setContentView(R.layout.activity_user_profile_bis);
        progressBarLayout = findViewById(R.id.loadingPanelLayout);
        username = findViewById(R.id.username_value);
        phone_number = findViewById(R.id.phone_number_user_value);
        provider_title = findViewById(R.id.connected_with_title);
        provider_value = findViewById(R.id.connected_with_value);
        email_value = findViewById(R.id.email_user_profile_value);
        logout_button = findViewById(R.id.logout_user_profile);
        image_logout = findViewById(R.id.image_logout);
        // The panel stays up until a subscription callback reaches updateView. If no Firebase user
        // is found, neither callback calls updateView, so the panel stays shown.
        progressBarLayout.setVisibility(View.VISIBLE);
        logout_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        manageSubscription = findViewById(R.id.user_manage_subscription);

        // Stays hidden until updateView finds a subscription.
        manageSubscription.setVisibility(View.GONE);

        // The repository's user is preferred, with FirebaseAuth's current user as the fallback;
        // both may be null.
        if ((firebaseUser = TataFirebaseRepository.getInstance(this).getCurrentUser()) != null) {
        } else {
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        }

        TataFirebaseRepository.getInstance(UserProfileActivity.this).addListenterOnCurrentSubscritpionForUser(new TataFirebaseRepository.FirebaseOnRead() {
            @Override
            public void onSuccess(Object object) {
                DataSnapshot dataSnapshot = (DataSnapshot) object;
                // Any non-null value at the subscription node counts as having a subscription.
                haveSubscription = dataSnapshot.getValue() != null;
                if (firebaseUser != null) {
                    TataUser user = new TataUser(firebaseUser);
                    updateView(user);
                }
            }

            @Override
            public void onFailure() {
                // On failure the profile is still filled, and haveSubscription keeps its current
                // value: false unless an earlier success set it.
                if (firebaseUser != null) {
                    TataUser user = new TataUser(firebaseUser);
                    updateView(user);
                }
            }
        });
    }

    private void updateView(TataUser user) {
        if (user != null) {
            // runOnUiThread lets the callbacks call this from any thread, while the view changes
            // run on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    username.setText(user.getDisplayName());
                    phone_number.setText(user.getNumber());
                    // Email hides the provider row, Facebook shows its own icon, and any other
                    // provider shows the Apple logo.
                    if (user.getProvider().equals("Email")) {
                        provider_title.setVisibility(View.GONE);
                        provider_value.setVisibility(View.GONE);
                        provider_value.setText(user.getProvider());
                        image_logout.setImageResource(R.drawable.ic_logout_icon);
                    } else {
                        provider_title.setVisibility(View.VISIBLE);
                        provider_value.setVisibility(View.VISIBLE);
                        provider_value.setText(user.getProvider());
                        if (user.getProvider().equals("Facebook")) {
                            image_logout.setImageResource(R.drawable.ic_fb_icon_rounded);
                        } else {
                            image_logout.setImageResource(R.drawable.ic_applelogo);
                        }
                    }
                    email_value.setText(user.getEmail());
                    if (haveSubscription) {
                        manageSubscription.setVisibility(View.VISIBLE);
                        manageSubscription.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(UserProfileActivity.this, RecapSubscriptionActivity.class));
                            }
                        });
                    } else {
                        manageSubscription.setVisibility(View.GONE);
                    }
                    // During a logout the spinner stays visible, even if a late callback refreshes
                    // the view.
                    if (!logout)
                        progressBarLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    public void logout() {
        logout = true;

        // The spinner stays up until startLoginActivity hides it, or until logout fails, which the
        // user is told.
        progressBarLayout.setVisibility(View.VISIBLE);

        PersistenceMng.getInstance().logout(this,
                new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {

                        // The Tata list is reset before the login activity starts, five seconds
                        // after sign-out succeeds, on the looper of the thread that called
                        // onSuccess.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TataFirebaseRepository.getInstance(TataApp.getApplication()).initTataList();
                                startLoginActivity();
                            }
                        }, 5000);


                    }

                    @Override
                    public void onFailure() {
                        logout = false;
                        progressBarLayout.setVisibility(View.GONE);
                        Toast.makeText(UserProfileActivity.this, R.string.error_something_problem, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    public void startLoginActivity() {
        // The spinner is hidden only when a logout is in progress.
        if (logout) progressBarLayout.setVisibility(View.GONE);
        Intent intent = new Intent(UserProfileActivity.this, LoginActivity.class);
        intent.putExtra("finish", true);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so back cannot
        // return here. LoginActivity receives the extra finish set to true.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button; other items return false so that default
        // handling applies.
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
    }


    @Override
    protected void onPause() {
        // The listener is removed and the activity finished on every pause, including when
        // RecapSubscriptionActivity is opened, so only a fresh onCreate attaches the listener
        // again.
        TataFirebaseRepository.getInstance(UserProfileActivity.this).removeListenterOnCurrentSubscritpionForUser();
        finish();

        // During logout, NavBarActivity.latestActivity is also finished. Any exception from that,
        // such as a null reference, is ignored.
        if (logout)
            try {
                NavBarActivity.latestActivity.finish();

            } catch (Exception e) {

            }
        super.onPause();
    }


}
