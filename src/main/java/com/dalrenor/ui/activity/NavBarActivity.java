/*
 * Base screen for the app's main activities. onCreate picks one of two layouts from the Tata list
 * in the launching intent, then wires the toolbar, a drawer toggle and the navigation menu, hiding
 * entries whose label strings are empty. Subclasses place their own content inside the shared
 * layout with setDynamicLayout, and that inflated view is what every banner method hands to
 * Banner. Drawer items open screens, dialogs or web pages, while the toolbar's plus action runs
 * the subclass's startSetup through goToSetup, guarded by alreadyClicked.
 */
package com.dalrenor.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalrenor.RemoteConfig;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.dialog.ControlDialog;
import com.dalrenor.utilities.Log;
import com.google.android.material.navigation.NavigationView;
import com.shasin.notificationbanner.Banner;

import java.util.ArrayList;

/**
 * NavBarActivity is an abstract Activity extended by the other main Activities of the App
 * It includes:
 * <ul>
 * <li>Navigation Menu</li>
 * <li>Toolbar for header</li>
 * <li>Custom Snackbar (Banner)</li>
 * </ul>
 */
public abstract class NavBarActivity extends TataActivity
    implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * Container looked up in the navbar layout; it can only be found after onCreate has called
   * setContentView.
   */
  CoordinatorLayout dynamic_layout;
  /**
   * Subclass content view. It stays null until setDynamicLayout runs, and the banner methods pass
   * it to Banner.make as the view to attach to.
   */
  View rootview;

  /**
   * Static reference overwritten by each onCreate, so it points at the most recently created
   * instance of any subclass.
   */
  public static NavBarActivity latestActivity;

  /**
   * Must run after this class's onCreate, because dynamic_layout is looked up in the content view
   * set there. Inflating with attachToRoot false gives the view the container's layout params
   * without adding it, and addView then inserts it exactly once.
   */
  public void setDynamicLayout(@LayoutRes int layout){

      dynamic_layout = findViewById(R.id.dynamic_layout);
      rootview = getLayoutInflater().inflate(layout, dynamic_layout,false);
      dynamic_layout.addView(rootview);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // vodafoneUser has to be settled before setContentView because it picks the layout; a null or
    // empty list leaves it at its default false.
    ArrayList<Tata> list = getTataListByActivityIntent(getIntent());
    if(list != null && !list.isEmpty()){
        for (Tata current: list) {
            // One qualifying entry is enough. For example, a list holding one DOKODOKO device and
            // one other device with a non-null getTrackisafe value sets the flag through the
            // second entry.
            if(current.getTrackisafe()!=null && current.getDeviceType() != DeviceType.DOKODOKO.getValue())
                vodafoneUser = true;
        }
    }
    if(vodafoneUser)
        setContentView(R.layout.activity_navbar_vod);
    else
        setContentView(R.layout.activity_navbar);


    //Toolbar init
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // getSupportActionBar is non-null here because setSupportActionBar has just installed the
    // toolbar.
    getSupportActionBar().setElevation(0);

    // Reset on each creation so the plus action starts out enabled.
    alreadyClicked = false;

    //Navigation Menu
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    // The toggle draws the drawer icon on the toolbar. Registering it as drawer listener and
    // calling syncState keeps that icon in step with the drawer's open or closed state.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this,
        drawer,
        toolbar,
        R.string.navigation_drawer_open,
        R.string.navigation_drawer_close);

    drawer.addDrawerListener(toggle);
    toggle.syncState();

    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    Menu menu = navigationView.getMenu();
    MenuItem goToSiteMenuItem = menu.findItem(R.id.nav_gotosite);
    MenuItem nav_conformity = menu.findItem(R.id.nav_conformity);
    // An entry is hidden when its label string resolves to empty, so it can be removed through
    // string resources alone; the null checks cover menus without that item.
    if (goToSiteMenuItem!=null && getString(R.string.gotosite).isEmpty()) {
        goToSiteMenuItem.setVisible(false);
    }

    if (nav_conformity!=null && getString(R.string.menu_download_conformity).isEmpty()) {
        nav_conformity.setVisible(false);
    }

    latestActivity = this;

  }

  /**
   * Back first closes an open drawer and only otherwise leaves the screen.
   */
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Guards the plus action. The menu click listener and onOptionsItemSelected both set it before
   * calling goToSetup, which clears it again once startSetup returns.
   */
  boolean alreadyClicked;

  /**
   * Passes null to startSetup, then finishes the current screen unless it is EmptyActivity.
   */
  public void goToSetup(MenuItem item) {

     Log.i("CLICCATO", "gotosetup");
      startSetup(null);
      // Compared by class name, so only an EmptyActivity stays alive after setup starts.
      if(!getComponentName().getClassName().equals(EmptyActivity.class.getName()))finish();
      alreadyClicked = false;
  }

    /**
     * Read in onCreate to choose activity_navbar_vod over activity_navbar.
     */
    boolean vodafoneUser = false;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.tata_detail,menu);

      // action_plus must exist in tata_detail, or findItem returns null and this call throws.
      menu.findItem(R.id.action_plus).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {

              Log.i("CLICCATO", "onCreateOptionsMenu");

              if (!alreadyClicked) {
                  alreadyClicked = true;
                  goToSetup(menuItem);
              }

              // The click is consumed here, so onOptionsItemSelected does not start setup again.
              return true;
          }
      });

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    Log.i("CLICCATO", "item");

    // Same guarded path as the item listener, for a plus click that reaches this method; other ids
    // go to the superclass.
    if (id == R.id.action_plus) {

      Log.i("CLICCATO", "action");

      if (!alreadyClicked){
        alreadyClicked = true;
        goToSetup(item);
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @SuppressWarnings("StatementWithEmptyBody")
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    // Every branch, and any unmatched id, falls through to closing the drawer and returning true,
    // which marks the item as selected.
    if (id == R.id.nav_account) {
        startActivity(new Intent(this, UserProfileActivity.class));
    } else if (id == R.id.nav_guide) {
        // Guide and conformity links are read from RemoteConfig at click time, while the site link
        // comes from a string resource.
        openWebURL(RemoteConfig.getInstance().getVodafone_qsg_link());
        } else if (id == R.id.nav_terms) {
        ControlDialog.getInstance().showTermsCondition(getSupportFragmentManager());

    } else if (id == R.id.nav_privacy) {
        ControlDialog.getInstance().showPrivacyPolicy(getSupportFragmentManager());
    } else if (id == R.id.nav_gotosite) {
      openWebURL(getString(R.string.gotositeurl));
      } else if (id == R.id.nav_help) {
        openHelpActivity();
    } else if (id == R.id.nav_conformity) {
        openWebURL(RemoteConfig.getInstance().getConformityDeclaration());
    }

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

    private void openHelpActivity() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }


    /**
     * Entry point for status banners; the status passed in is handed on unchanged to
     * customNotification.
     */
    public void showNotification(String title, String text, int status){

        int bannerType;
        switch (status){
            case Banner.SUCCESS:bannerType = Banner.SUCCESS;
                break;
            case Banner.INFO:bannerType = Banner.INFO;
                break;
            case Banner.WARNING:bannerType = Banner.WARNING;
                break;
            case Banner.ERROR:bannerType = Banner.ERROR;
                break;
        }
        customNotification(title, text, status);
    }

    /**
     * Builds a top banner from R.layout.banner on rootview, fills in its title and text, and gives
     * the cancel area a dismiss listener before showing it. Only WARNING changes the background to
     * tataColorPrimary; other statuses keep the layout's own colour.
     */
    public void customNotification(String title, String text, int status){

        Banner.make(rootview,getBaseContext(),Banner.TOP, R.layout.banner);
        View bannerView = Banner.getInstance().getBannerView();
        RelativeLayout rl = bannerView.findViewById(R.id.rlNotification);
        RelativeLayout rlCancel = bannerView.findViewById(R.id.rlCancel);

        TextView textView = bannerView.findViewById(R.id.status_text);
        TextView titleView = bannerView.findViewById(R.id.status_title);

        titleView.setText(title);
        textView.setText(text);


        if(status == Banner.WARNING)
            rl.setBackgroundColor(ContextCompat.getColor(this, R.color.tataColorPrimary));

        bannerClickListener(rlCancel);

        Banner.getInstance().show();
    }

    /**
     * The offline banner starts collapsed. Tapping the expand area shows explandable_layout and
     * the collapse button hides it again, both without rebuilding the banner. The views are looked
     * up inside rlNotification, so they must be its descendants in tata_offline_collapsed_view.
     */
    public void customOfflineBanner(){


        Banner.make(rootview,getBaseContext(),Banner.TOP, R.layout.tata_offline_collapsed_view);
        RelativeLayout rl = (RelativeLayout) Banner.getInstance().getBannerView().findViewById(R.id.rlNotification);

        LinearLayout tataOfflineExpandableView = rl.findViewById(R.id.explandable_layout);

        RelativeLayout rlExpandView = rl.findViewById(R.id.ic_expand_offline_layout);
        Button btnCollapseView = rl.findViewById(R.id.button_collapse);

        // The captured local views are effectively final, which lets the anonymous listeners use
        // them.
        rlExpandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tataOfflineExpandableView.setVisibility(View.VISIBLE);
            }
        });

        btnCollapseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tataOfflineExpandableView.setVisibility(View.GONE);
            }
        });

        Banner.getInstance().show();

    }


    public void showNotificationOffline(){


        customOfflineBanner();

    }

    public void dismissBannerOffline(){

        Banner.getInstance().dismissBanner();
    }


    private void bannerClickListener (RelativeLayout rlCancel){
    rlCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Banner.getInstance().dismissBanner();

        }
    });

    }

  /**
   * Makes the same call on the current Banner instance as dismissBannerOffline.
   */
  public void dismissBanner(){
    Banner.getInstance().dismissBanner();
  }

  /**
   * Implemented by each subclass; goToSetup passes null.
   */
  public abstract void startSetup(final Tata newTata);

    /**
     * Any activity that handles ACTION_VIEW for the parsed URI opens it; the drawer handlers
     * supply URLs from RemoteConfig or string resources.
     */
    public void openWebURL(String url) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        startActivity(browse);
    }
}
