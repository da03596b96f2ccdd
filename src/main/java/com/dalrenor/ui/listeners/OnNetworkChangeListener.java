/*
 * Single callback that reports a network status as one boolean flag.
 */
package com.dalrenor.ui.listeners;

public interface OnNetworkChangeListener {
    void onStatusNetworkChange(boolean status);
}
