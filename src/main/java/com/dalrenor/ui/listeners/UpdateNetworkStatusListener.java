/*
 * Same boolean status callback shape as OnNetworkChangeListener, declared as a separate type.
 */
package com.dalrenor.ui.listeners;

public interface UpdateNetworkStatusListener {
    void onStatusNetworkChange(boolean status);
}
