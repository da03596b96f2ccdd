/*
 * Callback that delivers an id string, a MAC string and a TrackisafeMini object in one call.
 */
package com.dalrenor.ui.listeners;

import com.dalrenor.model.TrackisafeMini;

public interface TrackisafeStatusListener {
    public void onDataChange(String trackisafeId, String trackisafeMac, TrackisafeMini trackisafe);
}
