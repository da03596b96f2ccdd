/*
 * Callback contract through which a host passes a clicked view to the object that handles it.
 */
package com.dalrenor.ui.listeners;

import android.view.View;

public interface ButtonListener {
    void onButtonClicked(View view);
}
