package com.dalrenor.ui.listeners;

import android.content.Intent;

/**
 * this listener is used to communicate the activity with the inserted fragment created for sharing data
 */

public interface OnFragmentListener {
    /**
     * Arguments follow the activity-result shape: request code, result code and Intent.
     */
    void onFragmentResult(int requestCode,int resultCode,Intent data);
}
