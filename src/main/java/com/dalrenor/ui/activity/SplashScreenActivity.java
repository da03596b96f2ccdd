package com.dalrenor.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrenor.listener.DynamicLinkListener;
import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.SharedTataUtility;

import timber.log.Timber;

/**
 * Launcher. It shows the logo while a sharing link carried by the launching intent is resolved
 * and cached, then NavigationUtility picks the first screen once the delay has passed and
 * finishes this one.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Milliseconds the logo stays up at the least.
     */
    public static final long SPLASH_DELAY = 2000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The link is only cached here: startActivityFromSplash hands the cached link to the next
        // screen as SHARED_LINK. The navigation does not wait for it, because an intent without a
        // link calls neither listener method.
        SharedTataUtility.getInstance().interceptDynamicLink(this, new DynamicLinkListener() {
            @Override
            public void onRetrieve(TataSharedDynamicLink link) {
                Timber.i("SPLASH shared link %s", link != null ? link.getTataId() : "null");
            }

            @Override
            public void onCancel() {
                Timber.i("SPLASH shared link cancelled");
            }
        });

        NavigationUtility.getInstance().splashScreenNavigation(this, SPLASH_DELAY);
    }
}
