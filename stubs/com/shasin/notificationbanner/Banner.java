package com.shasin.notificationbanner;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for com.shasin.notificationbanner.Banner (a notification-banner library not served
 * here): make() inflates the given layout and lays it, hidden, over the top of the window that
 * holds the given view (the activity's content frame); show() makes it visible; dismissBanner()
 * removes it. One banner at a time: getInstance() is the last one made (an empty banner before
 * any, whose dismissBanner() does nothing).
 */
public class Banner {

    public static final int SUCCESS = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;

    public static final int TOP = 0;

    private static Banner instance;

    private final View bannerView;

    private Banner(View bannerView) {
        this.bannerView = bannerView;
    }

    public static Banner getInstance() {
        if (instance == null) {
            instance = new Banner(null);
        }
        return instance;
    }

    /**
     * Replaces the previous banner. The layout is inflated with the view's context (the activity,
     * so its theme applies) and added to the top of the content frame above the view.
     */
    public static void make(View view, Context context, int position, int layout) {
        getInstance().dismissBanner();
        Context themed = view != null ? view.getContext() : context;
        ViewGroup host = host(view);
        View bannerView = LayoutInflater.from(themed).inflate(layout, host, false);
        bannerView.setVisibility(View.GONE);
        if (host != null) {
            host.addView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        instance = new Banner(bannerView);
    }

    public View getBannerView() {
        return bannerView;
    }

    public void show() {
        if (bannerView != null) {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.bringToFront();
        }
    }

    public void dismissBanner() {
        if (bannerView != null && bannerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
    }

    /** The window's content frame (android.R.id.content) above the view, or the view itself. */
    private static ViewGroup host(View view) {
        if (view == null) {
            return null;
        }
        View content = view.getRootView().findViewById(android.R.id.content);
        if (content instanceof FrameLayout) {
            return (FrameLayout) content;
        }
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }
}
