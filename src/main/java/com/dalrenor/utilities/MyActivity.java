/*
 * Base activity that creates a CustomizeAppBar and captures the window's content view in onCreate,
 * then shows dismissible banner notifications over that view with the notificationbanner library.
 * showNotification, required by NotificationListener, hands off to customNotification, which
 * builds the banner, fills or hides its title and text, wires the close area and shows it. Both
 * need onCreate to have run so that rootview is set.
 */
package com.dalrenor.utilities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataActivity;
import com.shasin.notificationbanner.Banner;

public abstract class MyActivity extends TataActivity implements NotificationListener {

    private CustomizeAppBar appBar;
    View rootview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appBar = new CustomizeAppBar(MyActivity.this);
        // android.R.id.content is the window's content frame, so it exists before a subclass calls
        // setContentView.
        rootview =findViewById(android.R.id.content);
    }

    public  CustomizeAppBar getAppBar(){
        return appBar;
    }
    @Override
    public void showNotification(String title, String msg, int style) {
        int stl;
        switch (style) {
            case 1:
                stl = Banner.SUCCESS;
                break;
            case 2:
                stl = Banner.INFO;
                break;
            case 3:
                stl = Banner.WARNING;
                break;
            case 4:
                stl = Banner.ERROR;
                break;
        }
        customNotification(title,msg,style);
    }
    public void customNotification(String title, String msg, int style){
        // The later lookups go through Banner.getInstance(), so they reach the banner this call
        // just built from R.layout.banner.
        Banner.make(rootview, getBaseContext(),Banner.TOP,R.layout.banner);
        TextView bannerView = Banner.getInstance().getBannerView().findViewById(R.id.status_title);
        // title and msg must not be null. An empty one hides its view with INVISIBLE, which keeps
        // its space in the layout.
        if (!title.isEmpty()){
            bannerView.setText(title);
        } else {
            bannerView.setVisibility(View.INVISIBLE);
        }
        bannerView = Banner.getInstance().getBannerView().findViewById(R.id.status_text);
        RelativeLayout relativeLayout = Banner.getInstance().getBannerView().findViewById(R.id.rlCancel);
        if (!msg.isEmpty()){
            bannerView.setText(msg);
        }else {
            bannerView.setVisibility(View.INVISIBLE);
        }


        bannerClickListener(relativeLayout);
        Banner.getInstance().show();
    }

    private void bannerClickListener(RelativeLayout relativeLayout) {
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses whatever banner the shared Banner instance currently holds.
                Banner.getInstance().dismissBanner();
            }
        });
    }
}
