package com.dalrenor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.fragment.ScreenSlidePageTutorial;

/**
 * First screen for a user who is not signed in: the tutorial pages, one ScreenSlidePageTutorial
 * each, and the way on to sign up or log in. A sharing link received by the splash screen
 * (SHARED_LINK) is passed on to either.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * One layout per tutorial page, in the order they are shown.
     */
    static final int[] TUTORIAL_PAGES = {
            R.layout.welcome_tutorial_page_0,
            R.layout.welcome_tutorial_page_1,
            R.layout.welcome_tutorial_page_2
    };

    private ViewPager2 pager;
    private Button signupButton;
    private Button loginButton;
    private TataSharedDynamicLink sharedLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        sharedLink = getIntent().getParcelableExtra("SHARED_LINK");

        pager = findViewById(R.id.welcome_pager);
        pager.setAdapter(new TutorialPagerAdapter(this));

        signupButton = findViewById(R.id.welcome_signup_button);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoActivity(SignupWelcome.class);
            }
        });

        loginButton = findViewById(R.id.welcome_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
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

    /**
     * This screen stays on the stack, so back from sign up or log in returns to the tutorial
     * until a user has signed in.
     */
    private void gotoActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        if (sharedLink != null) {
            intent.putExtra("SHARED_LINK", sharedLink);
        }
        startActivity(intent);
    }

    /**
     * Back turns to the previous page first, and leaves only from the first one.
     */
    @Override
    public void onBackPressed() {
        if (pager != null && pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the pages with the "layout" and "position" arguments that ScreenSlidePageTutorial
     * reads.
     */
    static class TutorialPagerAdapter extends FragmentStateAdapter {

        TutorialPagerAdapter(@NonNull FragmentActivity activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            ScreenSlidePageTutorial page = new ScreenSlidePageTutorial();
            Bundle args = new Bundle();
            args.putInt("layout", TUTORIAL_PAGES[position]);
            args.putInt("position", position);
            page.setArguments(args);
            return page;
        }

        @Override
        public int getItemCount() {
            return TUTORIAL_PAGES.length;
        }
    }
}
